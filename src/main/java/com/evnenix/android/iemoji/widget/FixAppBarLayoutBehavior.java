/*
 * Extends the AppBarLayout behavior so that a non-touch nested scroll, such as a fling, is stopped
 * once the app bar reaches the end it is moving toward. Negative dy stops at offset 0, fully
 * expanded, and positive dy stops at the negative total scroll range, fully collapsed. Touch
 * scrolls only get the normal handling from the superclass.
 */
package com.evnenix.android.iemoji.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

	public FixAppBarLayoutBehavior() {
		super();
	}

	public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
		super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
		stopNestedScrollAtEdge(dyUnconsumed, child, target, type);
	}

	@Override
	public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
		super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
		stopNestedScrollAtEdge(dy, child, target, type);
	}

	/**
	 * The check runs after the superclass has applied the scroll, so the offset is current.
	 * Example: with a total range of 300, offset -300 and dy 12 stop the fling.
	 */
	private void stopNestedScrollAtEdge(int dy, AppBarLayout abl, View target, int type){
		if (type == ViewCompat.TYPE_NON_TOUCH) {
			int offset = getTopAndBottomOffset();
			if (dy < 0) {
				if (offset == 0) {
					ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
				}
			} else if (dy > 0) {
				if (offset == -abl.getTotalScrollRange()) {
					ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
				}
			}
		}
	}
}
