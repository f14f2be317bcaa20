/*
 * Stand-in for the library Matisse (com.zhihu.matisse, Zhihu's media picker), which can't be had
 * here. Written from the app's callers only (widget/MediaTypeBottomSheet.kt,
 * module/library/LibraryActivity.kt, common/glide/GlideImageEngine.kt): instead of its own picker
 * screens it hands the choice to the system's content picker.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import com.zhihu.matisse.engine.ImageEngine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builder of one selection, returned by {@link Matisse#choose(Set)}. The system picker started by
 * {@link #forResult(int)} uses the MIME types and lets one item be picked. Theme, counting, the
 * selection limit, single-type display, image engine and toolbar hiding belong to Matisse's own
 * screens, which the stand-in does not have: those options are accepted and not used.
 */
public final class SelectionCreator {

    private final Matisse matisse;
    private final Set<MimeType> mimeTypes;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        this.matisse = matisse;
        this.mimeTypes = mimeTypes == null ? new LinkedHashSet<MimeType>() : new LinkedHashSet<>(mimeTypes);
    }

    public SelectionCreator theme(int themeId) {
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        return this;
    }

    /**
     * No check is made here, while the library throws IllegalArgumentException when maxSelectable
     * is below one.
     */
    public SelectionCreator maxSelectable(int maxSelectable) {
        return this;
    }

    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        return this;
    }

    public SelectionCreator autoHideToolbarOnSingleTap(boolean enable) {
        return this;
    }

    /**
     * Starts the system's content picker for the chosen MIME types with
     * {@code startActivityForResult(intent, requestCode)}. One type is set as the Intent's type;
     * several give the type "*&#47;*" with {@link Intent#EXTRA_MIME_TYPES}. Does nothing when the
     * Matisse was made from a null activity.
     */
    public void forResult(int requestCode) {
        Activity activity = matisse.getActivity();
        if (activity == null) {
            return;
        }
        ArrayList<String> types = new ArrayList<>();
        for (MimeType mimeType : mimeTypes) {
            if (!types.contains(mimeType.mimeType)) {
                types.add(mimeType.mimeType);
            }
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (types.size() == 1) {
            intent.setType(types.get(0));
        } else {
            intent.setType("*/*");
            if (!types.isEmpty()) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
            }
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
