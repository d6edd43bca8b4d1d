/*
 * Per-instance view state flags, plus one verbose switch shared by all instances.
 */
package com.unity3d.player.platform;

public final class ViewFlags {
    public static boolean verbose = false;
    public boolean fullscreen = false;
    public boolean hideNavigation = false;
    public boolean systemBarsVisible = true;
    public boolean keepScreenOn = false;
    public boolean inputLocked = false;
} // class ViewFlags
