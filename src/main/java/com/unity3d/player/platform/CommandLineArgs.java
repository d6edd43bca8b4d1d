/*
 * Splits the launching intent's "unity" extra on whitespace into a map of dash options to their
 * values, and reads one boolean option from that map.
 */
package com.unity3d.player.platform;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

public final class CommandLineArgs {

    public final HashMap<String, String> args = new HashMap<>();

    public CommandLineArgs(final Activity activity) {
        // With no activity, no intent or an empty extra, args stays empty, so every lookup returns
        // null.
        if (activity == null) return;

        Intent intent = activity.getIntent();
        if (intent == null) return;

        String args = intent.getStringExtra("unity");
        if (args == null || args.isEmpty()) return;

        parseArguments(args);
    }


    public final void parseArguments(final String args) {
        String[] tokens = args.split("\\s+");
        for (int i = 0; i < tokens.length; i++) {
            String key = tokens[i];
            if (key.startsWith("-")) {
                // An option takes the next token as its value only if that token has no leading
                // dash. For example, "-a -b x" gives a→null and b→"x". The ++i skips the token it
                // uses as a value.
                String value = (i + 1 < tokens.length && !tokens[i + 1].startsWith("-")) ? tokens[++i] : null;

                // Only one dash is removed, so "--x" is stored as "-x". A repeated key keeps its
                // last value.
                key = key.substring(1);
                this.args.put(key, value);
            }
        }
    }

    public final boolean isForceRenderOutsideSafeArea() {

        String value = args.get("force-render-outside-safearea");

        if (value == null) return false;

        String lowerValue = value.toLowerCase();

        // Matching ignores case. An absent value, or anything other than true or 1, gives false,
        // and only values other than false or 0 log a warning.
        if (lowerValue.equals("true") || lowerValue.equals("1")) return true;
        if (!lowerValue.equals("false") && !lowerValue.equals("0")) {
            UnityLog.logWarning(() -> "Unrecognized boolean value for -force-render-outside-safearea: " + value);
        }
        return false;
    }
}
