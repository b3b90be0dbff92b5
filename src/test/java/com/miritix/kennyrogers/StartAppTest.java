/*
 * Runs the launcher start inherited from StartApp, then checks the picture it wrote for
 * Audio540428 against the live screen: same width, the control bar's colour near its corner, and
 * more than two colours inside each of several views. It also checks the shown texts and the row
 * count of Audio540673's list.
 */
package com.miritix.kennyrogers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The start command writes the launcher screen's picture, showing its list and its controls. */
public class StartAppTest extends StartApp {

	@Override
	@Test
	public void startApp() throws IOException {
		File png = new File(SCREENS, "Audio540428.png");
		// Deletes any older picture first, so only one written by this run can be decoded.
		png.delete();
		super.startApp();
		Audio540428 screen = (Audio540428) screens.get(Audio540428.class.getName());
		Bitmap shot = BitmapFactory.decodeFile(png.getPath());
		assertEquals(screen.getWindow().getDecorView().getWidth(), shot.getWidth());

		View controls = screen.findViewById(R.id.music_controls);
		int[] at = new int[2];
		controls.getLocationInWindow(at);
		// Samples two pixels in from the top-right corner of the controls, where their background
		// colour is expected.
		assertEquals(((ColorDrawable) controls.getBackground()).getColor(), shot.getPixel(at[0] + controls.getWidth() - 2, at[1] + 2));
		assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		RecyclerView list = screen.findViewById(R.id.recycler);
		View firstRow = ((ViewGroup) list.getChildAt(0)).getChildAt(0);
		assertEquals("First Tone", ((TextView) firstRow.findViewById(R.id.row_title)).getText().toString());
		for (View drawn : new View[] {screen.findViewById(R.id.track_title), screen.findViewById(R.id.play),
				screen.findViewById(R.id.seekbar), firstRow.findViewById(R.id.row_title)}) {
			// More than two colours means text or graphics were drawn there, not just a flat fill.
			assertTrue(drawn + " is drawn", colours(shot, drawn) > 2);
		}
		// Audio540673 shows its feed's episodes
		RecyclerView episodes = screens.get(Audio540673.class.getName()).findViewById(R.id.recycler);
		assertEquals(3, episodes.getAdapter().getItemCount());
	}

	/** How many colours the picture has where the view is. */
	private static int colours(Bitmap shot, View view) {
		// Window coordinates fit the picture because it was drawn from the decor view at its full
		// size.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		Set<Integer> seen = new HashSet<>();
		for (int x = at[0]; x < at[0] + view.getWidth(); x++) {
			for (int y = at[1]; y < at[1] + view.getHeight(); y++) {
				seen.add(shot.getPixel(x, y));
			}
		}
		return seen.size();
	}
}
