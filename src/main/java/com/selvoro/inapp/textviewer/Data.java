/*
 * Loads the entries of one asset text file, keeps a cursor into them that wraps at both ends, and
 * stores that cursor in the default shared preferences under a key made from the category and the
 * sub-category. The constructor has to finish first: it reads the saved index, opens the language
 * file or the English one, and splits the text. After that getNext and getPrev move the cursor,
 * and saveCurrentPosition writes it back.
 */
package com.selvoro.inapp.textviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The texts of one sub-category, read from assets/inapp_textviewer/<category>/<language>/<subCategory>.txt
 * (entries split by blank lines; English when the language has none). The position starts just
 * before the saved one, so the first getNext() shows the text the user left (the first text at first).
 */
public class Data {

	public static final String FOLDER = "inapp_textviewer";

	private SharedPreferences preferences;
	private String key;
	private ArrayList<String> entries = new ArrayList<String>();
	private int position;

	public Data(Context context, String category, String subCategory, String language) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		key = "TextViewer_" + category + "_" + subCategory;
		// A saved 3 becomes 2 here, so the first getNext lands on 3 again. With nothing saved, -1
		// makes it land on 0.
		position = preferences.getInt(key, 0) - 1;

		try {
			InputStream in;
			try {
				in = context.getAssets().open(FOLDER + "/" + category + "/" + language + "/" + subCategory + ".txt");
			} catch (IOException e) {
				in = context.getAssets().open(FOLDER + "/" + category + "/en/" + subCategory + ".txt");
			}
			// With the \A delimiter, next() returns the whole stream as one string. Blocks
			// separated by lines holding only whitespace become separate entries.
			for (String entry : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split("\\n\\s*\\n")) {
				if (entry.trim().length() > 0)
					entries.add(entry.trim());
			}
			in.close();
		} catch (IOException e) {
			System.out.println("[TextViewerData] " + e.getMessage());
		}
	}

	public String getNext() {
		// With 5 entries, position 4 wraps to 0. At least one entry is needed, because the modulo
		// is taken by the size.
		position = (position + 1) % entries.size();
		return entries.get(position);
	}

	public String getPrev() {
		// Adding the size before the modulo keeps the result from going negative: position 0 with
		// 5 entries gives 4.
		position = (position - 1 + entries.size()) % entries.size();
		return entries.get(position);
	}

	public void saveCurrentPosition() {
		// Stores the index last shown, which the constructor later turns into a start one before
		// it.
		preferences.edit().putInt(key, position).commit();
	}
}
