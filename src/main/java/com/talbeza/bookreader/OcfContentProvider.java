package com.talbeza.bookreader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.AbstractReflowableEpubContainer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import jp.welvimex.android.mars.core.util.MarsLog;

/**
 * OCFのファイルを読み込むためのスキームと、{@code ParcelFileDescriptor}の出し分けを提供します。
 */
public class OcfContentProvider extends ContentProvider {
    /** authorityでパッケージ名の後に付く識別子。*/
    public static final String BASEURL_PREFIX_IDENTIFIER = ".ocfcontentprovider";

    /** URIのパスの先頭要素。 */
    public static final String PATH_CONTENT = "content";

    /** {@link OcfContentProvider.UriConverter#absolutize(java.net.URI)}が作成するリソースパスのプレフィックス。*/
    public static final String PATH_PREFIX = "/" + PATH_CONTENT + "/";

    /** キャッシュ領域には、10M Byte の空き領域を残すように設計. */
    public static final long MINIMUM_DISK_SPACE     = 10 * 1024 * 1024L;
    /**
     * Upper bound on copy buffers; smaller content gets a buffer of exactly its size, so a
     * 3,000-byte entry uses a 3,000-byte buffer.
     */
    private static final int  BUFFER_SIZE           = 10 * 1024;
    /**
     * Subdirectory of the app's data directory that holds media temp files; onCreate empties it
     * each time the provider is created.
     */
    private static final String MEDIA_TEMPORARY_DIRECTORY = "epub_media_temp";

    private static final String MEDIA_TEMPORARY_FILE_PREFIX = "epub";
    /**
     * Lowercase extensions whose content is written to a cached temp file instead of being
     * streamed; the lookup is case-sensitive, so "MP3" does not match.
     */
    private static final Set<String> MEDIA_EXTENSIONS = new HashSet<>();

    /**
     * Base URI string to container. As a WeakHashMap, an entry lasts only while its key string is
     * strongly reachable, which the UriConverter returned at registration ensures; once that
     * converter is dropped the entry may be cleared and requests then fail with "container
     * closed".
     */
    private static final Map<String, AbstractReflowableEpubContainer> CONTAINER_MAP        = new WeakHashMap<>();
    /**
     * Full request URL to the temp file written for it; every read and write of this map happens
     * while holding its monitor.
     */
    private static final Map<String, File> LOCAL_TEMP_FILE_CACHE = new HashMap<>();

    /**
     * Next container id; only touched inside the CONTAINER_MAP lock, so concurrent registrations
     * get distinct ids.
     */
    private static int sNextId = 0;

    /** ParcelFileDescriptor.createPipe が取得できない場合は null。 */
    public static final /* Nullable */ Method CREATE_PIPE_METHOD;

    public static final /* Nullable */ Method GET_FILE_DESCRIPTOR;

    static {
        MEDIA_EXTENSIONS.add("m4v");
        MEDIA_EXTENSIONS.add("3gp");
        MEDIA_EXTENSIONS.add("mp4");
        MEDIA_EXTENSIONS.add("m4a");
        MEDIA_EXTENSIONS.add("aac");
        MEDIA_EXTENSIONS.add("ts");
        MEDIA_EXTENSIONS.add("flac");
        MEDIA_EXTENSIONS.add("mp3");
        MEDIA_EXTENSIONS.add("mid");
        MEDIA_EXTENSIONS.add("xmf");
        MEDIA_EXTENSIONS.add("mxmf");
        MEDIA_EXTENSIONS.add("rtttl");
        MEDIA_EXTENSIONS.add("rtx");
        MEDIA_EXTENSIONS.add("ota");
        MEDIA_EXTENSIONS.add("imy");
        MEDIA_EXTENSIONS.add("ogg");
        MEDIA_EXTENSIONS.add("mkv");
        MEDIA_EXTENSIONS.add("wav");
        MEDIA_EXTENSIONS.add("webm");

        // createPipe is looked up by reflection so the class still loads where the method does not
        // exist; a null result selects the MemoryFile path in openAssetFile.
        Method createPipeMethod;
        try {
            createPipeMethod = ParcelFileDescriptor.class.getMethod("createPipe");
        } catch (NoSuchMethodException e) {
            createPipeMethod = null;
        }
        CREATE_PIPE_METHOD = createPipeMethod;

        // MemoryFile.getFileDescriptor is only looked up when createPipe is missing; otherwise
        // this stays null.
        Method getFileDescriptorMethod = null;
        if (CREATE_PIPE_METHOD == null) {
            try {
                getFileDescriptorMethod = MemoryFile.class.getMethod("getFileDescriptor");
            } catch (NoSuchMethodException e) {
            }
        }
        GET_FILE_DESCRIPTOR = getFileDescriptorMethod;
    }
    @NonNull
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // Steps in order: check the URI carries this provider's prefix, cut out the base up to the
        // container id, find the registered container, derive the entry path inside it, then
        // choose a delivery method by extension and platform support.
        String mUrl = uri.toString();

        String baseUrl = createBaseUriPrefix(getContext().getPackageName());
        if (!mUrl.startsWith(baseUrl)) {
            throw new FileNotFoundException(mUrl);
        }
        int containerEndIndex = mUrl.indexOf('/', baseUrl.length());
        if (containerEndIndex < 0) {
            throw new FileNotFoundException(mUrl);
        }
        String baseUriString = mUrl.substring(0, containerEndIndex + 1);
        final AbstractReflowableEpubContainer container = getReflowableEpubContainer(baseUriString);
        if (container == null) {
            throw new FileNotFoundException("container closed");
        }
        // URIのパス部分 ("/content/<id>/...") からコンテナ内の相対パスを取り出す
        String containerRelativePath = uri.getPath().substring((containerEndIndex - baseUrl.length()) + "/content/".length() + 1);
        try {
            // The size is read before opening so every descriptor can report an exact length; a
            // negative size is treated as not found.
            final long contentSize = container.getContentSize(containerRelativePath);
            if (contentSize < 0) {
                throw new FileNotFoundException("getContentSize returned negative");
            }
            final/* Nullable */ InputStream inputStream = container.openContent(containerRelativePath);
            if (inputStream == null) {
                throw new FileNotFoundException("openContent returned null");
            }

            // The extension comes from the whole URL with any query string dropped; for
            // ".../audio/track.mp3" it is "mp3", which picks the temp-file path.
            String extension = getFileExtensionFromUrl(mUrl);
            if (MEDIA_EXTENSIONS.contains(extension)) {
                // 音楽・動画はローカルの一時ファイルに書き出す
                return createAssetFileDescriptorUsingLocalFile(inputStream, contentSize, mUrl);
            } else if (CREATE_PIPE_METHOD == null) {
                return createAssetFileDescriptorUsingMemoryFile(inputStream, contentSize);
            } else {
                return createAssetFileDescriptorUsingPipe(inputStream, contentSize);
            }
        } catch (IOException e) {
            // Convert to FileNotFoundException.
            FileNotFoundException fileNotFound =
                    new FileNotFoundException(uri.toString());
            // openAssetFile may only throw FileNotFoundException, so other I/O failures are
            // wrapped, keeping the original as the cause.
            fileNotFound.initCause(e);
            throw fileNotFound;
        }
    }

    /**
     * Cuts a URL down to its base, up to and including the slash after the container id, or
     * returns null when no such slash exists; packageName must be the name used to build the base,
     * or the search starts at the wrong offset.
     */
    private static String convertToBaseUri(String packageName, String url) {
        int containerEndIndex = url.indexOf('/', createBaseUriPrefix(packageName).length());
        if (containerEndIndex < 0) {
            return null;
        }
        return url.substring(0, containerEndIndex + 1);
    }

    @NonNull
    private AssetFileDescriptor createAssetFileDescriptorUsingLocalFile(@NonNull InputStream inputStream,
                                                                       long inputSize,
                                                                       @NonNull String mUrl) throws IOException {
        ParcelFileDescriptor fileDescriptor;
        // The whole lookup-or-write runs under the cache lock, so two requests for the same URL
        // cannot both write a temp file; on a cache hit the freshly opened stream is not needed
        // and is closed.
        synchronized (LOCAL_TEMP_FILE_CACHE) {
            File file = getFileFromCache(mUrl);
            if (file == null) {
                // Eviction runs before writing so the new file fits while leaving
                // MINIMUM_DISK_SPACE free.
                reduceCacheFile(inputSize);
                file = createLocalTempFile(inputStream, inputSize);
                setFileToCache(mUrl, file);
            } else {
                inputStream.close();
            }
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        // The reported length is the container's size for the entry, with offset 0.
        return new AssetFileDescriptor(fileDescriptor, 0, inputSize);
    }

    /**
     * Removes the media temp directory with the files directly inside it and recreates it empty,
     * so files left by an earlier process do not linger without a cache entry tracking them.
     */
    private void clearDirectory() {
        File mediaTemporaryDirectory = getMediaTemporaryDirectory();
        if (mediaTemporaryDirectory.exists()) {
            for (File file : mediaTemporaryDirectory.listFiles()) {

                file.getPath();
                file.delete();
            }

            mediaTemporaryDirectory.delete();
        }

        mediaTemporaryDirectory.mkdir();
    }

    @NonNull
    private AssetFileDescriptor createAssetFileDescriptorUsingMemoryFile(@NonNull InputStream inputStream, long inputSize) throws IOException {
        // The MemoryFile is sized to the whole entry, with the long size narrowed to int.
        final int bufferSize = BUFFER_SIZE > inputSize ? (int)inputSize : BUFFER_SIZE;
        byte[] buffer = new byte[bufferSize];
        int readTotal = 0;
        MemoryFile pipe = new MemoryFile(null, (int)inputSize);
        try {
            while (true) {
                int readBytes = inputStream.read(buffer);
                if (readBytes <= 0) {
                    break;
                }
                // Each chunk lands at offset readTotal, so chunks are written back to back into
                // the MemoryFile.
                pipe.writeBytes(buffer, 0, readTotal, readBytes);
                readTotal += readBytes;
            }
        } catch (IOException e) {
            // On failure both the MemoryFile and the input are closed before rethrowing, so
            // neither stays open.
            pipe.close();
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        inputStream.close();

        // Writing the raw FileDescriptor into a Parcel and reading it back turns it into the
        // ParcelFileDescriptor that AssetFileDescriptor needs.
        Parcel parcel = Parcel.obtain();
        FileDescriptor fileDescriptor = null;
        try {
            if (OcfContentProvider.GET_FILE_DESCRIPTOR != null) {
                fileDescriptor = (FileDescriptor)OcfContentProvider.GET_FILE_DESCRIPTOR.invoke(pipe);
            } else {
                MarsLog.log(null, "GET_FILE_DESCRIPTOR = null");
            }
            parcel.writeFileDescriptor(fileDescriptor);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        // MemoryFileをcloseしてもParcelへのwriteは有効なはず。
        pipe.close();

        // ParcelのContentsをParcelFileDescriptorへ
        parcel.setDataPosition(0);
        // The data position was reset to 0 so this read returns the descriptor written above.
        ParcelFileDescriptor p = parcel.readFileDescriptor();
        parcel.recycle();
        return new AssetFileDescriptor(p, 0, inputSize);
    }

    /**
     * The read end goes to the caller while a background thread fills the write end; writing
     * everything first on this thread could block once the pipe buffer fills with nobody reading.
     */
    private static AssetFileDescriptor createAssetFileDescriptorUsingPipe(@NonNull InputStream inputStream, long inputSize) throws IOException {
        ParcelFileDescriptor[] pipe = createPipe();
        sendInputStreamToParcelFileDescriptor(inputSize, inputStream, pipe[1]);

        return new AssetFileDescriptor(pipe[0], 0, inputSize);
    }

    private static String createBaseUriPrefix(String packageName) {
        return "content://" + packageName + BASEURL_PREFIX_IDENTIFIER + "/" + PATH_CONTENT + "/";
    }

    @NonNull
    private File createLocalTempFile(@NonNull InputStream inputStream, long inputSize) throws IOException {
        File tempFile = null;
        FileOutputStream fileOutputStream = null;
        // Zero-size input gets a zero-length buffer, so the first read returns 0 and an empty file
        // is produced.
        final int bufferSize = BUFFER_SIZE > inputSize ? (int)inputSize : BUFFER_SIZE;
        byte[] buffer = new byte[bufferSize];
        try {
            // createTempFile picks a unique name starting with "epub" in the media directory, so
            // files for different URLs do not collide.
            tempFile = File.createTempFile(MEDIA_TEMPORARY_FILE_PREFIX, null, getMediaTemporaryDirectory());

            fileOutputStream = new FileOutputStream(tempFile);
            while (true) {
                int readBytes = inputStream.read(buffer);
                if (readBytes <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, readBytes);
            }
            // On success both streams are closed here; the caller only keeps the File.
            inputStream.close();
            fileOutputStream.close();

            return tempFile;
        } catch (IOException e) {
            // On any failure both streams are closed quietly and the partial file removed, then
            // the original error is rethrown.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            if (tempFile != null) {
                // 作成途中のファイルを削除しておく
                tempFile.delete();
            }
            throw e;
        }
    }

    /**
     * Returns the text after the last dot of the last path segment, or "" if there is none;
     * "a/b.c/d" gives "" because the dot is not in the last segment, and a '?' at index 0 is not
     * treated as a query.
     */
    public static String getFileExtensionFromUrl(String mUrl) {
        String extension = "";
        if (mUrl != null && mUrl.length() > 0) {
            int query = mUrl.lastIndexOf('?');
            if (query > 0) {
                mUrl = mUrl.substring(0, query);
            }
            int filenamePos = mUrl.lastIndexOf('/');
            String url = filenamePos >= 0
                    ? mUrl.substring(filenamePos + 1) : mUrl;

            if (url.length() > 0) {
                int dotPos = url.lastIndexOf('.');
                if (dotPos >= 0) {
                    extension = url.substring(dotPos + 1);
                }
            }
        }
        return extension;
    }

    /**
     * Unwraps InvocationTargetException so unchecked exceptions from createPipe surface unchanged,
     * while checked ones are wrapped in UndeclaredThrowableException. Only reached when
     * CREATE_PIPE_METHOD is non-null.
     */
    private static ParcelFileDescriptor[] createPipe() {
        try {
            return (ParcelFileDescriptor[])CREATE_PIPE_METHOD.invoke(null);
        } catch (IllegalAccessException e) {
            MarsLog.logException(e);
            throw new IllegalAccessError(CREATE_PIPE_METHOD.toString());
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw new UndeclaredThrowableException(cause, CREATE_PIPE_METHOD.toString());
        }
    }

    /**
     * Called only while the LOCAL_TEMP_FILE_CACHE lock is held.
     */
    private File getFileFromCache(@NonNull String url) {
        return LOCAL_TEMP_FILE_CACHE.get(url);
    }

    private File getMediaTemporaryDirectory() {
        ApplicationInfo applicationInfo = getContext().getApplicationInfo();

        // The same directory that clearDirectory recreates and that temp files are written into.
        return new File(applicationInfo.dataDir, MEDIA_TEMPORARY_DIRECTORY);
    }

    /**
     * Keys are compared by equals, so a base cut out of an incoming URL finds the entry registered
     * under an equal string.
     */
    public static AbstractReflowableEpubContainer getReflowableEpubContainer(String baseUrlString) {
        synchronized (CONTAINER_MAP) {
            return CONTAINER_MAP.get(baseUrlString);
        }
    }

    /**
     * Block size is widened to long before multiplying so large volumes do not overflow int.
     */
    private long getUsableSpace(@NonNull StatFs stat) {
        long usable = ((long)stat.getBlockSize()) * stat.getAvailableBlocks();
        return usable;
    }

    /**
     * Deletes cached temp files in HashMap iteration order, not by age, until usable space reaches
     * the new file size plus MINIMUM_DISK_SPACE; for a 30 MB file it stops as soon as 40 MB are
     * free. Returns whether that target is met, which can be false even after the cache is
     * emptied.
     */
    private boolean reduceCacheFile(long mImageFileSize) {
        boolean isReducedSize = false;
        synchronized (LOCAL_TEMP_FILE_CACHE) {
            StatFs statFs = new StatFs(getMediaTemporaryDirectory().getAbsolutePath());
            Iterator<Map.Entry<String, File>> iterator = LOCAL_TEMP_FILE_CACHE.entrySet().iterator();
            while (iterator.hasNext()) {
                if ( getUsableSpace(statFs) >= (mImageFileSize + MINIMUM_DISK_SPACE) ) {
                    // メディア用テンポラリに MINIMUM_DISK_SPACE 以上の空き容量があるなら、このキャッシュは消さないようにする
                    return true;
                }

                Map.Entry<String, File> cache =iterator.next();
                cache.getKey();
                cache.getValue().delete();
                iterator.remove();
                // Free space is measured again after each deletion so the check above sees the
                // freed blocks.
                statFs.restat(getMediaTemporaryDirectory().getAbsolutePath());

            }
            isReducedSize = !( getUsableSpace(statFs) < (mImageFileSize + MINIMUM_DISK_SPACE) );
        }
        return isReducedSize;
    }

    @NonNull
    public static UriConverter registerReflowableEpubContainer(String containerBaseName,
                                                               AbstractReflowableEpubContainer container) {
        synchronized (CONTAINER_MAP) {
            int id = sNextId++;

            UriConverter baseUrl = new UriConverter(containerBaseName, id);
            CONTAINER_MAP.put(baseUrl.mBaseUriString, container);
            return baseUrl;
        }
    }

    /**
     * Returns null when child is null or not under base, which URI.relativize signals by returning
     * child unchanged; a child equal to base gives an empty URI, not null.
     */
    public static /* Nullable */ URI relativize(URI base, URI child) {
        if (child == null) {
            return null;
        }
        URI relativized = base.relativize(child);
        if (relativized.equals(child)) {
            return null;
        }
        return relativized;
    }

    /**
     * Deletes every cached temp file whose URL falls under the given base, so unregistering a
     * container frees its media copies.
     */
    private static void removeTempFiles(String packageName, String baseUriString) {
        synchronized (LOCAL_TEMP_FILE_CACHE) {
            Iterator<Map.Entry<String, File>> iterator = LOCAL_TEMP_FILE_CACHE.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, File> cache = iterator.next();
                String base = convertToBaseUri(packageName, cache.getKey());
                if (baseUriString.equals(base)) {
                    iterator.remove();
                    cache.getValue().delete();
                }
            }
        }
    }

    private static void sendInputStreamToParcelFileDescriptor(
            final long size,
            @NonNull
            final InputStream inputStream,
            @NonNull
            final ParcelFileDescriptor outputDescriptor
    ) throws IOException {
        // With nothing to send the write end is closed at once, so the reader sees end of stream
        // without a thread being started.
        if (size == 0) {
            outputDescriptor.close();
            return;
        }
        final OutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(outputDescriptor);
        new Thread("OcfContentProvider pipe writer") {

            @Override
            public void run() {
                try {
                    // The thread copies until read returns -1; a "Broken pipe" error means the
                    // reader closed its end early and is not logged. Both streams are closed in
                    // every case, and closing the AutoCloseOutputStream also closes the write
                    // descriptor.
                    final int bufferSize = (int) (BUFFER_SIZE > size ? size : BUFFER_SIZE);
                    byte[] buffer = new byte[bufferSize];
                    while (true) {
                        int readBytes = inputStream.read(buffer);
                        if (readBytes < 0) {
                            break;
                        }
                        outputStream.write(buffer, 0, readBytes);
                    }
                } catch (IOException e) {
                    if (!"Broken pipe".equals(e.getMessage())) {
                        MarsLog.logException(e);
                    }
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }.start();
    }

    /**
     * Called only while the LOCAL_TEMP_FILE_CACHE lock is held.
     */
    private void setFileToCache(@NonNull String url, @NonNull File file) {
        LOCAL_TEMP_FILE_CACHE.put(url, file);
    }

    /**
     * Removes the container under the map lock, then deletes its temp files under the cache lock;
     * the two locks are never held together. packageName must match the base name given at
     * registration for the temp files to be matched. Returns the removed container, or null if
     * none was registered under that base.
     */
    public static AbstractReflowableEpubContainer unregisterReflowableEpubContainer(String packageName,
                                                                                    UriConverter baseUriString) {
        AbstractReflowableEpubContainer container;
        synchronized (CONTAINER_MAP) {
            container = CONTAINER_MAP.remove(baseUriString.mBaseUriString);
        }
        if (baseUriString.mBaseUriString != null) {
            removeTempFiles(packageName, baseUriString.mBaseUriString);
        }
        return container;
    }

    @Override
    public int delete(@Nullable Uri uri, /* Nullable */ String selection, /* Nullable */ String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(@Nullable Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@Nullable Uri uri, /* Nullable */ ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Empties the media temp directory whenever the provider is created.
        clearDirectory();
        return false;
    }

    @Override
    public Cursor query(@Nullable Uri uri, /* Nullable */ String[] projection, /* Nullable */ String selection,
                        /* Nullable */ String[] selectionArgs, /* Nullable */ String sortOrder) {
        return null;
    }

    @Override
    public int update(@Nullable Uri uri, /* Nullable */ ContentValues values, /* Nullable */ String selection,
                      /* Nullable */ String[] selectionArgs) {
        return 0;
    }

    /**
     * OCFに閉じたリソースパスに対して、android.content.ContentProviderとして実装されたOCFContentProviderが理解できるパスを作成します。
     */
    public static final class UriConverter {
        /**
         * Base URI ending in "<id>/"; relative resource paths resolve against it.
         */
        private final URI mBaseUri;
        /**
         * The same base as a string; it is the CONTAINER_MAP key, so this field keeps that weak
         * entry alive.
         */
        private final String mBaseUriString;

        /**
         * 指定されたリソースパスを元に、OCFContentProviderで扱うベースパスを作成します。
         * @param resourceUrl パス文字列
         * @throws NullPointerException 引数がnullの場合
         */
        public UriConverter(@NonNull String resourceUrl) {
            this.mBaseUriString = Objects.requireNonNull(resourceUrl);
            mBaseUri = URI.create(resourceUrl);
        }

        public UriConverter(@NonNull String baseName, int id) {
            this(OcfContentProvider.createBaseUriPrefix(baseName) + id + "/");
        }

        /**
         * OCFContentProviderで利用する、OCFに閉じた絶対パスを生成します。<br>
         * ベースパスを基準にした、OCF内部に閉じた相対パスを引数に設定してください。<br>
         * 引数が空の相対パスの場合は {@link UriConverter#UriConverter(java.lang.String)} で指定されたパスがそのまま返ります。<br>
         *
         * @param resourceRelativePath ベースパスを基準にした、OCF内部に閉じた相対パス
         * @return OCFContentProviderが扱える絶対パス（引数がnullの場合、または相対参照時にOCFの外へ出る書式の場合はnull）
         */
        public URI absolutize(@Nullable URI resourceRelativePath) {
            return OcfContentProvider.absolutize(mBaseUri, resourceRelativePath);
        }
    }

    /**
     * Example with base ".../content/3/": "OEBPS/a.xhtml" gives ".../content/3/OEBPS/a.xhtml",
     * while "../4/x" resolves to ".../content/4/x", which is not under the base and yields null.
     */
    public static URI absolutize(/* Nullable */ URI mBaseUri, /* Nullable */ URI resourceRelativePath) {
        if (resourceRelativePath == null) {
            return null;
        }
        String path = resourceRelativePath.getRawPath();
        // A URI with an empty path and no other parts returns the base itself without calling
        // resolve.
        if (path != null && path.length() == 0
                && resourceRelativePath.getScheme() == null
                && resourceRelativePath.getRawAuthority() == null
                && resourceRelativePath.getRawQuery() == null
                && resourceRelativePath.getRawFragment() == null) {
            return mBaseUri;
        }

        URI absolute = mBaseUri.resolve(resourceRelativePath);
        if (OcfContentProvider.relativize(mBaseUri, absolute) == null) {
            // baseからの相対URIに変換できない→baseの外に出るようなURIが指定された
            return null;
        }

        return absolute;
    }
}
