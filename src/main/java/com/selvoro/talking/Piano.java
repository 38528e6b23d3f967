/*
 * Wires the piano button to switch the key row between visible and gone, and gives each child of
 * the row a click that reports an animation id. The listener is read at click time, so
 * setOnPianoListener may come after the constructor but must come before the first key tap.
 */
package com.selvoro.talking;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The piano: its button shows or hides the keys; key i plays animation 20 + i.
 */
public class Piano {

	private OnPianoListener listener;

	public interface OnPianoListener {
		void onClick(int id);
	}

	public Piano(Activity activity, final LinearLayout keys, ImageView pianoButton) {
		pianoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keys.setVisibility(keys.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		for (int i = 0; i < keys.getChildCount(); i++) {
			// Key id is an offset: child 0 reports 20 and child 6 reports 26. A row with more than
			// seven children would report ids beyond ANIMATION_PIANO.
			final int id = Animations.ANIMATION_PIANO[0] + i;
			keys.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(id);
				}
			});
		}
	}

	public void setOnPianoListener(OnPianoListener listener) {
		this.listener = listener;
	}
}
