/*
 * FlagHolder whose enabled flag starts out false.
 */
package com.unity3d.player.platform;

public final class DisabledFlags extends FlagHolder {

    public DisabledFlags() {
        enabled = false;
    }
}
