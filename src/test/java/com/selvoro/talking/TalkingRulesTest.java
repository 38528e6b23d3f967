/*
 * Shared recorder and track fakes, and tests of Voice's take rules, FrameAnimation's timing and
 * the Animations groups. feed() installs a source that serves recorder reads from the static
 * queue, plus a track listener that records the sample rate and the number of samples written.
 * MainActivityTalkingTest imports these statics. take() queues a script, listens, waits for two
 * events, then plays the last take and returns its sample count.
 */
package com.selvoro.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.selvoro.talking.baum.TalkingJoeOstrich.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TalkingRulesTest {

	/** Reads the recorder returns, one array each; an empty array is a read error, none left reads nothing. */
	static final LinkedBlockingQueue<short[]> reads = new LinkedBlockingQueue<short[]>();
	/**
	 * Used as the length of every scripted read. The source copies size shorts from the array, so
	 * a read asking for more than N would throw.
	 */
	static final int N = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	/**
	 * -1 means nothing has been played yet; callers reset it before playback and wait for a value
	 * of 0 or more.
	 */
	static final AtomicInteger written = new AtomicInteger(-1), rate = new AtomicInteger();

	/** Feeds the recorder from reads and counts the samples written to a track. */
	static void feed() {
		// Drops reads left from an earlier test.
		reads.clear();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				short[] next;
				try {
					// Waits up to 5 ms. No data, or an interrupt, makes the read return 0 samples.
					next = reads.poll(5, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					next = null;
				}
				if (next == null) {
					return 0;
				}
				if (next.length == 0) {
					return AudioRecord.ERROR_INVALID_OPERATION;
				}
				System.arraycopy(next, 0, buffer, offset, size);
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			rate.set(format.getSampleRate());
			// The data is in bytes; halving it gives the count of 16-bit samples.
			written.set(data.length / 2);
		});
	}

	static short[] read(int amplitude) {
		short[] read = new short[N];
		Arrays.fill(read, (short) amplitude);
		return read;
	}

	/** Idles the main looper until done says so (threads post to it meanwhile). */
	public static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private final List<String> events = new ArrayList<String>();

	/** Listens to the reads given, waits for the take's end and plays it: the kept take's samples. */
	private int take(Voice voice, short[]... script) throws InterruptedException {
		reads.addAll(Arrays.asList(script));
		int before = events.size();
		voice.listen(false);
		// Two events after listen(): start and stop, or start and error.
		until(() -> events.size() > before + 1);
		written.set(-1);
		voice.play(voice.getLastVoiceID(), 11025, 0);
		until(() -> written.get() >= 0);
		return written.get();
	}

	@Test
	public void takeEndsAfterMoreThanChecksReadsOfQuietAndLosesItsQuietTail() throws InterruptedException {
		feed();
		Activity activity = Robolectric.setupActivity(Activity.class);
		Voice voice = new Voice(activity, new ImageView(activity));
		voice.setOnVoiceListener(new Voice.OnVoiceListener() {
			public void OnRecordStart() { events.add("start"); }
			public void OnRecordStop() { events.add("stop"); }
			public void OnPlayStart(int id) { }
			public void OnPlayStop(int id) { }
			public void OnError() { events.add("error"); }
		});
		// 12000 counts as loud and 9999 as quiet. lastLoud is quiet except for its last sample.
		short[] loud = read(12000), quiet = read(9999), lastLoud = read(0);
		lastLoud[N - 1] = 12000;

		// 4 checks (default): a loud read resets the quiet count; 4 reads + 1 quiet sample end it; 2 reads cut
		assertEquals(N + 3 * N + N + 4 * N + 1 - 2 * N, take(voice, loud, quiet, quiet, quiet, loud, quiet, quiet, quiet, quiet, quiet));
		assertEquals(Arrays.asList("start", "stop"), events.subList(0, 2));
		// 51 loud reads keep 200001 − 2N samples, the two-read cut applied to that count.
		assertEquals(200001 - 2 * N, take(voice, Collections.nCopies(51, loud).toArray(new short[0][])));

		// 1 check: one read cut, unless less than one read would be left
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("VoiceListen", "1").commit();
		// Reloads the committed preference into the voice.
		voice.readPreferences();
		assertEquals(N + N + 1 - N, take(voice, loud, quiet, quiet));
		// A take whose first read is loud only at its end keeps 1 + N + 1 samples, with no read
		// cut.
		assertEquals(1 + N + 1, take(voice, lastLoud, quiet, quiet));
	}

	@Test
	public void frameAnimationCountsRepeatsAndLoopsOnMinusOne() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ImageView view = new ImageView(activity);
		// With the prefix main, frames are the drawables main_<animation>_<frame>.
		FrameAnimation animation = new FrameAnimation(activity, view, "main");
		animation.setOnFrameAnimationListener(new FrameAnimation.OnFrameAnimationListener() {
			public void onSlide(int id) { events.add("slide " + id); }
			public void onResourceLoaded() { events.add("loaded"); }
			public void onAnimationFinish(int id) { events.add("finish " + id); }
		});
		animation.loadResource();
		assertEquals(Arrays.asList("loaded"), events);

		animation.play(2, 3); // 2 frames, 3 times, 100 ms each
		assertEquals(R.drawable.main_2_0, shadowOf(view.getDrawable()).getCreatedFromResId());
		// 2 frames × 3 times × 100 ms = 600 ms; at 599 ms the last frame is showing. There are 7
		// events: loaded and 6 slides.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599));
		assertEquals(R.drawable.main_2_1, shadowOf(view.getDrawable()).getCreatedFromResId());
		assertEquals(2, animation.currentAnimation());
		assertEquals(7, events.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("finish 2", events.get(7));
		assertEquals(-1, animation.currentAnimation());

		// -1 loops: 10 s at 100 ms per frame gives 101 slides, the first at once, and never a
		// finish. After stop, no more events come and the number is -1.
		animation.play(1, -1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, animation.currentAnimation());
		assertEquals(8 + 101, events.size());
		assertFalse(events.contains("finish 1"));
		animation.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(-1, animation.currentAnimation());
		assertEquals(8 + 101, events.size());
	}

	@Test
	public void animationGroups() {
		assertTrue(Animations.isWaitAnimation(7) && Animations.isWaitAnimation(27) && !Animations.isWaitAnimation(8));
		assertTrue(Animations.isListenAnimation(8) && !Animations.isListenAnimation(9));
		assertTrue(Animations.isTalkAnimation(9) && !Animations.isTalkAnimation(8));
		// Exactly 20 to 26, ends included, count as piano animations.
		for (int id = 0; id < 30; id++) {
			assertEquals(id >= 20 && id <= 26, Animations.isPianoAnimation(id));
		}
		assertEquals("[2, 3, 4]", Arrays.toString(Animations.ANIMATION_RANDOM));
	}
}
