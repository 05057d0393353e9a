/*
 * Exposes two custom permission names as constants; PushNotification uses C2D_MESSAGE to guard the
 * in-app message broadcast it sends and receives.
 */
package com.ZaltaBex.pushnotification;

/** Wrapper class for AndroidManifest.xml resources. */
public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="com.ZaltaBex.SHO2.permission.C2D_MESSAGE";
    public static final java.lang.String RECEIVE_ADM_MESSAGE="com.ZaltaBex.SHO2.permission.RECEIVE_ADM_MESSAGE";
  }
}
