package com.unity3d.player.platform;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.unity3d.player.PlayerContentView;
import com.unity3d.player.UnityPlayerForActivityOrService;

//
// FrameLayout that hosts the player's content view and forwards input events to the player.
//
public final class PlayerFrameLayout extends FrameLayout {
    public final UnityPlayerForActivityOrService player;
    public final PlayerContentView insetsView;

    public PlayerFrameLayout(final Context context, final UnityPlayerForActivityOrService player) {
        super(context);
        this.player = player;
        // The content view is the only child added here, and its overlay decides whether input is
        // blocked.
        this.insetsView = new PlayerContentView(player);
        addView(insetsView);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key callbacks forward only the event; keyCode and count are carried inside it.
        return player.injectEvent(event);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        return player.injectEvent(event);
    }

    @Override
    public final boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return player.injectEvent(event);
    }

    @Override
    public final boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return player.injectEvent(event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // While the overlay is visible, the event is left unhandled.
        // Otherwise, we pass it to the player.
        if (insetsView.overlay != null && insetsView.overlay.alpha > 0) {
            // Returning false lets the touch reach views behind. Any alpha above zero counts as
            // visible, even while fading.
            return false;
        }
        return player.injectEvent(event);
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        // Same for generic motion events while the overlay is visible
        if (insetsView.overlay != null && insetsView.overlay.alpha > 0) {
            return false;
        }
        return player.injectEvent(event);
    }
} // class PlayerFrameLayout
