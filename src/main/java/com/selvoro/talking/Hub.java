/*
 * Shows a grid of add-on launch tiles and opens the chosen one through VideoAd. Three public
 * arrays are parallel by index: tile image, target activity class name and an optional key/value
 * extra. onCreate copies the entries to show into three instance lists in the same order. It then
 * lays out one ImageView per entry in rows of five, tagging each view with its index in those
 * lists. onClick reads that tag back to pick the target and extra, and the hub finishes after
 * every click.
 */
package com.selvoro.talking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.inapp.funnysounds.FunnySoundsActivity;
import com.selvoro.inapp.house.HouseActivity;
import com.selvoro.inapp.kidspaint.KidsPaintActivity;
import com.selvoro.inapp.reaction.LevelActivity;
import com.selvoro.inapp.slideshowviewer.SlideShowViewerActivity;
import com.selvoro.inapp.slidingpuzzle.CategoryActivity;
import com.selvoro.inapp.sticker.StickerActivity;
import com.selvoro.inapp.textviewer.TextViewerMenuActivity;
import com.selvoro.marketing.AppPreview;
import com.selvoro.marketing.VideoAd;
import com.selvoro.settings.MyApplication;
import com.selvoro.talking.baum.TalkingJoeOstrich.R;

import java.util.ArrayList;

public class Hub extends Activity implements View.OnClickListener {

	/**
	 * Entry i here must line up with entry i in INTENT_POOL and INTENT_EXTRA_POOL, and all three
	 * hold 19 entries. Adding or reordering an entry means changing the other two arrays and the
	 * skipped indices 8 and 12 in onCreate.
	 */
	public static final int IMAGE_POOL[] = new int[] { R.drawable.add_on_reaction, R.drawable.add_on_ape,
			R.drawable.add_on_1to60, R.drawable.add_on_funnysounds, R.drawable.add_on_house,
			R.drawable.add_on_textviewer_jokes, R.drawable.add_on_textviewer_knowledge, R.drawable.add_on_imagefaker,
			R.drawable.add_on_slideshowviewer_shop1, R.drawable.add_on_slideshowviewer_space1,
			R.drawable.add_on_slideshowviewer_comic1, R.drawable.add_on_sticker, R.drawable.ic_marketing_apppreview,
			R.drawable.add_on_kidspaint, R.drawable.add_on_memory, R.drawable.add_on_slidingpuzzle,
			R.drawable.add_on_matchsimilar, R.drawable.add_on_quiz, R.drawable.add_on_duelreaction };
	public static final String[] INTENT_POOL = new String[] { LevelActivity.class.getName(),
			com.selvoro.inapp.ape.LevelActivity.class.getName(), com.selvoro.inapp.a1to60.StartActivity.class.getName(),
			FunnySoundsActivity.class.getName(), HouseActivity.class.getName(),
			TextViewerMenuActivity.class.getName(), TextViewerMenuActivity.class.getName(),
			com.selvoro.inapp.imagefaker.StartActivity.class.getName(), SlideShowViewerActivity.class.getName(),
			SlideShowViewerActivity.class.getName(), SlideShowViewerActivity.class.getName(),
			StickerActivity.class.getName(), AppPreview.class.getName(), KidsPaintActivity.class.getName(),
			com.selvoro.inapp.memory.StartActivity.class.getName(), CategoryActivity.class.getName(),
			com.selvoro.inapp.matchsimilar.CategoryActivity.class.getName(),
			com.selvoro.inapp.quiz.CategoryActivity.class.getName(),
			com.selvoro.inapp.duelreaction.CategoryActivity.class.getName() };
	/**
	 * Each entry is either empty or a two-element key/value pair that is put on the launch intent.
	 * For example, index 5 sends ExtraCategory=jokes to TextViewerMenuActivity, and the same
	 * activity serves index 6 with knowledge.
	 */
	public static final String[][] INTENT_EXTRA_POOL = new String[][] { {}, {}, {}, {}, {},
			{ "ExtraCategory", "jokes" }, { "ExtraCategory", "knowledge" }, {},
			{ "ExtraCategory", "Shop1" }, { "ExtraCategory", "Space1" },
			{ "ExtraCategory", "Comic1" }, {}, {}, {}, {}, {}, {}, {}, {} };

	/**
	 * Filtered copies of the static pools. A view's tag indexes these lists, not the static
	 * arrays, so every position after a skipped entry shifts down.
	 */
	private ArrayList<Integer> imagePool = new ArrayList<Integer>();
	private ArrayList<String> intentPool = new ArrayList<String>();
	private ArrayList<ArrayList<String>> intentExtraPool = new ArrayList<ArrayList<String>>();

	/**
	 * Row width: every row ends up with exactly this many children, padded with blank views where
	 * needed.
	 */
	private static final int ITEMS_PER_LINE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hub);

		findViewById(R.id.FrameLayoutHub).setOnClickListener(this);
		findViewById(R.id.ButtonHubClose).setOnClickListener(this);

		final float scale = getResources().getDisplayMetrics().density;
		// Converts 5 dp to pixels, rounded to the nearest pixel; at density 2.0 this gives (int)
		// 10.5 = 10 px.
		int paddingDensityPixel = (int) (5.0f * scale + 0.5f);

		for (int i = 0; i < IMAGE_POOL.length; i++) {
			// Skip marketing items if MyApplication.Ads==false
			if (MyApplication.Ads || (i != 8 && i != 12)) {
				imagePool.add(IMAGE_POOL[i]);
				intentPool.add(INTENT_POOL[i]);

				// Only a complete pair is copied. An empty entry yields an empty list, which
				// onClick treats as no extra.
				ArrayList<String> intentExtraPoolTemp = new ArrayList<String>();
				if (INTENT_EXTRA_POOL[i].length == 2) {
					intentExtraPoolTemp.add(INTENT_EXTRA_POOL[i][0]);
					intentExtraPoolTemp.add(INTENT_EXTRA_POOL[i][1]);
				}
				intentExtraPool.add(intentExtraPoolTemp);
			}
		}

		LinearLayout linearLayoutBase = (LinearLayout) findViewById(R.id.LinearLayoutHub);
		ImageView imageView;

		ArrayList<LinearLayout> linearLayoutPool = new ArrayList<LinearLayout>();

		for (int i = 0; i < imagePool.size(); i++) {

			imageView = new ImageView(this);
			// Weight 1 on every child splits the row width evenly among its five views.
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));

			imageView.setImageResource(imagePool.get(i));
			imageView.setAdjustViewBounds(true);
			// The tag is the position in the filtered lists; onClick parses it back through
			// toString.
			imageView.setTag(i);
			imageView.setPadding(paddingDensityPixel, paddingDensityPixel, paddingDensityPixel, paddingDensityPixel);
			imageView.setOnClickListener(this);

			// Indices 0, 5, 10 and so on open a new row, so the row being filled is always the
			// last one in linearLayoutPool.
			if ((i % ITEMS_PER_LINE) == 0) { // Start a new line
				LinearLayout linearLayout = new LinearLayout(this);
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				linearLayoutPool.add(linearLayout);
			}
			linearLayoutPool.get(linearLayoutPool.size() - 1).addView(imageView);

			// With ads on, 19 tiles give rows of 5, 5, 5 and 4 plus one blank. With ads off, 17
			// tiles give 5, 5, 5 and 2 plus three blanks. Blanks keep the last row's tiles the
			// same width as full rows. If imagePool is empty, no rows are built at all.
			if ((i + 1) == imagePool.size()) { // Fill the last line with empty imageViews
				for (int j = linearLayoutPool.get(linearLayoutPool.size() - 1).getChildCount(); j < ITEMS_PER_LINE; j++) {
					imageView = new ImageView(this);
					// Blank views get no image, tag or listener, so they never reach onClick.
					imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT, 1));

					linearLayoutPool.get(linearLayoutPool.size() - 1).addView(imageView);
				}
			}
		}

		for (LinearLayout linearLayout : linearLayoutPool)
			linearLayoutBase.addView(linearLayout);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.FrameLayoutHub:
		case R.id.ButtonHubClose:
			break;

		default:
			// Apart from the two ids handled above, only tiles have this listener, and each tile
			// carries an integer tag.
			final int pos = Integer.valueOf(v.getTag().toString());

			Intent intent = new Intent();
			intent.setClass(this, VideoAd.class);
			// The target is not started directly: VideoAd receives its class name, and any extra
			// pair is copied onto the same intent.
			intent.putExtra("ExtraActivityTarget", intentPool.get(pos));
			if (intentExtraPool.get(pos).size() == 2) {
				intent.putExtra(intentExtraPool.get(pos).get(0), intentExtraPool.get(pos).get(1));
			}
			startActivity(intent);

			break;
		}

		// Runs after both branches, so tapping the background or the close button simply closes
		// the hub.
		finish();
	}
}
