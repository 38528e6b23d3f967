/*
 * loadResource has to run once before play, because play reads the frame table it fills. The
 * listener must be set before loadResource, which calls onResourceLoaded. play replaces whatever
 * is running. tick shows one frame every INTERVAL on the main handler, reports onSlide each frame
 * and onAnimationFinish after the last pass. stop cancels without reporting anything.
 */
package com.selvoro.talking;

import android.app.Activity;
import android.os.Handler;
import android.util.SparseArray;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the frames <prefix>_<id>_<n> of an animation id one after the other on an image view.
 */
public class FrameAnimation {

	private static final int INTERVAL = 100; // ms per frame
	private static final int ID_MAXIMUM = 99; // ids searched by loadResource

	private Activity activity;
	private ImageView imageView;
	private String prefix;
	private OnFrameAnimationListener listener;
	private SparseArray<int[]> animations = new SparseArray<int[]>();
	private Handler handler = new Handler();

	/**
	 * -1 means nothing is playing. A finish clears it before onAnimationFinish, so the listener
	 * can start the next animation from inside that callback.
	 */
	private int current = -1;
	private int[] frames;
	private int position;
	private int repeat;
	private int played;

	public interface OnFrameAnimationListener {
		void onSlide(int id);

		void onResourceLoaded();

		void onAnimationFinish(int id);
	}

	public FrameAnimation(Activity activity, ImageView imageView, String prefix) {
		this.activity = activity;
		this.imageView = imageView;
		this.prefix = prefix;
	}

	public void setOnFrameAnimationListener(OnFrameAnimationListener listener) {
		this.listener = listener;
	}

	public void loadResource() {
		for (int id = 0; id <= ID_MAXIMUM; id++) {
			ArrayList<Integer> found = new ArrayList<Integer>();
			int resource;
			// Frame numbers must run on from 0 without gaps: for prefix "joe" and id 5, finding
			// joe_5_0 and joe_5_1 but no joe_5_2 stops the search, and any later frames are
			// ignored.
			while ((resource = activity.getResources().getIdentifier(prefix + "_" + id + "_" + found.size(), "drawable",
					activity.getPackageName())) != 0) {
				found.add(resource);
			}
			// An id whose frame 0 is missing gets no entry at all.
			if (found.size() > 0) {
				int[] ids = new int[found.size()];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = found.get(i);
				}
				animations.put(id, ids);
			}
		}
		listener.onResourceLoaded();
	}

	/**
	 * Shows the frames of id repeat times (-1: until replaced) and then reports the finish.
	 */
	public void play(int id, int repeat) {
		stop();
		current = id;
		// An id without frames gets an empty list, and it finishes on the first tick when repeat
		// is at least 1.
		frames = animations.get(id, new int[0]);
		position = 0;
		played = 0;
		this.repeat = repeat;
		// The first frame is shown synchronously inside play; the following ones come every
		// INTERVAL ms.
		tick.run();
	}

	public void stop() {
		handler.removeCallbacks(tick);
		current = -1;
	}

	public int currentAnimation() {
		return current;
	}

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Past the last frame one pass is done: the animation finishes after repeat passes.
			if (position == frames.length) {
				position = 0;
				// With 3 frames and repeat 2, frames 0,1,2,0,1,2 show and the seventh tick
				// finishes. Because played is raised before the compare, repeat 0 still plays one
				// pass.
				if (repeat != -1 && ++played >= repeat) {
					int id = current;
					current = -1;
					listener.onAnimationFinish(id);
					return;
				}
			}
			imageView.setImageResource(frames[position++]);
			// Reports current, which stays the playing id until the finish clears it.
			listener.onSlide(current);
			handler.postDelayed(this, INTERVAL);
		}
	};
}
