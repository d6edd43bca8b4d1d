/*
 * Returns an input method subtype's language tag straight from the platform API.
 */
package com.unity3d.player.platform;

import android.view.inputmethod.InputMethodSubtype;

//
//  Input method utilities.
//
public abstract class InputMethodUtils {
    public static String getLanguageTag(final InputMethodSubtype subtype) {
        return subtype.getLanguageTag();
    }
} // class InputMethodUtils
