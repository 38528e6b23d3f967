/*
 * Builds the list of sub-category names from the file names in the English asset folder of the
 * category given in the launching intent. Tapping a row starts the detail screen with the
 * category, that name (also used as the title) and the device language. Only the English folder is
 * scanned, so a sub-category appears only if it has an English file, whatever language is read
 * later.
 */
package com.selvoro.inapp.textviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the sub-categories of the category given as ExtraCategory (the English text files in
 * assets); one opens TextViewerDetailActivity.
 */
public class TextViewerMenuActivity extends Activity implements AdapterView.OnItemClickListener {

	private String category;
	private ArrayList<String> subCategories = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp_textviewer_menu);

		category = getIntent().getStringExtra("ExtraCategory");
		try {
			for (String file : getAssets().list(Data.FOLDER + "/" + category + "/en"))
				subCategories.add(file.substring(0, file.lastIndexOf(".")));
		} catch (IOException e) {
			// If listing fails, the menu simply stays empty.
			System.out.println("[TextViewerMenu] " + e.getMessage());
		}

		ListView listView = (ListView) findViewById(R.id.ListViewTextViewerMenu);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, subCategories));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, TextViewerDetailActivity.class);
		intent.putExtra("ExtraCategory", category);
		// position can index subCategories directly because the adapter was built on this same
		// list, in the same order.
		intent.putExtra("ExtraSubCategory", subCategories.get(position));
		intent.putExtra("ExtraLanguage", Locale.getDefault().getLanguage());
		intent.putExtra("ExtraCategoryTitle", subCategories.get(position));
		startActivity(intent);
	}
}
