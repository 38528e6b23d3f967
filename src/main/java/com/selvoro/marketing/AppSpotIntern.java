/*
 * Keeps AppSpot's delayed start and stop but replaces show. It picks one random index into Hub's
 * parallel pools, shows that image, and on a tap starts VideoAd with that slot's target plus, when
 * present, one extra. Image, target and extra always come from the same index.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.selvoro.talking.Hub;

import java.util.Random;

/**
 * An app spot promoting one of the app's own add-ons: a random hub tile; a tap opens the tile's
 * target through VideoAd, as Hub does.
 */
public class AppSpotIntern extends AppSpot {

	public AppSpotIntern(Activity activity, ImageView imageView, String spot) {
		super(activity, imageView, spot);
	}

	public static boolean isAvailable(Activity activity) {
		// Ignores its argument. show needs at least one image, since nextInt(0) throws.
		return Hub.IMAGE_POOL.length > 0;
	}

	@Override
	protected void show() {
		final int i = new Random().nextInt(Hub.IMAGE_POOL.length);

		imageView.setImageResource(Hub.IMAGE_POOL[i]);
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, VideoAd.class);
				intent.putExtra(VideoAd.EXTRA_ACTIVITY_TARGET, Hub.INTENT_POOL[i]);
				// An extra is used only when the slot holds exactly a key and a value; any other
				// length means no extra.
				if (Hub.INTENT_EXTRA_POOL[i].length == 2) {
					intent.putExtra(Hub.INTENT_EXTRA_POOL[i][0], Hub.INTENT_EXTRA_POOL[i][1]);
				}
				activity.startActivity(intent);
			}
		});
	}
}
