/*
 * Stand-in for the library com.hzy.lib7z (lib7z, an Android wrapper of the native 7-Zip
 * extractor), which can't be had here. Written from the app's caller (core/EmojiEditor.kt) only:
 * it extracts a 7z asset with Apache Commons Compress (SevenZFile, LZMA/LZMA2 through
 * org.tukaani:xz) instead of native code.
 */
package com.hzy.lib7z;

import android.content.res.AssetManager;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Z7Extractor {

    /** Extraction finished without error. */
    public static final int RESULT_OK = 0;
    /** The asset could not be opened or read. */
    public static final int ERROR_OPEN_ASSET = 1;
    /** The asset is not a readable 7z archive (bad header, unsupported method, corrupt data). */
    public static final int ERROR_ARCHIVE = 2;
    /** An entry's name would place it outside the output directory. */
    public static final int ERROR_BAD_ENTRY = 3;
    /** The output directory or an output file could not be created or written. */
    public static final int ERROR_WRITE = 4;

    private Z7Extractor() {
    }

    /**
     * Extracts every entry of the 7z archive {@code assetName} (read from {@code assets}) into
     * {@code outPath}, creating directories as needed and overwriting existing files. Runs on the
     * calling thread.
     *
     * @return {@link #RESULT_OK} (0) on success, otherwise one of the non-zero ERROR_ codes, which
     * is also passed to {@link ExtractCallback#onError}.
     */
    public static int extractAsset(AssetManager assets, String assetName, String outPath,
                                   ExtractCallback callback) {
        byte[] archive;
        try (InputStream in = assets.open(assetName)) {
            archive = IOUtils.toByteArray(in);
        } catch (IOException e) {
            return fail(callback, ERROR_OPEN_ASSET, "cannot read asset " + assetName + ": " + e);
        }

        File outDir = new File(outPath);
        String outDirCanonical;
        try {
            if (!outDir.isDirectory() && !outDir.mkdirs()) {
                return fail(callback, ERROR_WRITE, "cannot create directory " + outPath);
            }
            outDirCanonical = outDir.getCanonicalPath();
        } catch (IOException e) {
            return fail(callback, ERROR_WRITE, "cannot resolve directory " + outPath + ": " + e);
        }

        SevenZFile sevenZ;
        try {
            sevenZ = new SevenZFile(new SeekableInMemoryByteChannel(archive));
        } catch (IOException e) {
            return fail(callback, ERROR_ARCHIVE, "cannot open archive " + assetName + ": " + e);
        }
        try {
            byte[] buffer = new byte[64 * 1024];
            SevenZArchiveEntry entry;
            while (true) {
                try {
                    entry = sevenZ.getNextEntry();
                } catch (IOException e) {
                    return fail(callback, ERROR_ARCHIVE, "corrupt archive " + assetName + ": " + e);
                }
                if (entry == null) {
                    break;
                }
                String name = entry.getName();
                if (name == null || name.isEmpty() || entry.isAntiItem()) {
                    continue;
                }
                File target = new File(outDir, name);
                String targetCanonical;
                try {
                    targetCanonical = target.getCanonicalPath();
                } catch (IOException e) {
                    return fail(callback, ERROR_BAD_ENTRY, "bad entry name " + name + ": " + e);
                }
                if (targetCanonical.equals(outDirCanonical) && entry.isDirectory()) {
                    continue; // "." or "./": the output directory itself
                }
                if (!targetCanonical.startsWith(outDirCanonical + File.separator)) {
                    return fail(callback, ERROR_BAD_ENTRY, "entry outside the output directory: " + name);
                }

                long size = entry.isDirectory() ? 0 : entry.getSize();
                if (callback != null) {
                    callback.onProgress(name, size);
                }

                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        return fail(callback, ERROR_WRITE, "cannot create directory " + target);
                    }
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    return fail(callback, ERROR_WRITE, "cannot create directory " + parent);
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    if (entry.hasStream()) {
                        int n;
                        while (true) {
                            try {
                                n = sevenZ.read(buffer);
                            } catch (IOException e) {
                                return fail(callback, ERROR_ARCHIVE, "cannot decompress " + name + ": " + e);
                            }
                            if (n < 0) {
                                break;
                            }
                            out.write(buffer, 0, n);
                        }
                    }
                } catch (IOException e) {
                    return fail(callback, ERROR_WRITE, "cannot write " + target + ": " + e);
                }
                if (entry.getHasLastModifiedDate()) {
                    target.setLastModified(entry.getLastModifiedDate().getTime());
                }
                // p7zip keeps the Unix mode in the upper 16 bits of the attributes, flagged by 0x8000.
                if (entry.getHasWindowsAttributes()) {
                    int attributes = entry.getWindowsAttributes();
                    if ((attributes & 0x8000) != 0 && ((attributes >>> 16) & 0111) != 0) {
                        target.setExecutable(true, ((attributes >>> 16) & 0011) == 0);
                    }
                }
            }
        } finally {
            try {
                sevenZ.close();
            } catch (IOException ignored) {
                // the archive lives in memory; nothing is left open
            }
        }
        if (callback != null) {
            callback.onSucceed();
        }
        return RESULT_OK;
    }

    private static int fail(ExtractCallback callback, int code, String message) {
        if (callback != null) {
            callback.onError(code, message);
        }
        return code;
    }
}
