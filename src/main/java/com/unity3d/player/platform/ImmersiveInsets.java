/*
 * Shows and hides the status and navigation bars through window flags and system UI visibility
 * flags. Inset types are bit masks: status 1, navigation 2 and caption 4. showInsets and
 * hideInsets update the inherited visibleInsetTypes mask and then rewrite the decor view's flags.
 * While either bar is hidden, they switch to sticky immersive mode. The constructor sets
 * FLAG_FULLSCREEN, so the status bar starts out hidden.
 */
package com.unity3d.player.platform;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.InsetsController;
import com.unity3d.player.UnityPlayer;

public final class ImmersiveInsets extends InsetsController {
    public ImmersiveInsets(UnityPlayer unityPlayer) {
        super(unityPlayer);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The type values are distinct bits, so they can be OR-ed together; for example, 3 means
     * status plus navigation.
     */
    @Override
    public final int statusBarsType() {
        return 1;
    }

    @Override
    public final int navigationBarsType() {
        return 2;
    }

    @Override
    public final int captionBarType() {
        return 4;
    }


    @Override
    public final void showInsets(int type) {
        logInsetsCall("showInsets", type);
        // The caption bit (4) changes only this mask, because no window or view flag is tied to
        // it.
        visibleInsetTypes |= type;

        View v = getWindow().getDecorView();
        int flags = v.getSystemUiVisibility();
        // The status bar is hidden both by the window flag set in the constructor and by the view
        // flag, so both must be cleared.
        if ((type & statusBarsType()) != 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ((type & navigationBarsType()) != 0) {
            flags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        // When neither bar is hidden any more, the sticky and layout flags are dropped so content
        // lays out normally. For example, showInsets(3) from a fully hidden state ends with all of
        // these flags cleared.
        if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 &&
            (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            flags &= ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else { // if hiding anything
            // While any bar stays hidden, the layout flags are dropped and IMMERSIVE_STICKY is
            // set, so a swipe reveals the bars only for a moment.
            flags = flags & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE) | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        v.setSystemUiVisibility(flags);
    }

    @Override
    public final void hideInsets(int type) {
        logInsetsCall("hideInsets", type);
        visibleInsetTypes &= ~type;

        View v = getWindow().getDecorView();
        int flags = v.getSystemUiVisibility();
        if ((type & statusBarsType()) != 0) {
            // Hiding the status bar sets both the window flag and the view flag again, mirroring
            // showInsets.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ((type & navigationBarsType()) != 0) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        // This repeats showInsets' final step, so both methods leave the flags in one of the same
        // two states.
        if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 &&
            (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            flags &= ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else { // if hiding anything
            flags = flags & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE) | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        v.setSystemUiVisibility(flags);
    }

    @Override
    public final Point getDisplaySize() {
        // Reads the default display's metrics through the parent view's context and returns a new
        // Point holding the width and height in pixels.
        WindowManager windowManager = (WindowManager) getParent().getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);

        return new Point(displaymetrics.widthPixels, displaymetrics.heightPixels);
    }
}
