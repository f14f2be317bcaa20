/*
 * Stand-in for the library Matisse (com.zhihu.matisse, Zhihu's media picker), which can't be had
 * here. Written from the app's callers only (widget/MediaTypeBottomSheet.kt,
 * module/library/LibraryActivity.kt, common/glide/GlideImageEngine.kt): instead of its own picker
 * screens it hands the choice to the system's content picker.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Collections;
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
     * The Uri picked, as a one-item list, from the result Intent of the picker; null when
     * {@code data} is null or holds no Uri.
     */
    public static List<Uri> obtainResult(Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        // The library reads a list of every selected Uri from an extra its own picker screen sets;
        // here the list is only the single Uri the system picker returns in getData().
        return Collections.singletonList(data.getData());
    }
}
