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

    private Z7Extractor() {
    }

    /**
     * Extracts every entry of the 7z archive {@code assetName} (read from {@code assets}) into
     * {@code outPath}, creating directories as needed and overwriting existing files. Runs on the
     * calling thread.
     *
     * @return 0 on success, otherwise 1, after {@link ExtractCallback#onError}.
     */
    public static int extractAsset(AssetManager assets, String assetName, String outPath,
                                   ExtractCallback callback) {
        File outDir = new File(outPath);
        try (InputStream in = assets.open(assetName);
             SevenZFile sevenZ = new SevenZFile(new SeekableInMemoryByteChannel(IOUtils.toByteArray(in)))) {
            byte[] buffer = new byte[64 * 1024];
            SevenZArchiveEntry entry;
            while ((entry = sevenZ.getNextEntry()) != null) {
                String name = entry.getName();
                if (name == null || name.isEmpty() || entry.isAntiItem()) {
                    continue;
                }
                File target = new File(outDir, name);
                callback.onProgress(name, entry.isDirectory() ? 0 : entry.getSize());
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("cannot create directory " + target);
                    }
                    continue;
                }
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create directory " + parent);
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while (entry.hasStream() && (n = sevenZ.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            callback.onError(1, "cannot extract " + assetName + ": " + e);
            return 1;
        }
        callback.onSucceed();
        return 0;
    }
}
