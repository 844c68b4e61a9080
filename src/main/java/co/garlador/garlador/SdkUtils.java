/*
 * Static helpers used across the library. Files live under the app's private files directory: a
 * base directory with one subdirectory per recording, named by the MD5 hex of its id and holding a
 * JSON state file, plus separate upload and retry directories. Other helpers copy, convert and
 * delete files, open UTF-8 readers and writers, start Looper threads and resolve incoming share
 * links. For links, buildBaseUri produces the base that resolveShareLink takes, and
 * resolveShareLink then picks matchPathSegments for http(s) or pathSegmentsFromQuery for other
 * schemes. The only static state is final: compiled patterns, a type token and one exception
 * handler.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

final class SdkUtils {
    /**
     * Type token for reading a recording state file into a HashMap of string keys in
     * cleanCompletedRecordings.
     */
    private static final Type stateType = new RecordingStateType().getType();
    /**
     * Used with find(), not matches(), so a value passes if eight consecutive characters from this
     * set appear anywhere in it.
     */
    private static final Pattern idPattern = Pattern.compile("[a-zA-Z0-9-_]{8}");
    /**
     * Matches values made only of an optional utm_source pair and an optional utm_medium pair
     * joined by an optional ampersand; the empty string and a lone "&" match too.
     */
    private static final Pattern utmPattern = Pattern.compile("^(utm_source=[^&]*)?&?(utm_medium=[^&]*)?$");
    /**
     * One shared instance, installed on every thread created by newHandlerThread.
     */
    private static final Thread.UncaughtExceptionHandler uncaughtHandler = new HandlerThreadExceptionHandler();

    /**
     * Each character is drawn with SecureRandom from a 64-symbol alphabet, so every position
     * carries six random bits; length 0 gives an empty string and a negative length throws when
     * the array is allocated.
     */
    public static String randomString(int length) {
        Random random = new SecureRandom();
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_".charAt(random.nextInt(64));
        }
        return new String(result);
    }

    public static String nowFormatted() {
        return formatDate(now());
    }

    /**
     * Adds up the byte lengths of regular files and recurses into every other entry. listFiles
     * returns null for a missing, unreadable or non-directory path, which adds nothing, so a
     * missing directory yields 0.
     */
    static long directorySize(File directory) {
        File[] contents = directory.listFiles();
        long size = 0;
        if (contents != null) {
            for (File file : contents) {
                if (file.isFile()) {
                    size += file.length();
                } else
                    size += directorySize(file);
            }
        }
        return size;
    }

    /**
     * Deletes children before the entry itself, because File.delete fails on a non-empty
     * directory. The result counts deleted entries, so a directory with two files gives 3. -1
     * means a directory whose listing failed, and a child reporting -1 adds 0 to its parent's
     * count.
     */
    private static int deleteRecursively(File f) {
        int deleteCount = 0;
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files == null) {
                return -1;
            }
            for (File file : files) {
                int curCount = deleteRecursively(file);
                if (curCount < 0) {
                    curCount = 0;
                }
                deleteCount += curCount;
            }
        }
        return deleteCount + (f.delete() ? 1 : 0);
    }

    /**
     * The count goes only to the log; callers get no result telling them whether deletion
     * succeeded.
     */
    public static void deleteDirectoryLogged(File directory) {
        int deleteCount = deleteRecursively(directory);
        Log.record("deleteCount", deleteCount);
    }

    static boolean deleteFile(File file) {
        // java.nio.file exists only from API 26. On this path an already absent file still returns
        // true, since deleteIfExists's boolean is ignored; only an IOException, such as for a
        // non-empty directory, returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Files.deleteIfExists(Paths.get(file.getPath()));
                return true;
            } catch (IOException e) {
                Log.warn("Unable to delete file: %s\n%s\n%s", file.getAbsolutePath(), e.getMessage(), Log.stackTrace(e));
                return false;
            }
        } else if (file.exists() && !file.delete()) {
            Log.warn("Unable to delete file: %s", file.getAbsolutePath());
            return false;
        }
        return true;
    }

    public static Date now() {
        return new Date(Clock.currentTimeMillis());
    }

    public static String sanitizeFileName(String fileName) {
        // NFD splits accented letters into a base letter plus combining marks, so stripping
        // non-ASCII keeps the base letter. Example: "Café: Tea's" becomes "Cafe: Tea's", then
        // "Cafe - Tea's", then "Cafe - Teas". Runs of other characters become one hyphen, and
        // leading or trailing spaces and hyphens are trimmed.
        String tentative = Normalizer.normalize(fileName, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "")
                .replaceAll(": ", " - ")
                .replaceAll("'", "")
                .replaceAll("[^a-zA-Z0-9-_., &]+", "-")
                .replaceAll("(^[\\s-]+|[\\s-]+$)", "");
        // An empty input, or one made only of removed characters, falls back to a fixed name, so
        // the result is never empty.
        if (tentative.length() > 0) {
            return tentative;
        } else {
            return "Sharely";
        }
    }

    /**
     * The result of mkdirs is ignored, so the returned directory may not exist; copyGifToUpload
     * checks exists() on it.
     */
    public static File uploadDir(Context context) {
        File dir = new File(context.getFilesDir(), "Sharely-Upload");
        dir.mkdirs();
        return dir;
    }

    /**
     * Only builds the path; nothing is created or read.
     */
    public static File recordingStateFile(File dir) {
        return new File(dir, "recordingState.json");
    }

    public static String formatDate(Date date) {
        if (date == null) return null;
        return new DateFormatter().format(date);
    }

    /**
     * Creates the hashed recording subdirectory for fileName if needed and returns the state file
     * inside it, which may not exist yet.
     */
    public static File cacheFileFor(Context context, String fileName) {
        return SdkUtils.recordingStateFile(SdkUtils.subDirectory(context, fileName));
    }

    /**
     * Return a UTF-8 writer no matter JVM version.
     *
     * @param file File to write.
     * @return UTF-8 writer for file.
     * @throws FileNotFoundException if the file cannot be opened.
     */
    public static OutputStreamWriter utf8Writer(File file) throws FileNotFoundException {
        FileOutputStream outputStream = new FileOutputStream(file);
        // StandardCharsets exists from API 19; older releases look the charset up by name, and the
        // checked UnsupportedEncodingException is rethrown unchecked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        }
        try {
            return new OutputStreamWriter(outputStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid JVM", e);
        }
    }

    /**
     * Return a UTF-8 reader no matter JVM version.
     *
     * @param file File to read.
     * @return UTF-8 reader for file.
     * @throws FileNotFoundException if the file cannot be opened.
     */
    public static InputStreamReader fileReader(File file) throws FileNotFoundException {
        // The stream is opened before the version split, so a missing file throws
        // FileNotFoundException before either branch.
        FileInputStream inputStream = new FileInputStream(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        }
        try {
            return new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid JVM", e);
        }
    }

    /**
     * The name must contain a dot. The result is the last dot and everything after it, e.g.
     * "clip.gif" gives ".gif"; with no dot, lastIndexOf returns -1 and substring throws.
     */
    static String fileExtension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf("."));
    }

    private static File pngCacheFile(Context context) {
        return uniqueCacheFile(context, "png");
    }

    /**
     * Returns the UTF-8 bytes a string represents, with support for all JVM versions.
     *
     * @param str String to convert to bytes.
     * @return UTF-8 bytes.
     */
    public static byte[] toUtf8Bytes(String str) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return str.getBytes(StandardCharsets.UTF_8);
        }
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid JVM", e);
        }
    }

    /**
     * The path depends only on the app name and the extension, so each call with the same
     * extension returns the same file and later writes replace earlier ones. A null extension
     * leaves the name without a dot.
     */
    private static File uniqueCacheFile(Context context, String extension) {
        String filename = sanitizeFileName(appName(context));
        return new File(baseDir(context),
                filename + (extension != null ? "." + extension : ""));
    }

    /**
     * Returns null when the asset cannot be opened or copied. The asset's extension, if any, is
     * kept on the copy.
     */
    private static File copyAssetToCache(Context context, String asset) {
        File file = null;
        InputStream inputStream = null;
        try {
            AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open(asset);
            file = copyStreamToFile(inputStream, uniqueCacheFile(context, extensionOf(asset)));
        } catch (IOException e) {
            Log.info("Failed to get shareable copy of fallback image, got %s (traceback: %s)",
                    e.getMessage(), Log.stackTrace(e));
        } finally {
            closeQuietly(inputStream);
        }
        return file;
    }

    /**
     * Examples: "img/a.png" gives "png"; "file." gives null because the dot is last; "v1.2/file"
     * gives null because the last dot lies before the last slash, in a directory part.
     */
    static String extensionOf(String filename) {
        int i = filename.lastIndexOf(".");
        if (i == -1 || i == filename.length() - 1) {
            return null;
        }
        if (i < filename.lastIndexOf("/")) {
            return null;
        }
        return filename.substring(i + 1);
    }

    /**
     * Joins strings with a separator.
     *
     * @param iter      Iterable of strings
     * @param separator Separator
     * @return Joined strings.
     */
    public static String join(Iterable<String> iter, String separator) {
        // Both a null and an empty iterable give "". The separator goes before every element
        // except the first, so ["a","b"] with "," gives "a,b"; a null element appends "null".
        if (iter == null) {
            return "";
        }

        String separatorWithFirstElement = "";
        StringBuilder sb = new StringBuilder();
        for (String curStr : iter) {
            sb.append(separatorWithFirstElement);
            sb.append(curStr);
            separatorWithFirstElement = separator;
        }
        return sb.toString();
    }

    public static Handler newHandlerThread(String name) {
        // The thread must be started before getLooper, which blocks until the looper is prepared.
        // The looper's thread is this HandlerThread, so the exception handler lands on it.
        HandlerThread handlerThread = new HandlerThread("Sharely" + name);
        handlerThread.start();
        handlerThread.getLooper().getThread().setUncaughtExceptionHandler(uncaughtHandler);

        return new Handler(handlerThread.getLooper());
    }

    /**
     * Same hashed path as subDirectory, but the directory is not created and may not exist.
     */
    public static File cacheSubdir(Context context, String fileName) {
        return createSubDirectory(context, fileName, false);
    }

    public static File retryDir(Context context) {
        File dir = new File(context.getFilesDir(), "Sharely-Retry");
        dir.mkdirs();
        return dir;
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper and throws a
     * RuntimeException when there is none; in that case a notice naming the callback is logged and
     * null is returned.
     */
    static Handler callbackHandler(String callbackName) {
        Handler handler;
        try {
            handler = new Handler();
        } catch (RuntimeException e) {
            // The calling thread has no Looper
            Log.info("Your %s callbacks won't be called on the same thread that they were set on. Use a HandlerThread if you need your callbacks to be called on the same thread.",
                    callbackName);
            handler = null;
        }
        return handler;
    }

    /**
     * BigInteger with signum 1 reads the 16-byte digest as unsigned. %032X left-pads to 32
     * uppercase hex digits, keeping the leading zeros that BigInteger alone would drop. The result
     * names the per-recording subdirectories.
     */
    public static String md5Hex(String str) {
        try {
            byte[] bytes = toUtf8Bytes(str);
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return "0xdeafbeef THIS CANT HAPPEN BUT JAVA SUCKS!";
        }
    }

    /**
     * labelRes is 0 when the label is a plain string rather than a resource. A null
     * nonLocalizedLabel throws NullPointerException, which, like a missing resource, is caught and
     * yields the fixed fallback name.
     */
    public static String appName(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            final int stringId = applicationInfo.labelRes;
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (RuntimeException e) {
            return "Sharely";
        }
    }

    /**
     * mkdirs runs on every call, so the directory is recreated if it was removed; its result is
     * not checked.
     */
    public static File baseDir(Context context) {
        File dir = new File(context.getFilesDir(), "Sharely");
        dir.mkdirs();
        return dir;
    }

    public static File subDirectory(Context context, String uniqueId) {
        return createSubDirectory(context, uniqueId, true);
    }

    /**
     * Hashing maps any identifier, including one with slashes, to one flat 32-character directory
     * name, and the same identifier always maps to the same directory.
     */
    private static File createSubDirectory(Context context, String identifier, boolean create) {
        File baseDir = SdkUtils.baseDir(context);
        String fileName = SdkUtils.md5Hex(identifier);
        File subDir = new File(baseDir, fileName);
        if (create) {
            subDir.mkdirs();
        }
        return subDir;
    }

    /**
     * The file sits in the recording's hashed directory, optionally inside subDir. Its name is the
     * sanitized app name, then "-temp" when temporary, then extension as given, so extension must
     * include its dot: ".gif" gives "App-temp.gif" for an app named App. Failure to create subDir
     * is only logged.
     */
    static File recordingMediaFile(Context context, String recordingId, String subDir,
                                          String extension, boolean isTemporary) {
        File dir = SdkUtils.subDirectory(context, recordingId);
        if (subDir != null) {
            dir = new File(dir, subDir);
            if (!dir.exists() && !dir.mkdirs()) {
                Log.info("Unable to create recording media directory.");
            }
        }

        String fileName = sanitizeFileName(appName(context));
        String tempSuffix = isTemporary ? "-temp" : "";
        return new File(dir, fileName + tempSuffix + extension);
    }

    /**
     * Deletes each listed recording directory whose state file parses to null or has a
     * dateFinished key. Directories without a state file are kept, and so are those whose file
     * fails to parse. Each failure is logged and the loop moves on to the next directory.
     */
    public static void cleanCompletedRecordings(Context context) {
        final File baseDir = baseDir(context);
        final File[] files = baseDir.listFiles(new RecordingFileFilter());
        if (files == null || files.length == 0) {
            return;
        }

        final Gson gson = new Gson();
        for (File file : files) {
            final File statePath = recordingStateFile(file);
            JsonReader reader = null;
            try {
                final InputStreamReader streamReader = fileReader(statePath);
                reader = new JsonReader(streamReader);
                // Gson returns null for an empty file, which is treated like a finished recording.
                final HashMap<String, Object> state = gson.fromJson(reader, stateType);
                if (state == null || state.containsKey("dateFinished")) {
                    deleteDirectoryLogged(file);
                }
            } catch (FileNotFoundException e) {
                Log.warn("Skipping deletion of %s due to missing state file", file.getPath());
            } catch (JsonParseException e) {
                Log.warn("Failed to delete completed recording in %s: %s", file.getPath(), Log.stackTrace(e));
            } finally {
                SdkUtils.closeQuietly(reader);
            }
        }
    }

    /**
     * Copies a GIF into the upload directory with the current time in milliseconds inserted before
     * the extension, e.g. "clip.gif" becomes "clip-<millis>.gif". String.replace substitutes every
     * occurrence of the extension text in the name, not only the last one. copyStreamToFile closes
     * the input stream.
     */
    public static File copyGifToUpload(Context context, File gif) {
        if (!gif.exists() || gif.length() == 0) {
            Log.info("Refusing to copy non-existent or empty file");
            return null;
        }

        final File uploadDir = SdkUtils.uploadDir(context);
        if (!uploadDir.exists()) {
            Log.info("Unable to create upload directory for GIFs");
            return null;
        }

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(gif);
        } catch (FileNotFoundException e) {
            Log.warn("A FileNotFoundException occurred: %s", Log.stackTrace(e));
            return null;
        }

        final String gifExtension = fileExtension(gif);
        final String uploadName =
                gif.getName().replace(gifExtension, "-" + System.currentTimeMillis() + gifExtension);
        File copied = copyStreamToFile(inputStream, new File(uploadDir, uploadName));
        // A null means copyStreamToFile hit an IOException and logged it; a length mismatch means
        // the copy is incomplete.
        if (copied == null || copied.length() != gif.length()) {
            return null;
        } else {
            return copied;
        }
    }

    /**
     * A non-zero drawable resource id wins over an asset name; with neither set the result is
     * null.
     */
    public static File fallbackImageFile(Context context, ImmutableShareConfig config) {
        final int fallbackImageId = config.getFallbackImage();
        final String fallbackImageAsset = config.getFallbackImageAsset();
        if (fallbackImageId != 0) {
            return drawableToFile(context, fallbackImageId);
        } else if (fallbackImageAsset != null) {
            return copyAssetToCache(context, fallbackImageAsset);
        }
        return null;
    }

    /**
     * Reads the drawable through an android.resource URI and re-encodes it as PNG. A null stream
     * from the content resolver becomes an IOException so it shares the logging path. The result
     * is null on any failure.
     */
    private static File drawableToFile(Context context, int drawableId) {
        File file = null;
        InputStream inputStream = null;
        try {
            Uri uri = Uri.parse(drawableUri(drawableId, context));
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                throw new IOException("Unable to open input stream for drawable");
            }
            file = bitmapToPng(inputStream, context);
        } catch (IOException e) {
            Log.info("Failed to get shareable copy of fallback image, got %s (traceback: %s)",
                    e.getMessage(), Log.stackTrace(e));
        } finally {
            closeQuietly(inputStream);
        }
        return file;
    }

    /**
     * Decodes the whole stream into a Bitmap and writes it as PNG to the app-name .png file in the
     * base directory, replacing any earlier one. Returns null when decoding fails, since
     * BitmapFactory then returns null, or when writing throws. The quality argument has no effect
     * for lossless PNG. The caller still owns itemStream.
     */
    public static File bitmapToPng(InputStream itemStream, Context context) {
        final File file = pngCacheFile(context);
        Bitmap bitmap = BitmapFactory.decodeStream(itemStream);
        if (bitmap == null) {
            Log.info("error", "Unable to decode bitmap stream");
            return null;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
        } catch (IOException e) {
            Log.error(e);
            return null;
        } finally {
            closeQuietly(fos);
        }
        return file;
    }

    /**
     * Takes ownership of inputStream, closing it on both success and failure. Returns the same
     * file, or null after logging an IOException; anything written before the error stays in the
     * file.
     */
    public static File copyStreamToFile(InputStream inputStream, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[8096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            fos.flush();
        } catch (IOException e) {
            Log.error(e);
            return null;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(fos);
        }
        return file;
    }

    /**
     * Null is ignored and close errors are logged rather than thrown, so a call in a finally block
     * does not replace an earlier exception.
     */
    static void closeQuietly(Closeable input) {
        if (input == null) {
            return;
        }
        try {
            input.close();
        } catch (IOException e) {
            Log.warn("An exception occurred while closing: %s", Log.stackTrace(e));
        }
    }

    public static String drawableUri(int drawableId, Context context) {
        return "android.resource://" +
                context.getPackageName() + File.separator + drawableId;
    }

    /**
     * Sorts the files in place with {@link FileAgeComparator} and returns the same list.
     *
     * @param filesToSend Files to sort.
     * @param byNewest Passed on to the comparator.
     */
    static List<File> sortFiles(List<File> filesToSend, boolean byNewest) {
        Collections.sort(filesToSend, new FileAgeComparator(byNewest));
        return filesToSend;
    }

    /**
     * Runs r at once on the caller's thread when DebugState holds no handler; otherwise r is
     * posted to run later on that handler's thread.
     */
    static void runOnHandler(Object listener, final Runnable r) {
        final Handler handler = DebugState.callbackHandler.get();
        if (handler == null) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /**
     * Truncates toward zero, then rounds up to a multiple of 16: 33.7 becomes 33, remainder 1, so
     * 48; 32.9 becomes 32 and stays 32. The fraction is dropped first, so 32.5 also gives 32.
     */
    static int roundUp16(double value) {
        int r = (int) value;
        int mod = r % 16;
        return mod == 0 ? r : r + 16 - mod;
    }

    /**
     * Build the base URI used as base for platform website share links.
     * @param defaultPath Default share link path
     * @param resources Package resources
     * @return Share link base URI as {@link Uri}.
     */
    static Uri buildBaseUri(String defaultPath, Resources resources) {
        final Uri.Builder builder = new Uri.Builder();
        final String scheme = "https";

        String authority = null;
        try {
            authority = resources.getString(R.string.garlador_base_url_host);
        } catch (NoClassDefFoundError e) {
            // Just continue, use default below
        }

        if (authority == null || authority.isEmpty()) {
            authority = "link.example";
        }

        builder.scheme(scheme);
        builder.authority(authority);

        String path = defaultPath;
        if (!"link.example".equalsIgnoreCase(authority)) {
            try {
                path = resources.getString(R.string.garlador_base_url_path);
            } catch (NoClassDefFoundError e) {
                // Keep using default path from above
            }
        }
        builder.path(path);
        return builder.build();
    }

    /**
     * Resolve a share link.
     * @param baseUri URI that share link is resolved to.
     * @param shareLink Share link to resolve.
     * @return A {@link ShareLinkResult} containing the resolved share link path, or null if
     * the given share link is not valid.
     */
    static ShareLinkResult resolveShareLink(Uri baseUri, Uri shareLink) {
        // Opaque URIs such as mailto:x have no hierarchical path or query, so they are rejected.
        if (shareLink.isOpaque()) {
            return null;
        }

        List<String> shareLinkPath;
        String scheme = shareLink.getScheme();

        // Web links must match the base host and path; any other scheme is accepted only with a
        // share id in the _m query parameter.
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            shareLinkPath = matchPathSegments(baseUri, shareLink);
        } else {
            shareLinkPath = pathSegmentsFromQuery(baseUri, shareLink);
        }

        if (shareLinkPath == null) {
            return null;
        }

        StringBuilder pathBuilder = new StringBuilder();
        // An empty remainder becomes "/". Segments are re-encoded one by one, and a trailing slash
        // on the link's path is kept.
        if (shareLinkPath.isEmpty()) {
            pathBuilder.append("/");
        } else {
            for (String pathSegment : shareLinkPath) {
                pathBuilder.append("/")
                        .append(Uri.encode(pathSegment));
            }
            if (shareLink.getPath().endsWith("/")) {
                pathBuilder.append("/");
            }
        }

        String query = shareLink.getEncodedQuery();
        if (query != null) {
            pathBuilder.append("?").append(query);
        }

        String fragment = shareLink.getEncodedFragment();
        if (fragment != null) {
            pathBuilder.append("#").append(fragment);
        }

        // Example: segments a and b with query "_m=abcdEFGH&x=1" give "/a/b?_m=abcdEFGH&x=1". The
        // first replace removes "?_m=abcdEFGH", leaving "/a/b&x=1", and the second turns that
        // ampersand into "?", giving "/a/b?x=1".
        String sharePath = pathBuilder.toString()
                // Remove the share id query param.
                .replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "")
                // Renormalize query
                .replaceFirst("^([^?]*)&", "$1?");

        // Read from the original link, so it is null for a web link without _m; on the web path it
        // is not checked against idPattern.
        String shareId = shareLink.getQueryParameter("_m");

        return new ShareLinkResult(sharePath, shareId);
    }

    /**
     * Returns the path segments of a share link that is not http or https.
     * The {@code _m} query param is required and must look like a share id.
     * @param baseUri URI that share link is resolved to.
     * @param shareLink Share link.
     * @return A List of path components from the given share link, or null if the
     * provided share link is not valid.
     */
    private static List<String> pathSegmentsFromQuery(Uri baseUri, Uri shareLink) {
        String uniqueId = shareLink.getQueryParameter("_m");
        if (uniqueId == null) {
            return null;
        }

        if (!idPattern.matcher(uniqueId).find()) {
            return null;
        }

        // The whole path is kept, with no comparison against baseUri.
        return shareLink.getPathSegments();
    }

    /**
     * Build a path array from a https or http share link with path components,
     * i.e. https://example.com/share_path instead of mycoolapp:///share_path.
     * @param baseUri URI that share link is resolved to.
     * @param shareLink Share link.
     * @return A List of the share link's path components after the base path, or null if the
     * given share link is not valid.
     */
    private static List<String> matchPathSegments(Uri baseUri, Uri shareLink) {
        List<String> baseSegments = baseUri.getPathSegments();
        List<String> linkSegments = shareLink.getPathSegments();

        // Checked first so the prefix loop below can index linkSegments at every base position.
        if (linkSegments.size() < baseSegments.size()) {
            return null;
        }

        String linkHost = shareLink.getHost();
        if (linkHost == null) {
            return null;
        }

        // Only the base host and the built-in default host are accepted, compared
        // case-insensitively; a link without a host is rejected above.
        if (!linkHost.equalsIgnoreCase(baseUri.getHost())
                && !linkHost.equalsIgnoreCase("link.example")) {
            return null;
        }

        int offset = 0;
        while (offset < baseSegments.size() && baseSegments.get(offset).equals(linkSegments.get(offset))) {
            offset++;
        }

        // A default-host link with a custom base host always drops one leading segment, if it has
        // one, whether or not the base path matched.
        if (linkHost.equalsIgnoreCase("link.example")
                && !baseUri.getHost().equalsIgnoreCase("link.example")) {
            offset = Math.min(1, linkSegments.size());
        } else if (offset != baseSegments.size()) {
            return null;
        }

        // subList returns a view backed by linkSegments, not a copy.
        return linkSegments.subList(offset, linkSegments.size());
    }

    /**
     * True only for a non-empty value not made solely of utm_source and utm_medium pairs:
     * "utm_source=a&utm_medium=b" is invalid, while "utm_source=a&x=1" is valid.
     */
    static boolean isValidParam(String param) {
        return param != null && !param.isEmpty() && !utmPattern.matcher(param).matches();
    }

}
