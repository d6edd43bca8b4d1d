/*
 * Operations a text input implementation provides. They cover key and focus listeners, showing the
 * input with keyboard and text options, hiding and reshowing it, and changing its text, selection,
 * character limit and field visibility.
 */
package com.unity3d.player.platform;

//
//  Interface for controlling text input in the Android platform.
//
public interface TextInputBridge {

    void setKeyListener(InputKeyListener listener);

    void setFocusListener(InputFocusListener listener);

    void showInput(String initialText, int keyboardType, boolean multiline,
                   boolean secure, boolean hideCandidateView, boolean autocorrection,
                   String textType, int characterLimit, boolean resetSelection);

    void hide();

    void show();

    void setText(String text);

    void setCharacterLimit(int characterLimit);

    void setSelection(int start, int end);

    void setHideInputField(boolean hideInputField);
}
