/*
 * Keeps DefaultBadger's broadcast unchanged and only lists two launcher package names as
 * supported.
 */
package com.alrovan.common.utils.ui.badge.impl;

import java.util.Arrays;
import java.util.List;

/**
 * 三星桌面
 */
public class SamsungHomeBadger extends DefaultBadger {

    @Override
    public List<String> getSupportLaunchers() {
        return Arrays.asList("com.sec.android.app.launcher", "com.sec.android.app.twlauncher");
    }
}
