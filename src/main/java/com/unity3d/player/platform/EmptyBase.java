package com.unity3d.player.platform;

//
//  Empty abstract base class.
//
public abstract class EmptyBase {
}
