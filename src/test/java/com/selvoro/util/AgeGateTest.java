/*
 * Tests AgeGate's year picker and its static helpers under Robolectric, with the default shared
 * preferences key agegate_year as the store they share. The first test picks a year and checks
 * that it is stored and returned as the result code, and that a second gate then finishes at once
 * with that result. The second test checks the readings with nothing stored and after a bypass,
 * and that a bypass leaves a year already stored alone.
 */
package com.selvoro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvoro.talking.baum.TalkingJoeOstrich.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AgeGateTest {

	private final int now = Calendar.getInstance().get(Calendar.YEAR);

	@Test
	public void firstStartListsTheYearsAndPlayStoresThePickedOne() {
		AgeGate gate = Robolectric.setupActivity(AgeGate.class);
		Button play = gate.findViewById(R.id.b_agegate_play);
		LinearLayout rows = (LinearLayout) ((ScrollView) ((FrameLayout) gate.findViewById(R.id.lst_agegate_years)).getChildAt(0)).getChildAt(0);
		// Inclusive count from 1901 to the current year; each year adds a row and a spacer, so row
		// k of the list is child 2k and the last row is child 2 * years - 2.
		int years = now - 1901 + 1;
		assertEquals(2 * years, rows.getChildCount()); // a row and a spacer per year
		assertEquals(String.valueOf(now), ((TextView) rows.getChildAt(0).findViewById(R.id.txt_agegate_year)).getText());
		assertEquals("1901", ((TextView) rows.getChildAt(2 * years - 2).findViewById(R.id.txt_agegate_year)).getText());
		assertFalse(play.isEnabled());
		// rows start in the unselected colours
		assertEquals(Color.parseColor("#64cefd"), ((ColorDrawable) rows.getChildAt(0).getBackground()).getColor());
		assertEquals(Color.BLACK, ((TextView) rows.getChildAt(0).findViewById(R.id.txt_agegate_year)).getCurrentTextColor());

		// Back is swallowed while no year is chosen, so the gate stays open.
		gate.onBackPressed();
		assertFalse(gate.isFinishing());

		// Child 40 is row 20, the year now - 20, since row 0 is the current year.
		rows.getChildAt(2 * 20).performClick();
		assertTrue(play.isEnabled());
		play.performClick();
		assertTrue(gate.isFinishing());
		// The picked year itself is the result code.
		assertEquals(now - 20, shadowOf(gate).getResultCode());
		assertEquals(now - 20, PreferenceManager.getDefaultSharedPreferences(gate).getInt("agegate_year", 0));
		assertEquals(20, AgeGate.getAge(gate));
		assertFalse(AgeGate.isForKids(gate));

		AgeGate again = Robolectric.setupActivity(AgeGate.class);
		// With a year stored, the gate finishes as soon as it is set up and returns that year
		// again.
		assertTrue(again.isFinishing());
		assertEquals(now - 20, shadowOf(again).getResultCode());
	}

	@Test
	public void bypassIsStoredOnlyWhereNothingIsAndCountsAsNoKid() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		assertEquals(now, AgeGate.getYearOfBirth(activity));
		assertEquals(0, AgeGate.getAge(activity)); // no year stored: no age, so counted as a kid
		assertTrue(AgeGate.isForKids(activity));

		AgeGate.bypassAgeGate(RuntimeEnvironment.getApplication());
		// After a bypass with nothing stored, the age reads -1 and counts as no kid, and a gate
		// finishes at once returning -1.
		assertEquals(-1, AgeGate.getAge(activity));
		assertFalse(AgeGate.isForKids(activity));
		AgeGate bypassed = Robolectric.setupActivity(AgeGate.class);
		assertTrue(bypassed.isFinishing());
		assertEquals(-1, shadowOf(bypassed).getResultCode());

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("agegate_year", now - 8).commit();
		// A stored year survives the bypass: 8 years old still counts as a kid.
		AgeGate.bypassAgeGate(activity);
		assertEquals(8, AgeGate.getAge(activity));
		assertTrue(AgeGate.isForKids(activity));
	}
}
