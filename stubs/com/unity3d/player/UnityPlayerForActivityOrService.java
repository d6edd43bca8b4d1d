package com.unity3d.player;

import android.app.Activity;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's player of an Activity or Service: it keeps the input events that
 * reach it, so that they can be shown.
 */
public class UnityPlayerForActivityOrService extends UnityPlayer {
    public final List<InputEvent> events = new ArrayList<>();

    public UnityPlayerForActivityOrService(Activity activity) {
        super(activity);
    }

    public boolean injectEvent(KeyEvent event) {
        return events.add(event);
    }

    public boolean injectEvent(MotionEvent event) {
        return events.add(event);
    }
}
