/*
 * Stand-in for the library com.hzy.lib7z (lib7z, an Android wrapper of the native 7-Zip
 * extractor), which can't be had here. Written from the app's caller (core/EmojiEditor.kt) only.
 */
package com.hzy.lib7z;

import android.support.annotation.NonNull;

/**
 * Receives the outcome of {@link Z7Extractor#extractAsset}. All calls are made on the thread
 * that called extractAsset, before it returns.
 */
public interface ExtractCallback {

    /** Extraction stopped; {@code code} is the non-zero value extractAsset returns. */
    void onError(int code, @NonNull String message);

    /** Called once for each archive entry, as it is extracted ({@code size} is its unpacked size). */
    void onProgress(@NonNull String name, long size);

    /** Every entry was extracted. */
    void onSucceed();
}
