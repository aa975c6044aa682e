/*
 * Checks how StoreListView holds back adapter refreshes. The view hands the adapter a status
 * listener, which reports busy while a fling runs or updates are paused. A held-back
 * notifyDataSetChanged is delivered once scrolling has stopped for SCROLL_END_DELAY, or when
 * updates resume. A counting adapter with three fixed rows records each notification, and every
 * step compares the count against a baseline taken during the fling. Release detaches the listener
 * again.
 */
package com.talbeza.android.sh_hanadan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The plain Application is used, so the app's own application class is not created for this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoreListViewTest {

    /** 表示更新の通知回数を数えるアダプタ */
    static class CountingAdapter extends StoreListView.StoreListViewBaseAdapter {
        /**
         * Whatever listener the list view passes in: setAdapter fills it and release clears it,
         * and the test reads both states.
         */
        StoreListView.ListViewStatusListener statusListener;
        /**
         * Starts at zero and counts every notification, including those the list view makes on its
         * own.
         */
        final AtomicInteger notified = new AtomicInteger();

        @Override
        public void setStatusListener(StoreListView.ListViewStatusListener listener) {
            statusListener = listener;
        }

        /**
         * Left empty, since the test observes only notifications.
         */
        @Override
        public void reset() {
        }

        @Override
        public void refresh() {
        }

        @Override
        public void notifyDataSetChanged() {
            // The call is counted before the base adapter notifies its observers.
            notified.incrementAndGet();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Three fixed rows, each of whose item and id is its position.
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is built on every call, and convertView is ignored.
            TextView view = new TextView(parent.getContext());
            view.setText("row " + position);
            return view;
        }
    }

    @Test
    public void updatesWaitUntilScrollingStopsAndResume() {
        StoreListView listView = new StoreListView(RuntimeEnvironment.getApplication());
        CountingAdapter adapter = new CountingAdapter();
        listView.setAdapter(adapter);
        // The later isBusy calls dereference this listener, so setAdapter must have supplied it.
        assertTrue(adapter.statusListener != null);

        // スクロール中は更新を控える
        listView.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        assertTrue(adapter.statusListener.isBusy());
        // Taking the baseline here excludes any notifications that setAdapter or the fling caused.
        int before = adapter.notified.get();

        // 止まってから遅延して1回通知する
        listView.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertFalse(adapter.statusListener.isBusy());
        // Stopping alone notifies nothing yet, because the notification is posted with a delay.
        assertEquals(before, adapter.notified.get());
        // Advancing the main looper by exactly SCROLL_END_DELAY milliseconds runs the delayed
        // notification, taking the count from before to before + 1.
        ShadowLooper.idleMainLooper(StoreListView.SCROLL_END_DELAY, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(before + 1, adapter.notified.get());

        // 停止中は通知せず、再開で通知する
        listView.pauseUpdate();
        assertTrue(adapter.statusListener.isBusy());
        // While paused, the request is held, and the count stays at before + 1.
        listView.notifyAdapter();
        assertEquals(before + 1, adapter.notified.get());
        // Resuming delivers the held update at once, with no looper idling, so the count becomes
        // before + 2.
        listView.updater.resumeUpdate();
        assertEquals(before + 2, adapter.notified.get());

        // 解放後はアダプタとの関連が切れる
        listView.release();
        assertEquals(null, adapter.statusListener);
    }
}
