/*
 * A video crop overlay that dims the frame outside a clear crop rectangle, draws four round corner
 * handles, and lets the user drag or resize the rectangle. frameRect and cropRect are in view
 * coordinates shifted right and down by handleSize, so handles on the frame edge are not cut off.
 * Touch down records which area was hit: a corner handle, the inside, or nothing. Each move then
 * applies the finger's delta to that area. Dragging the inside moves the whole rectangle inside
 * the frame, while corners resize it with a 50dp minimum and keep the moved edges inside the
 * frame. When showHandleOnTouch is set, a posted task hides the handles a set delay after the last
 * touch.
 */
package com.evnenix.android.iemoji.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.evnenix.android.iemoji.util.LogUtil;
import com.evnenix.android.iemoji.widget.video.CropParam;

/**
 * 视频裁剪控件
 * 监听的touch如果在某个区域按下未抬起，会在滑出图框后继续生效
 */
public class CropView extends View {

    /**
     * frameRect spans frameWidth by frameHeight starting at (handleSize, handleSize).
     */
    private RectF frameRect = new RectF(); // 外部蒙版的大小

    /**
     * 裁剪时的参数
     */
    private RectF cropRect = new RectF(); // 裁剪区域大小

    private Paint paint;
    /**
     * The same Path is reset and rebuilt on every draw instead of being allocated per frame.
     */
    private Path clipPath = new Path(); // 外部蒙版的路径

    // 触点
    private TouchArea touchArea = TouchArea.OUT_OF_BOUNDS;

    // 触摸的可用区域
    private int touchPadding = 0;

    // 控制顶点大小
    private int handleSize;

    // 记录上次控制点的坐标
    private float lastTouchX;
    private float lastTouchY;

    // 限制裁剪框的最小尺寸
    private float minFrameSize;

    // 是否让可控制点在触摸之后才显示
    private boolean showHandleOnTouch = true;

    // 控制顶点是否可见
    private boolean handlesVisible = true;
    // 控制顶点隐藏所需要的时间(毫秒)
    private int handleHideDelay = 2000;
    // 控制顶点显示颜色
    private int handleColor = Color.GREEN;
    /**
     * frameWidth and frameHeight are the divisors getCropParam uses to turn pixel offsets into
     * fractions.
     */
    private int frameWidth;
    private int frameHeight;

    // 隐藏可控制点的Task
    private Runnable hideHandlesTask = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag and invalidating makes drawHandles skip the handles on the next
            // frame.
            handlesVisible = false;
            invalidate();
        }
    };

    /**
     * 构造方法；必须传入控件大小和裁剪时的参数，才能显示正确的裁剪框；
     * @param context 上下文
     * @param frameWidth 视频宽度
     * @param frameHeight 视频高度
     * @param cropX 裁剪后的左图框距媒体图框左边的距离
     * @param cropY 裁剪后的上图框距媒体图框顶部的距离
     * @param cropWidth 裁剪后的实际内容宽度
     * @param cropHeight 裁剪后的实际内容高度
     */
    public CropView(Context context, int frameWidth, int frameHeight, float cropX, float cropY,
                    float cropWidth, float cropHeight, int handleSize, int touchPadding, boolean showHandleOnTouch, int handleColor) {
        super(context);

        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        float density = getDensity();

        this.handleSize = handleSize;
        this.touchPadding = touchPadding;
        // The 50dp minimum is converted to pixels. At density 3 the crop can't shrink below 150px
        // on either side.
        this.minFrameSize = density * 50; // 50dp是宽和高的限制
        this.showHandleOnTouch = showHandleOnTouch;
        this.handleColor = handleColor;

        // Example with handleSize 20 and a 600x400 frame: frameRect = (20,20,620,420). A crop at x
        // 100, y 50, 200x100 gives cropRect = (120,70,320,170).
        frameRect.set(handleSize, handleSize, frameWidth + handleSize, frameHeight + handleSize);
        cropRect.set(handleSize + cropX, handleSize + cropY, handleSize + cropX + cropWidth, handleSize + cropY + cropHeight);

        if (this.showHandleOnTouch) {
            this.handlesVisible = true;
            // This starts the first hide countdown, so handles show briefly and then disappear
            // until touched.
            postDelayed(hideHandlesTask, handleHideDelay);
        }
    }

    /**
     * 设置控件大小，以及裁剪参数
     * @param frameWidth 视频宽度
     * @param frameHeight 视频高度
     * @param cropX 裁剪区域的横坐标
     * @param cropY 裁剪区域的纵坐标
     * @param cropWidth 裁剪区域的宽度
     * @param cropHeight 裁剪区域的高度
     */
    public void setFrame(int frameWidth, int frameHeight, float cropX, float cropY, float cropWidth, float cropHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        frameRect.set(handleSize, handleSize, frameWidth + handleSize, frameHeight + handleSize);
        cropRect.set(handleSize + cropX, handleSize + cropY, handleSize + cropX + cropWidth, handleSize + cropY + cropHeight);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The mask is drawn before the handles so the handles paint on top of the dimmed area.
        drawOverlay(canvas);
        drawHandles(canvas);
        super.onDraw(canvas);
    }

    // 绘制蒙版
    private void drawOverlay(Canvas canvas) {
        paint.setColor(0xBB000000);
        clipPath.reset();
        clipPath.addRect(frameRect, Path.Direction.CW);
        // The crop rectangle is wound opposite to the frame. Under Path's default winding fill,
        // the two cancel inside the crop, which leaves a hole, so only the area between the two
        // rectangles is dimmed.
        clipPath.addRect(cropRect, Path.Direction.CCW);
        canvas.drawPath(clipPath, paint);
    }

    // 绘制控制可点
    private void drawHandles(Canvas canvas) {
        // Handles are always drawn when showHandleOnTouch is off. Otherwise they are drawn only
        // while handlesVisible is true.
        if (!showHandleOnTouch || handlesVisible) {
            paint.setColor(handleColor);
            canvas.drawCircle(cropRect.left, cropRect.top, handleSize, paint);
            canvas.drawCircle(cropRect.right, cropRect.top, handleSize, paint);
            canvas.drawCircle(cropRect.left, cropRect.bottom, handleSize, paint);
            canvas.drawCircle(cropRect.right, cropRect.bottom, handleSize, paint);
        }
    }

    /**
     * 设置裁剪框的位置
     * @param cropParam 裁剪参数
     */
    public void setCropParam(CropParam cropParam) {
        // The CropParam fields are taken here as pixel offsets and sizes within the frame, while
        // getCropParam returns fractions. No clamping is applied.
        cropRect.left = cropParam.getCropX() + handleSize;
        cropRect.top = cropParam.getCropY() + handleSize;
        cropRect.right = cropRect.left + cropParam.getCropWidth();
        cropRect.bottom = cropRect.top + cropParam.getCropHeight();

        invalidate();
    }

    /**
     * 获取裁剪框的位置
     */
    public CropParam getCropParam() {
        // 实际剪切参数
        float realCropX = getCropLeftOffset() / frameWidth;
        // Continuing the example: x = (120-20)/600 ≈ 0.167, y = (70-20)/400 = 0.125, width =
        // 200/600 ≈ 0.333, height = 100/400 = 0.25.
        float realCropY = getCropTopOffset() / frameHeight;
        float realCropWidth = getCropWidth() / frameWidth;
        float realCropHeight = getCropHeight() / frameHeight;

        return new CropParam(realCropX, realCropY, realCropWidth, realCropHeight);
    }

    /**
     * Both edges move by the same delta, so the size is kept. clampCropRect then pushes the
     * rectangle back inside the frame.
     */
    private void moveCropRect(float x, float y) {
        cropRect.left += x;
        cropRect.right += x;
        cropRect.top += y;
        cropRect.bottom += y;
        clampCropRect();
    }

    /**
     * Subtracting handleSize turns the view coordinate back into an offset from the frame's left
     * edge.
     */
    private float getCropLeftOffset() {
        if (frameWidth != 0) {
            return cropRect.left - handleSize;
        }
        return 1f;
    }

    private float getCropTopOffset() {
        if (frameHeight != 0) {
            return cropRect.top - handleSize;
        }
        return 1f;
    }

    private float getCropWidth() { // frameWidth = 视频宽度 / cropRect.width() = 裁剪框的宽度
        if (frameWidth != 0) {
            return cropRect.width();
        }
        return 1f;
    }

    private float getCropHeight() {
        if (frameHeight != 0) {
            return cropRect.height();
        }
        return 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Returning true on down is what makes the view receive the following move and up
                // events.
                onTouchDown(event);
                return true;
            }

            case MotionEvent.ACTION_UP: {
                // Parent interception is released on up and on cancel, so scrolling containers get
                // gestures back after a drag.
                getParent().requestDisallowInterceptTouchEvent(false);
                onTouchUp(event);
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                onTouchMove(event);
                // The parent is asked not to intercept only while a handle or the inside is being
                // dragged. A drag that started outside stays available to the parent.
                if (touchArea != TouchArea.OUT_OF_BOUNDS)
                    getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            case MotionEvent.ACTION_CANCEL: {
                getParent().requestDisallowInterceptTouchEvent(false);
                onTouchCancelled();
                return true;
            }
        }
        return false;
    }

    private void onTouchDown(MotionEvent event) {
        if (showHandleOnTouch) {
            // Removing the pending hide before reposting restarts the delay, so handles stay
            // visible during touches.
            removeCallbacks(hideHandlesTask);
            handlesVisible = true;
            postDelayed(hideHandlesTask, handleHideDelay);
        }
        invalidate();
        // The starting point is stored so the first move is measured from the down position.
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        updateTouchArea(event.getX(), event.getY()); // 检测触点在剪切框的哪个部位
    }

    private void onTouchUp(MotionEvent event) {
        // Resetting the area means later moves without a new down change nothing.
        touchArea = TouchArea.OUT_OF_BOUNDS;
        invalidate();
    }

    private void onTouchCancelled() {
        touchArea = TouchArea.OUT_OF_BOUNDS;
        invalidate();
    }

    // 手指移动时
    private void onTouchMove(MotionEvent event) {
        if (showHandleOnTouch) {
            removeCallbacks(hideHandlesTask);
            handlesVisible = true;
            postDelayed(hideHandlesTask, handleHideDelay);
        }
        // Deltas are incremental because lastTouchX and lastTouchY are updated after every move.
        float diffX = event.getX() - lastTouchX;
        float diffY = event.getY() - lastTouchY;

        // OUT_OF_BOUNDS matches no case, so the rectangle stays where it is.
        switch (touchArea) {
            case CENTER:
                moveCropRect(diffX, diffY);
                break;
            case LEFT_TOP:
                moveLeftTop(diffX, diffY);
                break;
            case RIGHT_TOP:
                moveRightTop(diffX, diffY);
                break;
            case LEFT_BOTTOM:
                moveLeftBottom(diffX, diffY);
                break;
            case RIGHT_BOTTOM:
                moveRightBottom(diffX, diffY);
                break;
        }

        invalidate();

        lastTouchX = event.getX();
        lastTouchY = event.getY();
    }

    // （左上）移动框顶点

    private void moveLeftTop(float diffX, float diffY) {
        LogUtil.INSTANCE.debug("CropView","moveHandleLT: diffX: " + diffX + " diffY: " + diffY);
        // The delta is applied first, then the minimum size is restored by pushing the moved edge
        // back, then the edge is pulled inside the frame. Because the frame check runs last, the
        // frame limit wins. Example with a 150px minimum: left 120, right 320, drag +100 → left
        // 220, width 100, offset 50 → left 170, width 150.
        cropRect.left += diffX;
        cropRect.top += diffY;
        if (isCropTooNarrow()) {
            float offsetX = minFrameSize - getFrameW();
            cropRect.left -= offsetX;
        }
        if (isCropTooShort()) {
            float offsetY = minFrameSize - getFrameH();
            cropRect.top -= offsetY;
        }

        if (!isXInFrame(cropRect.left)) {
            float offsetX = frameRect.left - cropRect.left;
            cropRect.left += offsetX;
        }
        if (!isYInFrame(cropRect.top)) {
            float offsetY = frameRect.top - cropRect.top;
            cropRect.top += offsetY;
        }

        cropRect.left = Math.max(cropRect.left, frameRect.left);
        cropRect.top = Math.max(cropRect.top, frameRect.top);
    }

    // （右上）移动框的顶点
    private void moveRightTop(float diffX, float diffY) {
        LogUtil.INSTANCE.debug("CropView","moveHandleRT: diffX: " + diffX + " diffY: " + diffY);
        // This mirrors moveLeftTop, except a too-narrow crop pushes right outward rather than left
        // inward, and right is held at or left of the frame's right edge.
        cropRect.right += diffX;
        cropRect.top += diffY;
        if (isCropTooNarrow()) {
            float offsetX = minFrameSize - getFrameW();
            cropRect.right += offsetX;
        }
        if (isCropTooShort()) {
            float offsetY = minFrameSize - getFrameH();
            cropRect.top -= offsetY;
        }

        if (!isXInFrame(cropRect.right)) {
            float offsetX = cropRect.right - frameRect.right;
            cropRect.right -= offsetX;
        }
        if (!isYInFrame(cropRect.top)) {
            float offsetY = frameRect.top - cropRect.top;
            cropRect.top += offsetY;
        }

        cropRect.right = Math.min(cropRect.right, frameRect.right);
        cropRect.top = Math.max(cropRect.top, frameRect.top);
    }

    /**
     * （左下）移动框顶点
     * 剪切框的左下位置 = 原位置 + diffX
     */
    private void moveLeftBottom(float diffX, float diffY) {
        LogUtil.INSTANCE.debug("CropView","moveHandleLB: diffX: " + diffX + " diffY: " + diffY);
        // The left edge behaves as in moveLeftTop. The bottom grows downward to restore the
        // minimum height, then is held at or above the frame's bottom.
        cropRect.left += diffX;
        cropRect.bottom += diffY;
        if (isCropTooNarrow()) {
            float offsetX = minFrameSize - getFrameW();
            cropRect.left -= offsetX;
        }
        if (isCropTooShort()) {
            float offsetY = minFrameSize - getFrameH();
            cropRect.bottom += offsetY;
        }

        if (!isXInFrame(cropRect.left)) {
            float offsetX = frameRect.left - cropRect.left;
            cropRect.left += offsetX;
        }
        if (!isYInFrame(cropRect.bottom)) {
            float offsetY = cropRect.bottom - frameRect.bottom;
            cropRect.bottom -= offsetY;
        }

        cropRect.left = Math.max(cropRect.left, frameRect.left);
        cropRect.bottom = Math.min(cropRect.bottom, frameRect.bottom);
    }

    /**
     * （右下）移动框顶点
     *
     * @param diffX 手指在屏幕的x轴上移动的距离
     * @param diffY 手指在屏幕的y轴上移动的距离
     */
    private void moveRightBottom(float diffX, float diffY) {
        LogUtil.INSTANCE.debug("CropView","moveHandleRB: diffX: " + diffX + " diffY: " + diffY);
        // Only the right and bottom edges move. Each grows to restore the minimum and is then
        // clamped to the frame's right and bottom.
        cropRect.right += diffX;
        cropRect.bottom += diffY;
        if (isCropTooNarrow()) {
            float offsetX = minFrameSize - getFrameW();
            cropRect.right += offsetX;
        }
        if (isCropTooShort()) {
            float offsetY = minFrameSize - getFrameH();
            cropRect.bottom += offsetY;
        }

        if (!isXInFrame(cropRect.right)) {
            float offsetX = cropRect.right - frameRect.right;
            cropRect.right -= offsetX;
        }
        if (!isYInFrame(cropRect.bottom)) {
            float offsetY = cropRect.bottom - frameRect.bottom;
            cropRect.bottom -= offsetY;
        }

        cropRect.right = Math.min(cropRect.right, frameRect.right);
        cropRect.bottom = Math.min(cropRect.bottom, frameRect.bottom);
    }

    /**
     * 框宽度小于限定的宽度
     */
    private boolean isCropTooNarrow() {
        return getFrameW() < minFrameSize;
    }

    /**
     * 框高度小于限定的高度
     */
    private boolean isCropTooShort() {
        return getFrameH() < minFrameSize;
    }

    /**
     * x轴坐标是否在框中
     */
    private boolean isXInFrame(float x) {
        // The bounds are inclusive, so an edge lying exactly on the frame border counts as inside.
        return frameRect.left <= x && frameRect.right >= x;
    }

    /**
     * y轴坐标是否在框中
     */
    private boolean isYInFrame(float y) {
        return frameRect.top <= y && frameRect.bottom >= y;
    }

    /**
     * 剪切后的宽度
     */
    private float getFrameW() {
        return cropRect.right - cropRect.left;
    }

    /**
     * 剪切后的高度
     */
    private float getFrameH() {
        return cropRect.bottom - cropRect.top;
    }

    /**
     * 根据触点位置，判断触点位置在控制框中的哪个位置
     */
    private void updateTouchArea(float x, float y) {
        // Corners are tested before the inside, so a touch on a handle that also lies within the
        // rectangle resizes it rather than moving it. When handles overlap on a small crop, they
        // win in the order top-left, top-right, bottom-left, bottom-right.
        if (hitTestLeftTop(x, y)) {
            touchArea = TouchArea.LEFT_TOP;
            return;
        }
        if (hitTestRightTop(x, y)) {
            touchArea = TouchArea.RIGHT_TOP;
            return;
        }
        if (hitTestLeftBottom(x, y)) {
            touchArea = TouchArea.LEFT_BOTTOM;
            return;
        }
        if (hitTestRightBottom(x, y)) {
            touchArea = TouchArea.RIGHT_BOTTOM;
            return;
        }
        if (hitTestCenter(x, y)) {
            touchArea = TouchArea.CENTER;
            return;
        }
        touchArea = TouchArea.OUT_OF_BOUNDS;
    }

    /**
     * 剪切框移动时，在视频框的边界上停止移动
     * 根据裁剪框与蒙版之间的偏移值，移动裁剪框位置的左右上下
     */
    private void clampCropRect() {
        // Each correction shifts both opposite edges, so the size is kept. Example: frame left 20,
        // crop left 10 → leftOffset -10 → both edges move right by 10. If the crop were wider than
        // the frame, the right-edge correction, applied later, would decide the final position.
        float leftOffset = cropRect.left - frameRect.left;
        if (leftOffset < 0) {
            cropRect.left -= leftOffset;
            cropRect.right -= leftOffset;
        }
        float rightOffset = cropRect.right - frameRect.right;
        if (rightOffset > 0) {
            cropRect.left -= rightOffset;
            cropRect.right -= rightOffset;
        }
        float topOffset = cropRect.top - frameRect.top;
        if (topOffset < 0) {
            cropRect.top -= topOffset;
            cropRect.bottom -= topOffset;
        }
        float bottomOffset = cropRect.bottom - frameRect.bottom;
        if (bottomOffset > 0) {
            cropRect.top -= bottomOffset;
            cropRect.bottom -= bottomOffset;
        }
    }

    /**
     * 触点是否在裁剪框中间
     */
    private boolean hitTestCenter(float x, float y) {
        if (cropRect.left <= x && cropRect.right >= x
                && cropRect.top <= y && cropRect.bottom >= y) {
            touchArea = TouchArea.CENTER;
            return true;
        }
        return false;
    }

    /**
     * The corner tests use a circle of radius handleSize + touchPadding around each corner and
     * compare squared distances, which avoids a square root. With 20 + 10 = 30, a touch 20px right
     * and 20px down of a corner gives 400 + 400 = 800 ≤ 900, which is a hit.
     */
    private boolean hitTestLeftTop(float x, float y) {
        return isWithinHandleRadius(x, y, (cropRect.left), (cropRect.top));
    }

    private boolean hitTestRightTop(float x, float y) {
        return isWithinHandleRadius(x, y, (cropRect.right), (cropRect.top));
    }

    private boolean hitTestLeftBottom(float x, float y) {
        return isWithinHandleRadius(x, y, (cropRect.left), (cropRect.bottom));
    }

    private boolean hitTestRightBottom(float x, float y) {
        return isWithinHandleRadius(x, y, (cropRect.right), (cropRect.bottom));
    }

    /**
     * 坐标是否在可控点范围内
     */
    private boolean isWithinHandleRadius(float x, float y, float centerX, float centerY) {
        // touchPadding 较大则控制点的可触摸范围越大
        return square(handleSize + touchPadding) >= (square(x - centerX) + square(y - centerY));
    }

    /**
     * 触点所在的区域
     */
    private enum TouchArea {
        OUT_OF_BOUNDS,
        CENTER,
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM,
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /**
     * This setter neither invalidates nor rebuilds the rectangles. The new size is used at the
     * next draw and hit test, but frameRect and cropRect keep the old offset until setFrame or
     * setCropParam runs.
     */
    public void setHandleSize(int handleSize) {
        this.handleSize = handleSize;
    }
    
    public void setTouchPadding(int touchPadding) {
        this.touchPadding = touchPadding;
    }

    /**
     * Turning this off makes drawHandles ignore handlesVisible, so handles stay drawn even if a
     * hide task is still pending.
     */
    public void setShowHandleOnTouch(boolean showHandleOnTouch) {
        this.showHandleOnTouch = showHandleOnTouch;
    }
    
    public void setHandleColor(int handleColor) {
        this.handleColor = handleColor;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pending hide task is removed so it doesn't run after the view leaves the window.
        if (showHandleOnTouch) {
            removeCallbacks(hideHandlesTask);
            handlesVisible = false;
        }
        super.onDetachedFromWindow();
    }

    private float getRatio() {
        return (float) frameHeight / frameWidth;
    }

    private float getDensity() {
        // The density comes from the default display's metrics, which convert the 50dp minimum
        // crop size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.density;
    }

    private float square(float number) {
        return number * number;
    }
    
}
