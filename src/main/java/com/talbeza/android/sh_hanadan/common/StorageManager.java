/*
 * Tracks which storage directories the app may read from and write to, and publishes them to
 * MGFileManager. Each type's path list is split on colons, then filtered by permission,
 * symbolic-link status and whether it lies on a mounted volume. The mount list is a cache guarded
 * by synchronizing on mountedPaths. Above Android M it is filled from getExternalFilesDirs roots,
 * and on older releases from the output of mount. updateStorage checks the saved download target
 * against these lists and returns OK, ERROR or SETTING_REQUEST. A preference observer and a media
 * broadcast receiver, both registered in the constructor, rerun updateStorage and broadcast the
 * outcome within the app's own package.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.preference.PublisPreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.Lock;

public class StorageManager {
    public final Context context;
    public final Observer preferenceObserver;
    public final BroadcastReceiver mediaReceiver;
    
    /**
     * Suffix appended to a mounted root to form each type's directory; DEFAULT and EXTERNAL share
     * the new-layout suffix.
     */
    public static final Map<StorageType, String> pathsByType = new EnumMap<StorageType, String>(StorageType.class);
    static
    {
        pathsByType.put(StorageType.DEFAULT, StorageConfig.dataDirPath);
        pathsByType.put(StorageType.EXTERNAL, StorageConfig.dataDirPath);
        pathsByType.put(StorageType.EXTERNAL_OLD, StorageConfig.packageDirPath);
    }

    /**
     * Chooses the match mode in getMatchingPaths rather than describing file permissions: true
     * accepts any path under a mounted root, false requires exactly the root plus the base path.
     */
    public static final Map<StorageType, Boolean> writableByType = new EnumMap<StorageType, Boolean>(StorageType.class);
    static
    {
        writableByType.put(StorageType.DEFAULT, true);
        writableByType.put(StorageType.EXTERNAL, false);
        writableByType.put(StorageType.EXTERNAL_OLD, false);
    }
    /**
     * Colon-separated path list per type, read through splitPaths; buildConcatenatedPath produces
     * strings in this same format.
     */
    public static final Map<StorageType, String> pathListByType = new EnumMap<StorageType, String>(StorageType.class);

    /**
     * Cached mount roots; reads and rebuilds synchronize on this list, and mountListStale tells
     * getMountedPaths to rebuild it.
     */
    public static final List<String> mountedPaths = new ArrayList<String>();
    public static boolean mountListStale = true;

    /**
     * Volume roots derived from getExternalFilesDirs by refreshExternalPaths; they serve as the
     * mount list above Android M.
     */
    public static final List<String> externalFilesPaths = new ArrayList<String>();

    /**
     * Read by the media receiver; when true, a bad removal is still broadcast but does not set
     * badRemovalPending.
     */
    public volatile boolean suppressBadRemoval = false;
    /**
     * While true, updateStorage still publishes the paths but returns SETTING_REQUEST instead of
     * OK.
     */
    public boolean badRemovalPending = false;

    public static String getBasePath(StorageType type) {
        return pathsByType.get(type);
    }

    /**
     * Returns the usable, non-symlinked paths of the given type that lie on a mounted volume.
     */
    public static List<String> getMatchingPaths(StorageType type, List<String> mountList, boolean forWrite) {
        List<String> result = new ArrayList<String>();
        String pathList = pathListByType.get(type);
        String[] pathArray = splitPaths(pathList);

        String basePath = getBasePath(type);
        boolean writable = writableByType.get(type);
        for (String path: pathArray) {
            // Unusable entries are skipped; with forWrite set, isUsableDirectory may create a
            // missing directory as a side effect.
            if (!isUsableDirectory(path, forWrite))
                continue;

            boolean isSymbolicLink;
            if (path == null) {
                Log.e("PUBLIS", "FileUtils#isSymbolicLink failed. input path is null!!");
                isSymbolicLink = false;
            } else {
                try {
                    // A path counts as a link whenever it differs from its canonical form, so a
                    // trailing separator or a '..' segment also excludes it; an IOException keeps
                    // the path.
                    isSymbolicLink = !path.equals(new File(path).getCanonicalPath());
                } catch (IOException e) {
                    isSymbolicLink = false;
                }
            }
            if (isSymbolicLink) {
                continue;
            }

            boolean pathFound = false;
            for (String mountedPath: mountList) {
                if (writable) {
                    String prefix = path, rootPath = mountedPath;
                    // Both sides get a trailing separator so that a root of /storage/sd does not
                    // match /storage/sdcard1; e.g. /storage/sdcard1/Android/data/pkg/ starts with
                    // /storage/sdcard1/.
                    if (!prefix.endsWith(File.separator)) prefix = prefix + File.separator;
                    if (!rootPath.endsWith(File.separator)) rootPath = rootPath + File.separator;
                    pathFound = prefix.startsWith(rootPath);
                } else {
                    // Exact match only, e.g. root /storage/sdcard1 plus
                    // /Android/data/com.talbeza.android.sh_hanadan.
                    pathFound = path.equals(mountedPath + basePath);
                }
                if (pathFound) break;
            }
            if (!pathFound) continue;

            // Duplicates within one type's list are dropped, keeping the first-seen order.
            if (!result.contains(path)) {
                result.add(path);
            }
        }

        return result;
    }

    /**
     * Returns the paths of the given type, filtered by mount state.
     */
    public static List<String> getPaths(StorageType type, boolean forWrite) {
        StorageType[] types = new StorageType[] {
                type
        };
        return getPathsForTypes(types, forWrite);
    }

    /**
     * Takes one mount snapshot and concatenates each type's matches in array order; duplicates
     * across types are kept, and the returned list cannot be modified.
     */
    public static List<String> getPathsForTypes(StorageType[] types, boolean forWrite) {
        List<String> result = new ArrayList<String>();
        List<String> mountList = getMountedPaths();
        for (StorageType type : types) {
            result.addAll(getMatchingPaths(type, mountList, forWrite));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Filters out StorageType values that have no usable path.
     */
    public static StorageType[] filterTypesWithPaths(StorageType[] types, boolean forWrite) {
        List<String> mountList = getMountedPaths();
        ArrayList<StorageType> list = new ArrayList<StorageType>();
        // Keeps the input order and uses one mount snapshot for all types; a type stays if at
        // least one of its paths matches.
        for (StorageType type: types) {
            List<String> paths = getMatchingPaths(type, mountList, forWrite);
            if (paths.size() > 0) {
                list.add(type);
            }
        }
        StorageType[] result = new StorageType[list.size()];
        list.toArray(result);
        return result;
    }

    public static String getDefaultPath() {
        // First entry of the DEFAULT list; updateStorage requires this path to be writable.
        return splitPaths(pathListByType.get(StorageType.DEFAULT))[0];
    }

    /**
     * Migrates a stored target from the old layout and saves it. Example:
     * ".../sdcard1/com.talbeza.android.sh_hanadan" becomes
     * ".../sdcard1/Android/data/com.talbeza.android.sh_hanadan". The rewrite is skipped for
     * the default path and for values already ending in the new suffix.
     */
    public static String getDownloadTargetPath() {
        final PublisPreferenceManager pm = PublisPreferenceManager.getInstance();
        String downloadTargetPath = (String) pm.get(R.string.setting_key_download_target);

        // replace package path
        if (!downloadTargetPath.equals(getDefaultPath())) {
            // Prevents a second rewrite: the new suffix ends with the old one, so
            // /x/Android/data/com.talbeza.android.sh_hanadan would otherwise become
            // /x/Android/data/Android/data/com.talbeza.android.sh_hanadan.
            if (!downloadTargetPath.endsWith(getBasePath(StorageType.EXTERNAL))) {
                String replaced = downloadTargetPath.replace(
                        getBasePath(StorageType.EXTERNAL_OLD), getBasePath(StorageType.EXTERNAL));
                downloadTargetPath = replaced;
                // The migrated value is saved at once, so later calls find it already ending in
                // the new suffix and leave it alone.
                pm.set(R.string.setting_key_download_target, downloadTargetPath);
                pm.save();
            }
        }

        return downloadTargetPath;
    }

    public static String buildConcatenatedPath(Context context, StorageType type) {
        ArrayList<String> directoryList = new ArrayList<String>();
        File[] candidates = ContextCompat.getExternalFilesDirs(context, null);
        for(File candidate : candidates) {
            if (candidate == null) continue;
            final String absolutePath = candidate.getAbsolutePath();
            // Keeps each app files directory minus its trailing /files, e.g.
            // /storage/emulated/0/Android/data/com.talbeza.android.sh_hanadan/files gives the
            // package directory; other shapes are only logged.
            int pos = absolutePath.length() - "/files".length();
            if ("/files".equals(absolutePath.substring(pos))) {
                directoryList.add(absolutePath.substring(0, pos));
            } else {
                Log.w("PUBLIS", "StorageManager: ContextCompat#getExternalFilesDirs() returns non-standard directory structure.");
            }
        }
        for (String path : StorageConfig.externalPathCandidates) {
            // Adds each fixed candidate root plus the type's base path, unless
            // getExternalFilesDirs already produced the same string.
            if (directoryList.contains(path + StorageManager.getBasePath(type))) continue;
            StringBuilder builder = new StringBuilder(path);
            builder.append(StorageManager.getBasePath(type));
            directoryList.add(builder.toString());
        }
        String concatPath;
        if (directoryList.isEmpty()) {
            Log.e("PUBLIS", "StorageManager#concatPath path is null or empty");
            concatPath = "";
        } else {
            StringBuilder tmpConcatPath = new StringBuilder();
            for (String path : directoryList) {
                tmpConcatPath.append(path);
                tmpConcatPath.append(":");
            }
            // Drops the separator after the last entry, e.g. [/a, /b] becomes /a:/b, the form that
            // splitPaths reads back.
            tmpConcatPath.deleteCharAt(tmpConcatPath.length() - 1);
            concatPath = tmpConcatPath.toString();
        }
        return concatPath;
    }

    public static void sendStorageIntent(StorageManager mediaManager, String action) {
        final Intent intent = new Intent(action);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(mediaManager.context.getPackageName());
        mediaManager.context.sendBroadcast(intent);
    }

    public static boolean isUsableDirectory(String path, boolean forWrite) {
        File file = new File(path);
        // Fast path: an existing directory with the required permission.
        boolean isUsableDirectory = (forWrite ? file.canWrite() : file.canRead()) && file.isDirectory();
        if (isUsableDirectory) return true;

        boolean exists = file.exists();
        if (!exists) {
            if (forWrite) {
                // Strips the app suffix to find the volume root, e.g.
                // /storage/sdcard1/Android/data/com.talbeza.android.sh_hanadan gives
                // /storage/sdcard1; the directory is created only if that root exists.
                String tmpPath = path.replace(StorageConfig.dataDirPath, "");
                tmpPath = tmpPath.replace(StorageConfig.packageDirPath, "");
                File tmpFile = new File(tmpPath);
                if (tmpFile.exists()) {
                    exists = MGFileManager.createDirectory(path);
                }
            }
        }

        // Otherwise the result is whether the path exists after the optional creation step.
        return exists;
    }

    /**
     * Returns the raw configured entries in type order, with no mount or permission filtering.
     */
    public static String[] getAllPathsFor(StorageType[] types) {
        List<String> resultList = new ArrayList<String>();
        for (StorageType type: types) {
            String[] result = splitPaths(pathListByType.get(type));
            if (result == null) {
                throw new IllegalArgumentException("Input StorageType is Invalid!");
            }
            resultList.addAll(Arrays.asList(result));
        }

        String[] stringList = new String[resultList.size()];
        resultList.toArray(stringList);
        return stringList;
    }

    public static void removeEmptyDirs(StorageType type) {
        String[] result = splitPaths(pathListByType.get(type));
        for (String path: result) {
            // Only empty directories are deleted.
            deleteEmptyDir(path);
        }
    }

    /**
     * Deletes the path if it has no entries, then moves up to its parent, stopping at the root, a
     * non-empty directory or a failed delete; a null listing counts as empty.
     */
    public static void deleteEmptyDir(String path) {
        if (path == null || path.equals("/")) return;

        File dir = new File(path);
        String[] names = dir.list();
        int len = names != null ? names.length : 0;
        if (len > 0) return;

        if (!dir.delete()) return;

        deleteEmptyDir(dir.getParent());
    }
    
    public static String[] splitPaths(String path) {
        return path.split(":");
    }

    /**
     * Returns the shared cached list itself, not a copy; it is rebuilt only after mountListStale
     * is set, as the media receiver does.
     */
    public static List<String> getMountedPaths() {
        synchronized (mountedPaths) {
            if (!mountListStale) return mountedPaths;

            // Above Android M, the roots from refreshExternalPaths stand in for the mount table;
            // older releases parse the mount command.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mountedPaths.clear();
                mountedPaths.addAll(externalFilesPaths);
                mountListStale = false;
            } else {
                loadMountPoints();
            }

            return mountedPaths;
        }
    }

    public static void loadMountPoints() {
        // Collects the mount points (second column) from the output of `mount`.
        BufferedReader r = null;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("mount");
            r = new BufferedReader(new InputStreamReader(p.getInputStream()));

            // The list is cleared only after exec succeeds, so a failed exec keeps the previous
            // entries.
            mountedPaths.clear();

            String line;
            while ((line = r.readLine()) != null) {
                int column1, column2;
                try {
                    // Takes the second space-separated column, e.g. '/dev/block/vold/179:1
                    // /storage/sdcard1 vfat rw' gives /storage/sdcard1; a line with fewer than two
                    // spaces makes substring throw and is skipped.
                    column1 = line.indexOf(' ') + 1;
                    column2 = line.indexOf(' ',column1);
                    String mountPath = line.substring(column1,column2);

                    // The root filesystem is left out of the list.
                    if (!mountPath.equals(File.separator)) {
                        mountedPaths.add(mountPath);
                    }
                } catch (IndexOutOfBoundsException e) {
                    // malformed line, skip it
                }
            }
        } catch (IOException e) {
            
        } finally {
            try  { if (r != null) r.close(); } catch (IOException e) { }
            if (p != null) p.destroy();
        }

        // The cache is marked fresh even after an IOException, so a partial or empty list stays
        // cached until the next media event.
        mountListStale = false;
    }

    public static void refreshExternalPaths(Context context)
    {
        // The list is cleared first, so a null array from getExternalFilesDirs leaves it empty.
        externalFilesPaths.clear();

        File[] candidates = ContextCompat.getExternalFilesDirs(context, null);
        if (candidates == null) {
            return;
        }
        for(File candidate : candidates) {
            if (candidate == null) continue;

            String substring = candidate.getAbsolutePath();
            if (substring == null) {
                substring = null;
            } else {
                // Strips /files and then the app data suffix to reach the volume root, e.g.
                // /storage/sdcard1/Android/data/com.talbeza.android.sh_hanadan/files gives
                // /storage/sdcard1.
                if (substring.endsWith("/files")) {
                    substring = substring.substring(0, substring.lastIndexOf("/files"));
                }
                if (substring.endsWith(StorageConfig.dataDirPath)) {
                    substring = substring.substring(0, substring.lastIndexOf(StorageConfig.dataDirPath));
                }
            }
            if (substring != null) {
                externalFilesPaths.add(substring);
            }
        }
    }

    public MGFileManager.StorageUpdateResult updateStorage() {
        // Ensures the app-specific external directories exist
        ContextCompat.getExternalFilesDirs(context, null);

        // Both filters must yield at least one type or the update fails: all types are checked for
        // readable paths, and the primary types for writable ones.
        StorageType[] typesWithWriteAccess = filterTypesWithPaths(StorageConfig.allStorageTypes, false);
        StorageType[] typesForBookList = filterTypesWithPaths(StorageConfig.primaryStorageTypes, true);
        
        if (typesWithWriteAccess.length == 0) {
            return MGFileManager.StorageUpdateResult.ERROR;
        }
        if (typesForBookList.length == 0) {
            return MGFileManager.StorageUpdateResult.ERROR;
        }
        // May rewrite and save an old-layout target as a side effect.
        String neededPath = getDownloadTargetPath();
        String defaultPath = getDefaultPath();
        if (!isUsableDirectory(defaultPath, true)) {
            return MGFileManager.StorageUpdateResult.ERROR;
        }

        boolean found = false;
        // Is the target path among the writable paths of at least one type?
        
        if (isUsableDirectory(neededPath, true)) {
            // The target counts only if it is a writable matching path of some primary type; the
            // loop stops at the first hit.
            for (StorageType type: typesForBookList) {
                if (!found) {
                    found = getPaths(type, true).contains(neededPath);
                } else {
                    break;
                }
            }
        } else {
            // We cannot even write to the target path; let's start over.
            return MGFileManager.StorageUpdateResult.SETTING_REQUEST;
        }

        if(!found) {
            // A default path that fails the check leaves nothing to fall back to, so the result is
            // ERROR; any other target asks for a new setting.
            if (defaultPath.equals(neededPath)) {
                return MGFileManager.StorageUpdateResult.ERROR;
            } else {
                return MGFileManager.StorageUpdateResult.SETTING_REQUEST;
            }
        }

        List<String> allPathsForRead = new ArrayList<String>();
        allPathsForRead.add(neededPath); // needed path has maximum priority
        for (StorageType type: typesWithWriteAccess) {
            for (String path: getPaths(type, false)) {
                // Only the target is deduplicated; a path that matches several types can appear
                // more than once.
                if (!path.equals(neededPath)) {
                    allPathsForRead.add(path);
                }
            }
        }

        // Publish the new path lists under MGFileManager's lock.
        String[] allPathsForReadArray = new String[allPathsForRead.size()];
        allPathsForRead.toArray(allPathsForReadArray);
        String[] allPathsForWriteArray = new String[] {neededPath};

        // Both arrays are assigned while holding pathLock, so code that takes the same lock sees
        // them as a matching pair.
        Lock lock = MGFileManager.pathLock;
        lock.lock();
        try {
            MGFileManager.readPaths = allPathsForReadArray;
            MGFileManager.writePaths = allPathsForWriteArray;
        } finally {
            MGFileManager.pathLock.unlock();
        }

        // Checked after the paths are published, so the new paths are in place even when a new
        // setting is requested.
        if(badRemovalPending) {
            return MGFileManager.StorageUpdateResult.SETTING_REQUEST;
        }

        return MGFileManager.StorageUpdateResult.OK;
    }

    public StorageManager(Context context) {
        this.context = context;

        // Reruns updateStorage when the download-target preference changes; the notification
        // argument must parse as an int key, and the result is discarded.
        preferenceObserver = new Observer() {
            @Override
            public void update(Observable observable, Object obj) {
                if (!(observable instanceof PublisPreferenceManager)) return;
                final int key = Integer.parseInt(obj.toString());
                if (key == R.string.setting_key_download_target) {
                    updateStorage();
                }
            }
        };

        PublisPreferenceManager.getInstance().addObserver(preferenceObserver);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file URI, so the filter needs this scheme to match them.
        filter.addDataScheme("file");

        mediaReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                StorageManager storageManager = StorageManager.this;

                // Marks the cache stale and refreshes the roots under the same lock that
                // getMountedPaths uses, so the next lookup rebuilds from fresh data.
                synchronized (mountedPaths) {
                    mountListStale = true;
                    refreshExternalPaths(storageManager.context);
                }
                MGFileManager.StorageUpdateResult result = storageManager.updateStorage();
                // The list-changed broadcast goes out for every media event, mounts included.
                StorageManager.sendStorageIntent(storageManager,
                        "com.talbeza.android.sh_hanadanStorageManager.ACTION_DOWNLOAD_TARGET_ITEM_LIST_CHANGED");

                // Result broadcasts are sent only for unmount and bad removal; ERROR and
                // SETTING_REQUEST are tested first, so the bad-removal branch runs only for other
                // results.
                if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) ||
                        intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL))
                {
                    if (result == MGFileManager.StorageUpdateResult.ERROR) {
                        StorageManager.sendStorageIntent(storageManager,
                                "com.talbeza.android.sh_hanadanStorageManager.ACTION_STORAGE_UPDATE_RESULT_ERROR");
                    } else if (result == MGFileManager.StorageUpdateResult.SETTING_REQUEST) {
                        StorageManager.sendStorageIntent(storageManager,
                                "com.talbeza.android.sh_hanadanStorageManager.ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST");
                    } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                        final String registeredPath = StorageManager.getDownloadTargetPath();
                        // A bad removal matters only when the target is off the default path; the
                        // broadcast is sent even when suppressBadRemoval is set.
                        if (!StorageManager.getDefaultPath().equals(registeredPath)) {
                            if (!storageManager.suppressBadRemoval) {
                                storageManager.badRemovalPending = true;
                            }
                            StorageManager.sendStorageIntent(storageManager,
                                    "com.talbeza.android.sh_hanadanStorageManager.ACTION_STORAGE_BAD_REMOVAL");
                        }
                    } else if (result == MGFileManager.StorageUpdateResult.OK) {
                        // Reached only for an unmount that ended OK.
                        StorageManager.sendStorageIntent(storageManager,
                                "com.talbeza.android.sh_hanadanStorageManager.ACTION_STORAGE_UPDATE_RESULT_OK");
                    }
                }
            }
        };

        context.registerReceiver(mediaReceiver, filter);
    }}
