/*
 * The constructor loads every raw resource a0 to a99 that exists into a SoundPool and maps each
 * animation id to its sample id. play looks a sample up, stop halts the last stream, and destroy
 * releases the pool, so it must be the last call.
 */
package com.selvoro.talking;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * The sounds of the animations: raw a<id>, played through one SoundPool.
 */
public class Sound {

	private static final int ID_MAXIMUM = 99; // ids searched for a sound

	/**
	 * Only one stream is allowed, so starting a sound ends the one still playing.
	 */
	private SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	private SparseIntArray sounds = new SparseIntArray();
	private int streamId;

	public Sound(Context context) {
		for (int id = 0; id <= ID_MAXIMUM; id++) {
			int resource = context.getResources().getIdentifier("a" + id, "raw", context.getPackageName());
			if (resource != 0) {
				// load is asynchronous, so a play right after construction can find the sample not
				// ready yet and sound nothing.
				sounds.put(id, soundPool.load(context, resource, 1));
			}
		}
	}

	/**
	 * Plays the sound of id if it has one, on the calling thread when sync, else on a new thread.
	 */
	public void play(int id, boolean sync) {
		final int sound = sounds.get(id);
		// SparseIntArray returns 0 for a missing key, so 0 marks an id with no sound.
		if (sound == 0) {
			return;
		}
		Runnable playing = new Runnable() {
			@Override
			public void run() {
				// Written from whichever thread played; stop uses whatever value was stored last.
				streamId = soundPool.play(sound, 1, 1, 1, 0, 1);
			}
		};
		if (sync) {
			playing.run();
		} else {
			new Thread(playing).start();
		}
	}

	public void stop() {
		soundPool.stop(streamId);
	}

	public void destroy() {
		soundPool.release();
	}
}
