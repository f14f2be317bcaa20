/*
 * A scrolling-view behavior that, besides the normal placement under the app bar, sets the child's
 * bottom padding to the app bar's total scroll range plus its top edge. The padding follows the
 * app bar as it moves. The first dependency seen is cached as the app bar.
 */
package com.evnenix.android.iemoji.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class FixScrollingFooterBehavior extends AppBarLayout.ScrollingViewBehavior {

	private AppBarLayout appBarLayout;

	public FixScrollingFooterBehavior() {
		super();
	}

	public FixScrollingFooterBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
		if (appBarLayout == null) {
			this.appBarLayout = (AppBarLayout) dependency;
		}
		
		boolean result = super.onDependentViewChanged(parent, child, dependency);
		int distance = getAppBarBottom(appBarLayout);
		// Example: range 300 and top -100 give a padding of 200. The child is laid out again only
		// when the padding actually changes, and the method reports a change if either this step
		// or the superclass moved something.
		boolean change = distance != child.getPaddingBottom();
		if (change) {
			child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), distance);
			child.requestLayout();
		}
		return change || result;
	}
	
	// 获取AppBarLayout的底部 Y
	private int getAppBarBottom(AppBarLayout appBarLayout) {
		return appBarLayout.getTotalScrollRange() + appBarLayout.getTop();
	}

}
