/*
 * Camera capture callback that hands its owner to CaptureCallbackBase and overrides only the
 * buffer-lost event.
 */
package com.unity3d.player.platform;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import com.unity3d.player.CaptureCallbackBase;

public final class Camera2CaptureCallback extends CaptureCallbackBase {
    public Camera2CaptureCallback(final CameraCallbackOwner owner) {
        super(owner);
    }

    /**
     * A lost capture buffer is ignored, and nothing is done for that frame.
     */
    @Override
    public final void onCaptureBufferLost(final CameraCaptureSession session, final CaptureRequest request, final Surface target, final long frameNumber) {
    }
}
