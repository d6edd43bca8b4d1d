/*
 * Adapts a Handler to Executor, so submitted tasks run on the handler's thread.
 */
package com.unity3d.player.platform;

import android.os.Handler;

import java.util.concurrent.Executor;

//
//  Executes runnable job callbacks for Handler.
//
public final class HandlerExecutor implements Executor {
    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void execute(Runnable command) {
        // Posting queues the command and returns at once; it never runs inline.
        handler.post(command);
    }
}
