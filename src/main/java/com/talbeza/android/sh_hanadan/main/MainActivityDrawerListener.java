/*
 * Drawer listener for the main activity. Only onDrawerOpened has a body: it reads the activity and
 * the storeViewAvailable flag and requires the activity field to be set. The other three callbacks
 * do nothing.
 */
package com.talbeza.android.sh_hanadan.main;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Objects;

public class MainActivityDrawerListener implements DrawerLayout.DrawerListener {
    /**
     * No constructor sets this. It must be assigned before the drawer opens, or onDrawerOpened
     * throws NullPointerException.
     */
    public MainActivity activity;

    @Override
    public void onDrawerOpened(View view) {
        MainActivity activity = this.activity;
        boolean shown = MainActivity.storeViewAvailable;
        Objects.requireNonNull(activity);
    }

    @Override
    public void onDrawerClosed(View view) {
    }

    @Override
    public void onDrawerSlide(View view, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
