package com.BeltaVan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The controls as a screen uses them. Robolectric's display is 320 x 470 pixels, so the reference
 * width is 320: with 2 columns chosen for it, cells are best near 160 pixels wide.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Shows a list of the given width, attached before its first layout, and gives its column count,
     * which stays when the list is taken off the screen and shown again.
     */
    private int columnsAt(int width) {
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        int columns = layoutManager.getSpanCount();
        activity.setContentView(new View(activity));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(columns, layoutManager.getSpanCount());
        return columns;
    }

    @Test
    public void columnCountFollowsTheListWidth() {
        assertEquals(3, columnsAt(480));
        assertEquals(4, columnsAt(640));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("column_fit", false).commit();
        assertEquals(2, columnsAt(640));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        View row = LayoutInflater.from(activity).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(1, title.getMaxLines());
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Download audio only over Wi-Fi, never over the mobile network");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
