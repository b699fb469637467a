package com.brivoro.KotakBandmp3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

    /** Lays out a RecyclerView of the given width with a ColumnGridLayoutManager of 3 columns. */
    private static ColumnGridLayoutManager layOut(final int width) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        final FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, recyclerView.getWidth());
        return layoutManager;
    }

    @Test
    public void phoneKeepsTheGivenColumnCount() {
        assertEquals(3, layOut(2400).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp")
    public void tabletFitsColumnsToTheScreenWidth() {
        // 1200 / 3 = 400 px a column is the aim: 2400 px make 6 columns of 400.
        assertEquals(6, layOut(2400).getSpanCount());
    }

    @Test
    public void longPreferenceTitleWraps() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout view = new FrameLayout(activity);
        final TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        view.addView(title);
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line on a phone screen");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(preference.getTitle(), title.getText());
        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);
    }
}
