/*
 * Checks AdSelect's image cache under Android/data on external storage. The first test covers the
 * bundled images seeded into each type folder and which files getCachedAd may pick. The second
 * covers addAdToCache and lookups by file name, including how getAdName follows the last lookup.
 */
package com.selvoro.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdSelectTest {

	private Activity activity;
	private File cache;

	@Before
	public void setUp() {
		// no Android/data folder yet: AdSelect makes the whole cache path
		activity = Robolectric.setupActivity(Activity.class);
		cache = new File(Environment.getExternalStorageDirectory(), "Android/data/" + AdSelect.MEDIA_ROOT);
	}

	@Test
	public void newCacheIsSeededAndOnlyOtherAppsPortraitImagesArePicked() throws Exception {
		AdSelect ads = new AdSelect(activity);
		File seeded = new File(cache, "bn/com.example.bannerapp.png");
		assertTrue(seeded.exists());
		assertTrue(new File(cache, "it/com.example.interstitialapp.png").exists());
		assertTrue(new File(cache, "bn/.nomedia").exists());

		// Both copies hold the same image as the seeded file, so only the app's own package name
		// and the landscape file name can keep them out.
		Files.copy(seeded.toPath(), new File(cache, "bn/" + activity.getPackageName() + ".png").toPath());
		Files.copy(seeded.toPath(), new File(cache, "bn/com.example.wide_landscape.png").toPath());
		// Twenty draws make it likely that any wrongly allowed copy would come up at least once.
		for (int i = 0; i < 20; i++) {
			assertNotNull(ads.getCachedAd(AdSelect.BANNER));
			assertEquals("com.example.bannerapp", ads.getAdName());
		}

		seeded.delete();
		new File(cache, "bn/" + activity.getPackageName() + ".png").delete();
		assertNull(ads.getCachedAd(AdSelect.BANNER)); // only a landscape variant is left
		assertNull(ads.getCachedAd(AdSelect.VIDEO)); // a type with no bundled images
		// A failed lookup clears the name left by the earlier successful one.
		assertNull(ads.getAdName());
		assertNull(ads.getCachedAd("missing"));
	}

	@Test
	public void addedImageIsWrittenOnceAndFoundByName() throws Exception {
		AdSelect ads = new AdSelect(activity);
		File added = new File(cache, "as/com.example.new.png");
		ads.addAdToCache(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "com.example.new.png", AdSelect.APPSPOT);
		assertTrue(added.exists());
		byte[] first = Files.readAllBytes(added.toPath());
		ads.addAdToCache(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), "com.example.new.png", AdSelect.APPSPOT);
		// The second, larger bitmap would give a different file size, so an equal size shows the
		// existing file was kept.
		assertEquals(first.length, Files.readAllBytes(added.toPath()).length);

		assertNotNull(ads.getNamedCachedAd(AdSelect.APPSPOT, "com.example.new.png"));
		// The name is the file name without its .png suffix.
		assertEquals("com.example.new", ads.getAdName());
		assertNull(ads.getNamedCachedAd(AdSelect.APPSPOT, "com.example.absent.png"));
		assertNull(ads.getAdName());
	}
}
