/*
 * Shows a promotional image after a delay, using a Handler: start posts the show task, and stop
 * removes it if it has not run yet. show asks AdSelect for the cached bitmap, puts it into the
 * view, makes the view visible, and sets a tap to open an external redirect. That redirect carries
 * the user parameters, the spot name and the ad name. Subclasses replace show to promote something
 * else.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.selvoro.util.QualityAssurance;

/**
 * An app spot: after the delay given to start() the view shows a cached app-spot image; a tap
 * opens its house redirect. With no cached image nothing shows.
 */
public class AppSpot {

	protected Activity activity;
	protected ImageView imageView;
	protected String spot;

	/**
	 * Tied to the looper of the thread that builds this object, so show runs on that thread,
	 * normally the UI thread.
	 */
	private Handler handler = new Handler();
	private Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			show();
		}
	};

	public AppSpot(Activity activity, ImageView imageView, String spot) {
		this.activity = activity;
		this.imageView = imageView;
		this.spot = spot;
	}

	public void start(long delay) {
		// Calling start twice without stop in between posts two shows.
		handler.postDelayed(showRunnable, delay);
	}

	public void stop() {
		// Only cancels a show that has not run yet; an image already shown stays visible.
		handler.removeCallbacks(showRunnable);
	}

	protected void show() {
		// Kept final so that the click listener later reads getAdName from this same instance.
		final AdSelect ads = new AdSelect(activity);
		Bitmap cachedAd = ads.getCachedAd(AdSelect.APPSPOT);

		if (cachedAd == null) {
			System.out.println("[AppSpot] no cached image for " + spot);
			return;
		}

		imageView.setImageBitmap(cachedAd);
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = "https://ads.example/android/ad/appspot/house_redirect_appspot.pl?"
						+ UserInfos.UserParams(activity) + "&spot=" + spot + "&redirect_id=" + ads.getAdName();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (QualityAssurance.isIntentAvailable(activity, intent)) {
					activity.startActivity(intent);
				}
			}
		});
	}
}
