/*
 * Stand-in for the library Matisse (com.zhihu.matisse, Zhihu's media picker), which can't be had
 * here. Written from the app's callers only (widget/MediaTypeBottomSheet.kt,
 * module/library/LibraryActivity.kt, common/glide/GlideImageEngine.kt): instead of its own picker
 * screens it hands the choice to the system's content picker.
 */
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

/** The media types a selection can be limited to, each with its MIME type. */
public enum MimeType {
    // images
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/x-ms-bmp"),
    WEBP("image/webp"),

    // videos
    MPEG("video/mpeg"),
    MP4("video/mp4"),
    QUICKTIME("video/quicktime"),
    THREEGPP("video/3gpp"),
    THREEGPP2("video/3gpp2"),
    MKV("video/x-matroska"),
    WEBM("video/webm"),
    TS("video/mp2ts"),
    AVI("video/avi");

    final String mimeType;

    MimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** Every image and video type. */
    public static Set<MimeType> ofAll() {
        return EnumSet.allOf(MimeType.class);
    }

    /** GIF only. */
    public static Set<MimeType> ofGif() {
        return EnumSet.of(GIF);
    }

    /** Every video type. */
    public static Set<MimeType> ofVideo() {
        return EnumSet.of(MPEG, MP4, QUICKTIME, THREEGPP, THREEGPP2, MKV, WEBM, TS, AVI);
    }
}
