/*
 * Runs a talking-character screen: tapping body regions plays frame animations with sounds, and
 * while idle the activity listens to the microphone, captures speech that rises above an amplitude
 * threshold and plays it back faster. A single status field, read and written by the UI thread, a
 * recording thread and a playback thread, decides which of these is active. Repeating timers post
 * to Handlers and poll that status to start idle animations, listening or replays of the last
 * take. onCreate loads frames and sounds by resource naming pattern, onStart reads preferences and
 * starts the timers, and onStop cancels them and releases the audio objects.
 */
package com.selvoro.talking.baum.TalkingJoeOstrich;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import com.selvoro.talking.UserPreferencesActivity;

public class Main extends Activity {
	
	private boolean isRecording;										// recorder is recording
	private boolean liveRecording;										// audio record/play is running
	/**
	 * Set only by stopRecording; when the recording thread finishes, it tells the UI step to drop
	 * the take instead of trimming and playing it.
	 */
	private boolean killRecording;										// stop recording asap
	private boolean killPlaying;										// stop playing asap
	private boolean animatonRun;										// animation show
	private boolean adInternShow;										// show intern ad
	
	private long lastAnimationTouch;									// time limit for animations when user touch the layout
	private long lastAnimationBreak;									// last break between animations
	
	/**
	 * Row i holds the drawable ids for frames named a{i}_0, a{i}_1 and so on, in frame order, as
	 * found in onCreate; a row can be empty.
	 */
	private int animationPool[][] = new int[Options.ANIMATION_INTERVAL.length][];	// pointer to the animation arrays
	/**
	 * SoundPool sample id for raw resource a{i}, or -1 when that resource does not exist, which
	 * playAnimation checks before playing.
	 */
	private int soundFile[] = new int[Options.ANIMATION_INTERVAL.length];			// pointer to the sound files
	/**
	 * Raw resource ids e0, e1 and so on up to the first missing one; animation 1 picks one of them
	 * at random.
	 */
	private ArrayList<Integer> soundFileExtended = new ArrayList<Integer>();	// pointer to the extended sound files
	private int animationShow;											// current animation to show
	private int animationShowPosition;									// current image position of the shown animation
	/**
	 * Multiplied by the length of the last read to get the number of quiet samples in a row that
	 * ends a take.
	 */
	private int amplitudeChecks;										// count of quiet buffer reads that end a recording
	
	public static final int AMPLITUDE_MAXIMUM = 28000;					// amplitude maximum level
	public static final int AMPLITUDE_VERY_QUIET = 2500;				// amplitude silence level
	private final int AMPLITUDE_MEDIUM = 10000;							// amplitude medium level
	
	/**
	 * Sample value that starts a take and counts as loud; samples are signed 16-bit, so only
	 * positive peaks above it trigger recording.
	 */
	private int amplitudeLimit;											// amplitude limit
	private final int AMPLITUDE_CHECKS = 4;								// default count of quiet checks
	/**
	 * Stored preference value meaning that onStart takes the limit from the intent extra, or
	 * AMPLITUDE_MEDIUM.
	 */
	private final int AMPLITUDE_DEFAULT = -1;							// default amplitude limit

	/**
	 * Sample count cap for one take; at 8000 samples per second, 200000 samples is 25 seconds.
	 */
	private final int AUDIO_BUFFER_END = 200000;						// end recording if limit

	public static final int CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;	// audio recording configuration
	public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;					// audio encoding	
	private AudioRecord audioRecord;									// audio record handler 
	private AudioTrack audioTrack;										// audio play handler 
	private ArrayList<Short> bufferRecorded = new ArrayList<Short>();	// raw audio recording
	private ArrayList<Short> lastBufferRecorded = new ArrayList<Short>();// last audio recording
	private int buffersizebytes;										// size of audio buffers
	private SoundPool soundPool;										// sound file handler
	private MediaPlayer mediaPlayer;									// media player handler
	
	private int adInternShowTotal;										// count - total intern ad showed
	private int adInternShower;											// count - current ad to be shown
	private final int AD_INTERN_STARTUP_WAIT = 7000;					// startup delay to show intern ad

	
	private final int ANIMATION_STARTUP_WAIT = 500;						// startup delay for animations
	private final int ANIMATION_INTERVAL = 100;							// interval to check for actual animation to play
	private final int ANIMATION_TOUCH_DELAY = 50;						// animation delay if user touch layout
	private final long ANIMATION_DELAY[] = {4500L,5000L,5500L,6000L};	// random break between idle animations

	private SharedPreferences preferences;								// class pointer for user preferences
	private PowerManager.WakeLock wakeLock;								// class pointer to keep the screen on
	
	private View view[] = new View[5];									// pointer to the animatable layout parts 
	private ImageView imageView[] = new ImageView[2];					// pointer to the clickable layout parts
	private ImageView imageViewAnimation;								// pointer to the layout where to show the animations
	private ImageView imageViewTalk;									// pointer to the layout where to show talk icon if recording
	private ImageView imageViewAdIntern;								// pointer to the layout where to show intern ad
	private final int STATUS_PLAYING = 0;								// system status "playing"
	private final int STATUS_ANIMATION = 1;								// system status "user started animation"
	private final int STATUS_RECORDING = 2;								// system status "recording running"
	private final int STATUS_IDLE = 3;									// system status "idling"
	private final int STATUS_ANIMATION_IDLE = 4;						// system status "preparing animation after idling user sound input"
	/**
	 * Holds one of the STATUS_ constants; the recording loop checks it for each sample, so
	 * changing it from the UI thread takes effect mid-read.
	 */
	private int status;													// actual system status
	private int modeQuietCount;											// counts the amplitudes limit passes
	private int streamId;												// last played sound
	private final String PREFERENCES_VOICE_SENSITY = "VoiceSensity";	// shared preferences key 
	private final String PREFERENCES_VOICE_LISTEN = "VoiceListen";		// shared preferences key  
	private final String PREFERENCES_ADINTERN_SHOW = "AdInternShow";	// shared preferences key
	public static final String PREFERENCES_VOLUME = "Volume";			// shared preferences key
	private final String PREFERENCES_INFO_SHOW = "ShowInfo";			// shared preferences key
	/**
	 * Slot 0 drives idle polling, slot 2 the ad rotation and slot 3 the running layout animation;
	 * onStop cancels every non-null slot.
	 */
	private Timer timer[] = new Timer[4];								// class pointer for recursive timers
	public static final String INTENT_EXTRA_AUTO = "auto";				// intent extra param key
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // objects
        preferences = getSharedPreferences(this.getPackageName() + "_preferences", MODE_PRIVATE);

        view[0] = findViewById(R.id.ViewMainHead);
        view[1] = findViewById(R.id.ViewMainNeck);
        view[2] = findViewById(R.id.ViewMainStomach);
        view[3] = findViewById(R.id.ViewMainKnee);
        view[4] = findViewById(R.id.ViewMainFeet);
        imageViewAnimation = (ImageView) findViewById(R.id.ImageViewMainAnimation);
        imageViewTalk = (ImageView) findViewById(R.id.ImageViewMainTalk);
        imageViewAdIntern = (ImageView) findViewById(R.id.ImageViewMainAdIntern);
        imageView[0] = (ImageView) findViewById(R.id.ImageViewMainPreferences);
        imageView[1] = (ImageView) findViewById(R.id.ImageViewMainInfo);

        // variables
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "tag");
        soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,100);
        
        // check and load animation ressource files
        for(int i=0;i<Options.ANIMATION_INTERVAL.length;i++){
        	ArrayList<Integer> animationPoolChild = new ArrayList<Integer>();
        	// animation frames
        	for(int frame=0;frame<999;frame++){
        		// Frames are probed by name until the first gap; e.g. if a2_0 to a2_11 exist,
        		// a2_12 returns 0, frame is set to 999 to end the loop and row 2 gets 12 frames.
        		int ressourceFrame = getResources().getIdentifier("a"+i+"_"+frame, "drawable", getPackageName());
        		if(ressourceFrame>0){
	        		animationPoolChild.add(ressourceFrame);
        		}else{
	        		frame=999;
        		}
        	}
       		// Copies the list into a plain int array so the animation timer can index it by
       		// position.
       		animationPool[i] = new int[animationPoolChild.size()];
       		for(int frame=0;frame<animationPoolChild.size();frame++){
       			animationPool[i][frame] = animationPoolChild.get(frame);
       		}
       		animationPoolChild.clear();
        	// sound files
			int ressourceFile = getResources().getIdentifier("a"+i, "raw", getPackageName());
			if(ressourceFile>0){
				// SoundPool loads asynchronously, so the returned id is stored now and played
				// later from playAnimation.
				soundFile[i] = soundPool.load(this, ressourceFile, 1);
			}else{
				soundFile[i] = -1;
			}
		}
		
        // load extended sound files
       	for(int extended=0;extended<99;extended++){
       		// Same gap-ended probe as the frames: e0, e1 and so on until the first missing raw
       		// resource.
       		int ressourceFileExtended = getResources().getIdentifier("e"+extended, "raw", getPackageName());
       		if(ressourceFileExtended>0){
				soundFileExtended.add(ressourceFileExtended);
        	}else{
        		extended=99;
        	}
        }
        
        for(View viewAnim : view){
    		viewAnim.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Reacts only to the initial press, and only once the 50 ms guard from the
					// previous press has passed; everything running is stopped first so the new
					// animation replaces it.
					if(event.getAction()==MotionEvent.ACTION_DOWN && System.currentTimeMillis()>lastAnimationTouch){
				    	stopAnimation();
						stopPlaying();
						stopRecording();

						lastAnimationTouch = System.currentTimeMillis() + ANIMATION_TOUCH_DELAY;
						
				  		// Maps each body region to an animation index; the neck uses animation 1,
				  		// which plays a random extended sound instead of a SoundPool sample.
				  		switch (v.getId()) {
				  			case R.id.ViewMainHead:	playAnimation(6);break;
				  			case R.id.ViewMainNeck:	playAnimation(1);break;
				  			case R.id.ViewMainStomach:playAnimation(5);break;
				  			case R.id.ViewMainKnee:	playAnimation(2);break;
				  			case R.id.ViewMainFeet:	playAnimation(3);break;
				  		}
					}
					// Returning false leaves the touch unconsumed.
					return false;
    			}
    		});
    	}

		for(ImageView imageViewAnim : imageView){
			imageViewAnim.setOnClickListener(new View.OnClickListener() {
				// Held by the listener object and reused by each click on the info image.
				Intent intent;
				@Override
				public void onClick(View v) {
			  		switch (v.getId()) {
			  			case R.id.ImageViewMainPreferences:
							startActivity(new Intent(v.getContext(), UserPreferencesActivity.class));
			  				break;
			  			case R.id.ImageViewMainInfo:	
			  				intent= new Intent(v.getContext(), Info.class);
			  				// NO_HISTORY keeps the info screen off the back stack, so leaving it
			  				// returns here.
			  				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(intent);
			  				break;
			  		}
				}
    		});
    	}
        
        // info/intro dialog handling
        if(preferences.getBoolean(PREFERENCES_INFO_SHOW, true)){
			Intent intent = new Intent(this, Info.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			preferencesEditor.putBoolean(PREFERENCES_INFO_SHOW, false);
			preferencesEditor.commit();
        }
        
        // set up initial volume
	    AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // The volume preference is stored as a string; "-1" means no user choice, so the music
        // stream is raised to 80% of its maximum when lower, e.g. maximum 15 gives 15*80/100 = 12.
        int audioPerference = Integer.valueOf(preferences.getString(PREFERENCES_VOLUME, "-1"));
	    if(audioPerference==-1){
		    int actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	    int maximumVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*80/100;
    	    if(actualVolume<maximumVolume){
    	    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maximumVolume,AudioManager.FLAG_PLAY_SOUND);
    	    }
	    }else{
    		// A stored value is applied directly as the stream volume index.
    		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioPerference,AudioManager.FLAG_PLAY_SOUND);
	    }
        
        imageViewAdIntern.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View argView) {
				// Captures the ad index at click time so the dialog and its link stay matched even
				// if the rotation timer advances while it is open.
				final int adInternId = adInternShower;
				AlertDialog.Builder builder = new AlertDialog.Builder(argView.getContext());
				// Title and link come from parallel Options arrays indexed the same way as
				// AD_INTERN_POOL.
				builder.setMessage(String.format(getString(R.string.ad_intern_dialog_title),Options.AD_INTERN_TITLE[adInternId]));
				builder.setCancelable(true);
				builder.setPositiveButton(getString(R.string.all_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Options.AD_INTERN_LINK[adInternId])));
					}
				});
				builder.setNegativeButton(getString(R.string.all_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
        });

        
    }	
    
    // recursive timer, control and start animations, ads showing
    @Override
    public void onStart() {
       	super.onStart();

        imageViewAnimation.setImageResource(R.drawable.a7_0);
        // The first idle animation is allowed after a random break of 4.5 to 6 seconds from now.
        lastAnimationBreak = System.currentTimeMillis()+ANIMATION_DELAY[new Random().nextInt(ANIMATION_DELAY.length)];
		lastAnimationTouch = System.currentTimeMillis();
    	// "-9" is a sentinel for preferences never written, which the block below treats as first
    	// startup.
    	amplitudeLimit = Integer.valueOf(preferences.getString(PREFERENCES_VOICE_SENSITY, "-9"));
		amplitudeChecks = Integer.valueOf(preferences.getString(PREFERENCES_VOICE_LISTEN, "-1"));
		adInternShow = preferences.getBoolean(PREFERENCES_ADINTERN_SHOW, true);

		// first app startup
    	if(amplitudeLimit==-9){	
    		// Default sensitivity is stored as -1, so each later start also takes the intent extra
    		// or the medium level.
    		amplitudeLimit = AMPLITUDE_DEFAULT;
    		amplitudeChecks = AMPLITUDE_CHECKS;

    		SharedPreferences.Editor preferencesEditor = preferences.edit();
    		preferencesEditor.putString(PREFERENCES_VOICE_SENSITY, String.valueOf(amplitudeLimit));
    		preferencesEditor.putString(PREFERENCES_VOICE_LISTEN, String.valueOf(amplitudeChecks));
    		preferencesEditor.putBoolean(PREFERENCES_ADINTERN_SHOW, adInternShow);
 			preferencesEditor.putBoolean(PREFERENCES_INFO_SHOW, false);
    		preferencesEditor.commit();
    	}
		if(amplitudeLimit == AMPLITUDE_DEFAULT){
			amplitudeLimit = getIntent().getIntExtra(INTENT_EXTRA_AUTO,AMPLITUDE_MEDIUM);
		}
 
		// set CPU on
    	wakeLock.acquire();
    	
    	status = STATUS_IDLE;
    	lastBufferRecorded.clear();
    	liveRecording = false;
    	
        // start animation if idle (initial idle seconds)
		final Handler handler = new Handler();
		// TimerTask runs off the UI thread, so each tick posts to a Handler made here on the UI
		// thread before touching views or starting audio.
		timer[0] = new Timer();
		timer[0].schedule(new TimerTask() {                		
    		public void run() {                     			
    			handler.post(new Runnable() {                         				
    				public void run() {
    					// Every 100 ms after a 500 ms delay: once the break has passed, a random
    					// idle animation plays; before that, the idle state starts listening
    					// through animation 7, which moves status to STATUS_ANIMATION_IDLE so the
    					// next tick does not restart it.
    					if(status==STATUS_IDLE || status==STATUS_ANIMATION_IDLE){
		    				if(System.currentTimeMillis()>lastAnimationBreak){
		    	    			playAnimation(-1);
		    				}else if(status==STATUS_IDLE){
		    	    			playAnimation(7);
		    				}
    					}
    				}
    			});
    		}
    	}, ANIMATION_STARTUP_WAIT, ANIMATION_INTERVAL);

    	// every intern ad is shown twice
    	if(adInternShow){	
			adInternShower = -1;
			adInternShowTotal = 0;
			imageViewAdIntern.setVisibility(View.GONE);
			final Handler handler2= new Handler();
			timer[2] = new Timer();
			// Every 30 s after 7 s the index advances and wraps; each wrap counts a full pass.
			// With three ads, ticks show 0,1,2,0,1,2 and the seventh tick reaches total 2, hides
			// the image and cancels this timer.
			timer[2].schedule(new TimerTask() {                		
	    		public void run() {                     			
	    			handler2.post(new Runnable() {                         				
	    				public void run() {
	    					adInternShower++;
	    					if(adInternShower>=Options.AD_INTERN_POOL.length){
	    	    				adInternShower = 0;
	    					  	adInternShowTotal++;
	    					}
			    			if(adInternShowTotal<2){
				    			imageViewAdIntern.setImageResource(Options.AD_INTERN_POOL[adInternShower]);
								imageViewAdIntern.setVisibility(View.VISIBLE);
			    			}else{
								imageViewAdIntern.setVisibility(View.GONE);
								timer[2].cancel();
			    			}
	    				}
	    			});
	    		}
	    	}, AD_INTERN_STARTUP_WAIT, 30000L);
        }else{
       		imageViewAdIntern.setVisibility(View.GONE);
		}
    }
    
    @Override
    public void onStop()
    {   
        super.onStop();

        // Stops running work before the recorder and track are released, so the worker threads see
        // their stop flags first.
        stopAnimation();
        stopRecording();
    	stopPlaying();
   		if(audioRecord!=null){
   			audioRecord.release();
   		}
   		if(audioTrack!=null){
   			audioTrack.release();
   		}
  		for(Timer timerRelease : timer){
  			if(timerRelease!=null){
  				timerRelease.cancel();
  			}
  		}
  	
	    wakeLock.release();
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	
    	// SoundPool and MediaPlayer live from onCreate to here, across several start/stop cycles.
    	soundPool.release();
 		if(mediaPlayer!=null){
 			mediaPlayer.release();
 		}
    }

    
    public void startAudioRecording(){
		liveRecording = true;

		isRecording = true;
		killRecording = false;
		bufferRecorded.clear();
		
		// Records 8000 Hz mono 16-bit; the minimum buffer size in bytes is also used as the short
		// count for the read buffer and each read.
		buffersizebytes = AudioRecord.getMinBufferSize(8000,CHANNEL_CONFIGURATION,AUDIO_ENCODING);

		// The recorder of the last take is done with
		if(audioRecord!=null){
			// Each take gets a new recorder; the previous one is released first.
			audioRecord.release();
		}
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 8000, CHANNEL_CONFIGURATION, AUDIO_ENCODING, buffersizebytes);
		// Nothing is started when the recorder fails to initialize.
		if(audioRecord.getState()==AudioRecord.STATE_INITIALIZED){
			audioRecord.startRecording();
			
			imageViewTalk.setVisibility(View.VISIBLE);
			
			final Handler handler = new Handler();
			// The recording loop runs on its own thread because read blocks until samples arrive;
			// view changes are posted back through handler.
			Thread threadRecording = new Thread(){
        		public void run(){
        			modeQuietCount = 0;

					int bufferSize = 0;
        			int round = 0;

        			short buffer[] = new short[buffersizebytes];
        			int shortCount;

        			while(isRecording){
      					shortCount = audioRecord.read(buffer, 0, buffersizebytes);

      					// the first read is skipped
      					if(round>0){
		        			for(int i=0;i<shortCount;i++){
		        				// change status on overlimit
		        				if(status==STATUS_PLAYING || status==STATUS_ANIMATION){
		        					bufferRecorded.clear();
		        				}else{
		        					// The first sample above the limit starts a take and shows
		        					// layout animation 4 while the voice is captured.
		        					if(buffer[i] > amplitudeLimit && status!=STATUS_RECORDING){
					        			status = STATUS_RECORDING;
					        			handler.post(new Runnable() {
					        				public void run(){
					        					playLayoutAnimation(4);
					        				}
					        			});
		        					}
					        			
		        					// buffer to byte array
		        					if(status==STATUS_RECORDING){
						        		bufferRecorded.add(buffer[i]);
						        		bufferSize++;
						        		
						        		// end if limit, otherwise: end if the quiet count passes amplitudeChecks buffer reads
						        		if(bufferSize>AUDIO_BUFFER_END){
						        			// A take also ends once more than 200000 samples have
						        			// been stored.
						        			isRecording = false;
						        		}else if(buffer[i] < amplitudeLimit){
			            					modeQuietCount++;
						                	// Ends the take after more than amplitudeChecks full
						                	// reads of quiet samples in a row. shortCount is the
						                	// number of shorts the last read returned, e.g. 4
						                	// checks with 1000-short reads means 4001 quiet
						                	// samples in a row.
						                	if(modeQuietCount > amplitudeChecks*shortCount){
						                		isRecording = false;
						                	}
						        		}else{
						        			modeQuietCount=0;
						        		}
		        					}
		        				}
	        				}
        				}
        				round++;
        			}
					// Runs on the UI thread after the loop ends, whether by silence, the size cap
					// or stopRecording.
					handler.post(new Runnable() {
						public void run() {
		        			if(audioRecord.getState()==AudioRecord.STATE_INITIALIZED){
								audioRecord.stop();
		        			}

		        			if(!killRecording){
			        			// remove unneeded part of the recording
		        				int endShortTemp;
		        				// Trims the quiet tail: two buffers when more than one quiet read
		        				// is needed, else one; e.g. buffer 640 and 5000 samples with 4
		        				// checks keeps 5000-1280 = 3720.
		        				if(amplitudeChecks>1){
		        					endShortTemp=buffersizebytes*2;
		        				}else{
		        					endShortTemp=buffersizebytes;
		        				}
			        			ArrayList<Short> bufferRecordedTemp = (ArrayList<Short>)bufferRecorded.clone();
			        			bufferRecorded.clear();

			        			int endShort;
			        			// If trimming would leave less than one buffer, the take is kept
			        			// whole; e.g. 1500 samples minus 1280 leaves 220, under 640, so
			        			// all 1500 play.
			        			if(bufferRecordedTemp.size()-endShortTemp<buffersizebytes){
			        				endShort=bufferRecordedTemp.size();
			        			}else{
			        				endShort=bufferRecordedTemp.size()-endShortTemp;
			        			}
			        			for(int i=0;i<endShort;i++){
			        				bufferRecorded.add(bufferRecordedTemp.get(i));
			        			}
			        			bufferRecordedTemp.clear();
	        					
			        			playAudioRecording(false);
		        			}

		        			// Clearing this lets the next idle tick call startAudioRecording again
		        			// through animation 7.
		        			liveRecording = false;

		        			imageViewTalk.setVisibility(View.INVISIBLE);

						}
					});
				}
			};
			threadRecording.start();			
		}
		
    }
    
    public void playAudioRecording(final boolean playLastBufferRecorded){
    	// Setting STATUS_PLAYING makes a running recording loop discard samples until playback
    	// ends.
    	status = STATUS_PLAYING;
		killPlaying = false;
    	
		final Handler handler = new Handler();
    	Thread threadPlaying = new Thread(){
    		public void run(){
    			// The talking animation is posted to the UI thread and skipped if stopPlaying ran
    			// first.
    			handler.post(new Runnable() {
    				public void run(){
    					// start animation
    					if(!killPlaying){
    						playLayoutAnimation(0);
    					}
    				}
    			});


				ArrayList<Short> bufferRecordedTmp;

    			// play last recording
    			if(playLastBufferRecorded){
        			bufferRecordedTmp = (ArrayList<Short>)lastBufferRecorded.clone();
    			// play recording
    			}else{
        			bufferRecordedTmp = (ArrayList<Short>)bufferRecorded.clone();
        			// save last recording
        			lastBufferRecorded.clear();
        			lastBufferRecorded = (ArrayList<Short>)bufferRecorded.clone();
    			}
    			bufferRecorded.clear();
				
				// AudioTrack.write needs a short array, so the boxed list is unboxed here.
				short[] bufferRecordedMethod = new short[bufferRecordedTmp.size()];
    			for(int i=0;i<bufferRecordedTmp.size();i++){
    				try{
    					bufferRecordedMethod[i] = bufferRecordedTmp.get(i);
    				}catch(ArrayIndexOutOfBoundsException aioobe){}
    			}
				bufferRecordedTmp.clear();

				// played back at a higher rate than recorded
				int minBufferSize = AudioTrack.getMinBufferSize(11025, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				if(audioTrack!=null){
					audioTrack.release();
				}
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 11025, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
				audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
				// The marker is set at the sample count, so onMarkerReached fires once the whole
				// take has played and returns status to idle with a new random break.
				audioTrack.setNotificationMarkerPosition(bufferRecordedMethod.length);
				audioTrack.setPlaybackPositionUpdateListener(new  AudioTrack.OnPlaybackPositionUpdateListener() {
					public void onPeriodicNotification(AudioTrack track) {}
					public void onMarkerReached(AudioTrack track) {
						track.flush();
    					lastAnimationBreak = System.currentTimeMillis()+ANIMATION_DELAY[new Random().nextInt(ANIMATION_DELAY.length)];
    					status = STATUS_IDLE;
					}
				});
				
				// In streaming mode write blocks this worker thread until the samples are queued,
				// so play is called first for audio to start as data arrives.
				if(!killPlaying){
					audioTrack.play();
		    		audioTrack.write(bufferRecordedMethod, 0, bufferRecordedMethod.length);
				}
    		}
    	};
    	threadPlaying.start();
    }

    public void playAnimation(int animation){
    	
    	// Animation 7 is the idle listening pose: status moves to STATUS_ANIMATION_IDLE and a
    	// recording starts unless one is already live.
    	if(animation==7){
    		status = STATUS_ANIMATION_IDLE;
        	if(!liveRecording){
        		startAudioRecording();
        	}
    	}else{
    		status = STATUS_ANIMATION;
    		// Any other animation is user- or idle-triggered and ends listening first.
    		stopRecording();
    	
    		// random idle animation or replay of the last recording
    		if(animation<0){
    			animation = Options.ANIMATION_IDLE[new Random().nextInt(Options.ANIMATION_IDLE.length)];
    			// For a random idle animation, half the time the last take is replayed instead,
    			// when one exists.
    			if(lastBufferRecorded.size()>0 && new Random().nextInt(2)==0){
    				playAudioRecording(true);
    				return;
    			}
    		}
    	}
    	
		playLayoutAnimation(animation);

		// play a random extended sound file
    	if(animation==1){
    		// Animation 1 plays a random extended sound through MediaPlayer on a worker thread;
    		// the previous player is stopped and released after its replacement is made.
    		Thread thread = new Thread(){
    			public void run(){
    		  		if(mediaPlayer!=null && mediaPlayer.isPlaying()){
    		  			mediaPlayer.stop();
    		  		}	
    		  		MediaPlayer previous = mediaPlayer;
    		  		// create hands back a prepared player, so it starts at once
    		  		mediaPlayer = MediaPlayer.create(getBaseContext(),soundFileExtended.get(new Random().nextInt(soundFileExtended.size())));
    		  		if(previous!=null){
    		  			previous.release();
    		  		}
    		  		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    		  			public void onCompletion(MediaPlayer media){
    		  				// Setting the position to 999 makes the next animation tick see the
    		  				// end of the frames, since rows hold fewer than 1000 frames, so the
    		  				// neck animation ends with the sound.
    		  				animationShowPosition = 999;
    		  				media.reset();
    		  			}
    		  		});
    		  		mediaPlayer.start();
    			}	
    		};	
   			thread.start();
    	// play normal sound file
    	}else if(soundFile[animation] > -1){
    		final int animationSound = animation;
    		Thread thread = new Thread(){
    			public void run(){
    		  		// Full volume on both channels, priority 1, no loop, normal rate; streamId is
    		  		// kept so stopAnimation can cut this sound.
    		  		streamId = soundPool.play(soundFile[animationSound], 1, 1, 1, 0, 1);
    			}	
    		};
    		thread.start();
    	}
    }
    
    
    public void playLayoutAnimation(int animation){
		// Only one layout animation runs at a time; a new call cancels the previous timer before
		// reusing slot 3.
		if(timer[3]!=null){
			timer[3].cancel();
	    }

    	animationShow = animation;
    	animationShowPosition = 0;
		animatonRun = true;

    	final Handler handler = new Handler();
		timer[3] = new Timer();
    	// Ticks start at once and repeat at the per-animation interval from Options, advancing one
    	// frame per tick.
    	timer[3].schedule(new TimerTask() {                		
    		@Override
    		public void run() {                     			
    			handler.post(new Runnable() {                         				
    				@Override
    				public void run() {
    					// Past the last frame the position wraps to 0: in STATUS_ANIMATION the
    					// animation ends, its sound stops and status returns to idle; in any other
    					// status it loops, as with talking, listening or the idle pose.
    					if(animationShowPosition>=animationPool[animationShow].length){

    	        			animationShowPosition=0;
    	    				if(status==STATUS_ANIMATION){
    	    					lastAnimationBreak = System.currentTimeMillis()+ANIMATION_DELAY[new Random().nextInt(ANIMATION_DELAY.length)];
    	    					status = STATUS_IDLE;
    	    	        		soundPool.stop(streamId);
    	    					timer[3].cancel();
    	    		    		animatonRun = false;
    	    				}

    					}
    					
    					if(animatonRun){
	        				// For a row with no frames the index is out of range; the exception is
	        				// swallowed and the image stays unchanged.
	        				try{
	            				imageViewAnimation.setImageResource(animationPool[animationShow][animationShowPosition++]);
	        				}catch(ArrayIndexOutOfBoundsException aioobe){}
    					}
    				}
    			});
    		}
    	}, 0, Options.ANIMATION_INTERVAL[animation]);
    }
    
    public void stopRecording(){
    	// Only flags are set here; the recording thread sees isRecording false after its current
    	// read, and killRecording makes the UI step drop the take.
    	killRecording = true;
       	isRecording = false;
       	liveRecording = false;
    }

    public void stopPlaying(){
    	// killPlaying stops a playback thread that has not yet reached play from starting the
    	// track or its animation.
    	killPlaying = true;
 		if(mediaPlayer!=null && mediaPlayer.isPlaying()){
  			mediaPlayer.stop();
  		}	
		if(audioTrack!=null){
			// stop throws IllegalStateException when the track was never initialized; it is
			// ignored so flush and the caller's later steps still run.
			try {
				audioTrack.stop();
			}
			catch (IllegalStateException e) {
		    }
			audioTrack.flush();
		}
    }

    public void stopAnimation(){
    	// Stops the last SoundPool stream and the frame timer; the current frame stays on screen.
    	soundPool.stop(streamId);
		if(timer[3]!=null){
			timer[3].cancel();
	    }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
    	Intent intent;
    	boolean result;
        switch(menuItem.getItemId()){
        	case R.id.menu_preferences:
    			startActivity(new Intent(this, UserPreferencesActivity.class));
    			result = true;
	            break;
	        case R.id.menu_info:
				intent = new Intent(this, Info.class);
			    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    			startActivity(intent);
    			result = true;
	            break;
	        // Opens a store search through ACTION_VIEW; NEW_TASK starts the target in its own
	        // task.
	        case R.id.menu_more:
	        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Sample Studio\""));
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	        startActivity(intent);
    	        result = true;
	            break;
	            
            default:
                // Unknown items return false so they stay unhandled here.
                result = false;
        }
        return result;
    }

}
