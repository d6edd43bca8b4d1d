package com.unity3d.player;

import android.view.View;

/**
 * Stand-in for the engine's content view of the player, with the overlay that may cover it.
 */
public class PlayerContentView extends View {
    public static final class Overlay {
        public float alpha;
    }

    public Overlay overlay = new Overlay();

    public PlayerContentView(UnityPlayerForActivityOrService player) {
        super(player.activity);
    }
}
