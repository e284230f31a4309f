/*
 * Static file helpers for free space, size formatting, recursive listing and deletion, moving
 * files and zip extraction. The depth-first walk in collectFiles backs listFilesRecursively, and
 * moveFiles uses that list to rebuild each file's path relative to the source root. Both unzip
 * entry points stream through unzipStream, which rejects any entry whose canonical path leaves the
 * target directory before writing it.
 */
package org.evvirel.mapmanager.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    public static long getAvailableBytes() {
        StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Multiplies block size by available blocks on external storage; the long cast keeps the
        // product from overflowing int on large volumes.
        return stats.getBlockSize() * (long) stats.getAvailableBlocks();
    }

    public static File buildPath(String... names) {
        // Joins the names left to right as nested path segments; at least one name is required.
        File file = new File(names[0]);
        for (int i = 1; i < names.length; i++) {
            file = new File(file, names[i]);
        }
        return file;
    }

    public static String formatSize(long size) {
        // Picks the unit from binary thresholds: 1536 gives 1.5KB and 5242880 gives 5.0MB, and
        // anything under 1 MB is shown in KB, even a few bytes.
        if (size < 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%.1fKB", (double) size / 1024);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%.1fMB", (double) size / (1024 * 1024));
        } else {
            return String.format(Locale.ENGLISH, "%.1fGB", (double) size / (1024 * 1024 * 1024));
        }
    }

    /**
     * Children are deleted before their directory because File.delete removes only empty
     * directories; a path that does not exist is ignored.
     */
    public static void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursively(child);
                    }
                }
            }
            file.delete();
        }
    }

    private static void copyFile(File source, File destination) throws IOException {
        try (FileOutputStream output = new FileOutputStream(destination);
             FileInputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[64 * 1024];
            int bytes;
            // The loop ends when read returns -1 at the end of the source.
            while ((bytes = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytes);
            }
        }
    }

    public static void moveFile(File file, File dir, String name) throws IOException {
        Log.d("FileUtil", "Moving " + file.getAbsolutePath() + " to " + dir.getAbsolutePath() + "/" + name);
        // Creates the destination folder first so that both the rename and the copy fallback have
        // somewhere to write.
        dir.mkdirs();
        File destination = new File(dir, name);
        // renameTo fails across filesystems. In that case the source file is copied, then
        // deleted.
        boolean moved = file.renameTo(destination);
        if (!moved) {
            copyFile(file, destination);
            file.delete();
        }
    }

    public interface NameFilter {
        boolean accept(String name);
    }

    public interface ProgressListener {
        void onFile(String name);
    }

    /**
     * Adds only regular files, depth first; directories are descended into but not listed, and a
     * directory whose listFiles returns null is skipped.
     */
    private static void collectFiles(List<File> fileList, File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        collectFiles(fileList, child);
                    }
                }
            } else {
                fileList.add(file);
            }
        }
    }

    /**
     * Reads to the end of the stream into memory; the stream is left open for the caller to close.
     */
    public static byte[] readBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int bytes;
        while ((bytes = input.read(buffer)) > 0) {
            output.write(buffer, 0, bytes);
        }
        return output.toByteArray();
    }

    /**
     * List all regular files under the given file, or the file itself if it is not a directory.
     * @param file Starting point.
     * @return A list of the files found; directories themselves are not included.
     */
    public static List<File> listFilesRecursively(File file) {
        List<File> fileList = new ArrayList<>();
        collectFiles(fileList, file);
        return fileList;
    }

    public static void moveFiles(File srcDir, File dstDir, ProgressListener listener)
            throws IOException {
        String srcRoot = srcDir.getAbsolutePath();
        for (File file : listFilesRecursively(srcDir)) {
            // The relative part keeps its leading separator, so /src/a/b.map under /src becomes
            // dstDir/a/b.map; the listener hears each name before its move.
            String relative = file.getAbsolutePath().substring(srcRoot.length());
            File destination = new File(dstDir, relative);
            listener.onFile(destination.getName());
            moveFile(file, destination.getParentFile(), destination.getName());
        }
    }

    public static void unzip(File file, File dir, ProgressListener listener) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            unzipStream(input, dir.getAbsolutePath(), name -> true, listener);
        }
    }

    public static void unzipFiltered(File file, File dir, NameFilter filter,
                                     ProgressListener listener) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            unzipStream(input, dir.getAbsolutePath(), filter, listener);
        }
    }

    /**
     * Compares canonical paths with a trailing separator added to the root, so /data/maps/x counts
     * as inside /data/maps but /data/mapsX does not.
     */
    private static boolean isWithin(String canonicalRoot, File file) throws IOException {
        String path = file.getCanonicalPath();
        String prefix = canonicalRoot.endsWith(File.separator)
                ? canonicalRoot : canonicalRoot + File.separator;
        return path.equals(canonicalRoot) || path.startsWith(prefix);
    }

    private static void unzipStream(InputStream stream, String rootPath, NameFilter filter,
                                    ProgressListener listener) throws IOException {
        byte[] buffer = new byte[1024 * 1024];
        // The root is canonicalised once so that symlinks and .. segments in entry names are
        // judged against the real directory.
        String canonicalRoot = new File(rootPath).getCanonicalPath();
        try (ZipInputStream zis = new ZipInputStream(stream)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!filter.accept(entry.getName())) {
                    continue;
                }
                File file = buildPath(rootPath, entry.getName());
                // This check runs before any folder or file is created, so an entry such as ../x
                // stops the extraction with an IOException and entries already written stay on
                // disk.
                if (!isWithin(canonicalRoot, file)) {
                    throw new IOException("Zip entry outside of target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                if (listener != null) {
                    listener.onFile(entry.getName());
                }
                // Parent folders are created even when the archive has no directory entries.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    int bytes;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies only one entry.
                    while ((bytes = zis.read(buffer)) != -1) {
                        out.write(buffer, 0, bytes);
                    }
                    zis.closeEntry();
                }
            }
        }
    }
}
