package com.unity3d.player.platform;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceView;

/**
 * Keeps a SurfaceView's surface, and so what it shows, alive for as long as the view stays
 * attached. Before API 34 the default lifecycle is kept.
 */
public final class SurfaceContentPreserver {
    public final PersistentUnitySurface owner;
    public final Context context;

    public SurfaceContentPreserver(final PersistentUnitySurface owner, final Context context) {
        this.owner = owner;
        this.context = context;
    }

    public final void preserveContent(final SurfaceView surface) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            surface.setSurfaceLifecycle(SurfaceView.SURFACE_LIFECYCLE_FOLLOWS_ATTACHMENT);
    }
}
