/*
 * Checks three custom pieces under Robolectric. Glide must come out configured to decode with
 * PREFER_ARGB_8888. AspectRatioImageView must size itself from its drawable's 2:1 shape, following
 * its adjust attribute and an optional cap taken from an ancestor. DetachingRecyclerView must let
 * go of its adapter once it is removed from its parent. The image-view tests build each view from
 * an attribute set made in code, give it a 200x100 drawable and measure it through the two
 * helpers.
 */
package com.miritix.kennyrogers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

	@Test
	public void glideIsBuiltThroughTheManifestModule() {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// decodeFormat is a private field of Glide, so it is read by reflection rather than
		// through the public API.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
	}

	/**
	 * Builds the view as if it had been inflated from XML: adjust is always set, while widthRatio
	 * and parentView are added together and only when a ratio is given.
	 */
	private static AspectRatioImageView imageView(Activity activity, String adjust, String widthRatio, String parentId) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentView, parentId);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		// The 200x100 size gives the 2:1 width-to-height ratio that every expected size in these
		// tests is derived from.
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int[] measure(View view, int width, int height) {
		// AT_MOST lets the view pick any size up to each limit, so the result shows how the view's
		// own logic trades width against height.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	@Test
	public void aspectRatioImageViewKeepsTheDrawablesRatio() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// both fixed: 200x100 in 300x300 gives 300x150
		assertEquals(300, measure(imageView(activity, "width|height", null, null), 300, 300)[0]);
		assertEquals(150, measure(imageView(activity, "width|height", null, null), 300, 300)[1]);
		// width fixed: 200x100 in 400 wide gives 200 high
		assertEquals(200, measure(imageView(activity, "width", null, null), 400, 1000)[1]);
		// height fixed: 200x100 in 150 high gives 300 wide
		assertEquals(300, measure(imageView(activity, "height", null, null), 1000, 150)[0]);
	}

	@Test
	public void aspectRatioImageViewIsCappedByItsAncestor() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.width);
		FrameLayout middle = new FrameLayout(activity);
		ancestor.addView(middle);
		// The 400 width is what the 0.5 ratio applies to: 400 * 0.5 = 200 wide, and the 2:1
		// drawable then gives 100 high.
		activity.setContentView(ancestor, new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = imageView(activity, "width", "0.5", "@id/width");
		middle.addView(view);
		// the width available is capped at half the ancestor's 400, so the height is 100
		assertEquals(100, measure(view, 400, 1000)[1]);
		// an id that no ancestor has leaves the width uncapped, up to the window's root
		AspectRatioImageView uncapped = imageView(activity, "width", "0.5", "@id/height");
		middle.addView(uncapped);
		// No ancestor carries @id/height, so the full 400 offered is used, and 400 / 2 = 200 high.
		assertEquals(200, measure(uncapped, 400, 1000)[1]);
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		// The list is attached to a window first so that removing it later is a real detach.
		activity.setContentView(list);
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
				};
			}

			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			public int getItemCount() {
				return 1;
			}
		});
		assertNotNull(list.getAdapter());
		((ViewGroup) list.getParent()).removeView(list);
		// Removing the list from its attached parent detaches it, after which the adapter is
		// expected to be gone.
		assertNull(list.getAdapter());
	}
}
