/*
 * start makes the given view show the video icon and respond to taps. A tap goes through VideoAd
 * with TubeOverviewActivity as the target, so the overview opens after the video-ad step.
 */
package com.selvoro.marketing;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

/**
 * The video-list icon: opens TubeOverviewActivity through VideoAd.
 */
public class VideoSpot implements View.OnClickListener {

	private ImageView imageView;

	public VideoSpot(ImageView imageView) {
		this.imageView = imageView;
	}

	public void start() {
		imageView.setImageResource(R.drawable.videospot);
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Uses the tapped view's context to start the activity, so no Activity reference has to be
		// kept.
		Intent intent = new Intent(view.getContext(), VideoAd.class);
		intent.putExtra(VideoAd.EXTRA_ACTIVITY_TARGET, TubeOverviewActivity.class.getName());
		view.getContext().startActivity(intent);
	}
}
