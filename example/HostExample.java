/*
 * Runs the game-facing helpers end to end inside one Robolectric test, printing one numbered line
 * per step instead of asserting. The Activity is built first, with the launch arguments in its
 * "unity" extra, and the player and each helper are then created on it. Steps 1 to 11 each build a
 * helper, drive it through Robolectric shadows or direct calls to its callbacks, and print what it
 * reports. saveFolder then registers a documents provider over a Games folder in external storage
 * and runs the folder-pick flow to get a tree URI. The later list, read, write, delete, mirror,
 * sync and release calls all take that URI, so steps 12 to 20 depend on their order and on the
 * files earlier steps left behind.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.android.externalstorage.ExternalStorageProvider;
import com.lorrenia.gof2remake.SaveFolderActivity;
import com.unity3d.player.UnityPlayerForActivityOrService;
import com.unity3d.player.platform.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, run under Robolectric: the game's Activity, launched by the engine's launcher
 * with its arguments, the engine's player (a stand-in) creating and calling the platform helpers,
 * and the game calling SaveFolderActivity on the device's storage (a stand-in provider). It
 * prints one line per job with what came back. Start: mvn test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        // The switch is set before the Activity is built below, so the window that Activity gets
        // is created with back callbacks enabled.
        ShadowApplication.setEnableOnBackInvokedCallback(true); // the game opts in to back callbacks
        // The "unity" extra carries all launch arguments as one string. PlatformHelpersTest
        // expects CommandLineArgs built on this Activity to give screen-width 800, nolog present
        // with a null value, and force-render-outside-safearea true.
        Intent launch = new Intent().putExtra("unity", "-force-render-outside-safearea true -screen-width 800 -nolog");
        Activity game = Robolectric.buildActivity(Activity.class, launch).setup().get();
        UnityPlayerForActivityOrService player = new UnityPlayerForActivityOrService(game);

        CommandLineArgs args = new CommandLineArgs(game);
        // A null context is accepted, and this instance gets its arguments only from
        // parseArguments.
        CommandLineArgs maybe = new CommandLineArgs(null);
        maybe.parseArguments("-force-render-outside-safearea maybe");
        // The log is cleared after parsing, so the first "Unity" entry read below is the warning
        // for a value that is not a boolean word. For "maybe" the getter returns false.
        ShadowLog.clear();
        boolean maybeValue = maybe.isForceRenderOutsideSafeArea();
        System.out.println("1 launch arguments: " + args.args + ", force-render-outside-safearea "
                + args.isForceRenderOutsideSafeArea() + "; 'maybe' gives " + maybeValue + " with warning '"
                + ShadowLog.getLogsForTag("Unity").get(0).msg + "'");

        // The frame passes key, touch and generic motion events on to the player, which records
        // them in its events list.
        PlayerFrameLayout frame = new PlayerFrameLayout(game, player);
        game.setContentView(frame);
        // The key below is sent through the Activity and reaches the focused view, so the frame
        // has to be focusable and hold focus.
        frame.setFocusableInTouchMode(true);
        frame.requestFocus();
        // Idling runs the work queued by setContentView and requestFocus before any event is sent.
        shadowOf(Looper.getMainLooper()).idle();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        frame.dispatchTouchEvent(touch());
        // This is read before the overlay is raised: one key plus one touch gives 2.
        String reached = String.valueOf(player.events.size());
        // Any overlay alpha above zero stops forwarding, as low as 0.01 in PlatformHelpersTest.
        // Both dispatch calls below then return false, and the count stays at 2.
        frame.insetsView.overlay.alpha = 0.5f;
        boolean touchHandled = frame.dispatchTouchEvent(touch());
        boolean motionHandled = frame.dispatchGenericMotionEvent(touch());
        System.out.println("2 input forwarding: key and touch reached the player: " + reached
                + " events; under the overlay touch handled " + touchHandled + ", generic motion handled "
                + motionHandled + ", events at the player " + player.events.size());

        // visibleInsetTypes is a bitmask of shown types: hiding clears bits and showing sets them.
        // After each call the window's fullscreen flag and the decor view's fullscreen,
        // hide-navigation and sticky flags are rewritten. In PlatformHelpersTest, hiding 3 sets
        // all of those flags and the mask to 0. Showing 1 clears only the fullscreen flags.
        // Showing 2|4 clears the rest and gives 7.
        ImmersiveInsets insets = new ImmersiveInsets(player);
        View decor = game.getWindow().getDecorView();
        insets.hideInsets(insets.statusBarsType() | insets.navigationBarsType());
        String hidden = bars(game, decor) + " visible " + insets.visibleInsetTypes;
        insets.showInsets(insets.statusBarsType());
        String statusShown = bars(game, decor) + " visible " + insets.visibleInsetTypes;
        insets.showInsets(insets.navigationBarsType());
        System.out.println("3 system bars: hidden [" + hidden + "], status shown [" + statusShown + "], both shown ["
                + bars(game, decor) + " visible " + insets.visibleInsetTypes + "], display " + insets.getDisplaySize());

        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = cm.getActiveNetwork();
        // The capabilities are set before NetworkConnectivity is built, because its constructor
        // reads the starting type from them; Wi-Fi gives 2.
        shadowOf(cm).setNetworkCapabilities(active, transports(NetworkCapabilities.TRANSPORT_WIFI));
        NetworkConnectivity network = new NetworkConnectivity(game);
        int atStart = network.connectionType;
        // The constructor registers the only callback the shadow holds. Here it is fed changes
        // directly, as the system would: cellular gives 1, Ethernet 2 and onLost 0.
        ConnectivityManager.NetworkCallback system = shadowOf(cm).getNetworkCallbacks().iterator().next();
        system.onCapabilitiesChanged(active, transports(NetworkCapabilities.TRANSPORT_CELLULAR));
        int cellular = network.connectionType;
        system.onCapabilitiesChanged(active, transports(NetworkCapabilities.TRANSPORT_ETHERNET));
        int other = network.connectionType;
        system.onLost(active);
        int lost = network.connectionType;
        // After unregister the shadow holds no callbacks, so the count printed is 0.
        network.unregister();
        System.out.println("4 network type: wifi at start " + atStart + ", cellular " + cellular + ", ethernet "
                + other + ", lost " + lost + ", callbacks after unregister " + shadowOf(cm).getNetworkCallbacks().size());

        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        List<Integer> heard = new ArrayList<>();
        // The observer works through the main looper's handler, so each notifyChange takes effect
        // only when the looper is idled. It reads the music stream volume and reports it when it
        // has changed. The second notification, with the volume still 7, adds nothing, so heard
        // ends as [7].
        VolumeObserver volume = new VolumeObserver(new Handler(Looper.getMainLooper()), audio, heard::add);
        game.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volume);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        game.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        game.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        game.getContentResolver().unregisterContentObserver(volume);
        System.out.println("5 music volume: set to 7, notified twice, the listener heard " + heard);

        // The dispatcher comes from the Activity. PlatformHelpersTest shows a Dialog also works
        // and an Application context throws IllegalArgumentException.
        OnBackInvokedDispatcher dispatcher = BackInvokeCompat.getBackDispatcher(game);
        BackCallbackHolder holder = new BackCallbackHolder();
        // The callback keeps the holder, not its action, and reads holder.action when invoked. An
        // action set after registration therefore still runs, and a null action does nothing.
        OnBackInvokedCallback back = BackInvokeCompat.createBackCallback(holder);
        BackInvokeCompat.registerBackCallback(dispatcher, OnBackInvokedDispatcher.PRIORITY_DEFAULT, back);
        boolean registered = topBack(game) == back;
        List<String> ran = new ArrayList<>();
        backGesture(game); // no action yet
        holder.action = () -> ran.add("back");
        // Only this second gesture adds "back", so ran ends as [back].
        backGesture(game);
        // After unregistering, another callback is on top, so the comparison prints false.
        BackInvokeCompat.unregisterBackCallback(dispatcher, back);
        System.out.println("6 back gesture: registered " + registered + ", actions run " + ran
                + ", registered after unregister " + (topBack(game) == back));

        // Each command is posted to the handler's looper, so the first one records the name of the
        // "camera" thread.
        HandlerThread camera = new HandlerThread("camera");
        camera.start();
        HandlerExecutor executor = new HandlerExecutor(new Handler(camera.getLooper()));
        List<String> threads = new ArrayList<>();
        executor.execute(() -> threads.add(Thread.currentThread().getName()));
        // Once the thread has quit and been joined, its looper takes no more posts. The late
        // command never runs and execute does not throw, so threads stays [camera].
        camera.quitSafely();
        camera.join();
        executor.execute(() -> threads.add("late"));
        // The pause leaves room for the late command to show up in the list had it been accepted.
        SystemClock.sleep(100);
        System.out.println("7 handler executor: ran on " + threads + ", the late command dropped");

        // The layout puts the EditText and an OK button side by side. A click listener set on the
        // layout is called for clicks on the button, with the button as the view.
        InputFieldLayout field = new InputFieldLayout(game, new EditText(game));
        List<String> clicks = new ArrayList<>();
        field.setOnClickListener(v -> clicks.add("OK clicked"));
        // Exact 800 by 200 specs give the children real bounds, so the button's left edge can be
        // compared with the field's right edge.
        field.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        field.layout(0, 0, 800, 200);
        field.okButton.performClick();
        System.out.println("8 text field: button '" + field.okButton.getText() + "' at x " + field.okButton.getLeft()
                + ", field up to x " + field.inputField.getRight() + ", " + clicks);

        InputMethodSubtype subtype = new InputMethodSubtype.InputMethodSubtypeBuilder().setLanguageTag("de-DE").build();
        // The subtype's language tag comes back unchanged, "de-DE" here.
        System.out.println("9 keyboard language: " + InputMethodUtils.getLanguageTag(subtype));

        PersistentUnitySurface surface = new PersistentUnitySurface(game);
        SurfaceView first = new SurfaceView(game), second = new SurfaceView(game);
        // The first preserveContent call creates the preserver, and later calls reuse it, so the
        // reference read here is the same after the second call.
        surface.preserveContent(first);
        SurfaceContentPreserver preserver = surface.preserver;
        surface.preserveContent(second);
        // With a null context no preserver is made, and the view keeps its default lifecycle, so
        // false is printed.
        PersistentUnitySurface noContext = new PersistentUnitySurface(null);
        noContext.preserveContent(new SurfaceView(game));
        System.out.println("10 surface: lifecycle follows attachment " + followsAttachment(first) + " and "
                + followsAttachment(second) + ", one preserver " + (preserver == surface.preserver)
                + ", with no context a preserver " + (noContext.preserver != null));

        // An empty owner is enough here, because a lost buffer is ignored without touching the
        // arguments.
        Camera2CaptureCallback capture = new Camera2CaptureCallback(new CameraCallbackOwner() {});
        capture.onCaptureBufferLost(null, null, null, 1);
        System.out.println("11 camera: a lost capture buffer is ignored");

        saveFolder(game);
    }

    /**
     * Builds Games under external storage with two save files and mods/ships/hawk.txt, registers a
     * documents provider over it, and runs the SaveFolderActivity calls in order on the picked
     * tree.
     */
    static void saveFolder(Activity game) throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File games = new File(storage, "Games");
        new File(games, "mods/ships").mkdirs();
        Files.writeString(new File(games, "slot1.sav").toPath(), "credits=1200");
        Files.writeString(new File(games, "slot2.sav").toPath(), "credits=80");
        Files.writeString(new File(games, "mods/ships/hawk.txt").toPath(), "speed=9");
        // The provider is exported with URI grants on and MANAGE_DOCUMENTS for reads and writes.
        // create registers it under its authority, so the content resolver can reach it through
        // tree URIs.
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);

        // start launches from the game. The intent it started is taken from the game's shadow and
        // used to build the picker Activity.
        SaveFolderActivity.start(game);
        SaveFolderActivity picker = Robolectric.buildActivity(SaveFolderActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // The picker asks for a folder with ACTION_OPEN_DOCUMENT_TREE for a result. receiveResult
        // answers it with the tree for primary:Games. After that, state is 1, resultName is
        // "Games", and the picker is finishing.
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse(treeUri("primary:Games"));
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        String tree = SaveFolderActivity.resultUri;
        System.out.println("12 pick: " + pick.getAction() + " -> state " + SaveFolderActivity.state + ", "
                + tree + ", name '" + SaveFolderActivity.resultName + "', finished " + picker.isFinishing());

        // Names follow the document id: "Games" for primary:Games, "/" for the bare primary: root,
        // and "SD01: Saves" for SD01:Saves.
        System.out.println("13 folder names: " + SaveFolderActivity.displayName(game, tree) + ", "
                + SaveFolderActivity.displayName(game, treeUri("primary:")) + ", "
                + SaveFolderActivity.displayName(game, treeUri("SD01:Saves")));
        // The grant is read right after the pick, before release drops it at the end.
        boolean granted = SaveFolderActivity.granted(game, tree);

        // Each list line is name, size and modified time separated by tabs. slot1.sav is 12 bytes
        // and slot2.sav 10, and the mods folder gives no line. Newlines become "; " so the result
        // fits one output line.
        System.out.println("14 list: " + SaveFolderActivity.list(game, tree).trim().replace("\n", "; "));
        // A name with no file reads as null.
        System.out.println("15 read slot1.sav: " + SaveFolderActivity.read(game, tree, "slot1.sav")
                + ", missing.sav: " + SaveFolderActivity.read(game, tree, "missing.sav"));
        // slot3.sav is created, and the second write replaces all of slot1.sav, which then reads
        // credits=9.
        SaveFolderActivity.write(game, tree, "slot3.sav", "credits=5");
        SaveFolderActivity.write(game, tree, "slot1.sav", "credits=9");
        System.out.println("16 write: slot3.sav " + SaveFolderActivity.read(game, tree, "slot3.sav")
                + ", slot1.sav overwritten " + SaveFolderActivity.read(game, tree, "slot1.sav"));
        // delete reports true, and the file then reads as null; SaveFolderActivityTest sees true
        // even for a file that is already gone.
        System.out.println("17 delete slot2.sav: " + SaveFolderActivity.delete(game, tree, "slot2.sav")
                + ", left " + SaveFolderActivity.read(game, tree, "slot2.sav"));

        File local = new File(game.getFilesDir(), "mods");
        // Copies the tree's mods folder into the app's files dir and returns the number of files
        // copied: 1 here, hawk.txt. Run again over unchanged files, it copies 0.
        int copied = SaveFolderActivity.mirror(game, tree, "mods", local.getPath());
        System.out.println("18 mirror: copied " + copied + " (" + new File(local, "ships/hawk.txt").isFile()
                + "), again " + SaveFolderActivity.mirror(game, tree, "mods", local.getPath()));

        File synced = new File(game.getFilesDir(), "synced");
        String state = new File(game.getFilesDir(), "sync.state").getPath();
        new File(synced, "ships").mkdirs();
        Files.writeString(new File(synced, "ships/crow.txt").toPath(), "speed=6");
        // The result reads "down up deleted". The first run pulls hawk.txt and pushes crow.txt,
        // giving 1 1 0, and the second finds nothing to do. sync.state keeps the last run, so the
        // local delete of hawk.txt is carried to the folder next time, and false is printed for
        // it.
        String firstRun = SaveFolderActivity.sync(game, tree, "mods", synced.getPath(), state);
        String secondRun = SaveFolderActivity.sync(game, tree, "mods", synced.getPath(), state);
        new File(synced, "ships/hawk.txt").delete();
        String afterDelete = SaveFolderActivity.sync(game, tree, "mods", synced.getPath(), state);
        System.out.println("19 sync: first " + firstRun + ", second " + secondRun + ", after a local delete "
                + afterDelete + " (hawk.txt in the folder " + new File(games, "mods/ships/hawk.txt").exists() + ")");

        // release drops the persisted grant, so granted then reports false.
        SaveFolderActivity.release(game, tree);
        System.out.println("20 grant: after the pick " + granted + ", after release "
                + SaveFolderActivity.granted(game, tree));
    }

    /**
     * Builds the tree URI the picker would return for the given document id under the provider's
     * authority.
     */
    static String treeUri(String docId) {
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, docId).toString();
    }

    /**
     * A single ACTION_DOWN at (10, 10) with zero times and no meta state.
     */
    static MotionEvent touch() {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
    }

    /**
     * Reads the window's FLAG_FULLSCREEN and the decor view's fullscreen, hide-navigation and
     * sticky flags, which ImmersiveInsets rewrites.
     */
    static String bars(Activity game, View decor) {
        int ui = decor.getSystemUiVisibility();
        return "window fullscreen " + ((game.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
                + ", fullscreen " + ((ui & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
                + ", hide navigation " + ((ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)
                + ", sticky " + ((ui & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0) + ",";
    }

    /**
     * Capabilities holding just the one given transport.
     */
    static NetworkCapabilities transports(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        return caps;
    }

    /**
     * The topmost callback on the decor view's root dispatcher, which is the one a back gesture
     * reaches.
     */
    static OnBackInvokedCallback topBack(Activity game) {
        return game.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
    }

    /**
     * Calls the top callback directly, the way a back gesture is delivered.
     */
    static void backGesture(Activity game) {
        topBack(game).onBackInvoked();
    }

    /**
     * Reads SurfaceView's private requested-lifecycle field by reflection; the int cast unboxes
     * the returned Integer.
     */
    static boolean followsAttachment(SurfaceView view) {
        return (int) org.robolectric.util.ReflectionHelpers.getField(view, "mRequestedSurfaceLifecycleStrategy")
                == SurfaceView.SURFACE_LIFECYCLE_FOLLOWS_ATTACHMENT;
    }
}
