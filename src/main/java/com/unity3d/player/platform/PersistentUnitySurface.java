/*
 * Lazily creates one SurfaceContentPreserver on first use and forwards every preserveContent
 * request to it.
 */
package com.unity3d.player.platform;

import android.content.Context;
import android.view.SurfaceView;

public final class PersistentUnitySurface {
    public final Context context;
    public SurfaceContentPreserver preserver = null;

    public PersistentUnitySurface(final Context context) {
        this.context = context;
    }

    public final void preserveContent(final SurfaceView surface) {
        // With a null context, nothing is preserved and no preserver is created.
        if (context == null) return;

        if (preserver == null) preserver = new SurfaceContentPreserver(this, context);
        preserver.preserveContent(surface);
    }
}
