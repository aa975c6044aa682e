/*
 * Shows a grid of wallpaper thumbnails, switches to a full-size preview when a cell is tapped, and
 * sets the chosen image as the device wallpaper. Image data comes from a WallpaperViewInterface
 * provider by index; setWallpaperViewInterface and setWallpaperCount must be called before the
 * grid draws or a cell is tapped. Thumbnails are decoded when a cell is drawn and cached in the
 * adapter's bitmaps array, guarded by bitmapLock. A tap stores selectedIndex and fades in the
 * preview, and the button runs a WallpaperSetTask in the background that scales that image to the
 * wallpaper size. The task then returns to the grid and clears setTask.
 */
package com.talbeza.android.sh_hanadan.wallpaper;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.util.BitmapUtils;
import com.talbeza.android.util.ImageViewUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * The layout holds three areas (grid list, preview image and set button) whose visibility
 * showLayout toggles; currentLayoutId records whether the list or the preview is current.
 */
public class WallpaperView extends LinearLayout {
	
	// 複数回呼び出された場合のためのタスク実行フラグ
	public WallpaperTask setTask;
	
	public static final int DEFAULT_VALUE = 0;
	
	// 画面幅
	public int screenWidth;
	
	// 縮小壁紙幅
	public int thumbnailWidth;
	
	// View
	public View listLayout;
	/**
	 * The preview fades in over the list and fades out again, so both areas are visible together
	 * while the 250 ms fades run.
	 */
	public View wallpaperLayout;
	/**
	 * Holds the set-wallpaper button; it is revealed only after the preview fade-in ends and is
	 * hidden before the preview fades out.
	 */
	public View buttonLayout;
	public GridView gridView;
	public ImageView previewImage;
	
	// Views ID
	public int currentLayoutId;
	
	// getViewとAsyncTaskの両方から壁紙Bitmapにアクセスするためlock用Objectを用意
	public final Object bitmapLock = new Object();
	
	// AsyncTaskの両方からアクセスするため、インデックスを退避
	public int selectedIndex;
	
	// アクセサ
	public WallpaperViewInterface wallpaperProvider;
	/**
	 * Created in initViews with preload false, so thumbnails are decoded synchronously in getView
	 * and its loadTask is not started.
	 */
	public ImageAdapter adapter;
	
	public static enum FIT_TYPE {
		FIT_START,
		FIT_END,
	};
	
	/**
	 * Callers open the same index twice and pass both streams to a single decode call; a null
	 * return from either open method is treated as failure.
	 */
	public interface WallpaperViewInterface {
		public InputStream openFullStream(int wallpaperIndex);
		public InputStream openThumbnailStream(int wallpaperIndex);
	}
	
	public WallpaperView(Context context) {
		super(context);
		initViews();
	}
	
	public WallpaperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	// 初期化
	public final void initViews() {
		
		// レイアウトセットアップ
	    LayoutInflater inflater = (LayoutInflater) getContext()
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated without a parent and then added with FILL_PARENT size and weight 1, so the
	    // inflated root fills this layout.
	    View view = inflater.inflate(R.layout.wallpaper_view, null);
	    addView(view, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
	    
	    // ディスプレイサイズを取得
	    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		int screenHeight = wm.getDefaultDisplay().getHeight();
		
		// For a 480 px wide screen this gives a 320 px decode limit for thumbnails, twice the 160
		// px cell width that getView computes.
		thumbnailWidth = screenWidth * 2 / 3;
		
		// View IDの取得
		listLayout = findViewById(R.id.wallpaper_view_list_layout);
		wallpaperLayout = findViewById(R.id.wallpaper_view_wallpaper_view_layout);
		buttonLayout = findViewById(R.id.wallpaper_view_wallpaper_view_button_layout);
		
		// 一覧
		gridView = (GridView) findViewById(R.id.wallpaper_view_list);
		adapter = new ImageAdapter(getContext() , false);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);
		// The grid is the starting screen, so a showLayout call for the list does nothing until a
		// preview has been shown.
		currentLayoutId = R.id.wallpaper_view_list_layout;
		
		// プレビュー
		previewImage = (ImageView) findViewById(R.id.wallpaper_view_wallpaper_view_image);
		Button button = (Button) findViewById(R.id.wallpaper_view_wallpaper_view_button);
		button.setText(R.string.set_wallpaper);
		button.setOnClickListener(setClickListener);
	}
	
	// マネージャ設定
	public void setManager(
			MGFileManager fileManager, MGContentsManager contentsManager){
	}
	
	// 表示枚数セット
	public void setWallpaperCount(int wallpaperCount){
		// Replacing the array discards every cached thumbnail; count and the array length must
		// stay equal because getView indexes bitmaps by position.
		adapter.count = wallpaperCount;
		adapter.bitmaps = new Bitmap[wallpaperCount];
		adapter.notifyDataSetChanged();
	}
	
	// accessorセット
	public void setWallpaperViewInterface(WallpaperViewInterface provider){
		// Must be set before any cell is drawn or tapped, because getView, loadBitmap and the
		// click listener call the provider without a null check.
		wallpaperProvider = provider;
	}
	
	// 壁紙一覧と壁紙プレビュー画面の表示切替
	public final void showLayout(int viewId) {
		
		// すでに表示画面と同じ場合は何もしない
		if (currentLayoutId == viewId ){
			// A repeated request for the current screen returns here without starting any
			// animation.
			return;
		}
		
		// Any id other than the preview id is treated as a request for the list.
		if (viewId == R.id.wallpaper_view_wallpaper_view_layout) {
			// 壁紙一覧->プレビューの切替
			
			// 壁紙プレビュー画面表示
			final Animation animation =  new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(250);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					// The list stays visible under the fading preview and is hidden only once the
					// fade has ended.
					listLayout.setVisibility(View.INVISIBLE);
					buttonLayout.setVisibility(View.VISIBLE);
					buttonLayout.startAnimation(AnimationUtils.loadAnimation( getContext(), R.anim.option_panel_enter ));
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {
					// The button is hidden while the preview fades in and appears afterwards
					// through its own enter animation.
					buttonLayout.setVisibility(View.INVISIBLE);
				}
				
			});
			
			wallpaperLayout.setVisibility(View.VISIBLE);
			wallpaperLayout.startAnimation(animation);
			
			// 現在の表示画面を更新
			currentLayoutId = R.id.wallpaper_view_wallpaper_view_layout;
			
		} else {
			// 壁紙一覧画面に切替
			final Animation hiddenAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.option_panel_exit);
			hiddenAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					buttonLayout.setVisibility(View.INVISIBLE);
					
					// 壁紙プレビュー画面は次第に透明にして消す
					final Animation fadeOutAnimation =  new AlphaAnimation(1.0f, 0.0f);
					fadeOutAnimation.setDuration(250);
					fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							wallpaperLayout.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {}

						@Override
						public void onAnimationStart(Animation animation) {}
						
					});
					
					// The list is made visible first so it shows through as the preview fades out;
					// the preview becomes INVISIBLE only when that fade ends.
					listLayout.setVisibility(View.VISIBLE);
					wallpaperLayout.startAnimation(fadeOutAnimation);
					
					// 現在の表示画面を更新
					currentLayoutId = R.id.wallpaper_view_list_layout;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationStart(Animation animation) { }
			});
			// Until this exit animation ends currentLayoutId still names the preview, so calls
			// asking for the list during that time are not skipped by the early return.
			buttonLayout.startAnimation(hiddenAnimation);
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		// Runs when the view leaves its window; the preview's drawable is also set to null so this
		// view no longer references the decoded preview bitmap.
		ImageViewUtil.releaseImageViews((ViewGroup) listLayout);
		ImageViewUtil.releaseImageViews((ViewGroup) wallpaperLayout);
		previewImage.setImageDrawable(null);
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
  	    // Back on the preview returns to the list and consumes the key; on the list, or for any
  	    // other key, handling falls through to the superclass.
  	    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
	    	if (currentLayoutId != R.id.wallpaper_view_list_layout) {
	    		showLayout(R.id.wallpaper_view_list_layout);
	    		return true;
	    	}
  	    }
		return super.onKeyDown(keyCode, event);
	}
	
	public final View.OnClickListener setClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// タスク実行中フラグがnullでない場合、既にタスクが実行されている
			if (setTask != null) {
				return;
			}
			
			// WallpaperTask.onPostExecute sets setTask back to null, and until then further taps
			// return at the check above.
			setTask = new WallpaperSetTask();
			setTask.execute();
		}
	};
	
	// 一覧から壁紙を選んだ場合にプレビュー表示へ切り替え
	public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			
			// WallpaperSetTask reads this index later on its background thread, so it names the
			// image last tapped in the grid.
			selectedIndex = position;
			
			// フルデコードするためストリームを開く
			InputStream is = wallpaperProvider.openFullStream(selectedIndex);
			
			// Streamを二つ使うため、もう一度開く
			InputStream ais = wallpaperProvider.openFullStream(selectedIndex);
			
			// Both streams are needed; if either failed to open nothing is decoded, the view stays
			// on the grid, and the stream that did open is closed.
			if (is != null && ais != null) {
				// The preview is decoded with screenWidth as its width limit, so it is not held at
				// a larger size than the screen.
				Bitmap bitmap = BitmapUtils.decodeStreamWithMaxSize(is, ais, screenWidth);
				
				previewImage.setImageBitmap(bitmap);
				// FIT_CENTER shows the whole image inside the preview area, scaled with its aspect
				// ratio kept.
				previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
				showLayout(R.id.wallpaper_view_wallpaper_view_layout);
			} else {
				// 開けなかったストリームはcloseする
				if (is != null) {
					try  {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if (ais != null) {
					try  {
						ais.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	// 壁紙表示用アダプタ
	// プリロード有効時はAsyncTaskで壁紙のローディングを行う。
	public class ImageAdapter extends BaseAdapter {
		public final LayoutInflater inflater;
		public int count = 0;
		public final Context context;
		/**
		 * Indexed by grid position; a null slot means not loaded yet or failed to load. Reads and
		 * writes go through bitmapLock because loadTask writes slots from its worker thread.
		 */
		public Bitmap[] bitmaps; // 取得したものはcachedしておく
		public final boolean preloadEnabled;
		
		@SuppressWarnings("unused")
		public ImageAdapter(Context context, boolean preload) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			preloadEnabled = preload;
			// Field initializers run before the constructor body, so loadTask already exists here
			// when preloading is requested.
			if (preloadEnabled) {
				loadTask.execute();
			}
		}
		
		// サムネイルBitmapを取得して返す
		public final Bitmap loadBitmap(int index) {
			
			// デコードするためInputStreamを開く
			InputStream is = wallpaperProvider.openThumbnailStream(index);
			
			// Streamを二つ使うため、もう一度開く
			InputStream ais = wallpaperProvider.openThumbnailStream(index);
			
			// Returns a thumbnail decoded with thumbnailWidth as its width limit, or null when
			// either stream failed to open, after closing the one that did.
			if (is != null && ais != null) {
				return BitmapUtils.decodeStreamWithMaxSize(is, ais, thumbnailWidth);
			} else {
				// 開けなかったストリームはcloseする
				if (is != null) {
					try  {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if (ais != null) {
					try  {
						ais.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			return null;
		}
		
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Grid items are identified only by position; getItemId returns the position itself.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			
			ImageView imageView;
			
			// Only newly inflated cells get their size set; recycled cells keep the layout params
			// they already carry.
			if (convertView == null) {
				
				// inflate
				view = inflater.inflate(R.layout.wallpaper_item, null);
				
				// セルサイズをセット
				int cellWidth  = screenWidth / 3;
				// For a 480 px screen the cell is 160 px wide and (int)(160 × 0.85333333) = 136 px
				// high.
				int cellHeight = (int) (cellWidth * 0.85333333f);
				// Width is FILL_PARENT so the grid column decides it; only the height is fixed.
				view.setLayoutParams(new AbsListView.LayoutParams(
						 LayoutParams.FILL_PARENT, cellHeight));
				imageView = (ImageView) view.findViewById(R.id.wallpaper_item_img);
			} else {
				view = convertView;
				imageView = (ImageView) view.findViewById(R.id.wallpaper_item_img);
			}
			
			Bitmap bitmap;
			// The slot is read under the lock because loadTask may be writing it at the same
			// moment.
			synchronized (bitmapLock) {
				bitmap = bitmaps[position];
			}
			
			// bitmapが未設定の場合は、先にLoadingアイコンを表示し、loadTaskで後から読み込む
			if (bitmap == null && preloadEnabled) {
				// With preloading on, an empty slot shows the stretched loading image until
				// loadTask's progress update redraws the grid.
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageResource(R.drawable.loading);
			} else {
				// Without preloading, a position is decoded here on the UI thread the first time
				// it is drawn and cached; a failed load stores null, so that position is decoded
				// again on each later draw.
				if (bitmap == null) {
					// loadTaskが無効かつbitmap未取得の場合
					synchronized (bitmapLock) {
						bitmaps[position] = loadBitmap(position);
						bitmap = bitmaps[position];
					}
				}
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageBitmap(bitmap);
			}
	        
			return view;
		}
		
		// 壁紙読み込み
		public AsyncTask<Void, Void, Long> loadTask = new AsyncTask<Void, Void, Long>() {
			public Long computeBitmaps() {
				// Bounds come from count as read while the task runs; progress is published after
				// every index, whether or not its decode succeeded, so the grid refreshes once per
				// thumbnail.
				for (int i = 0 ; i < count ; i++) {
					Bitmap bitmap = loadBitmap(i);
					if (bitmap != null) {
						synchronized (bitmapLock){
							bitmaps[i] = bitmap;
						}
					}
					publishProgress();	// UI層に最新の壁紙読み込み状況を通知する。
				}
				return 0L;
			}
			
			public void refreshAdapter() {
				WallpaperView.this.adapter.notifyDataSetChanged();
			}
			
			public void refreshAdapterProgress() {
				WallpaperView.this.adapter.notifyDataSetChanged();
			}
			
			@Override
			public Long doInBackground(Void... params){
				// Runs on a worker thread, while onProgressUpdate and onPostExecute run on the UI
				// thread, where notifyDataSetChanged may be called.
				return computeBitmaps();
			}
			
			@Override
			public void onProgressUpdate(Void... values) {
				refreshAdapterProgress();
			}
			
			@Override
			public void onPostExecute(Long result) {
				refreshAdapter();
			}
		};
	}
	
	/**
	 * プログレス表示と完了通知を共通化した壁紙処理タスクの基底クラス
	 */
	public abstract class WallpaperTask extends AsyncTask<Void, Void, Long> {
		
		/**
		 * doInBackground returns one of these two values; onPostExecute compares the result with
		 * successResult to choose the toast.
		 */
		public final Long successResult = 0L;
		public final Long failResult = -1L;
		
		public ProgressDialog progressDialog;
		
		/**
		 * Subclasses must set these message ids when constructed, because onPreExecute reads
		 * progressMessageId as soon as execute is called.
		 */
		public int progressMessageId;
		public int successMessageId;
		public int failMessageId;
		
		public abstract Long doInBackground(Void... params) ;
		
		@Override
		public final void onPreExecute() {
			progressDialog = MGDialogManager.createProgressDialog(getContext());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getContext().getString(progressMessageId));
			// Not cancelable, so the spinner stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		public void onPostExecute(Long result) {
			// After the dialog closes, the view returns to the grid whatever the result, shows the
			// matching toast, then clears setTask so another set can start.
			progressDialog.dismiss();
			
			// プレビュー画面から一覧画面に戻る
			showLayout(R.id.wallpaper_view_list_layout);
			
			// 完了メッセージ表示
			if (result == successResult) {
				Toast.makeText(getContext(), successMessageId, Toast.LENGTH_SHORT).show();;
			} else {
				Toast.makeText(getContext(), failMessageId, Toast.LENGTH_SHORT).show();
			}
			
			// タスク完了
			setTask = null;
		}
		
		// Rect fit to Rect
		// 縮小か拡大か判断するため、BitmapFactory.Optionsを用いて読み取った幅・高さが分かっている前提で
		// FIT_END 画面サイズbitmapに合わせてscaleをfitさせる(filledArea表示用)
		// FIT_START bitmapを画面サイズにfitさせる(全体表示用)
		public final void computeFitRects(int w1, int h1, int w2, int h2, Rect r1, Rect r2, FIT_TYPE fit_type) {
			// Ratios are height over width; w1, h1 size the target canvas and w2, h2 the source
			// image, r1 receives the source rectangle and r2 the target rectangle, in the order
			// drawBitmap takes them.
			float ratioLHS = (float)h1 / (float)w1;
			float ratioRHS = (float)h2 / (float)w2;
			
			// FIT_START keeps the whole image and places it centred inside the target: for a
			// 960x800 target and a 600x800 image, rh = 800/800 × 600 = 600, so r2 spans x 180 to
			// 780 over the full height.
			if (fit_type == FIT_TYPE.FIT_START) {
				// 描画元Rect r1の座標指定
				r1.top    = 0;
				r1.left   = 0;
				r1.bottom = h2;
				r1.right  = w2;

				if (ratioLHS < ratioRHS) {

					int rh = (int)((float)h1 / (float)h2 * (float)w2);
					int center_x = w1 / 2;

					// 描画先
					r2.top    = 0;
					r2.left   = center_x - rh / 2;
					r2.bottom = h1;
					r2.right  = center_x + rh / 2;
				} else {

					// Here the image is relatively wider, so it spans the full target width and is
					// centred vertically with height rw.
					int rw = (int)((float)w1 / (float)w2 * (float)h2);
					int center_y = h1 / 2;
					// 描画先
					r2.top    = center_y - rw / 2;
					r2.left   = 0;
					r2.bottom = center_y + rw / 2;
					r2.right  = w1;
				}
			} else {

				// 描画先
				r2.top    = 0;
				// FIT_END fills the whole target and crops the source around its centre to the
				// target's aspect ratio.
				r2.left   = 0;
				r2.bottom = h1;
				r2.right  = w1;

				// Example: 480x800 target, 800x800 image; ratio = 1, rh = 400, center_x = 240, so
				// r1 spans source columns 160 to 640, a 480 wide strip centred in the image.
				if (ratioLHS > ratioRHS) { 	// 縦長画面に対し、幅方向にはみ出す場合

					float ratio = (float)h1 / (float)h2;

					int rh = (int)((float)w2 * ratio / 2.0f);
					int center_x = w1 / 2;

					// 描画元
					r1.top    = 0;
					r1.left   = (int)(((float)rh - (float)center_x) / ratio);
					r1.bottom = h2;
					r1.right  = (int)(((float)rh + (float)center_x) / ratio);
				} else { // 横長画面に対し、縦方向にはみ出す場合

					// Example: 960x800 target, 600x800 image; ratio = 1.6, rw = 640, center_y =
					// 400, so r1 spans source rows 150 to 650, and 600x500 scaled by 1.6 gives
					// exactly 960x800.
					float ratio = (float)w1 / (float)w2;

					int rw = (int)((float)h2 * ratio / 2.0f);
					int center_y = h1 / 2;

					// 描画元
					r1.top    = (int)(((float)rw - (float)center_y) / ratio);
					r1.left   = 0;
					r1.bottom = (int)(((float)rw + (float)center_y) / ratio);
					r1.right  = w2;
				}
			}
		}
	}
	
	/**
	 * 選択中の壁紙画像をデバイスの壁紙に設定するためのクラス
	 */
	public class WallpaperSetTask extends WallpaperTask {
		{
			// The instance initializer runs during construction, before execute calls
			// onPreExecute, which reads these ids.
			progressMessageId = R.string.wallpaper_setting_progress;
			successMessageId = R.string.wallpaper_setting_done_success;
			failMessageId = R.string.wallpaper_setting_done_fail;
		}
		
		@Override
		public Long doInBackground(Void... unused) {
			
			WallpaperManager wm = WallpaperManager.getInstance(getContext());
			Bitmap bitmap = null;
			
			// Opened first only to read the image bounds; a null stream skips all decoding and the
			// task ends with failResult.
			InputStream is = wallpaperProvider.openFullStream(selectedIndex);
			if (is != null) {
				// 端末に画像をセットするには時間がかかる処理であるため事前にGCを走らせる
				System.gc();
				
				// 端末のデフォルトサイズを取得
				int declaredWidth  = wm.getDesiredMinimumWidth();
				int declaredHeight = wm.getDesiredMinimumHeight();
				// When the manager reports no desired size, the display is used instead, with
				// double its width: a 480x800 display gives a 960x800 target.
				if (declaredHeight <= 0 || declaredWidth <= 0) {
					WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
					Display disp = windowManager.getDefaultDisplay();
					declaredHeight = disp.getHeight();
					declaredWidth = disp.getWidth() * 2;
				}
				
				// BitmapFactory.Optionsで画像の縦・横のピクセル幅を取得する
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
				// allocated, but the stream is consumed, which is why the image is reopened below
				// for the real decode.
				options.inJustDecodeBounds = true;
				options.inScaled = false;
				BitmapFactory.decodeStream(is, null, options);
				
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A failure to close this bounds-only stream ends the task as a failure.
					return failResult;
				}

			    int bitmapWidth = options.outWidth;
			    int bitmapHeight = options.outHeight;
			    
			    // OutOfMemoryでcrashさせないためtry .. catch
			    try {
			    	// Bitmapにデコードする
					BitmapFactory.Options optionsBmp = new BitmapFactory.Options();
					optionsBmp.inScaled = false;
					// RGB_565 uses two bytes per pixel and has no alpha; a 960x800 target then
					// takes 1,536,000 bytes.
					optionsBmp.inPreferredConfig = Bitmap.Config.RGB_565;
					
					// An image already at the target size is decoded as is; any other size is
					// decoded in full and redrawn scaled onto a new target-sized bitmap.
					if (bitmapWidth == declaredWidth && bitmapHeight == declaredHeight) {
						// 宣言サイズと画像のサイズが等しい場合はデコードのみ
						is = wallpaperProvider.openFullStream(selectedIndex);
						
						if (is != null) {
							// A null decode here leaves bitmap null, which ends in failResult
							// below.
							bitmap = BitmapFactory.decodeStream(is, null, optionsBmp);
							
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else {
						is = wallpaperProvider.openFullStream(selectedIndex);
						
						if (is != null) {
							Bitmap bitmapDecoded = BitmapFactory.decodeStream(is, null, optionsBmp);
							
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							if (bitmapDecoded == null) {
								return failResult;
							}
							
							// Canvasを利用してBitmapを宣言サイズに合わせて伸張させる
							Bitmap bitmapResized = Bitmap.createBitmap(
									declaredWidth, declaredHeight, Bitmap.Config.RGB_565);

							Canvas canvas = new Canvas();
							canvas.setBitmap(bitmapResized);
							canvas.drawColor(0);
							
							Rect rectLHS = new Rect(0,0,0,0);
							Rect rectRHS = new Rect(0,0,0,0);
							// With FIT_END, rectLHS is the centred crop inside the decoded image
							// and rectRHS the whole target, so the crop is scaled to fill the
							// target without empty borders.
							computeFitRects(declaredWidth, declaredHeight,
									bitmapWidth, bitmapHeight, rectLHS, rectRHS, FIT_TYPE.FIT_END);
							Paint paint = new Paint();
							// Filtering smooths the scaled pixels instead of using
							// nearest-neighbour sampling.
							paint.setFilterBitmap(true);
							
							// 宣言サイズに合わせて描画
							canvas.drawBitmap(bitmapDecoded, rectLHS, rectRHS, paint);
							
							// The full-size decode is freed as soon as the resized copy has been
							// drawn, since only the copy is used from here on.
							bitmapDecoded.recycle();
							bitmap = bitmapResized;
						}
					}
				} catch (OutOfMemoryError e) {
					// An OutOfMemoryError raised before bitmap is assigned leaves it null, so the
					// task reports failResult below.
					if (is != null) {
						try {
							is.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
					System.gc();
					e.printStackTrace();
				}
			}
			
			if (bitmap == null) {
				return failResult;
			} else {
				try {
					// setBitmap can throw IOException; the finally block recycles the bitmap on
					// both the success path and the failure path.
					WallpaperManager.getInstance(getContext()).setBitmap(bitmap);
					return successResult;
				} catch (IOException e) {
					return failResult;
				} finally {
					bitmap.recycle();
				}
			}
		}
	}
	
}
