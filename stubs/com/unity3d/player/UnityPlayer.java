package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Stand-in for the engine's UnityPlayer, which is not rebuilt here: built over the game's
 * Activity, it gives the project's classes that activity and a view of the player.
 */
public class UnityPlayer {
    public final Activity activity;
    public final FrameLayout view;

    public UnityPlayer(Activity activity) {
        this.activity = activity;
        this.view = new FrameLayout(activity);
    }
}
