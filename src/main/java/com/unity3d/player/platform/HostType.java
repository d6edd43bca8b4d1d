/*
 * Kinds of player host, each paired with a fixed integer code.
 */
package com.unity3d.player.platform;

public enum HostType {
    ActivityOrService(0),
    GameActivity(1),
    ;

    public final int code;

    HostType(final int val) {
        code = val;
    }
}
