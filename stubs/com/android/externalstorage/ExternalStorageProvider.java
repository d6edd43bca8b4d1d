/*
 * Each call maps a document id to a file through file(), so a missing file or a foreign prefix
 * fails with FileNotFoundException.
 */
package com.android.externalstorage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the device's external storage documents provider (authority
 * com.android.externalstorage.documents). It serves the real folder
 * Environment.getExternalStorageDirectory() as volume "primary"; a document id is
 * "primary:" followed by the path below that folder.
 */
public class ExternalStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    static final String VOLUME = "primary:";
    static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE};

    @Override
    public boolean onCreate() {
        return true;
    }

    static File file(String docId) throws FileNotFoundException {
        if (!docId.startsWith(VOLUME)) throw new FileNotFoundException(docId + " not found");
        File f = new File(Environment.getExternalStorageDirectory(), docId.substring(VOLUME.length()));
        if (!f.exists()) throw new FileNotFoundException(docId + " not found");
        return f;
    }

    static void addRow(MatrixCursor c, String docId, File f) {
        // Every file gets application/octet-stream here, while the platform provider derives the
        // MIME type from the name's extension; no COLUMN_FLAGS value is given either, so documents
        // advertise no write or delete support.
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, docId)
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_SIZE, f.isDirectory() ? null : f.length())
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }

    static String childId(String parentId, String name) {
        return parentId.equals(VOLUME) ? VOLUME + name : parentId + "/" + name;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection
                : new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        c.newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, VOLUME)
                .add(Root.COLUMN_TITLE, "Internal storage")
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        return c;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(c, documentId, file(documentId));
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] list = file(parentDocumentId).listFiles();
        if (list != null)
            for (File f : list) addRow(c, childId(parentDocumentId, f.getName()), f);
        return c;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        String id = childId(parentDocumentId, displayName);
        File f = new File(file(parentDocumentId), displayName);
        try {
            // A name already taken makes mkdir or createNewFile fail and this throws, whereas the
            // platform provider picks a unique name instead.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile())
                throw new FileNotFoundException(id + " can't be made");
        } catch (IOException e) {
            throw new FileNotFoundException(id + " can't be made: " + e.getMessage());
        }
        return id;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!deleteAll(file(documentId))) throw new FileNotFoundException(documentId + " can't be deleted");
    }

    static boolean deleteAll(File f) {
        File[] list = f.listFiles();
        if (list != null) for (File c : list) deleteAll(c);
        return f.delete();
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.equals(VOLUME) ? VOLUME : parentDocumentId + "/");
    }
}
