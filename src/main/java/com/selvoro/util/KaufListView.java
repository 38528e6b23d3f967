/*
 * Builds a scrollable vertical list of inflated rows from a string array inside a given
 * FrameLayout and tracks one selected row. The constructor creates the ScrollView and its inner
 * LinearLayout. The color setters must run before show(), which inflates one row per entry, tags
 * it with its index and sends its clicks to onClick. onClick recolors the new and previous rows
 * and passes the index and label to the registered listener. scrollToAge reads the container
 * height, so the rows must already be laid out.
 */
package com.selvoro.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class KaufListView implements View.OnClickListener {

    private Context context;
    private int itemLayoutId;
    private int itemLabelId;
    private String[] data;
    /**
     * Index of the highlighted row; it stays -1 until the first click.
     */
    private int selectedId;
    /**
     * Slot 0 holds the selected color and slot 1 the unselected one; a value of 0 in a slot means
     * that color is never applied.
     */
    private int[] itemBackgroundColor;
    private int[] labelTextColor;

    private ScrollView scroller;
    private LinearLayout container;

    OnKaufListViewListener onKaufListViewListener;


    public KaufListView(Context theContext, int theItemLayoutId, int theItemLabelId, String[] theData) {

        context = theContext;
        itemLayoutId = theItemLayoutId;
        itemLabelId = theItemLabelId;
        data = theData;
        selectedId = -1;
        itemBackgroundColor = new int[2];
        labelTextColor = new int[2];

        scroller = new ScrollView(context);
        scroller.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
        scroller.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);

        container = new LinearLayout(context);
        container.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(container);
    }


    @Override
    public void onClick(View v) {
        // The tag is the row's index in data, set as an Integer in show(), so findViewWithTag(id)
        // below finds that same row.
        int id = Integer.parseInt(String.valueOf(v.getTag()));
        // paint the newly selected item
        if (itemBackgroundColor[0] != 0) {
            container.findViewWithTag(id).setBackgroundColor(itemBackgroundColor[0]);
        }
        // restore the previously selected item
        if (selectedId > -1 && selectedId != id) {
            if (itemBackgroundColor[1] != 0) {
                container.findViewWithTag(selectedId).setBackgroundColor(itemBackgroundColor[1]);
            }
        }

        if (labelTextColor[0] != 0) {
            ((TextView) container.findViewWithTag(id).findViewById(itemLabelId)).setTextColor(labelTextColor[0]);
        }

        if (selectedId > -1 && selectedId != id) {
            if (labelTextColor[1] != 0) {
                ((TextView) container.findViewWithTag(selectedId).findViewById(itemLabelId)).setTextColor(labelTextColor[1]);
            }
        }


        selectedId = id;

        if (onKaufListViewListener != null) {
            // The listener receives the index and its label, for example index 0 and data[0].
            onKaufListViewListener.onClickItem(id, data[id]);
        }
    }


    public void setOnKaufListViewListener(OnKaufListViewListener listener) {
        onKaufListViewListener = listener;
    }


    public void setItemBackgroundColor(int selectedColor, int unselectedColor) {
        itemBackgroundColor[0] = selectedColor;
        itemBackgroundColor[1] = unselectedColor;
    }

    public void setLabelTextColor(int selectedColor, int unselectedColor) {
        labelTextColor[0] = selectedColor;
        labelTextColor[1] = unselectedColor;
    }

    public void scrollToAge(int age) {
        // The step is the container height divided by the entry count, truncated, and it includes
        // each row's separator. For example, 3000 px over 120 entries gives 25 px, so age 13
        // scrolls 325 px. Before layout the height is 0, so nothing moves.
        int totalHeight = this.scroller.getChildAt(0).getHeight();
        int totalItems = data.length;
        // Scrolls age entries. For age 13 it moves 13 rows down, to the year for age 13.
        // scrollBy is relative, so call this once.
        this.scroller.scrollBy(0, (totalHeight / totalItems) * age);

    }

    public void show(FrameLayout parent) {
        // Nothing is built or attached when the ids are unset or there is no data.
        if (itemLayoutId == 0 || itemLabelId == 0 || data == null || data.length == 0) {
            return;
        }

        // Clearing first keeps rows from an earlier call from being duplicated in the container.
        container.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < data.length; i++) {
            View r = inflater.inflate(itemLayoutId, null);
            // The index tag ties the row to data[i] for onClick.
            r.setTag(i);
            if (itemBackgroundColor[0] != 0) {
                r.setBackgroundColor(itemBackgroundColor[0]);
            }
            if (itemBackgroundColor[1] != 0) {
                r.setBackgroundColor(itemBackgroundColor[1]);
            }
            r.setOnClickListener(this);

            TextView t = (TextView) r.findViewById(itemLabelId);
            t.setText(data[i]);
            if (labelTextColor[0] != 0) {
                t.setTextColor(labelTextColor[0]);
            }
            if (labelTextColor[1] != 0) {
                t.setTextColor(labelTextColor[1]);
            }
            r.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
            container.addView(r);

            View sep = new View(context);
            // A blank view at least 5 pixels tall follows every row, so the container holds two
            // children per entry.
            sep.setMinimumHeight(5);
            container.addView(sep);
        }

        parent.addView(scroller);
    }


    public interface OnKaufListViewListener {
        void onClickItem(int id, String data);
    }
}
