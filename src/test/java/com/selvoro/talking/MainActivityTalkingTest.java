/*
 * Robolectric tests of MainActivity's talking character: numbered frame animations, touches with
 * sound and vibration, the voice loop that listens, records and plays takes back, music, piano and
 * preferences. setUp stores a birth year, routes recorder reads through the queue of
 * TalkingRulesTest.feed and sets the music volume to 7. Tests then queue reads and idle the main
 * looper while the recorder's threads post to it. The activity's private fields frameAnimation,
 * sound and mediaPlayer are read by reflection to check state. tearDown pauses and joins those
 * threads, so a recorder from one test cannot consume reads queued by the next.
 */
package com.selvoro.talking;

import static com.selvoro.talking.TalkingRulesTest.N;
import static com.selvoro.talking.TalkingRulesTest.rate;
import static com.selvoro.talking.TalkingRulesTest.read;
import static com.selvoro.talking.TalkingRulesTest.reads;
import static com.selvoro.talking.TalkingRulesTest.until;
import static com.selvoro.talking.TalkingRulesTest.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.talking.baum.TalkingJoeOstrich.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTalkingTest {

	/**
	 * Set by start(); every test must call start() before tearDown's pause uses them.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() {
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("agegate_year", 1990).commit();
		TalkingRulesTest.feed();
		volume(7);
	}

	@After
	public void tearDown() throws InterruptedException {
		pause();
	}

	/** Pauses and waits for the recorder's thread to end, so that no stale recorder takes a read. */
	private void pause() throws InterruptedException {
		controller.pause();
		// Any thread with a frame from a class whose name starts with Voice's name, nested classes
		// included, gets up to a second to end.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (Arrays.stream(thread.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(Voice.class.getName()))) {
				thread.join(1000);
			}
		}
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		shadowOf(main).getNextStartedActivity(); // the age gate
	}

	private static void volume(int volume) {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * The current animation number, -1 once nothing plays.
	 */
	private int animation() {
		return ((FrameAnimation) ReflectionHelpers.getField(main, "frameAnimation")).currentAnimation();
	}

	/**
	 * The resource the main image's current frame was created from.
	 */
	private int frame() {
		return shadowOf(((ImageView) main.findViewById(R.id.ImageViewMainAnimation)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The talk image is shown only while the voice listens.
	 */
	private boolean listening() {
		return main.findViewById(R.id.ImageViewTalk).getVisibility() == View.VISIBLE;
	}

	private ShadowVibrator vibrator() {
		return shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE));
	}

	private void touch(int id) {
		main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/**
	 * Waits until the sound pool's shadow records the raw resource as played; the sound plays on
	 * its own thread, hence the polling.
	 */
	private void sound(int raw) throws InterruptedException {
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "sound"), "soundPool");
		until(() -> {
			try {
				return shadowOf(pool).wasResourcePlayed(raw);
			} catch (ConcurrentModificationException e) { // the sound's own thread is adding to the record
				return false;
			}
		});
	}

	@Test
	public void startShowsTheBackgroundAndThePianoWaitAndHintsAtLowVolume() {
		// At volume 2 no hint appears; at volume 1 a second start shows the increase-volume toast.
		volume(2);
		start();
		Bitmap background = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.ImageViewMainBackground)).getDrawable()).getBitmap();
		// The background is decoded as RGB_565 at a width of 480.
		assertEquals(Bitmap.Config.RGB_565, background.getConfig());
		assertEquals(480, background.getWidth());
		// Start plays the piano wait 27, whose frames change every 100 ms.
		assertEquals(27, animation());
		assertEquals(R.drawable.main_27_0, frame());
		idle(100);
		assertEquals(R.drawable.main_27_1, frame());
		assertNull(ShadowToast.getLatestToast());
		// The first screen is paused before a second one is started.
		controller.pause();

		volume(1);
		start();
		assertEquals(main.getString(R.string.toast_volume_increase), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void touchPlaysItsAnimationThenWaitsListeningThenARandomOneAndNewIntentsPlayTheirs() throws InterruptedException {
		start();
		// Touch area 2 plays 6 with sound a6 and a 50 ms vibration. After 200 ms comes the
		// listening wait 7. After 800 ms of 7 a random idle animation 2 to 4 plays, and listening
		// stops. After another 200 ms, 7 returns.
		touch(R.id.ViewMainTouch2);
		assertEquals(6, animation());
		sound(R.raw.a6);
		assertEquals(50, vibrator().getMilliseconds());
		idle(200);
		assertEquals(7, animation());
		assertTrue(listening());
		idle(599);
		assertEquals(7, animation());
		idle(1);
		assertTrue(Arrays.asList(2, 3, 4).contains(animation()));
		assertFalse(listening());
		idle(200);
		assertEquals(7, animation());

		// An Animation extra plays that number; an intent without one plays a random idle
		// animation.
		controller.newIntent(new Intent().putExtra("Animation", 10));
		assertEquals(10, animation());
		controller.newIntent(new Intent());
		assertTrue(Arrays.asList(2, 3, 4).contains(animation()));
	}

	@Test
	public void voiceStartsListenThenTalksTheTakeBackFasterAndAReadFailingDuringATakeLeadsTo7() throws InterruptedException {
		start();
		// A read of 20000 starts listening (8). Five quiet reads then end the take: N for the loud
		// read, plus 4 quiet reads and 1 sample, minus the 2-read cut, i.e. 3N + 1 samples. These
		// are played as 9 at a rate above 8000 taken from AUDIO_FREQUENCY_OUT.
		reads.add(read(20000));
		until(() -> animation() == 8);
		// Reset so the wait below sees only this take's playback.
		written.set(-1);
		for (int i = 0; i < 5; i++) {
			reads.add(read(0));
		}
		until(() -> written.get() >= 0);
		assertEquals(9, animation());
		assertEquals(N + 4 * N + 1 - 2 * N, written.get());
		assertTrue(rate.get() > 8000 && Arrays.stream(Voice.AUDIO_FREQUENCY_OUT).anyMatch(r -> r == rate.get()));
		// 9 lasts exactly as long as the played samples: written * 1000 / rate milliseconds, after
		// which 7 follows.
		idle(written.get() * 1000L / rate.get() - 1);
		assertEquals(9, animation());
		idle(1);
		assertEquals(7, animation());

		reads.add(read(20000));
		until(() -> animation() == 8);
		// An empty array makes the read fail; a failure in the middle of a take returns to 7.
		reads.add(new short[0]);
		until(() -> animation() == 7);
	}

	@Test
	public void aMicrophoneWhoseReadsAllFailEndsEachListeningQuietlyAndTheIdleAnimationsGoOn() throws InterruptedException {
		Set<AudioRecord> recorders = ConcurrentHashMap.newKeySet();
		// Every read of every recorder fails. Each recorder created is kept, so the number of
		// listens can be counted.
		ShadowAudioRecord.setSourceProvider(record -> {
			recorders.add(record);
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
					return AudioRecord.ERROR_INVALID_OPERATION;
				}
			};
		});
		start();
		// Ending quietly: the first recorder stops listening while 27 keeps playing.
		until(() -> recorders.size() == 1 && !listening()); // 27 listens
		assertEquals(27, animation());
		idle(600);
		until(() -> recorders.size() == 2 && !listening()); // 7 listens
		// The three frames of 7 cycle every 100 ms for 600 ms before a random idle animation. No
		// third recorder appears, so the idle ones do not listen.
		int[] frames = { R.drawable.main_7_0, R.drawable.main_7_1, R.drawable.main_7_2 };
		for (int i = 0; i < 6; i++) {
			assertEquals(frames[i % 3], frame());
			idle(100);
		}
		assertTrue(Arrays.asList(2, 3, 4).contains(animation()));
		assertEquals(2, recorders.size());
	}

	@Test
	public void musicLoopsUntilTheTuneEndsAndPauseStopsEverythingResumePlays27() {
		int[] tunes = { R.raw.e0, R.raw.e1, R.raw.e2, R.raw.e3, R.raw.e4, R.raw.e5, R.raw.e6, R.raw.e7 };
		for (int tune : tunes) {
			// Registers each tune's resource URI with a 1000 ms duration, so the shadow player can
			// prepare and complete it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + tune), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		start();
		// The music icon starts one of the tunes; animation 1 plays until the tune completes at
		// 1000 ms, then 27 follows.
		touch(R.id.ImageViewMainTouchIcon1);
		MediaPlayer player = ReflectionHelpers.getField(main, "mediaPlayer");
		assertTrue(player.isPlaying() && Arrays.stream(tunes).anyMatch(t -> t == shadowOf(player).getSourceResId()));
		idle(999);
		assertEquals(1, animation());
		idle(1);
		assertEquals(27, animation());

		touch(R.id.ImageViewMainTouchIcon1);
		MediaPlayer second = ReflectionHelpers.getField(main, "mediaPlayer");
		// Pause releases the second player to END, stops the animation (-1) and cancels the
		// vibrator. Resume plays 27 and listens again, and pause stops that.
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
		assertEquals(-1, animation());
		assertTrue(vibrator().isCancelled());
		controller.resume();
		assertEquals(27, animation());
		assertTrue(listening());
		controller.pause();
		assertFalse(listening());
	}

	@Test
	public void pianoButtonShowsTheKeysAndAKeyPlaysItsNoteThen27() throws InterruptedException {
		start();
		LinearLayout keys = main.findViewById(R.id.LinearLayoutMainPiano);
		assertEquals(View.GONE, keys.getVisibility());
		main.findViewById(R.id.ImageViewMainPiano).performClick();
		assertEquals(View.VISIBLE, keys.getVisibility());
		// The fourth key plays 23 with sound a23, then returns to 27 after 200 ms.
		keys.getChildAt(3).performClick();
		assertEquals(23, animation());
		sound(R.raw.a23);
		idle(200);
		assertEquals(27, animation());
	}

	@Test
	public void preferencesOpenAndTheNextResumeUsesTheirValues() throws InterruptedException {
		start();
		main.findViewById(R.id.ImageViewMainPreferences).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UserPreferencesActivity.class.getName(), intent.getComponent().getClassName());
		UserPreferencesActivity preferences = Robolectric.buildActivity(UserPreferencesActivity.class, intent).setup().get();
		((ListPreference) preferences.findPreference("VoiceSensity")).setValue("2500");
		((ListPreference) preferences.findPreference("VoiceListen")).setValue("1");
		((CheckBoxPreference) preferences.findPreference("Vibration")).setChecked(false);
		// Joining the voice threads before resume makes the next listen run with the new values.
		pause();
		controller.resume();

		reads.add(read(3000)); // above 2500, below the automatic 10000
		until(() -> animation() == 8);
		written.set(-1);
		reads.add(read(0));
		reads.add(read(0));
		until(() -> written.get() >= 0);
		// With one check, a single quiet read ends the take and a single read is cut: N + N + 1 −
		// N = N + 1.
		assertEquals(N + N + 1 - N, written.get()); // one quiet read ends the take

		touch(R.id.ViewMainTouch1);
		// Touch area 1 plays 5, and with vibration off the vibrator gets 0 ms.
		assertEquals(5, animation());
		assertEquals(0, vibrator().getMilliseconds());
	}
}
