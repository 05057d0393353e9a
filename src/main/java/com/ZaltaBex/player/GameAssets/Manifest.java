/*
 * Exposes the app's two custom permission names as string constants grouped in a nested permission
 * class.
 */
package com.ZaltaBex.player.GameAssets;

/** Wrapper class for AndroidManifest.xml resources. */
public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="com.ZaltaBex.SHO2.permission.C2D_MESSAGE";
    public static final java.lang.String RECEIVE_ADM_MESSAGE="com.ZaltaBex.SHO2.permission.RECEIVE_ADM_MESSAGE";
  }
}
