package com.unity3d.player;

import android.hardware.camera2.CameraCaptureSession;

import com.unity3d.player.platform.CameraCallbackOwner;

/**
 * Stand-in for the engine's base of camera capture callbacks, which keeps their owner.
 */
public abstract class CaptureCallbackBase extends CameraCaptureSession.CaptureCallback {
    public final CameraCallbackOwner owner;

    public CaptureCallbackBase(CameraCallbackOwner owner) {
        this.owner = owner;
    }
}
