/*
 * Looks up the launch intent through the package manager, builds that activity by class name and
 * steps the main looper in 100 ms slices alongside real sleeps. It then drains every intent the
 * activity started, draws the decor view into an ARGB_8888 bitmap and writes it out as PNG.
 */
package com.selvoro.talking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): runs the manifest's launcher activity for about ten seconds, prints the
 * activities it started and saves a screenshot to target/start.png. It asserts nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		// Null when the manifest declares no launcher, which fails on the next line.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		System.out.println("[Start] launcher: " + launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();

		for (int i = 0; i < 100; i++) { // ten seconds of the main looper, real threads keep pace
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// Each call takes the next started intent off the queue; the loop ends at null.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
			System.out.println("[Start] started: " + started);
		}

		View decor = activity.getWindow().getDecorView();
		// Uses the decor's laid-out size; a zero size would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target directory must already
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[Start] screenshot: target/start.png " + decor.getWidth() + "x" + decor.getHeight());
	}
}
