/*
 * A two-button prompt. Either button closes the screen, and the rate button first opens a market:
 * URI for this package.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Asks the user to rate the app: rate opens the app's store page, later just closes.
 */
public class Rating extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating);

		findViewById(R.id.ButtonRatingRate).setOnClickListener(this);
		findViewById(R.id.ButtonRatingLater).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ButtonRatingRate) {
			// getPackageName puts this app's own id into the store link.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		}
		// Runs for both buttons, so the prompt never stays open after a choice.
		finish();
	}
}
