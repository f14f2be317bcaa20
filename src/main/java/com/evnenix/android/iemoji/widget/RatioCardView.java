/*
 * A rounded layout that ignores its parent's measure specs and always measures to 88% of screen
 * width, with height at a 340:661 ratio.
 */
package com.evnenix.android.iemoji.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.evnenix.android.iemoji.util.DrawUtil;

/**
 * 圆角 View，负责设置固定比例
 */
public class RatioCardView extends RoundRelativeLayout {

    private static int UNSET = -1;
    /**
     * The specs are static, so they are computed once and shared by every instance for the life of
     * the process.
     */
    private static int cachedWidthSpec = UNSET;
    private static int cachedHeightSpec = UNSET;

    public RatioCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (cachedWidthSpec == UNSET) {
            int width = (int) (DrawUtil.INSTANCE.getScreenWidth(getContext()) * 0.88);
            // On a 1080px screen: width = (int)950.4 = 950 and height = (int)(950*340/661) = 488.
            int height = (int) (width * (double) 340 / 661);

            cachedWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            cachedHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(cachedWidthSpec, cachedHeightSpec);
    }

}
