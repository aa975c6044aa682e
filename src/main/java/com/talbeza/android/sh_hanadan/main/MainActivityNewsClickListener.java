/*
 * Click handler that starts the news list screen from the main activity; the clicked view is
 * ignored, so any view it is attached to opens the same screen.
 */
package com.talbeza.android.sh_hanadan.main;

import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_hanadan.news.NewsListActivity;

public class MainActivityNewsClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainActivityNewsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, NewsListActivity.class);
        activity.startActivity(intent);
    }
}
