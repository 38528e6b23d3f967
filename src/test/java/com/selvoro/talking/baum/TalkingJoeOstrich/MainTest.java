/*
 * Exercises the Main activity under Robolectric with a fake microphone whose loudness the loud
 * flag switches. It checks the info screen on first start, the touch reactions per body part, the
 * listen-record-replay-idle cycle, the rotating intern ad and the options menu. Each test starts
 * activities through start(), which keeps their controllers so stop() can tear them down after
 * every test. Much of Main works on threads of its own, so the tests wait with until and read
 * Main's private fields audioTrack, soundPool, mediaPlayer and audioRecord by reflection. The
 * animation state is read from the resource name of the drawable shown, cut at its first
 * underscore.
 */
package com.selvoro.talking.baum.TalkingJoeOstrich;

import static com.selvoro.talking.TalkingRulesTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvoro.talking.UserPreferencesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Every controller start() made, kept in order so stop() can pause, stop and destroy each one
	 * after the test.
	 */
	private final List<ActivityController<Main>> started = new ArrayList<>();
	/**
	 * Read by the microphone source on the recorder's thread, hence volatile; true makes every
	 * sample 20000, false makes silence.
	 */
	private volatile boolean loud;

	@Before
	public void microphone() {
		// Each read blocks 10 ms and fills the whole requested range, so the recorder sees a
		// steady stream at the level loud selects.
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				sleep(10);
				Arrays.fill(data, offset, offset + size, (short) (loud ? 20000 : 0));
				return size;
			}
		});
	}

	@After
	public void stop() {
		for (ActivityController<Main> c : started) c.pause().stop().destroy();
	}

	private Main start() {
		// setup() runs create, start and resume; the controller is kept so the activity can be
		// torn down later.
		started.add(Robolectric.buildActivity(Main.class).setup());
		return started.get(started.size() - 1).get();
	}

	private static void sleep(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) {}
	}

	// the sound plays on a thread of its own, which may be adding to the pool's record meanwhile
	private static boolean played(SoundPool pool, int raw) {
		try {
			return shadowOf(pool).wasResourcePlayed(raw);
		} catch (ConcurrentModificationException e) {
			return false;
		}
	}

	private static String shown(Main m, int id) {
		ImageView view = m.findViewById(id);
		// Anything but VISIBLE reads as hidden; otherwise the result is the entry name of the
		// resource the drawable was made from.
		return view.getVisibility() != View.VISIBLE ? "hidden" : m.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	private static String frame(Main m) {
		// Cuts from the first underscore, so all frames of one animation compare equal, e.g. a4_12
		// gives a4; hidden has no underscore and stays as it is.
		return shown(m, R.id.ImageViewMainAnimation).replaceAll("_.*", "");
	}

	private static boolean listening(Main m) {
		return m.findViewById(R.id.ImageViewMainTalk).getVisibility() == View.VISIBLE;
	}

	private static AudioTrack track(Main m) {
		// Reflection on a private field: renaming audioTrack in Main breaks this at run time, not
		// at compile time.
		return ReflectionHelpers.getField(m, "audioTrack");
	}

	private static int raw(Main m, String name) {
		// Gives 0 when no raw resource has that name.
		return m.getResources().getIdentifier(name, "raw", m.getPackageName());
	}

	@Test
	public void firstStartOpensInfoOnce() {
		Intent info = shadowOf(start()).getNextStartedActivity();
		assertEquals(Info.class.getName(), info.getComponent().getClassName());
		// Compares the whole flags word, so any extra flag Main adds makes this fail.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, info.getFlags());
		Info screen = Robolectric.buildActivity(Info.class, info).setup().get();
		TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(screen.getString(R.string.info_text), text.getText().toString());
		// A second Main in the same test starts nothing, so the first start must be recorded
		// somewhere that outlives the activity.
		assertNull(shadowOf(start()).getNextStartedActivity());
	}

	@Test
	public void touchingAPartStopsWhatRunsAndPlaysItsAnimationWithItsSound() throws InterruptedException {
		Main m = start();
		// Registers each tune e0 to e7 as 9000 ms long, so the shadow MediaPlayer can prepare and
		// play it.
		for (int e = 0; e < 8; e++)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + m.getPackageName() + "/" + raw(m, "e" + e)), new ShadowMediaPlayer.MediaInfo(9000, 0));
		SoundPool pool = ReflectionHelpers.getField(m, "soundPool");
		MediaPlayer neck = null;
		// Pairs of touch area and animation number; part n plays raw sound an, except the neck,
		// which plays one of e0 to e7. The neck must come before the stomach, as the check on the
		// stomach reads the neck's player.
		for (int[] part : new int[][] {{R.id.ViewMainHead, 6}, {R.id.ViewMainNeck, 1}, {R.id.ViewMainStomach, 5}, {R.id.ViewMainKnee, 2}, {R.id.ViewMainFeet, 3}}) {
			// A touch is sent only once Main listens again, that is once the previous reaction has
			// ended.
			until(() -> listening(m));
			m.findViewById(part[0]).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			if (part[1] == 1) { // the neck's tune comes through a MediaPlayer made on a thread of its own
				while (ReflectionHelpers.getField(m, "mediaPlayer") == null) sleep(10);
				sleep(100);
				neck = ReflectionHelpers.getField(m, "mediaPlayer");
				MediaPlayer tune = neck;
				until(tune::isPlaying);
				assertTrue(m.getResources().getResourceEntryName(shadowOf(tune).getSourceResId()).matches("e[0-7]"));
			} else
				until(() -> played(pool, raw(m, "a" + part[1])));
			// A reaction counts as under way when the frame shows a plus the part's number and the
			// talk image is gone.
			until(() -> frame(m).equals("a" + part[1]) && !listening(m));
			if (part[1] == 5) assertFalse(neck.isPlaying()); // touching the belly stopped the neck's tune
		}
	}

	@Test
	public void idleItListensRecordsATakePlaysItBackAndAfterABreakPlaysAnIdleAnimationOrTheTake() throws InterruptedException {
		Main m = start();
		// Listening shows frame a7.
		until(() -> listening(m) && frame(m).equals("a7"));
		AudioRecord firstRecorder = ReflectionHelpers.getField(m, "audioRecord");
		// A loud microphone switches Main to frame a4; silence then ends the take and starts its
		// replay at frame a0 through an AudioTrack.
		loud = true;
		until(() -> frame(m).equals("a4"));
		loud = false;
		until(() -> frame(m).equals("a0") && track(m) != null && track(m).getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
		// The replay runs at 11025 Hz.
		assertEquals(11025, track(m).getSampleRate());
		assertFalse(listening(m));
		Set<String> seen = new HashSet<>();
		// Loops until both an idle animation and a replay of the take were seen; after 40 rounds
		// it fails, so a Main that only ever picks one cannot hang the test.
		for (int i = 0; seen.size() < 2; i++) {
			assertTrue(i < 40);
			if (frame(m).equals("a0")) // playback ends: the track reaches its marker (the platform's native event)
				ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative", ClassParameter.from(Object.class, new WeakReference<>(track(m))),
					ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
			until(() -> listening(m) && frame(m).equals("a7"));
			long listen = System.currentTimeMillis();
			// A zero lastAnimationBreak makes the break look long over, so the next choice comes
			// without the wait that round 0 measures at over 4 s.
			if (i > 0) ReflectionHelpers.setField(m, "lastAnimationBreak", 0L); // the first break is waited for, the others cut short
			// Taken before the choice, so a replay is recognised by a new track object, and the
			// old one is then checked for release.
			AudioTrack last = track(m);
			until(() -> !frame(m).equals("a7"));
			if (i == 0) assertTrue(System.currentTimeMillis() - listen > 4000);
			if (frame(m).equals("a0")) {
				until(() -> track(m) != last && track(m).getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
				assertEquals(AudioTrack.STATE_UNINITIALIZED, last.getState()); // the replay released the last track
			} else assertTrue(frame(m), frame(m).matches("a[2356]"));
			seen.add(frame(m).equals("a0") ? "take" : "idle");
		}
		assertEquals(AudioRecord.STATE_UNINITIALIZED, firstRecorder.getState()); // a later listening phase released it
	}

	@Test
	public void internAdShowsAfterSevenSecondsThenEachAdTwiceThenHidesAndATapOffersItsLink() throws Exception {
		long begin = System.currentTimeMillis();
		Main m = start();
		// Clears the first-start Info launch, if there was one, so later checks see only what the
		// ad starts.
		shadowOf(m).getNextStartedActivity();
		until(() -> !shown(m, R.id.ImageViewMainAdIntern).equals("hidden"));
		// begin is taken before start(), so the measured time includes setup and the check is a
		// lower bound of 7 s.
		assertTrue(System.currentTimeMillis() - begin >= 7000);
		assertEquals("ad_intern_0", shown(m, R.id.ImageViewMainAdIntern));
		// Main's anonymous classes are named Main$1, Main$2 and so on; the first whose fields
		// include val$handler2, a local handler2 it captured, is taken as the rotation task.
		// Renaming that local or adding such a class earlier in Main changes what is found; with
		// no match, Class.forName ends in ClassNotFoundException.
		Constructor<?> tick = null; // the 30 s ticks: Main's own rotation task, run at once
		for (int i = 1; tick == null; i++) {
			Class<?> c = Class.forName(Main.class.getName() + "$" + i);
			if (Arrays.stream(c.getDeclaredFields()).anyMatch(f -> f.getName().equals("val$handler2"))) tick = c.getDeclaredConstructors()[0];
		}
		tick.setAccessible(true);
		// Starting from ad_intern_0, six ticks walk 1, 2, 0, 1, 2 and then hide the ad, so each of
		// the three ads is shown twice in all.
		String[] ads = {"ad_intern_1", "ad_intern_2", "ad_intern_0", "ad_intern_1", "ad_intern_2", "hidden"};
		for (int i = 0; i < ads.length; i++) {
			((TimerTask) tick.newInstance(m, new Handler(Looper.getMainLooper()))).run();
			// Runs what the task posted to the main looper before the view is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(ads[i], shown(m, R.id.ImageViewMainAdIntern));
			// Tapped while ad_intern_1 shows, so the offered link must be entry 1 of
			// AD_INTERN_LINK.
			if (i == 0) {
				m.findViewById(R.id.ImageViewMainAdIntern).performClick();
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals("Get Ostrich Memory now?", shadowOf(dialog).getMessage().toString());
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(Options.AD_INTERN_LINK[1], shadowOf(m).peekNextStartedActivity().getDataString());
			}
		}
	}

	@Test
	public void optionsMenuOpensPreferencesInfoAndThePublishersStoreSearch() {
		Main m = start();
		// Drops the Info launch of a first start, so the next getNextStartedActivity sees only
		// what the menu starts.
		shadowOf(m).getNextStartedActivity();
		RoboMenu menu = new RoboMenu(m);
		assertTrue(m.onCreateOptionsMenu(menu));
		// Three items: preferences, info and more.
		assertEquals(3, menu.size());
		shadowOf(m).clickMenuItem(R.id.menu_preferences);
		assertEquals(UserPreferencesActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		shadowOf(m).clickMenuItem(R.id.menu_info);
		assertEquals(Info.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		shadowOf(m).clickMenuItem(R.id.menu_more);
		Intent more = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals("market://search?q=pub:\"Sample Studio\"", more.getDataString());
	}
}
