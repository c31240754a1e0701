/*
 * Maps a home-screen launcher name to the Badger that sets its icon badge. Each constant builds
 * its Badger through initBadger on its first getBadger call and keeps it in the badger field, and
 * getSupportLaunchers asks that instance which launcher names it handles. getBadgerByLauncherName
 * checks the constants in declaration order and returns the first match. It returns a new
 * DefaultBadger when the name is empty or no constant lists it.
 */
package com.alrovan.common.utils.ui.badge;

import android.text.TextUtils;

import com.alrovan.common.utils.ui.badge.impl.DefaultBadger;
import com.alrovan.common.utils.ui.badge.impl.HuaweiHomeBadger;
import com.alrovan.common.utils.ui.badge.impl.SamsungHomeBadger;
import com.alrovan.common.utils.ui.badge.impl.XiaomiHomeBadger;

import java.util.List;

/**
 * 创建一个枚举来封装不同的启动器。如果您想添加一些自定义启动器，只需要在此类添加。
 */

public enum BadgerType {
    HUAWEI {
        @Override
        public Badger initBadger() {
            return new HuaweiHomeBadger();
        }
    },
    XIAO_MI {
        @Override
        public Badger initBadger() {
            return new XiaomiHomeBadger();
        }
    },
    SAMSUNG {
        @Override
        public Badger initBadger() {
            return new SamsungHomeBadger();
        }
    },
    DEFAULT {
        @Override
        public Badger initBadger() {
            return new DefaultBadger();
        }
    };

    /**
     * Stays null until getBadger first runs on this constant, then holds that one instance.
     */
    public Badger badger;

    /**
     * 根据主屏Class获取到适配的Badger
     */
    public static Badger getBadgerByLauncherName(String launcherName) {
        Badger result = new DefaultBadger();
        if (!TextUtils.isEmpty(launcherName)) {
            for (BadgerType badgerType : BadgerType.values()) {
                // Calling getSupportLaunchers creates the Badger of each constant visited,
                // including ones that do not match.
                if (badgerType.getSupportLaunchers().contains(launcherName)) {
                    result = badgerType.getBadger();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 此方法用于创建badger
     *
     * @return badger
     */
    public abstract Badger initBadger();

    /**
     * 获取Badger
     */
    public Badger getBadger() {
        if (badger == null) {
            badger = initBadger();
        }
        return badger;
    }

    /**
     * 获取支持的启动器Class
     */
    public List<String> getSupportLaunchers() {
        return getBadger().getSupportLaunchers();
    }
}
