/*
 * Stand-in for the library Matisse (com.zhihu.matisse, Zhihu's media picker), which can't be had
 * here. Written from the app's callers only (widget/MediaTypeBottomSheet.kt,
 * module/library/LibraryActivity.kt, common/glide/GlideImageEngine.kt): instead of its own picker
 * screens it hands the choice to the system's content picker.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Entry point: {@code Matisse.from(activity).choose(types)...forResult(requestCode)} starts the
 * picker; the activity's onActivityResult reads the choice with {@link #obtainResult(Intent)}.
 */
public final class Matisse {

    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    /** The picker's result is delivered to {@code activity}'s onActivityResult. */
    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    /** Starts a selection of media of the given types. */
    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    Activity getActivity() {
        return activity;
    }

    /**
     * The Uris picked, in order, from the result Intent of the picker (its ClipData when several
     * were picked, else its data Uri); null when {@code data} is null or holds no Uri.
     */
    public static List<Uri> obtainResult(Intent data) {
        if (data == null) {
            return null;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) {
                    uris.add(uri);
                }
            }
        }
        Uri single = data.getData();
        if (single != null && !uris.contains(single)) {
            uris.add(0, single);
        }
        return uris.isEmpty() ? null : uris;
    }
}
