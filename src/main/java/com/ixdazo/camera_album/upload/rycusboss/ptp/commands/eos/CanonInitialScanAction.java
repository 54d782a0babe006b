package com.ixdazo.camera_album.upload.rycusboss.ptp.commands.eos;

import android.mtp.MtpConstants;
import android.util.Log;

import com.ixdazo.camera_album.upload.rycusboss.ptp.Camera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpAction;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.GetObjectHandlesCommand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.GetObjectInfoCommand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.ObjectInfo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Breadth-first scan of the folder tree of a storage.
 *
 * Algorithm:
 *   1. Start with parent = 0 handle (root)
 *   2. For each parent: GetObjectHandles(parent=X)
 *   3. For each handle: GetObjectInfo to determine if FOLDER or IMAGE
 *   4. Queue subfolders for further scanning
 *   5. Repeat until queue is empty or MAX_FOLDERS reached
 *
 * Only JPEG images (0x3801 PTP format and *.jpg / *.jpeg filename) are reported.
 */
public class CanonInitialScanAction implements PtpAction {
    private static final String TAG = "CanonInitialScan";

    // Safety limit: prevent infinite loops on abnormal cameras
    private static final int MAX_FOLDERS = 300;

    private final PtpCamera camera;
    private final Camera.StorageInfoListener listener;
    private final int storageId;

    public CanonInitialScanAction(PtpCamera camera, Camera.StorageInfoListener listener, int storageId) {
        this.camera = camera;
        this.listener = listener;
        this.storageId = storageId;
    }

    @Override
    public void exec(PtpCamera.PtpIO io) {
        // LinkedHashSet drops repeated handles and keeps breadth-first discovery order, which the
        // result array keeps too.
        final Set<Integer> imageHandles = new LinkedHashSet<>();
        // Holds every folder ever queued, root included, so a folder listed twice or a loop back
        // to a parent is scanned only once.
        final Set<Integer> foldersQueued = new HashSet<>();
        final Deque<Integer> pendingParents = new ArrayDeque<>();

        // Start: scan root (parent=0)
        pendingParents.add(0);
        foldersQueued.add(0);

        int folderScanCount = 0;

        // Every polled parent counts, failed ones included. Once 300 are used, folders still
        // queued are never scanned and their images are silently missing from the result.
        while (!pendingParents.isEmpty() && folderScanCount < MAX_FOLDERS) {
            int currentParent = pendingParents.poll();
            folderScanCount++;

            // Get all handles under this parent
            GetObjectHandlesCommand cmdHandles =
                    new GetObjectHandlesCommand(camera, null, storageId, 0, currentParent);
            io.handleCommand(cmdHandles);

            // 0x2001: response OK
            if (cmdHandles.getResponseCode() != PtpConstants.Response.OK) {
                Log.w(TAG, "GetObjectHandles failed for parent=0x" + Integer.toHexString(currentParent) +
                        " code=0x" + Integer.toHexString(cmdHandles.getResponseCode()));
                // The skipped parent still counts toward MAX_FOLDERS.
                continue; // Skip this parent, continue with others
            }

            int[] handles = cmdHandles.getObjectHandles();
            Log.i(TAG, "Scanned parent=0x" + Integer.toHexString(currentParent) +
                    " → found " + handles.length + " handles");

            // Process each handle — determine folder vs file
            for (int handle : handles) {
                // One GetObjectInfo round trip per handle, so scan time grows with the total
                // number of objects, not just images.
                GetObjectInfoCommand cmdInfo = new GetObjectInfoCommand(camera, handle);
                io.handleCommand(cmdInfo);

                if (cmdInfo.getResponseCode() != PtpConstants.Response.OK) {
                    Log.w(TAG, "GetObjectInfo failed for handle=0x" + Integer.toHexString(handle));
                    continue;
                }

                ObjectInfo info = cmdInfo.getObjectInfo();
                if (info == null) continue;

                // Only accept objects that really belong to the folder being scanned
                if (info.parentObject != currentParent) {
                    // Objects with a different parent are dropped here. A folder listed this way
                    // is scanned only if it also shows up under its own parent.
                    Log.d(TAG, "Skip handle=0x" + Integer.toHexString(handle) +
                            " parent=0x" + Integer.toHexString(info.parentObject) +
                            " ≠ scanning=0x" + Integer.toHexString(currentParent));
                    continue;
                }

                // 0x3001: association (folder)
                if (info.objectFormat == MtpConstants.FORMAT_ASSOCIATION) {
                    // Folder — queue for scanning unless already queued (deduplication)
                    if (foldersQueued.add(handle)) {
                        // add() returned true, so this is the first time the handle was seen.
                        Log.d(TAG, "Queuing folder handle=0x" + Integer.toHexString(handle));
                        pendingParents.add(handle);
                    }
                } else {
                    // File — keep only JPEG images
                    if (isImageFormat(info.objectFormat) && isJpegFilename(info.filename)) {
                        imageHandles.add(handle);
                    } else {
                        // Files of other formats, or 0x3801 files without a .jpg/.jpeg name, are
                        // left out of the result.
                        Log.d(TAG, "Skip non-jpeg handle=0x" + Integer.toHexString(handle)
                                + " format=0x" + Integer.toHexString(info.objectFormat & 0xFFFF)
                                + " name=" + info.filename);
                    }
                }
            }
        }

        Log.i(TAG, "BFS scan complete: " + imageHandles.size() + " images found, "
                + folderScanCount + " folders scanned");

        int[] result = new int[imageHandles.size()];
        Iterator<Integer> iterator = imageHandles.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            result[i++] = iterator.next();
        }
        // Called even when nothing was found or the limit was hit; the listener may get an empty
        // array.
        listener.onImageHandlesRetrieved(result);
    }

    @Override
    public void reset() {
        // stateless — nothing to reset
    }

    /**
     * Only the 0x3801 (EXIF/JPEG) object format counts as an image.
     */
    private static boolean isImageFormat(int objectFormat) {
        return objectFormat == MtpConstants.FORMAT_EXIF_JPEG;
    }

    private static boolean isJpegFilename(String filename) {
        if (filename == null || filename.isEmpty()) return false;
        String lower = filename.toLowerCase();
        // The lowercase compare means ".JPG" and ".JPEG" match too.
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }
}
