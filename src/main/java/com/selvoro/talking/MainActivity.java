/*
 * Runs the main screen of a talking character, combining frame animations, recorded-voice
 * playback, a piano, touch zones, music and ad spots. Every animation goes through playAnimation.
 * It stops running output, then starts the matching voice or music, sound, vibration and frames.
 * The FrameAnimation finish callback chains animations so the screen never stays still: piano
 * animations lead to 27, animation 7 leads to a random one, and anything else leads back to 7. Ad
 * views start in onStart and stop in onStop, and the age gate opens at the end of onCreate.
 */
package com.selvoro.talking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvoro.marketing.Ad;
import com.selvoro.marketing.AppList;
import com.selvoro.marketing.AppSpot;
import com.selvoro.marketing.AppSpotIntern;
import com.selvoro.talking.baum.TalkingJoeOstrich.Exit;
import com.selvoro.marketing.Rating;
import com.selvoro.marketing.TubeOverviewActivity;
import com.selvoro.marketing.UserInfos;
import com.selvoro.marketing.VideoAd;
import com.selvoro.marketing.VideoSpot;
import com.selvoro.settings.MyApplication;
import com.selvoro.util.AgeGate;
import com.selvoro.talking.baum.TalkingJoeOstrich.R;

import java.util.Random;

public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	private Ad ad;
	private FrameAnimation frameAnimation;
	private Voice voice;
	private Sound sound;
	private Vibration vibration;
	private ToolbarGame toolbarGame;

	private VideoSpot videoSpot;
	private AppSpotIntern appSpotIntern;
	/**
	 * Slot 0 is filled only when ads are on, and slot 1 only when ads are on and the internal spot
	 * is unavailable. The loops in onStart and onStop skip null slots.
	 */
	private AppSpot[] appSpots = new AppSpot[2]; // For 2 AppSpot screens

	/**
	 * A new player replaces this one for each music animation; onDestroy releases whichever player
	 * is current at that point.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		/*
		 * Animation
		 */
		frameAnimation = new FrameAnimation(this, (ImageView) findViewById(R.id.ImageViewMainAnimation), "main");
		frameAnimation.setOnFrameAnimationListener(new FrameAnimation.OnFrameAnimationListener() {
			@Override
			public void onSlide(int id) {
			}

			@Override
			public void onResourceLoaded() {
			}

			@Override
			public void onAnimationFinish(int id) {
				if (Animations.isPianoAnimation(id)) { // Piano
					playAnimation(27, 1, false);
				} else if (7 == id) {
					// After the idle animation 7, one entry of ANIMATION_RANDOM is chosen
					// uniformly, played once, and then leads back to 7.
					playAnimation(Animations.ANIMATION_RANDOM[new Random().nextInt(Animations.ANIMATION_RANDOM.length)],
							1, false);
				} else {
					playAnimation(7, 1, false);
				}
			}
		});
		frameAnimation.loadResource();

		/*
		 * Sound
		 */
		sound = new Sound(this.getApplicationContext());

		/*
		 * Vibration
		 */
		vibration = new Vibration(this);

		/*
		 * AppList
		 */
		ImageView imageViewAppList = (ImageView) findViewById(R.id.ImageViewMainAppList);
		if (MyApplication.Ads) {
			imageViewAppList.setImageResource(com.selvoro.inapp.ape.R.drawable.applist);
			imageViewAppList.setOnClickListener(this);
		}

		/*
		 * Background
		 */
		Background.setResource((ImageView) findViewById(R.id.ImageViewMainBackground), R.drawable.background);

		/*
		 * Voice
		 */
		voice = new Voice(this, (ImageView) findViewById(R.id.ImageViewTalk));
		// Passes the "auto" intent extra to the voice, or -1 when the extra is absent.
		voice.setAmplitudeLimitAutomatically(getIntent().getIntExtra("auto", -1));
		voice.setOnVoiceListener(new Voice.OnVoiceListener() {
			@Override
			public void OnRecordStart() {
				// Recording and playback callbacks switch between listen and talk animations with
				// repeat -1. The OnPlayStop and OnError callbacks then return the screen to
				// animation 7.
				playAnimation(Animations.ANIMATION_LISTEN[0], -1, false);
			}

			@Override
			public void OnRecordStop() {
				playAnimation(Animations.ANIMATION_TALK[0], -1, false);
			}

			@Override
			public void OnPlayStart(int id) {
			}

			@Override
			public void OnPlayStop(int id) {
				playAnimation(7, 1, false);
			}

			@Override
			public void OnError() {
				playAnimation(7, 1, false);
			}
		});

		/*
		 * Preferences
		 */
		findViewById(R.id.ImageViewMainPreferences).setOnClickListener(this);

		/*
		 * Piano
		 */
		final Piano piano = new Piano(this, (LinearLayout) findViewById(R.id.LinearLayoutMainPiano),
				(ImageView) findViewById(R.id.ImageViewMainPiano));
		piano.setOnPianoListener(new Piano.OnPianoListener() {
			@Override
			public void onClick(int id) {
				playAnimation(id, 1, false);
			}
		});

		/*
		 * Game hub
		 */
		findViewById(R.id.ImageViewMainGameHub).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), Hub.class));
			}
		});

		/*
		 * Touch objects: register all views named ViewMainTouch1, ViewMainTouch2, ... and
		 * ImageViewMainTouchIcon1, ImageViewMainTouchIcon2, ... until the first missing id
		 */
		for (int i = 1; i < 99; i++) {
			// Each view registered in this loop or the next needs a numeric tag, which onTouch
			// parses as an animation id. At most 98 names per series are checked.
			int id = getResources().getIdentifier("ViewMainTouch" + i, "id", getPackageName());

			if (id != 0) {
				findViewById(id).setOnTouchListener(this);
			} else {
				break;
			}
		}

		for (int i = 1; i < 99; i++) {
			int id = getResources().getIdentifier("ImageViewMainTouchIcon" + i, "id", getPackageName());

			if (id != 0) {
				findViewById(id).setOnTouchListener(this);
			} else {
				break;
			}
		}

		/*
		 * Advertisements
		 */
		ad = new Ad(this, (LinearLayout) findViewById(R.id.LinearLayoutMainAd));
		videoSpot = new VideoSpot((ImageView) findViewById(R.id.ImageViewMainVideoList));

		if (MyApplication.Ads) {
			appSpots[0] = new AppSpot(this, (ImageView) findViewById(R.id.ImageViewMainAppSpot), "TalkingMain1");
		}

		ImageView imageViewMainAppSpotIntern = (ImageView) findViewById(R.id.ImageViewMainAppSpotIntern);
		
		if (MyApplication.Ads) {
			// With ads on, the second spot view shows either the internal spot or a second
			// AppSpot; with ads off, it is hidden.
			if (AppSpotIntern.isAvailable(this)) {
				appSpotIntern = new AppSpotIntern(this, imageViewMainAppSpotIntern, "TalkingMain2");
			} else {
				appSpots[1] = new AppSpot(this, imageViewMainAppSpotIntern, "TalkingMain2");
			}
		} else {
			imageViewMainAppSpotIntern.setVisibility(View.GONE);
		}

		/*
		 * Toolbars (ToolbarGame.java)
		 */
		toolbarGame = new ToolbarGame(this);

		/*
		 * Keep the screen on
		 */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		/*
		 * Volume keys control the media volume
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Started for a result with AGEGATE_REQUEST, after every view and listener above is
		// already in place.
		startActivityForResult(new Intent(this, AgeGate.class), AgeGate.AGEGATE_REQUEST);
	}

	@Override
	public void onStart() {
		super.onStart();

		videoSpot.start();
		ad.start(Ad.DELAY_DEFAULT);

		for (AppSpot appSpot : appSpots) {
			if (appSpot != null) {
				appSpot.start(500);
			}
		}

		if (appSpotIntern != null) {
			appSpotIntern.start(500);
		}

		// Give user hint to increase media volume?
		checkVolume();

		// Scroll the toolbars to their default position
		toolbarGame.scrollBottomAndTop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// An intent carrying "Animation" plays that id once. Without the extra, a random entry of
		// ANIMATION_RANDOM plays.
		int id = intent.getIntExtra("Animation", -1);

		if (id == -1) {
			playAnimation(Animations.ANIMATION_RANDOM[new Random().nextInt(Animations.ANIMATION_RANDOM.length)], 1,
					false);
		} else {
			playAnimation(id, 1, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		voice.readPreferences();
		voice.setRandom(true);

		vibration.readPreferences();

		// Animation 27 starts only when FrameAnimation reports no current animation.
		if (frameAnimation.currentAnimation() == -1) {
			playAnimation(27, 1, false);
		}

		ad.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop music
		try {
			// The player is stopped and released only while it is playing. Any
			// IllegalStateException from it is ignored, so the rest of the pause cleanup still
			// runs.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		} catch (IllegalStateException e) {
		}

		sound.stop();
		frameAnimation.stop();
		voice.stop();
		vibration.stop();

		ad.pause();
	}

	@Override
	public void onStop() {
		super.onStop();

		ad.stop();

		for (AppSpot appSpot : appSpots) {
			if (appSpot != null) {
				appSpot.stop();
			}
		}

		if (appSpotIntern != null) {
			appSpotIntern.stop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Release mediaPlayer
		mediaPlayer.release();

		sound.destroy();
		voice.release();
		ad.destroy(false);
	}

	@Override
	public void onBackPressed() {
		// The quit dialog appears only with ads on. The positive button runs checkout, and the
		// neutral button starts a Quit task with user parameters, then closes the dialog. The
		// negative button only closes it.
		if (MyApplication.Ads) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.all_quit_title);
			builder.setMessage(R.string.all_quit_text);
			builder.setPositiveButton(R.string.all_quit_btn_positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					checkout();
				}
			});
			builder.setNeutralButton(R.string.all_quit_btn_neutral, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					new Quit(MainActivity.this, false)
							.execute(new String[] { "https://apps.example/android/ad/quit/more_apps.pl",
									"pl=y&" + UserInfos.UserParams(MainActivity.this).toString() });

					dialog.cancel();
				}
			});
			builder.setNegativeButton(R.string.all_quit_btn_negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			super.onBackPressed();
		}
	}

	private void checkVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// A music-stream volume below 2 shows the hint toast on every onStart. The volume keys
		// control this same stream because of the setup in onCreate.
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 2) {
			Toast.makeText(this, R.string.toast_volume_increase, Toast.LENGTH_LONG).show();
		}
	}

	private void playAnimation(int id, int repeat, boolean sync) {

		// Clears the previous animation's output first, so vibration, music and sound from two
		// animations never overlap.
		stopAnimation(id);

		if (Animations.isWaitAnimation(id)) {
			voice.listen(false);

			if (repeat == 1) { // Increase repeat if 1 (play animation) to get a proper 'listen'
				repeat = 2;
			}
		} else if (Animations.isListenAnimation(id)) {

		} else if (Animations.isTalkAnimation(id)) {
			// Talk animations replay the last recorded voice at the first output frequency.
			voice.play(voice.getLastVoiceID(), Voice.AUDIO_FREQUENCY_OUT[0], 0);
		} else { // No listen/talk animation
			if (id == 1) { // Music animation
				repeat = -1; // Loop until the music finishes

				// One of eight tracks is picked at random for each music animation.
				int[] music = new int[] { R.raw.e0, R.raw.e1, R.raw.e2, R.raw.e3, R.raw.e4, R.raw.e5, R.raw.e6,
						R.raw.e7 };

				mediaPlayer.release(); // the previous track's player
				mediaPlayer = MediaPlayer.create(this, music[new Random().nextInt(music.length)]);
				
				// Return to the idle animation when the music ends
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// When the track ends, the screen goes back to animation 27.
						playAnimation(27, 1, false);
					}
				});
				
				mediaPlayer.start();
			}
		}

		// These three calls run for every id, after any branch-specific setup above.
		sound.play(id, sync);
		vibration.vibrate(id);
		frameAnimation.play(id, repeat);
	}

	private void stopAnimation(int id) {

		// Listen and talk animations are started by Voice callbacks, so they leave the voice
		// running. Every other animation cuts off recording or playback.
		if (!Animations.isListenAnimation(id) && !Animations.isTalkAnimation(id)) {
			voice.stop();
		}

		vibration.stop();

		// Stop music
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		} catch (IllegalStateException e) {
		}

		sound.stop();
	}

	private void checkout() {
		// Show rating if not shown yet
		SharedPreferences preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		// The rating screen shows only on the first checkout, since the flag defaults to true and
		// is then stored as false. Later checkouts show Exit instead.
		if (preferences.getBoolean("ShowRating", true)) {
			startActivity(new Intent(this, Rating.class));

			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("ShowRating", false);
			editor.commit();
		}

		// Otherwise show the post ad
		else {
			startActivity(new Intent(this, Exit.class));
		}

		// Runs after either the rating screen or Exit has been started.
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The touched view's tag is used directly as the animation id.
			int id = Integer.valueOf(v.getTag().toString());

			if (id == 99) { // 'Reserved' as TubeOverview access
				Intent intent = new Intent(this, VideoAd.class);
				intent.putExtra("ExtraActivityTarget", TubeOverviewActivity.class.getName());
				startActivity(intent);
			} else {
				playAnimation(id, 1, false);
			}
		}

		// Returns true for every action, so the view consumes the whole gesture, but only
		// ACTION_DOWN triggers anything.
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The app list image has this listener only when ads are on.
			case R.id.ImageViewMainAppList:
				Intent intentAppList = new Intent(this, AppList.class);
				intentAppList.putExtra("CallBy", "Talking");
				startActivity(intentAppList);
				
				break;
			case R.id.ImageViewMainPreferences:
				startActivity(new Intent(this, UserPreferencesActivity.class));
				break;

			default:
				break;
		}
	}
}
