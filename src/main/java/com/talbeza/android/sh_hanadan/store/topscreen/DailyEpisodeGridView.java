/*
 * Lays out the top screen's daily episodes as a grid of cover cells and wires the grid's buttons.
 * refreshEpisodes needs rootLayout, section, storeTopView and databaseManager set by outside code.
 * It picks the not-free button image from the current work id token, then rebuilds the grid,
 * choosing a column, span and row for each index from the episode count. Each cell's cover and
 * view are added to StoreTopView's shared lists. Taps go through the three listener classes, which
 * read the work id token from databaseManager and start other activities.
 */
package com.talbeza.android.sh_hanadan.store.topscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.episode.DailyEpisodeSelectActivity;
import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.series.SeriesScreenActivity;
import com.talbeza.android.sh_hanadan.store.screen.StoreTopView;
import com.talbeza.android.sh_hanadan.store.view.CoverImageView;

import java.util.List;

/**
 * トップ画面のデイリーエピソードを表すクラスです。
 */
public class DailyEpisodeGridView extends LinearLayout {

    public StoreTopView storeTopView;

    /**
     * Must contain daily_episode_grid; refreshEpisodes does nothing while it is null.
     */
    public LinearLayout rootLayout;
    public ImageView notFreeButton;
    /**
     * Read both for the button image and by every listener. When null, the image step logs and
     * skips, but the listeners dereference it.
     */
    public MGDatabaseManager databaseManager = null;
    /**
     * Taken from the first episode's extraCount on each non-empty refresh. OpenSeriesClickListener
     * sends it as KEY_FOCUSED_EPISODE.
     */
    public int focusedEpisode;
    /**
     * When null, refreshEpisodes stops after updating the button image and leaves the grid
     * untouched.
     */
    public SectionItem section;
    public GridLayout gridLayout;
    public ImageView extraImage;

    /**
     * Kept apart from the view's own context, which is the application context. Listeners need
     * this one to be an Activity to start screens.
     */
    public Context context = null;
    public final LayoutInflater inflater;

    public DailyEpisodeGridView(final Context context) {
        super(context.getApplicationContext());
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public DailyEpisodeGridView(final Context context, final AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 「NOT 無料」ボタンの画像を作品に合わせて変更します
     */
    private void changeImageOfNotFreeButton() {
        if ((notFreeButton == null) || (databaseManager == null)) {
            Log.e("PUBLIS", "DailyEpisodeGridView::changeImageOfNotFreeButton() mNotFreeButton or mDbmgr is null.");
            return;
        }

        String workIdToken = databaseManager.getWorkIdToken();

        if (workIdToken == null) {
            Log.e("PUBLIS", "DailyEpisodeGridView::changeImageOfNotFreeButton() work id is null.");
            // A missing token falls back to the same image as an unmatched token.
            notFreeButton.setImageDrawable(getResources().getDrawable(R.drawable.top_zengo_hanadan));
        } else if (workIdToken.equals("MAINICHI_IBARANOKANMURI_COLOR") || workIdToken.equals("MAINICHI_IBARANOKANMURI_MONO")) {
            notFreeButton.setImageDrawable(getResources().getDrawable(R.drawable.top_zengo_ibara));
        } else if (workIdToken.equals("MAINICHI_TORATOOOKAMI_COLOR") || workIdToken.equals("MAINICHI_TORATOOOKAMI_MONO")) {
            notFreeButton.setImageDrawable(getResources().getDrawable(R.drawable.top_zengo_torato));
        } else if (workIdToken.equals("MAINICHI_CATSTREET_COLOR") || workIdToken.equals("MAINICHI_CATSTREET_MONO")) {
            notFreeButton.setImageDrawable(getResources().getDrawable(R.drawable.top_zengo_cat));
        } else if (workIdToken.equals("MAINICHI_MATSURISPECIAL_COLOR") || workIdToken.equals("MAINICHI_MATSURISPECIAL_MONO")) {
            notFreeButton.setImageDrawable(getResources().getDrawable(R.drawable.top_zengo_matsuri));
        } else if (workIdToken.equals("MAINICHI_HANAYORIDANGO_COLOR") || workIdToken.equals("MAINICHI_HANAYORIDANGO_MONO")) {
            notFreeButton.setImageDrawable(getResources().getDrawable(R.drawable.top_zengo_hanadan));
        } else {
            notFreeButton.setImageDrawable(getResources().getDrawable(R.drawable.top_zengo_hanadan));
        }
    }

    public void refreshEpisodes(final List<MGOnlineContentsListItem> episodes) {

        if (rootLayout == null) {
            return;
        }

        // The button image is updated even when the episode list turns out to be empty below.
        changeImageOfNotFreeButton();

        gridLayout = (GridLayout)rootLayout.findViewById(R.id.daily_episode_grid);

        // A null or empty list keeps the previous cells, because removeAllViews runs only after
        // this check.
        if ((section == null) || (episodes == null) || (episodes.isEmpty())) {
            return;
        }

        focusedEpisode = episodes.get(0).limitsForSecondaryItems;
        // Only the grid is cleared; the StoreTopView lists are appended to again on every refresh.
        gridLayout.removeAllViews();
        int size = episodes.size();
        int rowCounter = 0;

        for (int i = 0; i < size; i++) {
            DailyEpisodeGridChild child = new DailyEpisodeGridChild(context.getApplicationContext());

            MGOnlineContentsListItem item = episodes.get(i);

            // トップページのデイリーエピソードを表示する際は画像キャッシュしないようにする
            if (item.customImage != null) {
                item.customImage.cacheEnabled = false;
            }

            GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams();
            int columnSpan;
            // With 4, 6 or 8 episodes the first and last cells span both columns and the rest take
            // one. For 6 the spans are 2,1,1,1,1,2.
            if ((size == 4) || (size == 6) || (size == 8)) {
                if ((i != 0) && (i != size - 1)) {
                    columnSpan = 1;
                } else {
                    // wideに
                    columnSpan = 2;
                }
            } else if ((size == 5 || size == 7) && (i != 0) && (i != size - 1) && (i != size - 2)) {
                columnSpan = 1;
            } else {
                columnSpan = 2;
            }
            int column;
            // Even non-zero indexes go right and odd ones left, so single cells pair up as
            // odd-left, even-right. For 6 episodes the columns are 0,0,1,0,1,0.
            if (size == 1 || size == 2 || size == 3 || (i == size - 1)) {
                column = 0;
            } else if ((i % 2 == 0) && (i != 0)) {
                column = 1;
            } else {
                column = 0;
            }
            int row;
            // For 1 to 3 episodes each cell gets its own row. Larger counts share rows through
            // rowCounter.
            if (size == 1 || size == 2 || size == 3) {
                row = i;
            } else {
                row = rowCounter;
            }

            // rowCounter rises after each even index and after the second-to-last. For 6 the rows
            // are 0,1,1,2,2,3; for 5 they are 0,1,1,2,3, so the two trailing wide cells get a row
            // each.
            if (size != 1 && size != 2 && size != 3 && (i != size -1)) {

                if (i % 2 == 0) {
                    rowCounter++;
                } else if (i == size - 2) {
                    rowCounter++;
                }
            }

            // i列columnSpanで表示
            gridLayoutParams.columnSpec = GridLayout.spec(column, columnSpan);
            gridLayoutParams.rowSpec = GridLayout.spec(row, 1);
            boolean wide = (columnSpan == 2) ? false : true;

            View view = child.inflater.inflate(R.layout.daily_episode_grid_child, null);
            CoverImageView wideCoverImage = (CoverImageView)view.findViewById(R.id.daily_episode_image);
            CoverImageView smallCoverImage = (CoverImageView)view.findViewById(R.id.daily_episode_image2);

            // A single-column cell shows daily_episode_image and hides daily_episode_image2; a
            // two-column cell does the reverse.
            if (wide) {
                child.coverImage = wideCoverImage;
                smallCoverImage.setVisibility(View.GONE);
            } else {
                child.coverImage = smallCoverImage;
                wideCoverImage.setVisibility(View.GONE);
            }

            child.item = item;
            child.summary = (TextView)view.findViewById(R.id.daily_episode_summary);

            child.summary.setText(item.getTitle());
            // A null or empty title collapses the summary so only the cover remains.
            if ((item.getTitle() == null) || (item.getTitle().length() == 0)) {
                child.summary.setVisibility(View.GONE);
            }
            item.getCoverUrl();
            if (child.coverImage != null) {
                storeTopView.imageViews.add(child.coverImage);
            }
            // The whole cell view takes the tap, unlike banner cells where only the image does.
            view.setOnClickListener(new EpisodeCellClickListener(this, item));

            // Two-column cells pass 304 and single cells pass 160 to layoutSectionItem, along with
            // the fixed 95.
            final float wideImageSize = 304F;
            final float smallImageSize = 160F;
            float imageSize;
            StoreTopView.enumViewPosition viewPosition;
            if (columnSpan == 2) {
                viewPosition = StoreTopView.enumViewPosition.middle;
                imageSize = wideImageSize;
            } else {
                if (column == 0) {
                    viewPosition = StoreTopView.enumViewPosition.left;
                } else {
                    viewPosition = StoreTopView.enumViewPosition.right;
                }
                imageSize = smallImageSize;
            }

            float density = context.getResources().getDisplayMetrics().density;
            // 8 dp rounded to whole pixels: 16 px at density 2.0.
            gridLayoutParams.bottomMargin = (int)(8 * density + 0.5f);

            view.setLayoutParams(gridLayoutParams);

            TopUtils.layoutSectionItem(context.getApplicationContext(), view, viewPosition, 95F, imageSize);

            if(child.coverImage != null) {
                child.coverImage.setAnimationEnabled(true);
                child.coverImage.contentsItem = child.item;
                child.coverImage.loadCover();
            }

            // 「新」マークの表示
            if (i == 0) {
                View newLabel = view.findViewById(R.id.daily_episode_tag);
                newLabel.setVisibility(View.VISIBLE);
            }

            gridLayout.addView(view);

            // The effect position matches the column choice, so wide cells register as middle.
            storeTopView.effectViewSets.add(new StoreTopView.EffectViewSet(view, viewPosition));
        }

    }

    /**
     * Opens SeriesScreenActivity for the current work, passing the token with "MAINICHI_" removed,
     * so MAINICHI_CATSTREET_COLOR becomes CATSTREET_COLOR. Tokens without that prefix do nothing.
     * The grid's context is cast to Activity without a check, so it must be one.
     */
    public static class OpenSeriesClickListener implements View.OnClickListener {
        public final DailyEpisodeGridView gridView;

        public OpenSeriesClickListener(final DailyEpisodeGridView gridView) {
            this.gridView = gridView;
        }

        @Override
        public void onClick(final View view) {
            final Activity activity = (Activity) this.gridView.context;
            final String workIdToken = this.gridView.databaseManager.getWorkIdToken();
            if (workIdToken != null && workIdToken.startsWith("MAINICHI_")) {
                final String replace = workIdToken.replace("MAINICHI_", "");
                final Intent intent = new Intent();
                intent.setClass(activity, SeriesScreenActivity.class);
                intent.putExtra("KEY_WORK_ID_TOKEN", replace);
                // focusedEpisode holds whatever the last non-empty refresh read from the first
                // episode, or 0 before any refresh.
                intent.putExtra("KEY_FOCUSED_EPISODE", this.gridView.focusedEpisode);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Opens the same series-change fragment as the bottom menu's series button, and only when the
     * grid's context is an Activity.
     */
    public static class ChangeSeriesClickListener implements View.OnClickListener {
        public final DailyEpisodeGridView gridView;

        public ChangeSeriesClickListener(final DailyEpisodeGridView gridView) {
            this.gridView = gridView;
        }

        @Override
        public void onClick(final View view) {
            if (this.gridView.context instanceof Activity) {
                final Intent intent = new Intent(this.gridView.context, DailyEpisodeSelectActivity.class);
                intent.putExtra("KEY_ADD_FRAGMENT", DailyEpisodeSelectActivity.FragmentKind.SERIES_CHANGE);
                ((Activity) this.gridView.context).startActivity(intent);
            }
        }
    }

    /**
     * Starts the episode viewer for one cell's item through MainActivity's managers, tagged with
     * the current work id token.
     */
    public static class EpisodeCellClickListener implements View.OnClickListener {
        public final DailyEpisodeGridView gridView;

        public final MGOnlineContentsListItem item;

        public EpisodeCellClickListener(final DailyEpisodeGridView gridView, final MGOnlineContentsListItem item) {
            this.gridView = gridView;
            this.item = item;
        }

        @Override
        public void onClick(final View view) {
            if (this.gridView.context instanceof Activity) {
                final String workIdToken = this.gridView.databaseManager.getWorkIdToken();
                // Both preferences are written before the viewer starts, and they are still
                // written when storeTopView has no mainActivity and no viewer opens.
                this.gridView.databaseManager.savePreferenceString("opening_series", workIdToken);
                this.gridView.databaseManager.savePreferenceString("start_read_daily_read", "start_read_daily_read");
                final StoreTopView storeTopView = this.gridView.storeTopView;
                final MGOnlineContentsListItem item = this.item;
                final MainActivity mainActivity = storeTopView.mainActivity;
                if (mainActivity != null) {
                    mainActivity.episodeViewerStarter.startViewer(mainActivity.databaseManager, mainActivity.purchaseContentsManager, mainActivity.syncManager, mainActivity.fileManager, mainActivity.downloadServiceManager, mainActivity.downloadManager, item, -1, workIdToken);
                }
            }
        }
    }
}
