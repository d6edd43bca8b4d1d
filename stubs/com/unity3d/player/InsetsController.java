package com.unity3d.player;

import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.Window;

/**
 * Stand-in for the engine's InsetsController: the window and parent view of the player, the
 * visible inset types and the calls that a subclass implements.
 */
public abstract class InsetsController {
    public final UnityPlayer player;
    public int visibleInsetTypes;

    public InsetsController(UnityPlayer player) {
        this.player = player;
    }

    public Window getWindow() {
        return player.activity.getWindow();
    }

    public View getParent() {
        return player.view;
    }

    public void logInsetsCall(String call, int type) {
        Log.d("Unity", call + "(" + type + ")");
    }

    public abstract int statusBarsType();

    public abstract int navigationBarsType();

    public abstract int captionBarType();

    public abstract void showInsets(int type);

    public abstract void hideInsets(int type);

    public abstract Point getDisplaySize();
}
