/*
 * Image view that picks its size from the drawable's aspect ratio. The adjust attribute is a bit
 * set: 1 lets the height follow the width, 2 lets the width follow the height, and 3 scales both
 * to fit. First, onMeasure may shrink the space it has to a fraction of a named ancestor's size.
 * It then derives the free side, or both sides, from the drawable's intrinsic size and passes
 * exact specs to ImageView.
 */
package com.miritix.kennyrogers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fixWidth;
	private final boolean fixHeight;
	/**
	 * View.NO_ID, the default, turns off the ancestor lookup.
	 */
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		this.fixWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.fixHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int pl = this.getPaddingLeft();
		int pr = this.getPaddingRight();
		int pt = this.getPaddingTop();
		int pb = this.getPaddingBottom();
		// Space left inside the padding; it may be 0 when the parent passes an unspecified spec
		// with size 0.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - (pl + pr);
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - (pt + pb);
		// The lookup is skipped when both ratios are 1.0, even if an id is set.
		if (this.parentViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			ViewParent parent = this.getParent();
			// Walks up the parent chain until the view with that id is found or the root is
			// passed; the window's root has a parent that is not a View.
			while (true) {
				View parentView = parent instanceof View ? (View) parent : null;
				if (parentView == null) {
					break;
				}
				if (parentView.getId() == this.parentViewId) {
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null) {
						// Fixed sizes in layout params win; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the last measured size is used instead. Example: measured
						// width 1000, widthRatio 0.5 and padding 20 on each side give pw = 460.
						double pw = lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
						pw = pw * this.widthRatio - (pl + pr);
						double ph;
						if (lp.height > 0) {
							ph = lp.height * this.heightRatio - (pt + pb);
						} else {
							ph = parentView.getMeasuredHeight() * this.heightRatio - (pt + pb);
						}
						// The ancestor limit can only shrink the space, never grow it, and limits
						// of zero or less are ignored.
						if (pw > 0 && availableWidth > pw) {
							availableWidth = pw;
						}
						if (ph > 0 && availableHeight > ph) {
							availableHeight = ph;
						}
					}
					break;
				} else {
					parent = parentView.getParent();
				}
			}
		}
		Drawable d = this.getDrawable();
		if (d != null) {
			if (this.fixWidth && this.fixHeight) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if (iw > 0 && ih > 0) {
					// Example: a 200x100 drawable in 400x400 gives s = min(2, 4) = 2, so the
					// content is 400x200.
					double s = Math.min(Math.abs(availableWidth / iw), Math.abs(availableHeight / ih));
					iw *= s;
					ih *= s;
					// Adding 0.5 before the cast rounds to the nearest pixel, and the padding is
					// added back on top.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (iw + 0.5) + pl + pr, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (ih + 0.5) + pt + pb, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.fixWidth) {
				double iw = d.getIntrinsicWidth();
				if (iw > 0) {
					double ih = d.getIntrinsicHeight();
					// Example: 300 px wide with a 200x100 drawable gives 300 * 100 / 200 = 150 px
					// of height; the width spec goes through unchanged.
					ih = (availableWidth * ih) / iw;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (ih + 0.5) + pt + pb, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.fixHeight) {
				double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					double iw = d.getIntrinsicWidth();
					// Mirrors the width case: width = availableHeight * iw / ih, and the height
					// spec goes through unchanged.
					iw = (availableHeight * iw) / ih;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (iw + 0.5) + pl + pr, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// With no adjust bits set, the view measures as a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
