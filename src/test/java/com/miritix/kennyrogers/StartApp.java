package com.miritix.kennyrogers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would (README, "Start the app"): Robolectric creates the application,
 * then each MAIN/LAUNCHER activity the PackageManager lists is started with a launcher's intent,
 * laid out at a phone's size with native graphics, and drawn to target/screens/(activity).png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * The path is relative to the directory the tests run in.
	 */
	static final File SCREENS = new File("target/screens");

	/** The screens started, by activity class name. */
	final Map<String, Activity> screens = new LinkedHashMap<>();
	final ServiceHost host = new ServiceHost();

	@After
	public void stopServices() {
		host.destroyAll();
	}

	@Test
	public void startApp() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// the screens bind the audio service, which the system creates on the first bind
		host.get(AudioService.class);
		host.get(AudioCacheService.class);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// the podcast feed the app ships, as a phone with network would reach it
		try (TestServer feed = TestServer.podcast()) {
			start(app, launcher);
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Application app, Intent launcher) throws IOException {
		for (ResolveInfo found : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			ActivityInfo info = found.activityInfo;
			Class<? extends Activity> type;
			try {
				type = (Class<? extends Activity>) Class.forName(info.name);
			} catch (ClassNotFoundException e) {
				// A launcher activity listed in the manifest whose class is not on the classpath
				// is skipped rather than failing the run.
				System.out.println(info.name + " is not in this build");
				continue;
			}
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(info.packageName, info.name)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			Activity screen = Robolectric.buildActivity(type, intent).setup().get();
			// the services the screen starts or binds run until its list shows, and the screen settles
			final RecyclerView list = screen.findViewById(R.id.recycler);
			// Waiting also delivers the services the screen started, which fill the list.
			host.await("the list of " + info.name, 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
			// Runs main-thread work posted up to 100 ms ahead, so the drawing shows the settled
			// screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			screens.put(info.name, screen);
			write(screen, new File(SCREENS, type.getSimpleName() + ".png"));
		}
	}

	private static void write(Activity screen, File file) throws IOException {
		View root = screen.getWindow().getDecorView();
		// The decor view takes the configured size: 411 x 891 dp at xxhdpi's factor of 3 gives
		// 1233 x 2673 pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// target/screens is created on the first write.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file.getAbsolutePath());
	}
}
