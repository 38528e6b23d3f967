/*
 * Records from the microphone on a background thread. A take starts at the first sample above a
 * limit and ends after enough quiet, and each take is stored under an increasing id. Playback
 * through an AudioTrack at a rate above the recording rate makes the take faster and higher. A
 * volatile session counter links each recorder thread to the listen call that started it: stop and
 * a restarted listen raise it, the old loop exits, and report drops its events. Call
 * readPreferences and the setters before listen.
 */
package com.selvoro.talking;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

/**
 * Listens for the user's voice and plays each take back at a higher rate: the recorder and
 * playback of the older main screen, written as a class. Listener events run on the UI thread.
 */
public class Voice {

	/**
	 * All above the 8000 Hz recording rate. At 11025 Hz a take plays about 1.38 times faster and
	 * higher.
	 */
	public static final int[] AUDIO_FREQUENCY_OUT = new int[] { 11025, 12500, 14000 }; // playback rates

	private static final int AUDIO_FREQUENCY_IN = 8000; // recording rate
	/**
	 * The threshold used while the sensitivity preference is -1, unless
	 * setAmplitudeLimitAutomatically changes it.
	 */
	private static final int AMPLITUDE_MEDIUM = 10000; // limit when automatic
	/**
	 * The take array has one more slot than this, and the take ends once its length goes past
	 * this.
	 */
	private static final int AUDIO_BUFFER_END = 200000; // longest take in samples

	private Activity activity;
	private ImageView talkIcon;
	private OnVoiceListener listener;
	private Handler handler = new Handler();
	/**
	 * Keyed by ids handed out in order from 0; entries are never removed.
	 */
	private SparseArray<short[]> takes = new SparseArray<short[]>();
	private int lastVoiceID = -1;

	private int amplitudeLimitAutomatically = AMPLITUDE_MEDIUM;
	private int amplitudeLimit = -1; // -1: automatic
	/**
	 * The number of reads' worth of consecutive quiet samples that ends a take.
	 */
	private int amplitudeChecks = 4;
	private boolean random;
	private AudioTrack audioTrack;

	/**
	 * Raised by listen and stop: a recording that sees another number ends, and its take is
	 * dropped.
	 */
	private volatile int session;
	private boolean listening;

	public interface OnVoiceListener {
		void OnRecordStart();

		void OnRecordStop();

		void OnPlayStart(int id);

		void OnPlayStop(int id);

		void OnError();
	}

	public Voice(Activity activity, ImageView talkIcon) {
		this.activity = activity;
		this.talkIcon = talkIcon;
	}

	public void setOnVoiceListener(OnVoiceListener listener) {
		this.listener = listener;
	}

	public void setAmplitudeLimitAutomatically(int limit) {
		amplitudeLimitAutomatically = limit == -1 ? AMPLITUDE_MEDIUM : limit;
	}

	public void setRandom(boolean random) {
		this.random = random;
	}

	public int getLastVoiceID() {
		return lastVoiceID;
	}

	public void readPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// Both preferences are stored as strings and parsed here, so a value that is not a number
		// throws NumberFormatException.
		amplitudeLimit = Integer.valueOf(preferences.getString("VoiceSensity", "-1"));
		amplitudeChecks = Integer.valueOf(preferences.getString("VoiceListen", "4"));
	}

	/**
	 * Starts listening; a recorder already running is kept unless restart.
	 */
	public void listen(boolean restart) {
		// A second listen while already listening is ignored. restart raises the session, so the
		// old thread stops at its next loop check and its events are dropped.
		if (listening && !restart) {
			return;
		}
		final int id = ++session;
		// The limit and the check count are captured now, so later preference changes only affect
		// the next listen.
		final int limit = amplitudeLimit == -1 ? amplitudeLimitAutomatically : amplitudeLimit;
		final int checks = amplitudeChecks;
		final int size = AudioRecord.getMinBufferSize(AUDIO_FREQUENCY_IN, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, AUDIO_FREQUENCY_IN,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			audioRecord.startRecording();
		}
		// Set even when the recorder failed to initialise; the thread's error path clears it
		// again.
		listening = true;
		talkIcon.setVisibility(View.VISIBLE);

		new Thread() {
			@Override
			public void run() {
				short[] buffer = new short[size];
				short[] take = null;
				int length = 0;
				int quiet = 0;
				int read = 0;

				// The loop ends when the session moves on, when the take is complete, or when a
				// read returns a negative error code.
				reading: while (session == id) {
					// A recorder that did not initialise reads an error code.
					read = audioRecord.read(buffer, 0, size);
					for (int i = 0; i < read; i++) {
						// The first sample above the limit starts the take.
						if (take == null && buffer[i] > limit) {
							take = new short[AUDIO_BUFFER_END + 1];
							report(id, new Runnable() {
								@Override
								public void run() {
									listener.OnRecordStart();
								}
							});
						}
						if (take != null) {
							take[length++] = buffer[i];
							// More than checks reads of quiet samples in a row end the take.
							quiet = buffer[i] < limit ? quiet + 1 : 0;
							// Example: with checks 4 and reads of 640 samples, more than 2560
							// quiet samples in a row end the take, about 0.32 s at 8000 Hz. The
							// extra array slot holds sample 200001 before the break.
							if (length > AUDIO_BUFFER_END || quiet > checks * read) {
								break reading;
							}
						}
					}
					if (read < 0) {
						break;
					}
				}
				// Released on this thread whatever ended the loop.
				audioRecord.release();

				// The quiet tail is cut: two reads when more than one check was needed, else one;
				// a take that would keep less than one read is kept whole.
				int tail = checks > 1 ? size * 2 : size;
				// take is null when no sample crossed the limit.
				final short[] kept = take == null ? null : Arrays.copyOf(take, length - tail < size ? length : length - tail);
				final boolean error = read < 0;
				report(id, new Runnable() {
					@Override
					public void run() {
						listening = false;
						talkIcon.setVisibility(View.INVISIBLE);
						if (error) {
							// A recorder that fails before a take has started ends quietly; the next wait
							// animation listens again.
							if (kept != null) {
								listener.OnError();
							}
						} else {
							// Reached only after break reading, so kept is not null here. Ids
							// start at 0 because lastVoiceID starts at -1.
							takes.put(++lastVoiceID, kept);
							listener.OnRecordStop();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Runs an event on the UI thread unless the recording of session id was stopped meanwhile.
	 */
	private void report(final int id, final Runnable event) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked when the event runs, not when it is posted, so a stop in between still
				// drops it.
				if (session == id) {
					event.run();
				}
			}
		});
	}

	/**
	 * Plays take id at frequency (random: one of AUDIO_FREQUENCY_OUT) after delayMillis.
	 */
	public void play(final int id, int frequency, long delayMillis) {
		// An unknown id plays an empty take: no sound, and OnPlayStop comes right after
		// OnPlayStart.
		final short[] take = takes.get(id, new short[0]);
		// The rate is fixed when play is called, not when the delay ends.
		final int rate = random ? AUDIO_FREQUENCY_OUT[new Random().nextInt(AUDIO_FREQUENCY_OUT.length)] : frequency;

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.OnPlayStart(id);

				// Only one track exists at a time; the previous one is released before a new one
				// is made.
				if (audioTrack != null) {
					audioTrack.release();
				}
				// Two bytes per 16-bit sample in native order, the byte layout PCM_16BIT expects.
				final byte[] data = new byte[take.length * 2];
				ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer().put(take);
				final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
				audioTrack = track;
				// Started before the write, so in stream mode playback begins as the data arrives.
				track.play();
				// In stream mode write blocks until the data is queued.
				new Thread() {
					@Override
					public void run() {
						track.write(data, 0, data.length);
					}
				}.start();

				// The end is the take's length at this rate.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						listener.OnPlayStop(id);
					}
				}, take.length * 1000L / rate);
			}
		}, delayMillis);
	}

	/**
	 * Drops a take being recorded and stops playback.
	 */
	public void stop() {
		// Makes the reader thread exit and drops any report still pending.
		session++;
		listening = false;
		talkIcon.setVisibility(View.INVISIBLE);
		// Removes pending play starts and OnPlayStop events; a write thread that is already
		// running is not stopped here.
		handler.removeCallbacksAndMessages(null);
		if (audioTrack != null) {
			try {
				// stop throws IllegalStateException on a track that never initialised, and that
				// case is ignored.
				audioTrack.stop();
			} catch (IllegalStateException e) {
			}
		}
	}

	public void release() {
		// Stops first, so a recording in progress is dropped before the track is released.
		stop();
		if (audioTrack != null) {
			audioTrack.release();
		}
	}
}
