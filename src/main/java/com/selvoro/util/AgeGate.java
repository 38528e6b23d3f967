package com.selvoro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvoro.marketing.UserInfos;

import java.util.Calendar;

/**
 * Blocks the app until a birth year is known and hands that year back to the caller as the result
 * code. A stored year or bypass skips the picker.
 */
public class AgeGate extends Activity implements View.OnClickListener, KaufListView.OnKaufListViewListener {

	public static final String AGEGATE_BYPASS = "AGEGATE_BYPASS";
	public static final int AGEGATE_REQUEST = 3576;
	
	/**
	 * The picker offers every year from the current one down to this one, inclusive.
	 */
	private static final int BASE_YEAR = 1901;	
	/**
	 * Stored sentinels: -1 means bypassed and 0 means nothing entered. Real years are positive, so
	 * they cannot collide.
	 */
	private static final int BYPASS_YEAR = -1;
	private static final int NOENTRY_YEAR = 0;
	private static final int KIDS_CUTOFF_AGE = 13;	
	private static final String PERSIST_RECORD = "agegate_year";		
	private static final String PP_URL = "http://www.publisher.example/cgi-bin/privacy_policy_coppa.pl";	
	private static final String REPORT_URL = "https://android.adserver.example/android/ad/pread/age_gate.pl";
	
	private static boolean DEBUG = false;
	private static boolean REPORT_TO_SERVER = true;
	
	private int now;
	private int yearSelected;
	private KaufListView yearList;
	private SharedPreferences pref;
	private Button playButton;
	private View lastSelected;
	
	@Override
	protected void onCreate(Bundle onSave)
	{
		super.onCreate(onSave);
		
		// Load the main layout
		setContentView(R.layout.agegate);	
		
			
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		playButton = (Button) findViewById(R.id.b_agegate_play);
		// Defaulting to NOENTRY_YEAR makes a first launch show the picker.
		yearSelected = pref.getInt(PERSIST_RECORD, NOENTRY_YEAR);
		lastSelected = null;
		
		// Age gate has been bypassed
		if ( yearSelected == BYPASS_YEAR)
		{
			// Reports and returns the bypass without rewriting it, since it is already stored.
			checkout(BYPASS_YEAR, false);
		}
		// User has not filled year or DEBUG is on
		else if ( yearSelected == NOENTRY_YEAR || DEBUG )
		{
			// Define from which year to which year selectable
			// Prepare the list of years to present
			now = Calendar.getInstance().get(Calendar.YEAR);
			// One entry per year, newest first, so index i holds the year of someone roughly i
			// years old.
			String[] years = new String[now-BASE_YEAR+1];
			for (int i=0; i<years.length;i++)
			{
				years[i] = String.valueOf(now-i);
			}
	
			yearList = new KaufListView(this, R.layout.agegate_item, R.id.txt_agegate_year, years);
			
			// Colors tuning
			yearList.setItemBackgroundColor(Color.parseColor("#006afd"), Color.parseColor("#64cefd"));
			yearList.setLabelTextColor(Color.parseColor("#ffffff"), Color.parseColor("#000000"));
			
			yearList.setOnKaufListViewListener(this);
			yearList.show((FrameLayout) findViewById(R.id.lst_agegate_years));
			
			playButton.setOnClickListener(this);
			findViewById(R.id.txt_agegate_pp).setOnClickListener(this);
			
			// Row heights are zero until layout runs, so the initial scroll waits for the first
			// global layout.
			final RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_age_gate);
			ViewTreeObserver vto = layout.getViewTreeObserver();
			vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					yearList.scrollToAge(KIDS_CUTOFF_AGE);
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
						// Removed after the first call so later layouts don't scroll again. Before
						// API 16 the method had the older name.
						layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
		    });
		}
		// User has filled year before
		else
		{
			// A previously stored year is reported and returned again without being rewritten.
			checkout(yearSelected, false);
		}
	}

	@Override
	public void onClick(View v)
	{		
		if ( v.getId() == R.id.txt_agegate_pp)
		{
			try
			{
				// Any failure to open the browser is ignored and the gate stays open.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PP_URL));
				startActivity(browserIntent);
			}
			catch (Exception e){
			} 
		}
		else if ( v.getId() == R.id.b_agegate_play )
		{
			if (yearSelected > BYPASS_YEAR)
			{
				checkout(yearSelected, true);
			}
		}
	}
	
	
	/**
	 * Left empty so the gate can only be closed through checkout.
	 */
	@Override
	public void onBackPressed()
	{
		// Nothing happens: back press is not allowed
	}
	
	
	/**
	 * Checkout (talk to the server to report detected info & send back result to caller Activity)  
	 * @param year The user's year of birth, or -1 when the age gate is bypassed
	 */
	private void checkout(int year, boolean doWrite)
	{
		if (REPORT_TO_SERVER)
		{
			// Report anonymous info to the server 
			ServerComm comm = new ServerComm(this);
			comm.setServerUrl(REPORT_URL);
			// The report is sent on every checkout, including bypass and already-stored years.
			comm.connect(UserInfos.UserParams(this).toString() + "&y=" + year);
		}
		
		// store the result to local memory
		if (doWrite) { pref.edit().putInt(PERSIST_RECORD, year).apply(); }
		
		// The year itself becomes the result code. -1 coincides with Activity.RESULT_OK and 0 with
		// RESULT_CANCELED.
		setResult(year); 
		finish();
	}
	
	  	  	  	  
	/** 
	 * Get the stored year of birth
	 * @param Activity that requests the year
	 * @return the year of birth of the stored year
	 */
	public static int getYearOfBirth(Activity activity) 
	{
		// Falls back to the current year when nothing is stored. Stored sentinels are returned
		// unchanged.
		return PreferenceManager
		.getDefaultSharedPreferences(activity)
		.getInt(PERSIST_RECORD, Calendar.getInstance().get(Calendar.YEAR));
	}
	
	/** 
	 * Compute the age of the user using the stored birth year
	 * @return the age. Positive value unless bypass entries was filled. -1 is returned when bypass entry found. 
	 */
	public static int getAge(Activity activity) 
	{
		int yob =  PreferenceManager.getDefaultSharedPreferences(activity).getInt(PERSIST_RECORD, NOENTRY_YEAR);
		int age = 0;
		
		// Age gate has been bypassed, return -1 as age
		if ( yob == BYPASS_YEAR) { age = BYPASS_YEAR; }		
		// Otherwise compute the age from a valid stored year
		else
		{
			int now = Calendar.getInstance().get(Calendar.YEAR);
			// Calendar-year difference only, so a user whose birthday is still ahead this year
			// counts one year older.
			if (yob <= now && yob > 0) { age = now-yob; } 
		}
		
		return age;
	}
	
	/** 
	 * Is app for kids or targeted to adults
	 * @return true if target age <= 12
	 */
	public static boolean isForKids(Activity activity)
	{
		int age = AgeGate.getAge(activity);
		
		logMessage("age: " + age);
		// The bypass value -1 is below the cutoff, so it must be excluded explicitly.
		return age < KIDS_CUTOFF_AGE && age != BYPASS_YEAR;
	}
	
	/** 
	 * Save the age gate as bypassed
	 */	
	public static void bypassAgeGate(Context context)
	{
		// If there is no year saved, then save bypass as value 
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// Writes only when nothing is stored, so an entered year is never replaced by a bypass.
		if (p.getInt(PERSIST_RECORD, NOENTRY_YEAR) == NOENTRY_YEAR) { p.edit().putInt(PERSIST_RECORD, BYPASS_YEAR).apply(); }	
	}
	
	@Override
	public void onClickItem(int id, String year)
	{
		if (!playButton.isEnabled())
		{
			// The first pick enables the play button. Later picks only update the year.
			playButton.setEnabled(true);
			playButton.setTextColor(Color.WHITE);
			playButton.setBackgroundResource(R.drawable.agegate_play_normal);
		}
		// The label is the year string built in onCreate, so it always parses.
		yearSelected = Integer.parseInt(year);
	}
	
	
	private class YearAdapter extends ArrayAdapter<String> 
	{
		private final Context context;
 
		public YearAdapter(Context ctx, int layout, String[] values) 
		{
			super(ctx, layout, values);
			context = ctx;
		}
 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.agegate_item, parent, false);
			
			LinearLayout l = (LinearLayout) rowView.findViewById(R.id.lay_agegate_item);			
			TextView t = (TextView) rowView.findViewById(R.id.txt_agegate_year);
			
			if ( rowView.isSelected() ) 
			{
				t.setTextColor(Color.WHITE);
				l.setBackgroundColor(Color.parseColor("#006afd"));
			}
			else 
			{ 
				t.setTextColor(Color.BLACK);
				l.setBackgroundColor(Color.parseColor("#64cefd"));
			}
			
			return rowView;
		}
	}
	
	private static void logMessage(String msg)
	{
		// Splits on newlines so every printed line carries the tag.
		if (msg.indexOf("\n") > -1)
		{
			String[] temp = msg.split("\n");			
			for (int i=0; i<temp.length; i++)
			{
				System.out.println("[AgeGate] " + temp[i]);
			}		
		}
		else
		{
			System.out.println("[AgeGate] " + msg);
		}
	}

}
