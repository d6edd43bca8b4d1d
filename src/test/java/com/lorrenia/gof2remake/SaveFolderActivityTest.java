/*
 * Checks SaveFolderActivity's folder picking, grants, folder names and file operations against a
 * documents provider over external storage, under Robolectric. setUp writes Games with two saves
 * and mods/ships/hawk.txt, registers the provider and builds a plain Activity as the caller. Each
 * test then works on the tree for primary:Games, and the sync tests keep their state file in the
 * app's files dir. The expected strings and counts fix the list line format, the mirror counts and
 * the three sync counts.
 */
package com.lorrenia.gof2remake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SaveFolderActivityTest {
    static final String AUTHORITY = ExternalStorageProvider.AUTHORITY;
    /**
     * The tree URI of the Games folder; the picker result carries it and the file calls take it.
     */
    static final String TREE = tree(AUTHORITY, "primary:Games");
    Activity game;
    File games, mods, local, state;

    static String tree(String authority, String docId) {
        return DocumentsContract.buildTreeDocumentUri(authority, docId).toString();
    }

    /**
     * Registers ExternalStorageProvider under the given authority, exported with URI grants and
     * MANAGE_DOCUMENTS for reads and writes, so tree URIs with that authority resolve. folderNames
     * registers a second authority the same way.
     */
    static void register(String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    }

    /**
     * Missing parent folders are created first, so a nested path such as ships/hawk.txt is written
     * in one call.
     */
    static File put(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    static String text(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    @Before
    public void setUp() throws Exception {
        games = new File(Environment.getExternalStorageDirectory(), "Games");
        mods = new File(games, "mods");
        put(new File(games, "slot1.sav"), "credits=1200");
        put(new File(games, "slot2.sav"), "credits=80");
        put(new File(mods, "ships/hawk.txt"), "speed=9");
        register(AUTHORITY);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        local = new File(game.getFilesDir(), "mods");
        state = new File(game.getFilesDir(), "sync.state");
    }

    /**
     * start launches from the game, and the intent it started builds a fresh picker brought up to
     * resumed. That picker has already sent its tree-pick request.
     */
    ActivityController<SaveFolderActivity> startPicker() {
        SaveFolderActivity.start(game);
        return Robolectric.buildActivity(SaveFolderActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    @Test
    public void pickKeepsAPersistedGrant() {
        SaveFolderActivity picker = startPicker().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The pick must ask for read, write, persistable and prefix grants. Masking checks those
        // four bits and ignores any others.
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
        assertEquals(grants, pick.getFlags() & grants);
        // state is 0 while waiting and 1 after a result with a URI. resultUri and resultName then
        // hold the tree and its last folder name.
        assertEquals(0, SaveFolderActivity.state);
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(TREE)));
        assertEquals(1, SaveFolderActivity.state);
        assertEquals(TREE, SaveFolderActivity.resultUri);
        assertEquals("Games", SaveFolderActivity.resultName);
        assertTrue(picker.isFinishing());
        // The grant outlives the finished picker and is removed by release.
        assertTrue(SaveFolderActivity.granted(game, TREE));
        SaveFolderActivity.release(game, TREE);
        assertFalse(SaveFolderActivity.granted(game, TREE));
    }

    @Test
    public void cancelNoPickerAndRecreation() {
        SaveFolderActivity picker = startPicker().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        // A cancel sets state 2 and still finishes the picker.
        shadowOf(picker).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(2, SaveFolderActivity.state);
        assertTrue(picker.isFinishing());

        // With checkActivities(true), Robolectric resolves started intents, and nothing here
        // handles a tree pick. start therefore fails with state 3 and an error text, and the
        // picker finishes.
        shadowOf(game.getApplication()).checkActivities(true);
        picker = startPicker().get();
        assertEquals(3, SaveFolderActivity.state);
        assertTrue(SaveFolderActivity.error.startsWith("no folder picker on this device"));
        assertTrue(picker.isFinishing());

        shadowOf(game.getApplication()).checkActivities(false);
        // Recreation must not ask for a folder again. The first request is drained, and no request
        // after recreate is a tree pick.
        ActivityController<SaveFolderActivity> controller = startPicker();
        assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        controller.recreate();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(controller.get()).getNextStartedActivityForResult()) != null;)
            assertNotEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, next.intent.getAction());
    }

    @Test
    public void folderNames() {
        // The last part of the document id is the name, "/" is used for a volume root, and a
        // volume other than primary is joined to its path with ": ". Under another authority a
        // nested path still yields its last part.
        assertEquals("Games", SaveFolderActivity.displayName(game, TREE));
        assertEquals("/", SaveFolderActivity.displayName(game, tree(AUTHORITY, "primary:")));
        assertEquals("SD01: Saves", SaveFolderActivity.displayName(game, tree(AUTHORITY, "SD01:Saves")));
        register("other.documents");
        assertEquals("ships", SaveFolderActivity.displayName(game, tree("other.documents", "primary:Games/mods/ships")));
    }

    @Test
    public void listReadWriteDelete() throws Exception {
        File slot1 = new File(games, "slot1.sav");
        String listed = SaveFolderActivity.list(game, TREE);
        // Each line is name, size in bytes and modified time, tab-separated and ending in a
        // newline. "credits=1200" is 12 bytes and "credits=80" is 10. The mods folder adds no
        // line, so the split gives 2.
        assertTrue(listed.contains("slot1.sav\t12\t" + slot1.lastModified() + "\n"));
        assertTrue(listed.contains("slot2.sav\t10\t"));
        assertEquals(2, listed.split("\n").length);

        assertEquals("credits=1200", SaveFolderActivity.read(game, TREE, "slot1.sav"));
        // A missing name reads as null but an empty file as the empty string, which keeps the two
        // cases apart.
        assertNull(SaveFolderActivity.read(game, TREE, "missing.sav"));
        put(new File(games, "empty.sav"), "");
        assertEquals("", SaveFolderActivity.read(game, TREE, "empty.sav"));

        SaveFolderActivity.write(game, TREE, "slot3.sav", "credits=5");
        assertEquals("credits=5", text(new File(games, "slot3.sav")));
        SaveFolderActivity.write(game, TREE, "slot1.sav", "c=1");
        assertEquals("c=1", text(slot1));

        // Deleting a name that is already gone still returns true.
        assertTrue(SaveFolderActivity.delete(game, TREE, "slot2.sav"));
        assertFalse(new File(games, "slot2.sav").exists());
        assertTrue(SaveFolderActivity.delete(game, TREE, "slot2.sav"));
    }

    @Test
    public void mirrorCopiesTheModsFolder() throws Exception {
        // readme.txt adds a second file to copy. A local file named ships sits where mirror must
        // create a folder, and old.txt has no counterpart in the tree.
        put(new File(mods, "readme.txt"), "mods");
        put(new File(local, "ships"), "a file in the way of the folder");
        put(new File(local, "old.txt"), "gone");
        // mirror returns 2 copied files, replaces the blocking file with the folder and removes
        // old.txt. With nothing changed, a second run copies 0.
        assertEquals(2, SaveFolderActivity.mirror(game, TREE, "mods", local.getPath()));
        assertEquals("speed=9", text(new File(local, "ships/hawk.txt")));
        assertEquals("mods", text(new File(local, "readme.txt")));
        assertFalse(new File(local, "old.txt").exists());
        assertEquals(0, SaveFolderActivity.mirror(game, TREE, "mods", local.getPath()));
    }

    /**
     * The result is "a b c": files copied into the local folder, files copied into the tree, and
     * files deleted on either side.
     */
    String sync() throws Exception {
        return SaveFolderActivity.sync(game, TREE, "mods", local.getPath(), state.getPath());
    }

    @Test
    public void syncMergesThenFollowsDeletes() throws Exception {
        // The hidden .crow.txt.part is neither sent nor counted, so the first run gives 1 down,
        // hawk.txt, and 1 up, crow.txt.
        put(new File(local, "ships/crow.txt"), "speed=6");
        put(new File(local, ".crow.txt.part"), "debris");
        assertEquals("1 1 0", sync());
        assertEquals("speed=9", text(new File(local, "ships/hawk.txt")));
        assertEquals("speed=6", text(new File(mods, "ships/crow.txt")));
        assertFalse(new File(mods, ".crow.txt.part").exists());
        assertEquals("0 0 0", sync());

        // With the earlier runs recorded in the state file, a file missing on one side counts as
        // deleted, not new. Both deletes are carried over, giving 2. The emptied ships folders go
        // on both sides, and mods stays.
        new File(local, "ships/hawk.txt").delete();
        new File(mods, "ships/crow.txt").delete();
        assertEquals("0 0 2", sync());
        assertFalse(new File(mods, "ships").exists());
        assertFalse(new File(local, "ships").exists());
        assertTrue(mods.isDirectory());
    }

    @Test
    public void syncKeepsTheNewerOfTwoChanges() throws Exception {
        assertEquals("1 0 0", sync());
        File remote = put(new File(mods, "ships/hawk.txt"), "speed=10");
        File mine = put(new File(local, "ships/hawk.txt"), "speed=11");
        // The tree copy is 10,000 ms newer than the local one, so speed=10 comes down as 1 0 0.
        remote.setLastModified(mine.lastModified() + 10000);
        assertEquals("1 0 0", sync());
        assertEquals("speed=10", text(mine));

        // Fixed times put the local copy 10,000 ms after the tree's, so speed=13 goes up as 0 1 0.
        put(remote, "speed=12").setLastModified(1000000000000L);
        put(mine, "speed=13").setLastModified(1000000010000L);
        assertEquals("0 1 0", sync());
        assertEquals("speed=13", text(remote));
    }

    @Test
    public void stateOfAnotherFolderDeletesNothing() throws Exception {
        assertEquals("1 0 0", sync());
        String otherTree = tree(AUTHORITY, "primary:Other");
        // Swapping the saved tree URI makes the state name another folder. The missing local
        // hawk.txt is then copied down again, 1 0 0, instead of being deleted in the tree.
        Files.writeString(state.toPath(), Files.readString(state.toPath()).replace(TREE, otherTree));
        new File(local, "ships/hawk.txt").delete();
        assertEquals("1 0 0", sync());
        assertTrue(new File(mods, "ships/hawk.txt").exists());
    }
}
