/*
 * Lets the user pick a document tree with the system picker, takes a persistable read and write
 * grant on it, and hands the result back through static fields that start() resets and
 * onActivityResult or fail() fill in. The static helpers then work on that tree through the
 * ContentResolver, keyed by the tree URI string the pick returned: they list, read, write and
 * delete files directly in the tree's top folder, and they copy a named subfolder to a local
 * directory one-way (mirror) or both ways (sync). sync keeps a state file with the sizes and times
 * of the last sync, so it can tell which side changed a file since then.
 */
package com.lorrenia.gof2remake;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lets the user pick a folder with the system picker and keeps a persisted grant on the returned
 * tree URI. File access goes through the ContentResolver (works with removable storage and cards).
 * The picker result is handed back through static fields: start() clears them, state tells when
 * the pick is done.
 */
public class SaveFolderActivity extends Activity {
    /**
     * volatile, so a value written on the activity's thread is seen by any other thread that reads
     * it; it stays 0 until onActivityResult or fail() sets it.
     */
    public static volatile int state; // 0 waiting, 1 picked, 2 canceled, 3 error
    /**
     * Only set together with state 1; this string is the treeUri argument every helper below
     * expects.
     */
    public static volatile String resultUri;
    public static volatile String resultName;
    public static volatile String error;
    /**
     * Request code that onActivityResult checks, so results for other requests are ignored.
     */
    static final int REQUEST = 28462;

    /**
     * All four fields are cleared before the launch, so values left over from an earlier pick
     * can't be read as the answer to this one.
     */
    public static void start(Activity a) {
        state = 0; resultUri = null; resultName = null; error = null;
        a.startActivity(new Intent(a, SaveFolderActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //a changed screen layout recreates the not-yet-finished activity: don't open
        //a new picker on top
        if (savedInstanceState != null) return;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // With no activity to handle the tree intent this throws; fail() then sets state 3, so a
        // caller waiting on state isn't left at 0.
        try {
            startActivityForResult(i, REQUEST);
        } catch (Exception e) {
            fail("no folder picker on this device (" + e.getMessage() + ")");
        }
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req != REQUEST) return;
        // Cancel, a non-OK result or a result without data all give null and end as state 2.
        Uri u = (result == Activity.RESULT_OK && data != null) ? data.getData() : null;
        if (u == null) { state = 2; finish(); return; }
        try {
            // Without a persistable grant, access would end with this process; granted() later
            // checks for exactly this read and write pair, and a SecurityException here ends in
            // fail().
            getContentResolver().takePersistableUriPermission(u,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Both result fields are written before state becomes 1, so a reader that sees 1 finds
            // them already set.
            resultName = SaveFolderActivity.displayName(this, u.toString());
            resultUri = u.toString();
            state = 1;
        } catch (Exception e) {
            fail(e.getMessage());
            return;
        }
        finish();
    }

    /**
     * A null message, e.g. from an exception without one, becomes a fixed text; error is set
     * before state, so state 3 never shows with error still null.
     */
    void fail(String msg) { error = msg == null ? "unknown error" : msg; state = 3; finish(); }

    // ---- ContentResolver helpers, one granted tree ----

    static Uri children(Uri tree) {
        // URI of the direct children of the tree's own root document, used by list() and find();
        // nested folders aren't searched.
        return DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
    }

    /**
     * On the external storage provider the name comes from the document id alone: "primary:Saves"
     * gives "Saves", "SDCARD:Saves" gives "SDCARD: Saves", and "primary:" gives "/". Any other
     * provider is queried for the display name; a null cursor, no row, a null value or an
     * exception all fall back to the raw document id.
     */
    public static String displayName(Context ctx, String treeUri) {
        Uri tree = Uri.parse(treeUri);
        String docId = DocumentsContract.getTreeDocumentId(tree);
        //on external storage the name is built from the document id ("<volume>:<path>"), the
        //primary volume without a prefix; other providers are asked for the display name and
        //fall back to the document id
        if ("com.android.externalstorage.documents".equals(tree.getAuthority()) && docId.indexOf(':') >= 0) {
            String vol = docId.substring(0, docId.indexOf(':'));
            String path = docId.substring(docId.indexOf(':') + 1);
            String volName = "primary".equals(vol) ? "" : vol + ": ";
            return volName + (path.length() > 0 ? path : "/");
        }
        try (Cursor c = ctx.getContentResolver().query(DocumentsContract.buildDocumentUriUsingTree(tree, docId),
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception ignored) {}
        return docId;
    }

    /**
     * The URI string must match the persisted one exactly and both read and write must be held; a
     * read-only grant gives false.
     */
    public static boolean granted(Context ctx, String treeUri) {
        //permission check straight on the persisted grants of the URI
        for (UriPermission p : ctx.getContentResolver().getPersistedUriPermissions())
            if (p.getUri().toString().equals(treeUri) && p.isReadPermission() && p.isWritePermission())
                return true;
        return false;
    }

    /**
     * Exceptions, e.g. when no such grant is held, are swallowed, so releasing twice is harmless.
     */
    public static void release(Context ctx, String treeUri) {
        try {
            ctx.getContentResolver().releasePersistableUriPermission(Uri.parse(treeUri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {}
    }

    /**
     * Gives one line per file (folders skipped) as name, size and modification time,
     * tab-separated, e.g. "a.sav\t1024\t0\n"; an unknown size is written as -1, an unknown time as
     * 0, and a folder without files gives the empty string.
     */
    public static String list(Context ctx, String treeUri) throws Exception {
        Uri tree = Uri.parse(treeUri);
        StringBuilder sb = new StringBuilder();
        try (Cursor c = ctx.getContentResolver().query(children(tree),
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_MIME_TYPE},
                null, null, null)) {
            if (c == null) throw new Exception("the folder can't be read");
            while (c.moveToNext()) {
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(3))) continue;
                sb.append(c.getString(0)).append('\t')
                  .append(c.isNull(1) ? -1L : c.getLong(1)).append('\t')
                  .append(c.isNull(2) ? 0L : c.getLong(2)).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Linear scan of the top folder for an exact display name; the first match wins, folders are
     * not excluded, and a null cursor or no match gives null.
     */
    static Uri find(ContentResolver cr, Uri tree, String name) {
        try (Cursor c = cr.query(children(tree),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null, null)) {
            if (c == null) return null;
            while (c.moveToNext())
                if (name.equals(c.getString(1)))
                    return DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0));
        }
        return null;
    }

    /**
     * A missing file gives null, which tells it apart from an existing empty file that gives "".
     */
    public static String read(Context ctx, String treeUri, String name) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        Uri f = find(cr, Uri.parse(treeUri), name);
        if (f == null) return null;
        try (InputStream in = cr.openInputStream(f)) {
            if (in == null) throw new Exception(name + " can't be read");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            // Reads until read() returns -1; the whole content is buffered before it is decoded as
            // UTF-8.
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Creates the file in the tree's root folder when find() doesn't see it, otherwise overwrites
     * the existing document.
     */
    public static void write(Context ctx, String treeUri, String name, String data) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        Uri tree = Uri.parse(treeUri);
        Uri f = find(cr, tree, name);
        if (f == null) {
            f = DocumentsContract.createDocument(cr,
                    DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)),
                    "application/octet-stream", name);
            if (f == null) throw new Exception(name + " can't be made in the folder");
        }
        // Mode "wt" truncates, so a shorter save leaves no tail of the older, longer content.
        try (OutputStream out = cr.openOutputStream(f, "wt")) {
            if (out == null) throw new Exception(name + " can't be written");
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A name that isn't there counts as deleted and gives true; otherwise the provider's
     * deleteDocument result is returned.
     */
    public static boolean delete(Context ctx, String treeUri, String name) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        Uri f = find(cr, Uri.parse(treeUri), name);
        return f == null || DocumentsContract.deleteDocument(cr, f);
    }

    /**
     * Column positions are relied on by index: 0 id, 1 name, 2 size, 3 modification time, 4 MIME
     * type.
     */
    static final String[] CHILD_COLUMNS = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_MIME_TYPE};

    // ---- two-way sync of a "mods" folder inside the granted tree. Conflict rule for
    // ---- changes on BOTH sides: the newer modification time wins (local mtime vs the time
    // ---- the provider reports for the document); .part-files never touch the provider ----

    static final class Remote { String id; String parentId; long size, time; }

    /**
     * Returns the id of the subfolder called name under parentId, creating it if absent; a plain
     * file with that name doesn't match, so a folder is created beside it.
     */
    static String childDir(ContentResolver cr, Uri tree, String parentId, String name) throws Exception {
        try (Cursor c = cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId),
                CHILD_COLUMNS, null, null, null)) {
            if (c == null) throw new Exception("the mods folder can't be read");
            while (c.moveToNext())
                if (name.equals(c.getString(1)) && DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(4)))
                    return c.getString(0);
        }
        Uri made = DocumentsContract.createDocument(cr, DocumentsContract.buildDocumentUriUsingTree(tree, parentId),
                DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (made == null) throw new Exception(name + " can't be made in the mods folder");
        return DocumentsContract.getDocumentId(made);
    }

    /**
     * Finds or creates the folder directly under the tree root, then replicates it into dst;
     * returns how many files were copied.
     */
    public static int mirror(Context ctx, String treeUri, String folder, String dst) throws Exception {
        Uri tree = Uri.parse(treeUri);
        ContentResolver cr = ctx.getContentResolver();
        return mirror(cr, tree, childDir(cr, tree, DocumentsContract.getTreeDocumentId(tree), folder), new File(dst));
    }

    /**
     * Walks the remote folder recursively, keying files by relative path such as "maps/x.dat", and
     * records every folder's document id under its path (e.g. "maps") in dirIds. Size -1 and time
     * 0 stand for unknown values.
     */
    static void listRemote(ContentResolver cr, Uri tree, String dirId, String prefix,
                           Map<String, Remote> files, Map<String, String> dirIds) throws Exception {
        //hidden documents and names containing a separator are skipped
        try (Cursor c = cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, dirId), CHILD_COLUMNS, null, null, null)) {
            if (c == null) throw new Exception("the mods folder can't be read");
            while (c.moveToNext()) {
                String name = c.getString(1);
                if (name == null || name.startsWith(".") || name.contains("/")) continue;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(4))) {
                    dirIds.put(prefix + name, c.getString(0));
                    listRemote(cr, tree, c.getString(0), prefix + name + "/", files, dirIds);
                } else {
                    Remote r = new Remote();
                    r.id = c.getString(0); r.parentId = dirId;
                    r.size = c.isNull(2) ? -1 : c.getLong(2);
                    r.time = c.isNull(3) ? 0 : c.getLong(3);
                    files.put(prefix + name, r);
                }
            }
        }
    }

    /**
     * Values are {length, lastModified}; a directory that can't be listed contributes nothing.
     * Skipping dot names also hides the ".name.part" temporaries sync writes.
     */
    static void listLocal(File dir, String prefix, Map<String, long[]> files) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.getName().startsWith(".")) continue; //hidden files & .part debris stay local
            if (f.isDirectory()) listLocal(f, prefix + f.getName() + "/", files);
            else files.put(prefix + f.getName(), new long[]{f.length(), f.lastModified()});
        }
    }

    /**
     * Closing both streams is left to the caller's try-with-resources; a null stream, as
     * openInputStream may give, throws.
     */
    static void copy(InputStream in, OutputStream out, String name) throws Exception {
        if (in == null || out == null) throw new Exception(name + " can't be copied");
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
    }

    /**
     * Resolves a relative folder path to a remote id, creating missing folders from the top down
     * and caching each in dirIds; e.g. "a/b" recurses to "a", which recurses to "", then makes "a"
     * and then "b". dirIds must already map "" to the root id, or the recursion on "" never ends.
     */
    static String remoteDir(ContentResolver cr, Uri tree, Map<String, String> dirIds, String rel) throws Exception {
        String id = dirIds.get(rel);
        if (id != null) return id;
        int x = rel.lastIndexOf('/');
        id = childDir(cr, tree, remoteDir(cr, tree, dirIds, x < 0 ? "" : rel.substring(0, x)), rel.substring(x + 1));
        dirIds.put(rel, id);
        return id;
    }

    /**
     * Returns the counts "downloaded uploaded removed", e.g. "2 1 0".
     */
    public static String sync(Context ctx, String treeUri, String folder, String dst, String statePath) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        Uri tree = Uri.parse(treeUri);
        String rootId = childDir(cr, tree, DocumentsContract.getTreeDocumentId(tree), folder);
        File root = new File(dst);
        root.mkdirs();

        //state file:
        //   <treeUri>\t<folder>            -- ties the state to the exact mods folder
        //   <rel>\t<localSize>\t<localTime>\t<remoteSize>\t<remoteTime>
        String folderId = treeUri + "\t" + folder;
        Map<String, long[]> state = new HashMap<>(); //[local size, local time, remote size, remote time]
        File stateFile = new File(statePath);
        // A missing state file, or one whose first line names another tree or folder, leaves state
        // empty, which makes every file a full merge.
        if (stateFile.isFile())
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(stateFile), StandardCharsets.UTF_8))) {
                if (folderId.equals(br.readLine()))
                    for (String line; (line = br.readLine()) != null;) {
                        String[] p = line.split("\t");
                        // Lines without exactly five fields are skipped; a non-numeric field makes
                        // parseLong throw out of sync.
                        if (p.length != 5) continue;
                        state.put(p[0], new long[]{Long.parseLong(p[1]), Long.parseLong(p[2]),
                                Long.parseLong(p[3]), Long.parseLong(p[4])});
                    }
            }
        //anything else gets a full merge instead of wrong deletions against another folder

        Map<String, Remote> remote = new HashMap<>();
        Map<String, String> dirIds = new HashMap<>();
        // The root entry that remoteDir's recursion ends on.
        dirIds.put("", rootId);
        listRemote(cr, tree, rootId, "", remote, dirIds);
        Map<String, long[]> local = new HashMap<>();
        listLocal(root, "", local);

        int downloaded = 0, uploaded = 0, removed = 0;
        // Every relative path present on at least one side.
        Set<String> all = new HashSet<>(remote.keySet());
        all.addAll(local.keySet());
        for (String rel : all) {
            Remote r = remote.get(rel);
            long[] l = local.get(rel);
            long[] s = state.get(rel);
            //no state entry = never synced = changed on both sides: a full merge, the newer
            //time wins
            boolean localMod = l != null && (s == null || l[0] != s[0] || l[1] != s[1]);
            boolean remoteMod = r != null && (s == null || r.size != s[2] || r.time != s[3]);

            // Unchanged on both sides: nothing to copy.
            if (l != null && r != null && !localMod && !remoteMod) continue;
            File dstFile = new File(root, rel);
            boolean pullFirst;
            if (l == null) { //provider-only save
                // Known from the last sync and not changed remotely, so the local removal is
                // carried over; a remote change since then is pulled back instead. The delete
                // result isn't checked, and it is counted either way.
                if (s != null && !remoteMod) { //was there, removed locally: propagate the delete
                    DocumentsContract.deleteDocument(cr,
                            DocumentsContract.buildDocumentUriUsingTree(tree, r.id));
                    removed++;
                    continue;
                }
                pullFirst = true;
            } else if (r == null) { //local-only save
                // Same rule the other way: an unchanged local file whose remote copy vanished is
                // deleted locally.
                if (s != null && !localMod) { //was there, removed remotely: propagate the delete
                    dstFile.delete();
                    removed++;
                    continue;
                }
                pullFirst = false;
            } else if (!localMod) { //remote-only change
                pullFirst = true;
            } else if (remoteMod && r.time > l[1]) {
                pullFirst = true;
            } else { // local-only change, or local newer or a tie (keep local)
                pullFirst = false;
            }

            Uri working;
            if (pullFirst) {
                dstFile.getParentFile().mkdirs();
                // The leading dot keeps the temporary out of listLocal, so a copy broken off
                // midway is never uploaded as a file.
                File part = new File(dstFile.getParentFile(), "." + dstFile.getName() + ".part");
                try (InputStream in = cr.openInputStream(
                        DocumentsContract.buildDocumentUriUsingTree(tree, r.id));
                     OutputStream out = new FileOutputStream(part)) {
                    copy(in, out, rel);
                }
                // renameTo can't replace a directory, so a local folder at that path is removed
                // whole first.
                if (dstFile.isDirectory()) deleteAll(dstFile); //overwritten by a file
                dstFile.delete();
                if (!part.renameTo(dstFile)) throw new Exception(rel + " can't be copied");
                // An unknown remote time (0) leaves the file with the time of its copy.
                if (r.time > 0) dstFile.setLastModified(r.time);
                downloaded++;
                continue;
            }
            // Pushing: an existing remote document is overwritten in place; otherwise its parent
            // folders are found or created and a new document is made.
            if (r != null) {
                working = DocumentsContract.buildDocumentUriUsingTree(tree, r.id);
            } else {
                int x = rel.lastIndexOf('/');
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree,
                        remoteDir(cr, tree, dirIds, x < 0 ? "" : rel.substring(0, x)));
                working = DocumentsContract.createDocument(cr, parent, "application/octet-stream", rel.substring(x + 1));
                if (working == null) throw new Exception(rel + " can't be made in the mods folder");
            }
            // "wt" truncates the remote document before the local bytes are written.
            try (InputStream in = new FileInputStream(dstFile);
                 OutputStream out = cr.openOutputStream(working, "wt")) {
                copy(in, out, rel);
            }
            uploaded++;
        }

        // The local root itself is kept even when it ends up empty.
        removeEmpty(root, true);

        //remote folders left empty get removed. Subfolders deeper first,
        //so an emptied parent can follow in the same sync.
        List<String> dirs = new ArrayList<>(dirIds.keySet());
        // Longest path first: a child path is always longer than its parent's, so "a/b" is checked
        // before "a", and "a" can be removed in the same pass once "a/b" is gone.
        Collections.sort(dirs, (a, b) -> b.length() - a.length());
        for (String d : dirs) {
            if (d.isEmpty()) continue; //the root must stay
            boolean empty;
            try (Cursor c = cr.query(
                    DocumentsContract.buildChildDocumentsUriUsingTree(tree, dirIds.get(d)),
                    CHILD_COLUMNS, null, null, null)) {
                // A null cursor counts as not empty, so the folder stays; hidden children also
                // count, so a folder holding only dot files is kept.
                empty = c != null && c.getCount() <= 0;
            }
            if (empty) DocumentsContract.deleteDocument(cr,
                    DocumentsContract.buildDocumentUriUsingTree(tree, dirIds.get(d)));
        }

        //the state after the sync: exactly the files present on both sides, each with the
        //post-sync values. Both sides are listed fresh.
        remote.clear(); dirIds.clear();
        listRemote(cr, tree, rootId, "", remote, dirIds);
        local.clear();
        listLocal(root, "", local);
        StringBuilder state2 = new StringBuilder(folderId).append('\n');
        for (Map.Entry<String, long[]> e : local.entrySet()) {
            Remote r = remote.get(e.getKey());
            if (r == null) continue;
            state2.append(e.getKey()).append('\t').append(e.getValue()[0]).append('\t')
                  .append(e.getValue()[1]).append('\t').append(r.size).append('\t')
                  .append(r.time).append('\n');
        }
        // The whole state file is rewritten, starting with the line that ties it to this tree and
        // folder.
        try (OutputStream out = new FileOutputStream(stateFile)) {
            out.write(state2.toString().getBytes(StandardCharsets.UTF_8));
        }
        return downloaded + " " + uploaded + " " + removed;
    }

    //deletes empty subfolders, returns whether the folder is now empty
    static boolean removeEmpty(File dir, boolean root) {
        boolean empty = true;
        File[] list = dir.listFiles();
        if (list != null)
            for (File f : list)
                if (!f.isDirectory() || !removeEmpty(f, false)) empty = false;
        if (empty && !root) dir.delete();
        return empty;
    }

    //makes dir a replica of the provider folder: changed or missing files get copied, local
    //leftovers the provider doesn't have get deleted
    static int mirror(ContentResolver cr, Uri tree, String folderId, File dir) throws Exception {
        if (dir.isFile()) dir.delete(); //a file holding the folder's name gets replaced
        if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("can't make " + dir);
        int copied = 0;
        Set<String> keep = new HashSet<>();
        try (Cursor c = cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, folderId),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                        DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (c == null) throw new Exception("the mods folder can't be read");
            while (c.moveToNext()) {
                String name = c.getString(1);
                if (name == null || name.startsWith(".") || name.contains("/")) continue;
                keep.add(name);
                File f = new File(dir, name);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(4))) {
                    copied += mirror(cr, tree, c.getString(0), f);
                    continue;
                }
                long size = c.isNull(2) ? -1 : c.getLong(2);
                long time = c.isNull(3) ? 0 : c.getLong(3);
                if (f.isFile() && f.length() == size && (time == 0 || Math.abs(f.lastModified() - time) < 2000))
                    continue;
                if (f.isDirectory()) deleteAll(f);
                // If the copy fails, this "name.part" file isn't in keep, so the cleanup loop of a
                // later mirror deletes it.
                File part = new File(dir, name + ".part");
                try (InputStream in = cr.openInputStream(
                        DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)));
                     OutputStream out = new FileOutputStream(part)) {
                    if (in == null) throw new Exception(name + " can't be read");
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
                }
                if (f.exists()) f.delete(); //a local directory of that name was removed above already
                if (!part.renameTo(f)) throw new Exception(name + " can't be copied");
                // A time of 0 leaves the local time as is; the check above then relies on the size
                // alone.
                if (time > 0) f.setLastModified(time);
                copied++;
            }
        }
        // Runs after the copies, so the renamed files are in keep; local entries the provider
        // doesn't list, hidden names included, are deleted recursively.
        File[] local = dir.listFiles();
        if (local != null)
            for (File f : local)
                if (!keep.contains(f.getName())) deleteAll(f);
        return copied;
    }

    /**
     * Depth-first: the children go before the folder itself; for a plain file listFiles gives null
     * and only the file is deleted. Failed deletes aren't reported.
     */
    static void deleteAll(File f) {
        File[] list = f.listFiles();
        if (list != null) for (File c : list) deleteAll(c);
        f.delete();
    }
}
