/*
 * Draws a date timeline in the left margin of a RecyclerView that lists WorkInfo items.
 * getItemOffsets reserves left, right and bottom space for each row, plus extra top space for the
 * first row. Each onDraw paints a thin rounded bar, then a dot and a relative-age label beside
 * every visible row that starts a group, meaning its label differs from the previous item's.
 * Labels compare each item's update time with the current clock and are cached by adapter position
 * for one draw pass. The Builder supplies colors, sizes and the item list, and adapter positions
 * index that list directly.
 */
package com.evnenix.android.iemoji.module.library.work;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import com.evnenix.android.iemoji.app.IEmojiApp;
import com.evnenix.android.iemoji.data.WorkInfo;
import com.evnenix.android.iemoji.util.DrawUtil;

import java.util.List;

/**
 * 作品列表的左侧装饰器
 */
public class WorkDateDecoration extends RecyclerView.ItemDecoration {

    private Paint backgroundPaint;
    private Paint dotPaint;
    private Paint textPaint;
    /**
     * These dp sizes are static and converted once through the application context, so they are
     * fixed for the life of the process.
     */
    private static float itemBottomSpace = DrawUtil.INSTANCE.dpToPx(IEmojiApp.context, 32);
    private static float headerTopSpace = DrawUtil.INSTANCE.dpToPx(IEmojiApp.context, 28);
    private static float backgroundTopOffset = DrawUtil.INSTANCE.dpToPx(IEmojiApp.context, 19);
    private static float dotRadius = DrawUtil.INSTANCE.dpToPx(IEmojiApp.context, 6);
    private static float textBaselineOffset = DrawUtil.INSTANCE.dpToPx(IEmojiApp.context, 5);

    private int itemLeftMargin;
    private int itemRightMargin;

    private Builder builder;
    private RectF backgroundRect;

    /**
     * Months and years are approximated as 30 and 365 days. The day product, 86,400,000, still
     * fits in an int before it is widened to long.
     */
    private static long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
    private static long WEEK_MILLIS = MILLIS_PER_DAY * 7;
    private static long MONTH_MILLIS = MILLIS_PER_DAY * 30;
    private static long YEAR_MILLIS = MILLIS_PER_DAY * 365;
    private SparseArray<String> labelCache;

    public WorkDateDecoration(Builder builder) {
        this.builder = builder;
        dotPaint = new Paint();
        backgroundPaint = new Paint();
        textPaint = new Paint();

        backgroundPaint.setAntiAlias(true);
        dotPaint.setAntiAlias(true);
        textPaint.setAntiAlias(true);

        backgroundPaint.setColor(this.builder.backgroundColor);
        dotPaint.setColor(this.builder.dotColor);
        textPaint.setColor(this.builder.textColor);
        textPaint.setTextSize(this.builder.textSize);

        backgroundRect = new RectF();
        // Margins are fractions of a 750-unit design width. On a 1080px screen, left is
        // 1080*180/750 = 259px and right is 1080*30/750 = 43px.
        itemLeftMargin = DrawUtil.INSTANCE.getScreenWidth(IEmojiApp.context) * 180 / 750;
        itemRightMargin = DrawUtil.INSTANCE.getScreenWidth(IEmojiApp.context) * 30 / 750;

        labelCache = new SparseArray<>();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // An empty list draws nothing, which also keeps drawBackground from reading a child that
        // may not exist. The items list must be set on the Builder before the first draw.
        if (builder.items.isEmpty()) return;
        // Positions shift when the list is refreshed or rows are deleted, so cached labels hold
        // for one draw only.
        labelCache.clear();

        drawBackground(c, parent);
        drawDots(c, parent);
        drawLabels(c, parent);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = itemLeftMargin;
        outRect.right = itemRightMargin;
        outRect.bottom = (int) itemBottomSpace;

        // Only adapter position 0 gets the header gap. Every other row keeps outRect.top at its
        // default.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = (int) headerTopSpace;
        }
    }

    private void drawBackground(Canvas c, RecyclerView parent) {
        int left;
        int right;
        int top = (int) (parent.getPaddingTop() + backgroundTopOffset);
        // The bar height assumes every item is as tall as the first attached child. With 10 rows
        // of 300px, a 57px offset and no padding: top = 57 and bottom = 57 + 3000 + 57 = 3114.
        int bottom = (int) (top + builder.items.size() * parent.getChildAt(0).getHeight() + backgroundTopOffset);
        // The bar spans x = 50..54 of the 750-unit width, which is 72..77px on a 1080px screen.
        // The dots below are centred on x = 52.
        left = DrawUtil.INSTANCE.getScreenWidth(IEmojiApp.context) * 50 / 750;
        right = DrawUtil.INSTANCE.getScreenWidth(IEmojiApp.context) * 54 / 750;

        backgroundRect.set(left, top, right, bottom);
        c.drawRoundRect(backgroundRect, builder.cornerRadius, builder.cornerRadius, backgroundPaint);
    }

    private void drawDots(Canvas c, RecyclerView parent) {
        int childCount = parent.getChildCount();
        int left = DrawUtil.INSTANCE.getScreenWidth(IEmojiApp.context) * 52 / 750;
        float radius = dotRadius;

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int adapterPosition = parent.getChildAdapterPosition(child);
            int top = child.getTop();
            int bottom = child.getBottom();

            if (isGroupStart(adapterPosition)) {
                // The dot sits at 2/5 of the row height, using integer division. A row from 0 to
                // 300 puts the centre at y = 120.
                c.drawCircle(left, top + (bottom - top) * 2 / 5, radius, dotPaint);
            }
        }
    }

    private void drawLabels(Canvas c, RecyclerView parent) {
        int childCount = parent.getChildCount();
        int left = DrawUtil.INSTANCE.getScreenWidth(IEmojiApp.context) * 72 / 750;

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int adapterPosition = parent.getChildAdapterPosition(child);
            float top = child.getTop();
            float bottom = child.getBottom();
            if (isGroupStart(adapterPosition)) {
                // The baseline is the same 2/5 point as the dot, moved down by textBaselineOffset
                // so the text lines up with the dot.
                int baseLine = (int) (top + (bottom - top) * 2f / 5f + textBaselineOffset);
                if (getLabel(adapterPosition) != null)
                    c.drawText(getLabel(adapterPosition), left, baseLine, textPaint);
            }
        }
    }

    private boolean isGroupStart(int adapterPosition) {
        // The first item always starts a group, so it never looks up position -1.
        if (adapterPosition == 0) return true;
        String currentLabel = getLabel(adapterPosition);
        String previousLabel = getLabel(adapterPosition - 1);

        // The previous item's label is computed even when that row is off screen, because grouping
        // compares neighbours by adapter position.
        return !previousLabel.equals(currentLabel);
    }

    private String getLabel(int adapterPosition) {
        final String label;
        // Labels are cached by adapter position for one draw; onDraw empties the cache first.
        if (labelCache.get(adapterPosition) != null) return labelCache.get(adapterPosition);

        long updateTime = builder.items.get(adapterPosition).getUpdateTime();
        // For diff = 3 days, the year, month and week tests fail, as do the yesterday and today
        // tests, so the else branch gives "3天前". A diff of 10 days gives 10/7 = 1 → "1周前". A diff
        // of exactly one day or exactly 7 days also reaches the else branch, giving "1天前" and
        // "7天前".
        long diff = System.currentTimeMillis() - updateTime;

        if (diff > YEAR_MILLIS) {
            label = (diff / YEAR_MILLIS) + "年前";
        } else if (diff > MONTH_MILLIS) {
            label = (diff / MONTH_MILLIS) + "月前";
        } else if (diff > WEEK_MILLIS) {
            label = (diff / WEEK_MILLIS) + "周前";
        } else if (diff > MILLIS_PER_DAY && diff < MILLIS_PER_DAY * 2) {
            label = "昨天";
        } else if (diff < MILLIS_PER_DAY) {
            label = "今天";
        } else {
            label = (diff / MILLIS_PER_DAY) + "天前";
        }

        // The label is stored so that isGroupStart and drawLabels can ask for the same position
        // repeatedly in one pass without recomputing it.
        labelCache.put(adapterPosition, label);

        return label;
    }

    /**
     * The decoration reads these fields directly, so anything not set stays at its default: 0 for
     * colors, radius and text size.
     */
    public static class Builder {
        private int backgroundColor;
        private int cornerRadius;
        private int dotColor;
        private int textColor;
        private float textSize;

        private List<WorkInfo> items;

        public Builder() {}

        public Builder setItems(List<WorkInfo> items) {
            // The list is stored by reference, so later changes to it are visible to the
            // decoration on its next draw.
            this.items = items;

            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setCornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Builder setDotColor(int dotColor) {
            this.dotColor = dotColor;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public WorkDateDecoration build() {
            return new WorkDateDecoration(this);
        }
    }
}
