/*
 * Serves remote file browsing and transfer over a FrameStream, limited to the app's storage roots.
 * JSON requests arrive through handleRequest, are dispatched by numeric action, and are answered
 * with a type-10 JSON frame carrying Ok, Error, Path, Size and Entries. An upload registers an
 * UploadState under its transfer id; handleChunk then appends raw chunk payloads to the open file
 * until the announced size is reached, and a type-12 completion frame is sent. A download is
 * acknowledged at once, then a daemon thread streams the file as type-11 chunks with the same
 * 12-byte id/offset header and ends with a type-12 frame. Every request path passes through
 * resolve, and close sets a shared flag that stops new work and closes open streams.
 */
package com.drareto.ozekidesk.android;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are shared between the request thread and the per-download threads, so per-transfer
 * state lives in concurrent maps and closed is volatile.
 */
public final class FileTransferServer implements AutoCloseable {
    /**
     * Receives every message passed to log, in addition to logcat; the listener may be null.
     */
    public interface Listener {
        void onLog(String message);
    }

    private static final String TAG = "DraretoDeskFiles";
    /**
     * Caps one list response; after sorting, entries past the first 5000 are dropped.
     */
    private static final int MAX_ENTRIES = 5000;
    /**
     * Download read size; each type-11 frame carries at most this many file bytes plus the 12-byte
     * header.
     */
    private static final int CHUNK_SIZE = 64 * 1024;

    private final FrameStream stream;
    private final Context context;
    private final Listener listener;
    /**
     * Open uploads by transfer id, present from the upload request until completion, failure or
     * close; chunks for ids not in this map are dropped.
     */
    private final Map<Integer, UploadState> uploads = new ConcurrentHashMap<>();
    /**
     * Open download streams by transfer id, kept so that close can close them and unblock reading
     * threads.
     */
    private final Map<Integer, FileInputStream> downloads = new ConcurrentHashMap<>();
    private final Set<Thread> downloadThreads = ConcurrentHashMap.newKeySet();
    /**
     * Set once by close and checked by both handlers and by the download loop.
     */
    private volatile boolean closed;

    public FileTransferServer(FrameStream stream, Context context, Listener listener) {
        this.stream = stream;
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Runs each action on the caller's thread, except that download hands its streaming to a new
     * thread. Any exception, including the SecurityException from resolve, becomes an Ok=false
     * response with the request's transfer id and path.
     */
    public void handleRequest(JSONObject message) {
        if (closed) return;
        int action = message.optInt("Action", 0);
        int transferId = message.optInt("TransferId", 0);
        String path = message.optString("Path", "");
        try {
            // Action codes: 0 list, 1 download, 2 upload, 3 delete, 4 mkdir, 5 drives, 6 rename.
            switch (action) {
                case 0: listDirectory(message); break;
                case 1: download(message); break;
                case 2: upload(message); break;
                case 3: delete(message); break;
                case 4: createDirectory(message); break;
                case 5: sendDrives(message); break;
                case 6: rename(message); break;
                default:
                    sendResponse(false, "Unsupported file action " + action + ".", transferId, path, 0, null);
            }
        } catch (Exception ex) {
            // Some exceptions have no message, so toString is used to keep Error non-empty, since
            // sendResponse omits an empty Error.
            String error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            log("File action " + action + " failed: " + error);
            // A failure while reporting the failure is dropped, so handleRequest never throws.
            try {
                sendResponse(false, error, transferId, path, 0, null);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Payloads shorter than the 12-byte header are ignored without any reply.
     */
    public void handleChunk(FrameStream.Frame frame) {
        if (closed || frame.payload.length < 12) return;
        // Chunk header: transfer id (int) followed by offset (long), big endian.
        ByteBuffer buffer = ByteBuffer.wrap(frame.payload).order(ByteOrder.BIG_ENDIAN);
        int transferId = buffer.getInt();
        buffer.getLong(); // offset is ignored; chunks are appended in arrival order
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);

        UploadState state = uploads.get(transferId);
        if (state == null) return;
        synchronized (state) {
            // Re-checks under the lock because completion, failure, close or a new upload with the
            // same id may have removed or replaced this state between the lookup and the lock.
            if (uploads.get(transferId) != state) return;
            try {
                state.output.write(data);
                state.received += data.length;
                // Completion is decided by byte count. For example, an expected size of 150000
                // arrives as 65536, 65536 and 18928 bytes, and the third chunk brings received to
                // 150000. An expected size of 0 or less never completes here; a size of 0 is
                // finished in upload.
                if (state.expected > 0 && state.received >= state.expected) {
                    completeUpload(transferId, state);
                }
            } catch (Exception ex) {
                // A write error closes the file and reports Ok=false with the bytes received so
                // far.
                failUpload(transferId, state, ex.getMessage());
            }
        }
    }

    /**
     * Sends each storage root as a directory entry; roots carry no timestamp of their own, so the
     * current time is used.
     */
    private void sendDrives(JSONObject request) throws Exception {
        List<Root> roots = roots();
        JSONArray entries = new JSONArray();
        for (Root root : roots) {
            JSONObject drive = new JSONObject();
            drive.put("Name", root.label);
            drive.put("Path", root.directory.getAbsolutePath());
            drive.put("IsDirectory", true);
            drive.put("Size", 0);
            drive.put("ModifiedUtc", isoNow());
            entries.put(drive);
        }
        sendResponse(true, null, request.optInt("TransferId", 0), "", 0, entries);
    }

    private void listDirectory(JSONObject request) throws Exception {
        // An empty Path resolves to the first root.
        File directory = resolve(request.optString("Path", ""));
        if (!directory.exists() || !directory.isDirectory()) {
            throw new IOException("Directory not found: " + directory.getAbsolutePath());
        }
        // listFiles returns null when the directory cannot be read, which gives an empty listing
        // rather than an error.
        File[] children = directory.listFiles();
        List<File> sorted = new ArrayList<>();
        if (children != null) {
            for (File child : children) sorted.add(child);
        }
        // Directories first, then case-insensitive by name.
        sorted.sort(Comparator.comparing((File file) -> !file.isDirectory())
                .thenComparing(file -> file.getName().toLowerCase(Locale.ROOT)));

        JSONArray entries = new JSONArray();
        int count = 0;
        for (File file : sorted) {
            // The count is checked before it is incremented, so at most MAX_ENTRIES entries are
            // added; because of the sort, the entries cut are mostly files.
            if (count++ >= MAX_ENTRIES) break;
            JSONObject entry = new JSONObject();
            entry.put("Name", file.getName());
            entry.put("Path", file.getAbsolutePath());
            entry.put("IsDirectory", file.isDirectory());
            entry.put("Size", file.isFile() ? file.length() : 0);
            entry.put("ModifiedUtc", iso(file.lastModified()));
            entries.put(entry);
        }
        // Echoes the resolved absolute path so the client sees where a relative or empty request
        // landed.
        sendResponse(true, null, request.optInt("TransferId", 0), directory.getAbsolutePath(), 0, entries);
    }

    private void download(JSONObject request) throws Exception {
        int transferId = request.optInt("TransferId", 0);
        File file = resolve(request.optString("Path", ""));
        if (!file.isFile()) throw new IOException("File not found: " + file.getAbsolutePath());
        long size = file.length();
        // The response carrying the size goes out before the streaming thread starts, so it
        // precedes the first chunk.
        sendResponse(true, null, transferId, file.getAbsolutePath(), size, null);
        log("Download started: " + file.getAbsolutePath() + " (" + size + " bytes).");

        // A daemon thread does not keep the process alive; it is tracked so that close can
        // interrupt it.
        Thread thread = new Thread(() -> streamDownload(transferId, file, size), "DraretoDeskDownload-" + transferId);
        thread.setDaemon(true);
        downloadThreads.add(thread);
        thread.start();
    }

    /**
     * Reads in CHUNK_SIZE pieces and stops once size bytes are sent, at end of file, or when
     * closed is set.
     */
    private void streamDownload(int transferId, File file, long size) {
        byte[] buffer = new byte[CHUNK_SIZE];
        long sent = 0;
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            // Registered so that close can close the stream, which makes a pending read throw and
            // ends the transfer as a failure.
            downloads.put(transferId, input);
            while (!closed && sent < size) {
                int read = input.read(buffer);
                if (read <= 0) break;
                // The header layout matches handleChunk: a 4-byte id, then an 8-byte offset. For
                // example, id 7 with a third read of 65536 bytes gives offset 131072 and a
                // 65548-byte frame.
                byte[] chunk = new byte[12 + read];
                ByteBuffer prefix = ByteBuffer.wrap(chunk).order(ByteOrder.BIG_ENDIAN);
                prefix.putInt(transferId);
                prefix.putLong(sent);
                System.arraycopy(buffer, 0, chunk, 12, read);
                stream.write(11, chunk);
                sent += read;
            }
            // A loop that ended because of closed or an early end of file still reports Ok=true
            // with the byte count actually sent.
            JSONObject response = new JSONObject();
            response.put("TransferId", transferId);
            response.put("Ok", true);
            response.put("BytesTransferred", sent);
            stream.writeJson(12, response);
            log("Downloaded " + file.getAbsolutePath() + " (" + sent + " bytes).");
        } catch (Exception ex) {
            log("Download failed: " + ex.getMessage());
            try {
                JSONObject response = new JSONObject();
                response.put("TransferId", transferId);
                response.put("Ok", false);
                response.put("Error", ex.getMessage());
                response.put("BytesTransferred", sent);
                stream.writeJson(12, response);
            } catch (Exception ignored) {
            }
        } finally {
            // The two-argument remove clears only this thread's own entry, so a newer download
            // under the same id stays registered.
            downloads.remove(transferId, input);
            closeQuietly(input);
            downloadThreads.remove(Thread.currentThread());
        }
    }

    private void upload(JSONObject request) throws Exception {
        int transferId = request.optInt("TransferId", 0);
        // A missing Size counts as 0, which completes the upload at once.
        long size = request.optLong("Size", 0);
        File destination = resolve(request.optString("Path", ""));
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create directory: " + parent.getAbsolutePath());
        }

        // Opens without append, so an existing file is truncated.
        FileOutputStream output = new FileOutputStream(destination, false);
        UploadState state = new UploadState(output, size, destination);
        // Registered before the response so that chunks sent in reply to it find the state.
        // An earlier upload still open under the same id has its file closed.
        UploadState previous = uploads.put(transferId, state);
        if (previous != null) closeQuietly(previous.output);
        sendResponse(true, null, transferId, destination.getAbsolutePath(), size, null);
        log("Receiving upload to " + destination.getAbsolutePath() + " (" + size + " bytes).");

        // An empty upload receives no chunks, so finish it right away.
        if (size == 0) {
            // Takes the same per-state lock as handleChunk, so completion of one state is
            // serialized with chunk writes.
            synchronized (state) {
                completeUpload(transferId, state);
            }
        }
    }

    /**
     * The conditional remove closes the file only while this state is still registered, so a state
     * already removed by close is not closed again; the completion frame is sent either way.
     */
    private void completeUpload(int transferId, UploadState state) throws Exception {
        if (uploads.remove(transferId, state)) {
            closeQuietly(state.output);
        }
        JSONObject response = new JSONObject();
        response.put("TransferId", transferId);
        response.put("Ok", true);
        response.put("BytesTransferred", state.received);
        stream.writeJson(12, response);
        log("Upload completed: " + state.file.getAbsolutePath() + " (" + state.received + " bytes).");
    }

    /**
     * Never throws, because it is called from handleChunk's catch block; errors while reporting
     * are dropped.
     */
    private void failUpload(int transferId, UploadState state, String error) {
        if (uploads.remove(transferId, state)) {
            closeQuietly(state.output);
        }
        try {
            JSONObject response = new JSONObject();
            response.put("TransferId", transferId);
            response.put("Ok", false);
            response.put("Error", error);
            response.put("BytesTransferred", state.received);
            stream.writeJson(12, response);
        } catch (Exception ignored) {
        }
        log("Upload failed: " + error);
    }

    private void delete(JSONObject request) throws Exception {
        File target = resolve(request.optString("Path", ""));
        // Directories are removed together with all their contents.
        if (!target.exists()) throw new IOException("Path not found: " + target.getAbsolutePath());
        deleteRecursive(target);
        sendResponse(true, null, request.optInt("TransferId", 0), target.getAbsolutePath(), 0, null);
        log("Deleted " + target.getAbsolutePath() + ".");
    }

    private void createDirectory(JSONObject request) throws Exception {
        File directory = resolve(request.optString("Path", ""));
        // An existing path counts as success, even when it is a plain file.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Could not create directory: " + directory.getAbsolutePath());
        }
        sendResponse(true, null, request.optInt("TransferId", 0), directory.getAbsolutePath(), 0, null);
    }

    private void rename(JSONObject request) throws Exception {
        File source = resolve(request.optString("Path", ""));
        String destinationPath = request.optString("DestinationPath", "");
        if (destinationPath.isEmpty()) throw new IOException("DestinationPath is required.");
        // Both ends go through resolve, so neither may lie outside the roots.
        File destination = resolve(destinationPath);
        if (!source.exists()) throw new IOException("Path not found: " + source.getAbsolutePath());
        if (!source.renameTo(destination)) {
            throw new IOException("Could not rename to " + destination.getAbsolutePath());
        }
        sendResponse(true, null, request.optInt("TransferId", 0), destination.getAbsolutePath(), 0, null);
    }

    /**
     * Builds the type-10 reply used by every request. Error is omitted when null or empty, and
     * Entries is always present, as an empty array when none are given.
     */
    private void sendResponse(boolean ok, String error, int transferId, String path, long size, JSONArray entries)
            throws Exception {
        JSONObject response = new JSONObject();
        response.put("Ok", ok);
        if (error != null && !error.isEmpty()) response.put("Error", error);
        response.put("TransferId", transferId);
        response.put("Path", path == null ? "" : path);
        response.put("Size", size);
        response.put("Entries", entries == null ? new JSONArray() : entries);
        stream.writeJson(10, response);
    }

    /** Resolves a request path and rejects anything outside the shared storage roots. */
    private File resolve(String requestedPath) throws IOException {
        String path = requestedPath;
        // Backslashes become slashes so that Windows-style client paths split into segments.
        if (path != null) path = path.replace('\\', '/');
        List<Root> roots = roots();
        if (roots.isEmpty()) throw new IOException("No accessible storage roots.");
        File defaultRoot = roots.get(0).directory;
        // A null or blank path gives the first root, a relative path is joined to it, and an
        // absolute path is used as given.
        File target = (path == null || path.trim().isEmpty())
                ? defaultRoot
                : (new File(path).isAbsolute() ? new File(path) : new File(defaultRoot, path));
        // Canonicalization folds ".." segments and symbolic links before the prefix test, so a
        // path such as root/../x fails it.
        String canonical = target.getCanonicalPath();
        for (Root root : roots) {
            String rootPath = root.directory.getCanonicalPath();
            // The separator suffix stops a sibling such as /data/files2 from matching the root
            // /data/files, while the exact match allows the root itself.
            if (canonical.equals(rootPath) || canonical.startsWith(rootPath + File.separator)) {
                return target;
            }
        }
        throw new SecurityException("Path is outside the shared storage roots: " + canonical);
    }

    /**
     * Order matters, because resolve treats the first root as the default. Shared internal storage
     * is listed only on Android 11 or later with all-files access granted; the app-specific
     * external directory is created if it is missing.
     */
    private List<Root> roots() {
        List<Root> roots = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && Environment.isExternalStorageManager()) {
            File primary = Environment.getExternalStorageDirectory();
            if (primary != null && primary.isDirectory()) {
                roots.add(new Root("Internal storage", primary));
            }
        }
        File appExternal = context.getExternalFilesDir(null);
        if (appExternal != null) {
            if (!appExternal.exists()) appExternal.mkdirs();
            roots.add(new Root("Drareto Desk files", appExternal));
        }
        File filesDir = context.getFilesDir();
        if (filesDir != null) roots.add(new Root("App private files", filesDir));
        return roots;
    }

    private static String iso(long millis) {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis));
    }

    private static String isoNow() {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.now());
    }

    /**
     * Children go before their directory because File.delete fails on a non-empty directory; a
     * failure stops the walk, and anything already deleted stays gone.
     */
    private static void deleteRecursive(File target) throws IOException {
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) deleteRecursive(child);
            }
        }
        if (!target.delete()) throw new IOException("Could not delete " + target.getAbsolutePath());
    }

    /**
     * Accepts null and swallows close errors, so cleanup paths never throw.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    private void log(String message) {
        Log.i(TAG, message);
        if (listener != null) listener.onLog(message);
    }

    /**
     * Sets closed first so that handlers and download loops stop, then closes every open file;
     * closing the inputs and interrupting the threads ends downloads that are in progress.
     */
    @Override
    public void close() {
        closed = true;
        for (UploadState upload : uploads.values()) {
            closeQuietly(upload.output);
        }
        uploads.clear();
        for (FileInputStream input : downloads.values()) {
            closeQuietly(input);
        }
        downloads.clear();
        // Copies to an array because each finishing thread removes itself from the set.
        for (Thread thread : downloadThreads.toArray(new Thread[0])) {
            thread.interrupt();
        }
        downloadThreads.clear();
    }

    /**
     * A storage directory paired with the label sent to the client as its name.
     */
    private static final class Root {
        final String label;
        final File directory;

        Root(String label, File directory) {
            this.label = label;
            this.directory = directory;
        }
    }

    /**
     * received is updated only while the state's lock is held; expected is the announced Size.
     */
    private static final class UploadState {
        final FileOutputStream output;
        final long expected;
        final File file;
        long received;

        UploadState(FileOutputStream output, long expected, File file) {
            this.output = output;
            this.expected = expected;
            this.file = file;
        }
    }
}
