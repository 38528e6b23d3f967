/*
 * Shows the how-to-play screen by inflating R.layout.info as the activity's whole content.
 */
package com.selvoro.talking.baum.TalkingJoeOstrich;

import android.app.Activity;
import android.os.Bundle;

/**
 * Info screen of Main: how to play.
 */
public class Info extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
	}
}
