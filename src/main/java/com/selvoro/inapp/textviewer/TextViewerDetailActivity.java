/*
 * Shows one text entry at a time from a Data source built from the category, subcategory and
 * language extras. The nav buttons or a horizontal swipe over the text move back or forward. Every
 * move resets the scroll to the top and bumps a counter that opens the full-screen VideoAd on
 * every tenth move. An Ad banner fills the ad layout and is driven from onStart through onDestroy,
 * and the reading position is saved in onStop.
 */
package com.selvoro.inapp.textviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvoro.api.GoogleAnalytics;
import com.selvoro.marketing.Ad;
import com.selvoro.marketing.VideoAd;

public class TextViewerDetailActivity extends Activity implements OnTouchListener, OnClickListener {
	
	private Data data;
	private Ad ad;
	
	private TextView textView;
	private ScrollView scrollView;
	
	/**
	 * Raw screen X of the last ACTION_DOWN, compared on ACTION_UP to find the swipe direction.
	 */
	private float touchX;
	
	/**
	 * Number of content changes between video ads; adCounter counts up to it and resets to 0.
	 */
	private final int adLimit = 10;
	private int adCounter = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_textviewer_detail);
        
        findViewById(R.id.ImageViewTextViewerDetailNavPrev).setOnClickListener(this);
        findViewById(R.id.ImageViewTextViewerDetailNavMenu).setOnClickListener(this);
        findViewById(R.id.ImageViewTextViewerDetailNavNext).setOnClickListener(this);
        
        setBackground();
        ((TextView) findViewById(R.id.TextViewTextViewerDetailMainTitle)).setText(getIntent().getStringExtra("ExtraCategoryTitle"));
        
		scrollView = (ScrollView) findViewById(R.id.ScrollViewTextViewerDetailContent);
		
		// Runs once after the first layout: the listener removes itself, then makes the text view
		// at least as tall as the scroll view, so short texts still fill the visible area and
		// catch taps. It reads textView, which is assigned below, before the first layout pass.
		ViewTreeObserver vto = scrollView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				// removeGlobalOnLayoutListener is the pre-Jelly Bean name of the same call.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				textView.setMinHeight(scrollView.getHeight());
			}
		});
		
		textView = (TextView) findViewById(R.id.TextViewTextViewerDetailContent);
		textView.setOnTouchListener(this);
		
		data = new Data(this, getIntent().getStringExtra("ExtraCategory"), getIntent().getStringExtra("ExtraSubCategory"), getIntent().getStringExtra("ExtraLanguage"));
		// Shows the first entry; this already counts as one move for the video ad counter.
		nextContent();
		
		ad = new Ad(this, (LinearLayout) findViewById(R.id.LinearLayoutTextViewerDetailAd));
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.activityStart(this);
		ad.start(Ad.DELAY_DEFAULT);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ad.resume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ad.pause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.activityStop(this);
		// Saves the reading position every time the screen is left, not only when it is destroyed.
		data.saveCurrentPosition();
		ad.stop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ad.destroy(false);
	}
	
	
	private void nextContent() {
		textView.setText(data.getNext());
		scrollView.scrollTo(0, 0);
		increaseAd();
	}
	
	private void prevContent() {
		textView.setText(data.getPrev());
		scrollView.scrollTo(0, 0);
		increaseAd();
	}
	
	
	private void increaseAd() {
		// Example: onCreate's first nextContent sets the counter to 1, so the ninth later move
		// reaches 10, opens VideoAd and resets the counter to 0.
		adCounter++;
		if (adCounter >= adLimit) {
			adCounter = 0;
			startActivityForResult(new Intent(this, VideoAd.class), 0);
		}
	}
	
	private void setBackground() {
		ImageView imageView = (ImageView) findViewById(R.id.ImageViewTextViewerDetailBackground);
		
		// inScaled false decodes the background at its stored pixel size with no density scaling;
		// RGB_565 uses two bytes per pixel and has no alpha.
		Options options = new Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.inapp_textviewer_background, options));
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchX = event.getRawX();
				break;
			case MotionEvent.ACTION_UP:
				// A rightward swipe goes back. A plain tap (0) or a leftward swipe goes forward.
				float deltaX = event.getRawX() - touchX;
				if (deltaX > 0) {
					prevContent();
				} else {
					nextContent();	
				}
				break;
		}
		// Returning true on ACTION_DOWN keeps the rest of the gesture, including ACTION_UP, coming
		// to this listener.
		return true;
	}
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ImageViewTextViewerDetailNavPrev) {
			prevContent();
			
		} else if (id == R.id.ImageViewTextViewerDetailNavMenu) {
			finish();
			
		} else if (id == R.id.ImageViewTextViewerDetailNavNext) {
			nextContent();
			
		}
	}

}
