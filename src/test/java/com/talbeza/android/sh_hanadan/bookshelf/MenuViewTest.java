/*
 * Drives MenuView the way the bookshelf's sort menu uses it. The view is inflated from its layout
 * and given an empty list, and rows are then added under a key. A chosen position runs that row's
 * Runnable. A row's check flag, reached through the same key, shows up as the check box's
 * visibility in the adapter's view. A position past the end is also exercised.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The bookshelf's sort menu: a chosen row runs its action, and the chosen sort shows its check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MenuViewTest {

    @Test
    public void chosenSortRowRunsItsActionAndShowsItsCheck() {
        Context context = RuntimeEnvironment.getApplication();
        MenuView menu = (MenuView) LayoutInflater.from(context).inflate(R.layout.shelf_menu_view, null);
        // Starting from an empty list makes the added row position 0.
        menu.setupList(new ArrayList<MenuData>(), null);
        // A one-slot array lets the anonymous Runnable record its run, since captured locals must
        // be effectively final.
        final String[] chosen = new String[1];
        MenuData byTitle = new MenuData("title", "by title", new Runnable() {
            @Override
            public void run() {
                chosen[0] = "SERIES";
            }
        });
        // The key "SERIES" is what itemActions is later looked up by.
        menu.addItem("SERIES", byTitle);

        assertTrue(menu.performAction(0));
        assertEquals("SERIES", chosen[0]);

        // The check is set through the key given to addItem, then read back from a freshly built
        // row view.
        menu.itemActions.get("SERIES").setChecked(true);
        // A real parent is passed so the row inflates with layout parameters.
        View row = menu.adapter.getView(0, null, new FrameLayout(context));
        assertEquals("title", ((TextView) row.findViewById(R.id.shelf_func_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.shelf_func_check_box).getVisibility());
    }

    @Test
    public void positionOutsideTheMenuDoesNothing() {
        Context context = RuntimeEnvironment.getApplication();
        MenuView menu = (MenuView) LayoutInflater.from(context).inflate(R.layout.shelf_menu_view, null);
        menu.setupList(new ArrayList<MenuData>(), null);
        // On an empty menu, position 3 still reports true and throws nothing.
        assertTrue(menu.performAction(3));
    }
}
