/*
 * Unit tests for the platform helpers under Robolectric. They cover argument parsing, input
 * forwarding through PlayerFrameLayout, system-bar flags, network type, music volume, back
 * callbacks, the handler executor, the text field layout, keyboard language, surface lifecycle and
 * the camera callback. Most tests build a fresh Activity with game(), optionally with launch
 * arguments in the "unity" extra. Each then creates one helper on it and drives it through shadows
 * or direct calls to its callbacks. The expected values fix the helpers' contract, including the
 * connection type codes and the inset bitmask.
 */
package com.unity3d.player.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.unity3d.player.UnityPlayerForActivityOrService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelpersTest {

    /**
     * A null extra leaves the "unity" key out of the intent, and the launch test expects that to
     * act like an empty string.
     */
    static Activity game(String unityExtra) {
        Intent launch = new Intent();
        if (unityExtra != null) launch.putExtra("unity", unityExtra);
        return Robolectric.buildActivity(Activity.class, launch).setup().get();
    }

    /**
     * Parses with a null context, so only the given string fills args.
     */
    static Map<String, String> parsed(String args) {
        CommandLineArgs c = new CommandLineArgs(null);
        c.parseArguments(args);
        return c.args;
    }

    /**
     * Puts the value after the flag's option and reads it back as a boolean.
     */
    static boolean forceRender(String value) {
        CommandLineArgs c = new CommandLineArgs(null);
        c.parseArguments("-force-render-outside-safearea " + value);
        return c.isForceRenderOutsideSafeArea();
    }

    @Test
    public void launchArgumentsComeFromTheUnityExtra() {
        CommandLineArgs args = new CommandLineArgs(game("-force-render-outside-safearea true -screen-width 800 -nolog"));
        assertEquals("800", args.args.get("screen-width"));
        assertTrue(args.args.containsKey("nolog"));
        assertNull(args.args.get("nolog"));
        assertTrue(args.isForceRenderOutsideSafeArea());
        assertTrue(new CommandLineArgs(game("")).args.isEmpty());
        assertTrue(new CommandLineArgs(game(null)).args.isEmpty());
    }

    @Test
    public void argumentTokenRules() {
        // Traced through: a=1, then b with no value because -c follows, then c=x. "stray" follows
        // a value and is dropped, and a=2 replaces 1, leaving three keys.
        Map<String, String> args = parsed("-a 1 -b -c x stray -a 2");
        assertEquals("2", args.get("a"));
        assertNull(args.get("b"));
        assertTrue(args.containsKey("b"));
        assertEquals("x", args.get("c"));
        assertEquals(3, args.size());
    }

    @Test
    public void booleanWordsInAnyCaseAndWarningForOthers() {
        // true and false match in any case, and 1 and 0 are accepted; none of these logs a
        // warning.
        assertTrue(forceRender("TRUE"));
        assertTrue(forceRender("1"));
        ShadowLog.clear();
        assertFalse(forceRender("False"));
        assertFalse(forceRender("0"));
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
        // Any other word gives false plus one "Unity" warning. UnityLog.quiet drops the warning,
        // and the finally block resets it because the static field would otherwise silence later
        // tests.
        assertFalse(forceRender("maybe"));
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
        UnityLog.quiet = true;
        try {
            assertFalse(forceRender("maybe"));
        } finally {
            UnityLog.quiet = false;
        }
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
    }

    static MotionEvent touch() {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
    }

    @Test
    public void inputReachesThePlayerUnlessTheOverlayShows() {
        Activity game = game(null);
        UnityPlayerForActivityOrService player = new UnityPlayerForActivityOrService(game);
        PlayerFrameLayout frame = new PlayerFrameLayout(game, player);
        game.setContentView(frame);
        frame.setFocusableInTouchMode(true);
        // Focus and an idled main looper let the key event sent through the Activity reach the
        // frame.
        frame.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertTrue(frame.dispatchTouchEvent(touch()));
        // One key and one touch give 2 recorded events, the key first.
        assertEquals(2, player.events.size());
        assertTrue(player.events.get(0) instanceof KeyEvent);

        // An overlay alpha of 0.01 already blocks forwarding: both dispatches return false and
        // nothing is recorded. At alpha 0 input passes again, and the count rises to 3.
        frame.insetsView.overlay.alpha = 0.01f;
        assertFalse(frame.dispatchTouchEvent(touch()));
        assertFalse(frame.dispatchGenericMotionEvent(touch()));
        assertEquals(2, player.events.size());
        frame.insetsView.overlay.alpha = 0;
        assertTrue(frame.dispatchGenericMotionEvent(touch()));
        assertEquals(3, player.events.size());
    }

    /**
     * The window's FLAG_FULLSCREEN and the decor's fullscreen flag are expected to match, so one
     * parameter checks both.
     */
    static void assertBars(Activity game, boolean fullscreen, boolean hideNavigation, boolean sticky) {
        int ui = game.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(fullscreen, (game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(fullscreen, (ui & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(hideNavigation, (ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertEquals(sticky, (ui & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    @Test
    public void systemBarsHideAndShow() {
        Activity game = game(null);
        ImmersiveInsets insets = new ImmersiveInsets(new UnityPlayerForActivityOrService(game));
        // Bit 1 drives the fullscreen flags, and bit 2 drives hide-navigation plus sticky. The
        // mask runs: hide 3 gives 0, show 1 gives 1, show 2|4 gives 7, and hide 2 gives 7 & ~2 =
        // 5.
        insets.hideInsets(3);
        assertBars(game, true, true, true);
        assertEquals(0, insets.visibleInsetTypes);
        insets.showInsets(1);
        assertBars(game, false, true, true);
        assertEquals(1, insets.visibleInsetTypes);
        insets.showInsets(2 | 4);
        assertBars(game, false, false, false);
        assertEquals(7, insets.visibleInsetTypes);
        insets.hideInsets(2);
        assertBars(game, false, true, true);
        assertEquals(5, insets.visibleInsetTypes);

        // getDisplaySize matches the width and height in the resources' display metrics.
        DisplayMetrics metrics = game.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, insets.getDisplaySize().x);
        assertEquals(metrics.heightPixels, insets.getDisplaySize().y);
    }

    /**
     * Capabilities with every given transport; several at once show which one wins.
     */
    static NetworkCapabilities transports(int... transports) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int t : transports) shadowOf(caps).addTransportType(t);
        return caps;
    }

    @Test
    public void networkTypeFollowsTheDefaultNetwork() {
        Activity game = game(null);
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = cm.getActiveNetwork();
        // Set before construction because the constructor reads the starting type; Wi-Fi gives 2.
        shadowOf(cm).setNetworkCapabilities(active, transports(NetworkCapabilities.TRANSPORT_WIFI));
        NetworkConnectivity network = new NetworkConnectivity(game);
        assertEquals(2, network.connectionType);

        ConnectivityManager.NetworkCallback system = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // The constructor registers network.callback itself, and it is the one the shadow holds.
        assertSame(network.callback, system);
        // Wi-Fi together with cellular gives 1, so cellular wins when both are present.
        // onUnavailable and onLost give 0, and Ethernet gives 2.
        system.onCapabilitiesChanged(active,
                transports(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR));
        assertEquals(1, network.connectionType);
        system.onUnavailable();
        assertEquals(0, network.connectionType);
        system.onCapabilitiesChanged(active, transports(NetworkCapabilities.TRANSPORT_ETHERNET));
        assertEquals(2, network.connectionType);
        system.onLost(active);
        assertEquals(0, network.connectionType);
        network.unregister();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void musicVolumeChangesReachTheListenerOnce() {
        Activity game = game(null);
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        List<Integer> heard = new ArrayList<>();
        // heard::add is the listener. The observer uses the main looper's handler, so each
        // notification needs an idle to arrive.
        VolumeObserver observer = new VolumeObserver(new Handler(Looper.getMainLooper()), audio, heard::add);
        game.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        game.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A second notification with the volume unchanged must not reach the listener, so only one
        // 7 is heard.
        game.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(7), heard);
    }

    static OnBackInvokedCallback topBack(Activity game) {
        return game.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
    }

    @Test
    public void backGestureRunsTheHoldersCurrentAction() {
        // Set before the Activity is built below, so its window is created with back callbacks
        // enabled.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        Activity game = game(null);
        OnBackInvokedDispatcher dispatcher = BackInvokeCompat.getBackDispatcher(game);
        BackCallbackHolder holder = new BackCallbackHolder();
        // The callback reads holder.action when the gesture comes. An action set after
        // registration therefore takes effect, and a null action is skipped.
        OnBackInvokedCallback back = BackInvokeCompat.createBackCallback(holder);
        BackInvokeCompat.registerBackCallback(dispatcher, OnBackInvokedDispatcher.PRIORITY_DEFAULT, back);
        assertSame(back, topBack(game));
        topBack(game).onBackInvoked(); // no action: nothing happens
        List<String> ran = new ArrayList<>();
        holder.action = () -> ran.add("back");
        topBack(game).onBackInvoked();
        assertEquals(List.of("back"), ran);
        BackInvokeCompat.unregisterBackCallback(dispatcher, back);
        // After unregistering, a different callback is on top.
        assertNotSame(back, topBack(game));

        // A Dialog supplies its own dispatcher, while an Application context is rejected with
        // IllegalArgumentException.
        Dialog dialog = new Dialog(game);
        assertSame(dialog.getOnBackInvokedDispatcher(), BackInvokeCompat.getBackDispatcher(dialog));
        assertThrows(IllegalArgumentException.class, () -> BackInvokeCompat.getBackDispatcher(game.getApplication()));
    }

    @Test
    public void handlerExecutorRunsOnTheHandlerAndDropsLateCommands() throws Exception {
        HandlerThread thread = new HandlerThread("camera");
        thread.start();
        HandlerExecutor executor = new HandlerExecutor(new Handler(thread.getLooper()));
        List<String> ran = new ArrayList<>();
        executor.execute(() -> ran.add(Thread.currentThread().getName()));
        // After quitSafely and join the looper has ended, and execute then drops commands without
        // throwing. The sleep leaves room for a late run to show up in the list.
        thread.quitSafely();
        thread.join();
        executor.execute(() -> ran.add("late"));
        SystemClock.sleep(50);
        assertEquals(List.of("camera"), ran);
    }

    @Test
    public void textFieldHasAnOkButtonRightOfTheField() {
        Activity game = game(null);
        InputFieldLayout field = new InputFieldLayout(game, new EditText(game));
        List<View> clicks = new ArrayList<>();
        // The listener set on the layout receives clicks on the OK button, with the button as the
        // view.
        field.setOnClickListener(clicks::add);
        // Exact 800 by 200 specs give real bounds, so the button can be checked to sit right of a
        // field of non-zero width.
        field.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        field.layout(0, 0, 800, 200);
        assertEquals("OK", field.okButton.getText().toString());
        assertTrue(field.okButton.getLeft() >= field.inputField.getRight());
        assertTrue(field.inputField.getRight() > field.inputField.getLeft());
        field.okButton.performClick();
        assertEquals(List.of(field.okButton), clicks);
    }

    @Test
    public void keyboardLanguageTag() {
        InputMethodSubtype subtype = new InputMethodSubtype.InputMethodSubtypeBuilder().setLanguageTag("de-DE").build();
        assertEquals("de-DE", InputMethodUtils.getLanguageTag(subtype));
    }

    /**
     * Reads SurfaceView's private requested-lifecycle field by reflection.
     */
    static int lifecycle(SurfaceView view) {
        return ReflectionHelpers.getField(view, "mRequestedSurfaceLifecycleStrategy");
    }

    @Test
    public void surfaceLifecycleFollowsAttachment() {
        Activity game = game(null);
        // The first preserveContent call creates the preserver, and later calls reuse it.
        PersistentUnitySurface surface = new PersistentUnitySurface(game);
        SurfaceView first = new SurfaceView(game), second = new SurfaceView(game);
        surface.preserveContent(first);
        SurfaceContentPreserver preserver = surface.preserver;
        surface.preserveContent(second);
        assertSame(preserver, surface.preserver);
        // SurfaceContentPreserver sets this lifecycle only from API 34, so these checks need a
        // Robolectric SDK of 34 or higher.
        assertEquals(SurfaceView.SURFACE_LIFECYCLE_FOLLOWS_ATTACHMENT, lifecycle(first));
        assertEquals(SurfaceView.SURFACE_LIFECYCLE_FOLLOWS_ATTACHMENT, lifecycle(second));

        // A null context creates no preserver, so the view keeps SURFACE_LIFECYCLE_DEFAULT.
        PersistentUnitySurface noContext = new PersistentUnitySurface(null);
        SurfaceView third = new SurfaceView(game);
        noContext.preserveContent(third);
        assertNull(noContext.preserver);
        assertEquals(SurfaceView.SURFACE_LIFECYCLE_DEFAULT, lifecycle(third));
    }

    @Test
    public void lostCaptureBufferIsIgnored() {
        // Any call on the session, the request or the target would fail on null.
        new Camera2CaptureCallback(new CameraCallbackOwner() {}).onCaptureBufferLost(null, null, null, 1);
    }
}
