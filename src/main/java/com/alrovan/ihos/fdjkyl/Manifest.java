/*
 * Holds the app's MIPUSH_RECEIVE custom permission name as a string constant.
 */
package com.alrovan.ihos.fdjkyl;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.alrovan.ihos.yk.permission.MIPUSH_RECEIVE";
  }
}
