package com.unity3d.player.platform;

/**
 * Holds the action of a back callback. It may be null, and may be changed after a callback was
 * made from this holder.
 */
public final class BackCallbackHolder {
    public Runnable action;
}
