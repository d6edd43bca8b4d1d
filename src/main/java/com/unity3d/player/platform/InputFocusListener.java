package com.unity3d.player.platform;

//
//  Listener for the focus of the text input.
//
public interface InputFocusListener {
}
