package com.unity3d.player.platform;

//
//  The owner that the engine hands to a camera capture callback.
//
public interface CameraCallbackOwner {
}
