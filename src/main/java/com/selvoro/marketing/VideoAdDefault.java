/*
 * Shows a cached interstitial full screen and leaves through VideoAd.checkout exactly once,
 * whichever of the tap, back or timeout comes first. The checkout flag makes sure of that. The
 * timeout is armed in onStart and cancelled in onStop, so time spent in the background does not
 * count, and coming back restarts the full wait. The Timer fires on its own thread, so it posts to
 * the main-thread handler, where the tap and back handling also run.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvoro.util.QualityAssurance;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The offline house ad at the end of the video-ad chain: shows a cached interstitial and goes on
 * to the target on tap, back or after 5 s.
 */
public class VideoAdDefault extends Activity {

	/**
	 * Milliseconds from becoming visible to moving on without input.
	 */
	private static final long TIMEOUT = 5000;

	private final Handler handler = new Handler();
	private Timer timer;

	/**
	 * Set by the first nextActivity. It blocks a second checkout and stops onStart from re-arming
	 * the timer once the screen is leaving.
	 */
	private boolean checkout = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoad);

		final AdSelect ads = new AdSelect(this);
		Bitmap cachedAd = ads.getCachedAd(AdSelect.INTERSTITIAL);
		if (cachedAd == null) {
			logMessage("no cached ad");
			// Checkout happens during onCreate; checkout is then true, so the following onStart
			// starts no timer.
			nextActivity();
			return;
		}

		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(cachedAd);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StringBuffer urlString = new StringBuffer("https://ads.example/android/ad/banner/house_redirect_banner.pl");
				urlString.append("?" + UserInfos.UserParams(VideoAdDefault.this).toString());
				urlString.append("&redirect_id=" + ads.getAdName());
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString.toString()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (QualityAssurance.isIntentAvailable(VideoAdDefault.this, intent)) {
					startActivity(intent);
				}
				// Moves on whether or not the redirect could be opened.
				nextActivity();
			}
		});
		((FrameLayout) findViewById(R.id.FrameLayoutVideoAd)).addView(imageView, new FrameLayout.LayoutParams(-1, -1));
		findViewById(R.id.TextViewVideoAd).setVisibility(View.GONE);
		logMessage("show " + ads.getAdName());
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!checkout) {
			startTimeout();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopTimeout();
	}

	private void startTimeout() {
		// A new Timer is made each time, since a cancelled Timer cannot be scheduled again.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer thread. Posting moves nextActivity to the main
				// thread, so checkout is only ever touched from one thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						nextActivity();
					}
				});
			}
		}, TIMEOUT);
	}

	private void stopTimeout() {
		// The timer may be null: onStop can follow an onStart that armed nothing, and nextActivity
		// may already have cleared it.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	// Tap, back and the timeout all arrive here; only the first call goes on.
	private void nextActivity() {
		stopTimeout();
		if (!checkout) {
			checkout = true;
			VideoAd.checkout(this, true);
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never just finishes the screen; it goes on to the target
		// like a tap.
		nextActivity();
	}

	private static void logMessage(String message) {
		System.out.println("[VideoAdDefault] " + message);
	}
}
