package com.unity3d.player.platform;

/**
 * Holds one flag, enabled until it is switched off.
 */
public class FlagHolder {
    public boolean enabled = true;
}
