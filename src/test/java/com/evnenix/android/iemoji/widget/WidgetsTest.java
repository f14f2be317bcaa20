/*
 * Measures, lays out and draws the app's custom views on their own with native graphics, checking
 * sizes, child positions and single pixels of the drawn bitmap.
 */
package com.evnenix.android.iemoji.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.MeasureSpec;

import com.evnenix.android.iemoji.widget.customTab.CustomTabItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** Custom views in states that no screen of the app puts them in, measured, laid out and drawn alone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Forces an exact size, lays the view out at the origin and draws it into a new ARGB bitmap of
     * that size, so pixel reads use view coordinates.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Five 100 px colours with 10 px on each side: two to a row of at most 300 px, three rows. */
    @Test
    public void colorPickerLayoutWrapsIntoTheRowsItMeasured() {
        ColorPickerLayout layout = new ColorPickerLayout(context);
        layout.setAllViews(new Integer[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.BLACK});
        layout.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        // Each cell takes 10 + 100 + 10 = 120 px, and a third in a row would need 360 px, more
        // than the 300 allowed. Two cells give 240 px.
        assertEquals(240, layout.getMeasuredWidth());
        // Three rows of 100 px give 300 px, beyond the 100 px height limit, because the layout
        // reports the rows it measured.
        assertEquals(300, layout.getMeasuredHeight());
        for (int i = 0; i < 5; i++) {
            // Lefts are 10 and 130, and tops are 0, 100 and 200 for children 0 to 4.
            assertEquals(10 + i % 2 * 120, layout.getChildAt(i).getLeft());
            assertEquals(i / 2 * 100, layout.getChildAt(i).getTop());
        }
    }

    @Test
    public void roundImageViewDrawsAColourDrawableAsACircle() {
        RoundImageView view = new RoundImageView(context);
        view.setImageDrawable(new ColorDrawable(Color.RED));
        Bitmap bitmap = draw(view, 100, 100);
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        // The centre is red, while the corner point (3, 3) lies outside the circle and stays fully
        // transparent.
        assertEquals(0, Color.alpha(bitmap.getPixel(3, 3)));
    }

    @Test
    public void cropViewShowsItsHandlesAlwaysWhenNotOnlyOnTouch() {
        // a 200x100 frame, the crop box at (50, 25) and the handles 10 px, offset by their size
        CropView view = new CropView(context, 200, 100, 50, 25, 100, 50, 10, 0, false, Color.GREEN);
        // Drawn at 220x120, the frame plus 10 px on each side. The crop corner (50, 25) offset by
        // 10 px lands on the handle, which is green.
        assertEquals(Color.GREEN, draw(view, 220, 120).getPixel(60, 35));
    }

    @Test
    public void customTabItemWithoutTextIsMade() {
        // Construction with only a context must not throw.
        new CustomTabItem(context);
    }

    @Test
    public void circleTextViewRingTakesANewWidth() {
        CircleTextView view = new CircleTextView(context);
        view.setText("");
        view.setStrokeWidth(20f); // the ring's width
        // the 20 px ring of a 100 px view spans x 0..20 at mid height
        assertEquals(Color.CYAN, draw(view, 100, 100).getPixel(15, 50));
    }
}
