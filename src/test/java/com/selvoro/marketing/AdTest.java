package com.selvoro.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.inapp.textviewer.TextViewerDetailActivity;
import com.selvoro.settings.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

	private TextViewerDetailActivity open(boolean familyApp) {
		MyApplication.Ads = true;
		Ad.familyAppCategory = familyApp;
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		Intent intent = new Intent().putExtra("ExtraCategory", "jokes").putExtra("ExtraSubCategory", "School").putExtra("ExtraLanguage", "en");
		return Robolectric.buildActivity(TextViewerDetailActivity.class, intent).setup().get();
	}

	@Test
	public void everyNetworkFailsSoTheCachedHouseBannerShowsAndOpensItsRedirect() throws Exception {
		TextViewerDetailActivity detail = open(false);
		LinearLayout banner = detail.findViewById(com.selvoro.inapp.textviewer.R.id.LinearLayoutTextViewerDetailAd);
		ImageView house = null;
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline && (house == null || house.getDrawable() == null || house.getVisibility() != View.VISIBLE)) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			house = (ImageView) ((FrameLayout) banner.getChildAt(0)).getChildAt(0);
		}
		assertEquals(1, banner.getChildCount());
		assertEquals(View.VISIBLE, house.getVisibility());
		assertNotNull(house.getDrawable());

		installBrowser();
		house.performClick();
		Intent redirect = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, redirect.getAction());
		String url = redirect.getDataString();
		assertTrue(url, url.startsWith("https://ads.example/android/ad/banner/house_redirect_banner.pl?package="));
		assertTrue(url, url.endsWith("&redirect_id=com.example.bannerapp"));
	}

	@Test
	public void anAdForAFamilyAppShowsNothing() {
		TextViewerDetailActivity detail = open(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(0, ((LinearLayout) detail.findViewById(com.selvoro.inapp.textviewer.R.id.LinearLayoutTextViewerDetailAd)).getChildCount());
	}

	// a browser for https links, so that QualityAssurance.isIntentAvailable finds one
	public static void installBrowser() {
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
	}
}
