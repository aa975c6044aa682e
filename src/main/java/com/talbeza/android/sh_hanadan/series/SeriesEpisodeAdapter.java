/*
 * Binds series episodes to rows that show a title, a subtitle, a free badge and a cover, and keeps
 * cover bitmaps only for rows on screen. getView fills a new or recycled row. When the row is in
 * the preload window around anchorPosition, getView calls updateImageVisibility. That method loads
 * the cover when the row is visible, either through the CoverImageView or through LoadImageTask
 * using a URL tag, and recycles the bitmap when the row is not. Every cover view is kept in
 * coverImageViews so that clear can recycle all bitmaps. Row clicks call SeriesScreenActivity, so
 * the context must be that activity.
 */
package com.talbeza.android.sh_hanadan.series;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.store.view.CoverImageView;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;

import java.util.ArrayList;
import java.util.List;

public class SeriesEpisodeAdapter extends ArrayAdapter<WorksInfo.EpisodeData> {
    
    public LayoutInflater layoutInflater;
    public int itemLayoutResId;
    public List<CoverImageView> coverImageViews = null;
    public List<WorksInfo.EpisodeData> episodes = null;
    /**
     * Content ids checked through SeriesUtils.containsFreeId, both for the free badge and for
     * whether a click opens the free id directly.
     */
    public List<String> downloadableIds = null;
    /**
     * Ids of episodes already read. When this is null or empty, getView skips the read-background
     * check. Ids are matched by substring, not by equality.
     */
    public List<String> readEpisodeIds = null;
    /**
     * How many rows beyond the anchor still get their covers updated; set in the constructor to
     * one more than the number of rows that fit on screen.
     */
    public int preloadCount = 0;
    /**
     * -1 means no anchor, so every bound row's cover is updated. Otherwise only rows in the
     * preload window are updated.
     */
    public int anchorPosition = -1;
    public final int thumbnailHeight;
    /**
     * The whole display in pixels with its origin at 0,0; each cover's global visible rect is
     * tested against it.
     */
    public Rect screenRect = null;
    /**
     * When true, the preload window covers positions after the anchor; when false, positions
     * before it.
     */
    public boolean reverseOrder = false;

    public SeriesEpisodeAdapter(Context context, int textViewResourceId, List<WorksInfo.EpisodeData> objects, List<String> downloadableIds) {
        super(context, textViewResourceId, objects);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemLayoutResId = textViewResourceId;
        episodes = objects;
        this.downloadableIds = downloadableIds;
        coverImageViews = new ArrayList<CoverImageView>();
        Point size = new Point();
        // The display size comes from the activity's window manager, so a context that is not an
        // Activity makes this cast throw.
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        screenRect = new Rect();
        screenRect.set(0, 0, size.x, size.y);
        float scale = context.getResources().getDisplayMetrics().density;
        // Converts 62 dp to pixels with rounding. For example, density 3.0 gives 186.5, which is
        // truncated to 186.
        thumbnailHeight = (int) (62 * scale + 0.5f);
        // For example, a 1920-pixel-tall screen with 186-pixel rows gives 1920 / 186 = 10, plus 1
        // = 11.
        preloadCount = screenRect.height() / thumbnailHeight + 1; // 画面下に余裕を持たせる
    }
    
    // 引数のImageViewをViewPortの範囲に応じて画像取得 or 画像・タグ解放を行う
    public static void updateImageVisibility(CoverImageView imageView, Rect screenRect, int thumbnailHeight) {
        Rect imageRect = new Rect();
        imageView.getGlobalVisibleRect(imageRect);
        if (screenRect.contains(imageRect)) {
            // A load starts only when nothing is shown yet, so calls for a row that already shows
            // its cover do nothing.
            if (imageView.getDrawable() == null) {
                if (imageView.contentsItem != null) {
                    imageView.loadCover();
                }else {
                    String imageUrl = (String) imageView.getTag(R.id.hadanan_image_url);
                    if (imageUrl != null) {
                        // The URL tag is cleared before the task starts, so another call during
                        // the download does not start a second task. LoadImageTask puts the URL
                        // back when it succeeds.
                        imageView.setTag(R.id.hadanan_image_url, null);
                        // A null width makes LoadImageTask use the view's current width, while
                        // thumbnailHeight fixes the height.
                        new LoadImageTask(imageView, null, thumbnailHeight).execute(imageUrl);
                    }
                }
            }
        } else {
            if (imageView.getDrawable() != null) {
                // Only a bitmap held in the data tag is recycled; the drawable is detached in
                // either case.
                Bitmap image = (Bitmap) imageView.getTag(R.id.hadanan_image_data);
                if (image != null) {
                    image.recycle();
                    imageView.setTag(R.id.hadanan_image_data, null);
                }
                imageView.setImageBitmap(null);
                imageView.setImageDrawable(null);
            }
        }
    }
    
    @Override
    public void clear() {
        super.clear();

        for (ImageView coverImageView : coverImageViews) {
            Bitmap image = (Bitmap) coverImageView.getTag(R.id.hadanan_image_data);
            // The URL tag is cleared only together with a stored bitmap. Every view still loses
            // its drawable, and the tracking list is emptied after the loop.
            if (image != null) {
                image.recycle();
                coverImageView.setTag(R.id.hadanan_image_data, null);
                coverImageView.setTag(R.id.hadanan_image_url, null);
            }
            coverImageView.setImageDrawable(null);
        }
        coverImageViews.clear();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SeriesEpisodeListItemView listItemView;
        // episodes is the list given to the ArrayAdapter, so position indexes it directly. A null
        // entry gives a row with only the downloadable list set and no click handler.
        final WorksInfo.EpisodeData episode = episodes.get(position);

        // A row is inflated only when no convertView is given. A recycled convertView has its old
        // cover and read background released, and every row is then filled and given its click handler.
        if (convertView == null) {
            listItemView = (SeriesEpisodeListItemView) layoutInflater.inflate(itemLayoutResId, null);
        } else {
            listItemView = (SeriesEpisodeListItemView) convertView;
            Bitmap oldImage = (Bitmap) listItemView.coverImage.getTag(R.id.hadanan_image_data);
            if (oldImage != null) {
                oldImage.recycle();
                listItemView.coverImage.setTag(R.id.hadanan_image_data, null);
            }
            listItemView.coverImage.setImageDrawable(null);
            // Clearing contentsItem and the URL tag stops a recycled row from reloading the
            // previous episode's cover.
            listItemView.coverImage.contentsItem = null;
            listItemView.coverImage.setTag(R.id.hadanan_image_url, null);
            listItemView.itemBackground.setBackground(null);
        }
        {
            listItemView.setDownloadableList(downloadableIds);
            if (episode != null) {
                listItemView.volumeView.setText(episode.volumeTitle);
                listItemView.introView.setText(episode.subtitle);
                listItemView.freeIcon.setVisibility(View.GONE);
                // With an online item, the CoverImageView loads its own cover. Otherwise the
                // episode's image URL is kept in a tag for updateImageVisibility to fetch.
                MGOnlineContentsListItem contentsItem = MGContentsManager.getOnlineItem(episode.contentId);
                if (contentsItem != null) {
                    listItemView.coverImage.setAnimationEnabled(true);
                    listItemView.coverImage.contentsItem = contentsItem;
                } else {
                    listItemView.coverImage.setTag(R.id.hadanan_image_url, episode.imageUrl);
                }
                // The badge shows when the price is 0 or when the episode's free id is
                // downloadable; either test alone is enough.
                if (episode.price == 0) {
                    listItemView.freeIcon.setVisibility(View.VISIBLE);
                }
                if (SeriesUtils.containsFreeId(listItemView.downloadableList, episode.contentId)) {
                    listItemView.freeIcon.setVisibility(View.VISIBLE);
                }
                // アンカー位置が未設定、または先読み範囲内の場合はカバー画像を更新する
                if ((anchorPosition == -1) || ((reverseOrder && anchorPosition <= position && position <= anchorPosition + preloadCount) || (!reverseOrder && anchorPosition - preloadCount <= position && position <= anchorPosition))) {
                    updateImageVisibility(listItemView.coverImage, screenRect, thumbnailHeight);
                    // Once the last row is bound inside the window, the anchor is cleared, and
                    // every later bind updates its cover whatever its position.
                    if (position == episodes.size() - 1) //リストの終端に達したところでフラグを折ろう。
                    {
                        anchorPosition = -1;
                    }
                }
                // Recycled rows reuse their cover view, so this check keeps each view in the list
                // only once.
                if (!coverImageViews.contains(listItemView.coverImage)) {
                    coverImageViews.add(listItemView.coverImage);
                }
                final SeriesEpisodeListItemView clickedItem = listItemView;
                // A new handler is set on every bind so that it captures this position's episode
                // and row.
                listItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks are ignored while a purchase is running or a viewer is starting.
                        if (((SeriesScreenActivity)getContext()).isPurchasing || StoreUtils.isViewerStarting()) {
                            return;
                        }
                        String freeId = SeriesUtils.toFreeId(episode.contentId);
                        ((SeriesScreenActivity)getContext()).checkPpvRights();
                        MGDatabaseManager dbManager = ((SeriesScreenActivity) getContext()).databaseManager;
                        String canceledContentId = ViewerUtil.getCanceledPpvContentId(dbManager);
                        // A stored canceled pay-per-view content id comes first: it is reopened in
                        // the background with its saved rights type, which must parse as an
                        // integer. Otherwise a downloadable free id starts the viewer directly,
                        // and any other episode goes to the billing confirmation.
                        if (canceledContentId != null) {
                            int purchaseRightsType = Integer.valueOf(ViewerUtil.getCanceledPpvRights(dbManager));
                            // The free id is used when it is in the downloadable list; otherwise
                            // the plain content id is used.
                            final String contentId = (SeriesUtils.containsFreeId(downloadableIds, episode.contentId)) ? freeId : episode.contentId;
                            final int rightsType = purchaseRightsType;
                            ((SeriesScreenActivity)getContext()).openEpisodeInBackground(canceledContentId, contentId, null, rightsType, episode, clickedItem, -2);
                        } else if (SeriesUtils.containsFreeId(downloadableIds, episode.contentId)) {
                            ((SeriesScreenActivity)getContext()).prepareToStartViewer2(freeId, -2);
                        } else {
                            ((SeriesScreenActivity)getContext()).prepareBillingConfirmMessage(null, episode, clickedItem);
                        }
                    }
                });
            }
        }
        // 既読のエピソードは背景を切り替える
        if (episode != null && readEpisodeIds != null && readEpisodeIds.size() > 0) {
            // isRead stays false unless a read id matches, so an unmatched row keeps no read
            // background.
            boolean isRead = false;
            for (String read : readEpisodeIds) {
                // A content id containing SHSA_MG is never marked read; the loop stops at once for
                // it.
                if (episode.contentId.contains("SHSA_MG")) {
                    break;
                }
                // Uses the last 11 characters of the content id and looks for them anywhere in
                // each read id; a content id shorter than 11 characters makes substring throw.
                String episodeNo = episode.contentId.substring(episode.contentId.length() - 11);
                if (read.contains(episodeNo)) {
                    isRead = true;
                    break;
                }
            }
            // Only read rows get a background here; a recycled row had its old one dropped above.
            if (isRead) {
                listItemView.itemBackground.setBackground(listItemView.getResources().getDrawable(R.drawable.series_screen_already_read_episode_selector));
            }
        }
        return listItemView;
    }

}
