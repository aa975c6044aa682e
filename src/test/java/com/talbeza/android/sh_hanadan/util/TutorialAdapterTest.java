/*
 * Robolectric tests of TutorialAdapter inside a ViewPager. Each test builds a started activity and
 * an adapter given that activity and four drawable ids, then attaches the pager to the activity.
 * It then checks, by position tag, which pages the pager holds after the adapter is set and after
 * a jump to page 2.
 */
package com.talbeza.android.sh_hanadan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_hanadan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tutorial's pages in a ViewPager: the pager keeps the shown page and its neighbours, tagged with their
 * positions, and the adapter drops the others as the user pages on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TutorialAdapterTest {

    @Test
    public void pagerShowsCurrentPageAndNeighbours() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TutorialAdapter adapter = new TutorialAdapter();
        // Both fields are filled before setAdapter, because the pager asks the adapter for pages
        // from then on.
        adapter.context = activity;
        adapter.imageResIds = Arrays.asList(R.drawable.icon, R.drawable.icon, R.drawable.icon, R.drawable.icon);
        ViewPager pager = new ViewPager(activity);
        List<Integer> selected = new ArrayList<>();
        // Registered before the adapter is set, so it records every selection the test causes.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        activity.setContentView(pager);
        pager.setAdapter(adapter);
        // ViewPager keeps one page on each side by default, so from page 0 of four it holds pages
        // 0 and 1 only.
        assertNotNull(pager.findViewWithTag(0));
        assertNotNull(pager.findViewWithTag(1));
        assertNull(pager.findViewWithTag(2));

        // With smooth scrolling off, the jump completes at once and needs no animation frames.
        pager.setCurrentItem(2, false);
        // Only the jump is recorded: the first page shown when the adapter is set adds no entry.
        assertEquals(Arrays.asList(2), selected);
        // At page 2 the held window is 1 to 3, so page 0 is dropped.
        assertNull(pager.findViewWithTag(0));
        assertNotNull(pager.findViewWithTag(3));
        assertEquals(View.VISIBLE, pager.findViewWithTag(2).getVisibility());
    }

    /** Paging on drops a page behind; the pages still held keep their images. */
    @Test
    public void pagingOnKeepsTheShownPagesImages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TutorialAdapter adapter = new TutorialAdapter();
        adapter.context = activity;
        adapter.imageResIds = Arrays.asList(R.drawable.icon, R.drawable.icon, R.drawable.icon, R.drawable.icon);
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        pager.setAdapter(adapter);

        pager.setCurrentItem(2, false);
        // Positions 1 to 3 are exactly the pages held around page 2.
        for (int position = 1; position <= 3; position++) {
            ImageView image = (ImageView) pager.findViewWithTag(position).findViewById(R.id.pager_item_image);
            assertNotNull(image.getDrawable());
            // All four pages use the same drawable, so this checks that the pages still held have
            // live bitmaps after page 0 was dropped.
            assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
        }
    }
}
