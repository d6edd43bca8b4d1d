package com.unity3d.player.platform;

//
//  Listener for the keys of the text input.
//
public interface InputKeyListener {
}
