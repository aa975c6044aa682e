package com.talbeza.bookreader;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.AbstractFixedLayoutContainer;
import com.talbeza.bookreader.container.AbstractReflowableEpubContainer;
import com.talbeza.bookreader.container.Container;
import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.PageProgressionDirection;
import com.talbeza.bookreader.container.SpineItemRef;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import jp.welvimex.android.chogazo.core.BookPager;
import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.mars.core.BookmarkReceiver;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.MarsView$2;
import jp.welvimex.android.mars.core.MarsView$4;
import jp.welvimex.android.mars.core.MarsView$5;
import jp.welvimex.android.mars.core.MarsView$7;
import jp.welvimex.android.mars.core.MarsView$9;
import jp.welvimex.android.mars.core.PageJumpListener;
import jp.welvimex.android.mars.core.SimpleViewerStateListener;
import jp.welvimex.android.mars.core.ViewerCore;
import jp.welvimex.android.mars.core.ViewerCore$23;
import jp.welvimex.android.mars.core.ViewerCore$24;
import jp.welvimex.android.mars.core.ViewerCore$26;
import jp.welvimex.android.mars.core.ViewerCore$27;
import jp.welvimex.android.mars.core.epub.PageProgression;

public class BookPageView extends FrameLayout {
  /** CGV 用のビュー */
  @Nullable
  private BookView mCgvView;

  private CustomViewListener mCustomViewListener;

  private @Nullable UriConverter mHighlightUriConverter;

  @Nullable
  private MarsView mMarsView;

  private @Nullable PageJumpUriConverter mPageJumpUriConverter;

  private ScrollIndicatorView mScrollIndicatorView;

  private @Nullable SpanFormatConverter mSpanFormatConverter;

  private @Nullable VideoViewProxy mVideoViewProxy;

  private final OnAnalysisListenerNotifier mOnAnalysisListenerNotifier = new OnAnalysisListenerNotifier();

  /** 解析中に受けた要求を解析後に実行するための予約 */
  private final Set<Runnable> mReservationsAfterAnalyzing =
      Collections.newSetFromMap(new ConcurrentHashMap<>());

  private final @NonNull LinkHighlightManager mLinkHighlightManager = new LinkHighlightManager(this);

  private boolean mFlickSwitchingEnabled = false;

  private PageChangingGesture mPageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;

  /** メタデータの mediaplayer に external が指定されているか */
  private boolean mIsEnableMediaPlayerByMetaData = false;

  /** 動画再生時に表示するロードビュー * */
  private @Nullable View mVideoLoadingView = null;

  private @NonNull TextHighlightSet mTextHighlightSet = new TextHighlightSet();

  /** 次回ブック表示時のキャッシュデータを埋め込みます * */
  private @Nullable String mCacheForNextOpen = null;

  private @Nullable AdvertisementManager mAdvertisementManager = null;

  public static class PageJumpUriConverter {
    private final UriConverter mConverter;

    public PageJumpUriConverter(
        @NonNull FileProvider fileProvider,
        @NonNull SpineItemRef[] spineItems,
        @NonNull XhtmlDocumentCache xhtmlDocumentCache) {
      mConverter = new UriConverter(fileProvider, spineItems, xhtmlDocumentCache);
    }

    public void cancel() {
      // Every request from this converter uses the same fixed id "id", so cancel() drops whatever
      // request is pending, not one chosen request.
      mConverter.cancelById("id");
    }

    public void close() {
      mConverter.close();
    }

    public void request(
        @NonNull UriConverter.Type type,
        @NonNull String uri,
        final @NonNull ResultCallback<String> callback) {
      UriConverter.RequestData[] data = {new UriConverter.RequestData("id", uri)};

      mConverter.request(
          type,
          data,
          false,
          new UriConverter.Callback() {
            @Override
            public void onConverted(@Nullable UriConverter.ResponseData[] responses) {
              // Only the first response is read. A null response array yields a null result.
              callback.accept(responses != null ? responses[0].mCfi : null);
            }
          });
    }
  }

  public static class PageJumpListenerImpl implements PageJumpListener {
    public @NonNull ResultCallback<Boolean> mCallback;

    public PageJumpListenerImpl(@NonNull ResultCallback<Boolean> callback) {
      mCallback = callback;
    }

    @Override
    public void onJumpToPageFinished(boolean suceeded) {
      accept(mCallback, suceeded);
    }
  }

  // ============================================================================================
  // ページ送り（Mars/CGV統合版)

  /**
   * ページ送りの方法を変更するためのAPI。 MARSとCGVとでの モード対応
   *
   * <ul>
   *   <li>1. フリックとスワイプ両対応
   *   <li>2. フリック
   *   <li>3. スワイプ
   *   <li>4. 無効
   * </ul>
   */
  public enum PageChangingGesture {
    FLICK_AND_SWIPE,

    FLICK,

    SWIPE,

    DISABLE;

  }

  /** 前のスパインアイテムを表示します。綴じ方向に応じて左右どちらのアイテムを表示するかを切り替えます。 */
  public void goPreviousSpineItem(@Nullable final ResultCallback<Boolean> callback) {
    if (mMarsView != null) {
      // A null callback becomes a null listener. Otherwise the callback is wrapped so the jump
      // result reaches it.
      PageJumpListener listener =
          callback == null ? null : new BookPageView.PageJumpListenerImpl(callback);
      mMarsView.a();
      if (mMarsView.f.p()) {
        ViewerCore core = mMarsView.f;
        core.e();
        int listenerId = core.k.b(listener);
        core.nativeShowRightItem(core.W, listenerId);
      } else {
        ViewerCore core = mMarsView.f;
        core.e();
        int listenerId = core.k.b(listener);
        core.nativeShowLeftItem(core.W, listenerId);
      }
    } else {
      // With no MARS view the jump is not attempted and false is reported.
      accept(callback, Boolean.FALSE);
    }
  }

  public boolean isAnalyzing() {
    return mOnAnalysisListenerNotifier.isAnalyzing();
  }

  /** ページ送りが有効化を取得 */
  @Deprecated
  public boolean isFlickPageChangeEnabled() {
    if (mMarsView != null) {
      return mMarsView.L != MarsView.PageChangingGesture.DISABLE;
    }

    // CGV の場合
    if (mCgvView != null) {
      // スクロール表示以外で flick 無効
      if (mCgvView.R != BookView.PageTransitionAnimation.SCROLL
          && mCgvView.S == BookView.PageChangingGesture.DISABLE) {
        return false;
      }
      return true;
    }
    // With no view open, the stored gesture setting decides.
    return mPageChangingGesture != PageChangingGesture.DISABLE;
  }

  public boolean isFlickSwitchingEnabled() {
    return mFlickSwitchingEnabled;
  }

  public boolean isPinching() {
    if (mMarsView != null) {
      return mMarsView.i.isInProgress();
    }
    if (mCgvView != null) {
      return mCgvView.i.isInProgress();
    }
    return false;
  }

  public boolean isSelecting() {
    if (mMarsView == null) {
      return false;
    }
    return mMarsView.q.a;
  }

  public void loadCacheData(@NonNull String cacheForNextOpen) {
    mCacheForNextOpen = cacheForNextOpen;
  }

  public void onDownloadFinished(@NonNull String removedFile) {
    if (mCgvView == null) {
      return;
    }

    BookPager pager = mCgvView.x;
    if (pager != null && !pager.h0()) {
      mCgvView.J(null);
      return;
    }

    String cgvUri = getCgvConnectedUriFromContentPath(removedFile);
    if (cgvUri == null) {
      return;
    }
    mCgvView.J(cgvUri);
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    mScrollIndicatorView.setViewSize(w, h);
    // Advertisement views are removed on every size change, and a new analysis is requested.
    if (mAdvertisementManager != null) {
      mAdvertisementManager.removeAllAdvertisementViews();
    }
    requestAnalysis(false);
  }

  public void onStart() {
    if (mCgvView != null) {
      mCgvView.onResume();
      List<BookView.PageStatus> pageStatus = mCgvView.k();
      if (pageStatus != null) {
        // Reset first so highlights from before the pause are not kept alongside the new ones.
        mLinkHighlightManager.reset();
        mLinkHighlightManager.updateLinkHighlightView(pageStatus, mCgvView.u());
      }
    }
  }

  public void onStop() {
    if (mCgvView != null) {
      mCgvView.onPause();
    }
    // Runs even when no CGV view exists, so internal media is paused for MARS books too.
    pauseInternalMediaIfNecessary();
  }

  public void openBook(@Nullable Container container, @Nullable Uri uri) {
    throwIfNotOnMainThread();
    // The current book is torn down before the null check, so openBook(null, ...) just closes the
    // open book and leaves the view empty.
    destroy();
    if (container == null) {
      return;
    }
    mOnAnalysisListenerNotifier.init();
    // Reset for every book so a previous book's mediaplayer metadata does not carry over.
    mIsEnableMediaPlayerByMetaData = false;
    if (container instanceof AbstractReflowableEpubContainer) {
      // Analysis is reported as started before the container is checked, so the broken-container
      // path below must send the matching finished(false).
      mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(true);
      AbstractReflowableEpubContainer epubContainer = (AbstractReflowableEpubContainer) container;
      int rootFileIndex = epubContainer.getRootFileIndex();
      EpubPublication publication = epubContainer.getPublication();
      // A negative root file index or a missing publication aborts the open with
      // EPUB_BROKEN_CONTAINER.
      if (rootFileIndex < 0 || publication == null) {
        onError(new ViewerError(ViewerError.ErrorType.EPUB_BROKEN_CONTAINER));
        mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(false);
        return;
      }
      if (epubContainer.getPublication() != null) {
        List<String> mediaPlayerProperties =
            epubContainer.getPublication().getAccessMetaProperties("mediaplayer");
        // Only the first "mediaplayer" value is checked, case-insensitively, against "external". A
        // missing or empty list leaves the flag false.
        if (mediaPlayerProperties != null && !mediaPlayerProperties.isEmpty()) {
          mIsEnableMediaPlayerByMetaData =
              mediaPlayerProperties.get(0).equalsIgnoreCase("external");
        }
      }
      mVideoViewProxy = new VideoViewProxy(getContext(), epubContainer);
      mVideoViewProxy.setCustomViewListener(mCustomViewListener);
      mVideoViewProxy.setLoadingViewProvider(
          new VideoViewProxy.LoadingViewProvider() {
            @Override
            public View getVideoLoadingProgressView() {
              // The field is read each time the proxy asks, so a loading view set after the book
              // is opened is still used.
              return mVideoLoadingView;
            }
          });

      // Only RIGHT_TO_LEFT is mapped. Every other direction, including an unset one, opens
      // left-to-right.
      PageProgression progression = PageProgression.LEFT_TO_RIGHT;
      if (epubContainer.getDefaultPageProgressionDirection()
          == PageProgressionDirection.RIGHT_TO_LEFT) {
        progression = PageProgression.RIGHT_TO_LEFT;
      }

      MarsView.InitialReference reference;
      if (uri != null) {
        try {
          reference = PageReference.newMarsReference(uri).toInitialReference();
        } catch (ViewerError e) {
          reference = MarsView.InitialReference.a();
          onError(e);
        }
      } else {
        reference = MarsView.InitialReference.a();
      }

      FileProvider provider = epubContainer.asFileProvider(getFileScrambleListener());
      SpineItemRef[] spineList = publication.getSpineList();
      // One cache of capacity 1048576 (1024 × 1024) is shared by the highlight, page-jump and
      // span-format converters created below.
      XhtmlDocumentCache cache = new XhtmlDocumentCache(1048576);
      mHighlightUriConverter = new UriConverter(provider, spineList, cache);
      mPageJumpUriConverter = new PageJumpUriConverter(provider, spineList, cache);
      mSpanFormatConverter = new SpanFormatConverter(provider, spineList, cache);

      MarsView view = initMarsView();
      int fileScrambleKey = getFileScrambleKey();
      int nonLinearSpineItemMode = epubContainer.getNonLinearSpineItemMode().ordinal();
      // The open listener is added to the core's listener list before the native open call is
      // made.
      MarsView$2 openListener = new MarsView$2(view, reference);
      view.f.b.add(openListener);
      ViewerCore core = view.f;
      int progressionOrdinal = progression.ordinal();
      core.e();
      core.nativeOpenContainerViaApi(
          core.W,
          provider,
          fileScrambleKey,
          rootFileIndex,
          progressionOrdinal,
          nonLinearSpineItemMode,
          core.o.getDisplayableLimitPage(),
          core.o.getFallbackPage());
    } else {
      // Any container that is neither reflowable EPUB nor fixed layout is rejected with
      // ClassCastException.
      if (!(container instanceof AbstractFixedLayoutContainer)) {
        throw new ClassCastException();
      }
      // The URI is normalized only on the fixed-layout path.
      openBook((AbstractFixedLayoutContainer) container, UriUtils.normalizeUri(uri));
    }
  }

  public void playWithCustomView(@NonNull Uri uri) {
    if (mVideoViewProxy != null) {
      mVideoViewProxy.play(uri.toString());
    }
  }

  /** 指定された ID のテキストハイライトを削除します */
  public void removeTextHighlights(
      @NonNull String[] ids, @Nullable ResultCallback<Boolean> callback) {
    // Without a MARS view nothing is removed, yet the callback still reports true.
    if (mMarsView == null) {
      if (callback != null) {
        callback.accept(true);
      }
      return;
    }

    boolean result = true;
    for (String id : ids) {
      // A null id makes the overall result false, but the remaining ids are still processed.
      if (id == null) {
        result = false;
        continue;
      }

      // キャッシングリストから削除する
      mTextHighlightSet.removeHighlight(id);

      // Any pending URI conversion for this highlight is cancelled so it cannot add the highlight
      // back.
      if (mHighlightUriConverter != null) {
        mHighlightUriConverter.cancelById(id);
      }

      MarsView marsView = mMarsView;
      // If R is false, the removal is queued on marsView.x instead of being applied now.
      if (marsView.R) {
        marsView.f.C(id);
        marsView.f.g();
      } else {
        marsView.x.add(new MarsView$9(marsView, id));
      }
    }
    if (callback != null) {
      callback.accept(result);
    }
  }

  public void requestAcsBookmark(@NonNull final ResultCallback<Uri> callback) {
    if (mMarsView != null) {
      BookmarkReceiver<String> receiver =
          new BookmarkReceiver<String>() {
            @Override
            public void onBookmarkReturned(String bookmark) {
              if (bookmark == null) {
                callback.accept(null);
              } else {
                callback.accept(Uri.parse(bookmark));
              }
            }
          };
      MarsView.ReadingPositionManager positionManager = mMarsView.r;
      // If the position is already available, the receiver is answered at once. Otherwise it is
      // queued until the position manager delivers.
      if (positionManager.b()) {
        receiver.onBookmarkReturned(positionManager.d.get(positionManager.e).a());
      } else {
        positionManager.a.a.add(receiver);
      }
    } else if (mCgvView != null) {
      int pageIndex = mCgvView.i();
      String bookmark = mCgvView.l(pageIndex);
      if (bookmark == null) {
        callback.accept(null);
      } else {
        callback.accept(Uri.parse(bookmark));
      }
    } else {
      callback.accept(null);
    }
  }

  public void requestAcsBookmarks(@NonNull final ResultCallback<Uri[]> callback) {
    if (mMarsView != null) {
      BookmarkReceiver<List<String>> receiver =
          new BookmarkReceiver<List<String>>() {
            @Override
            public void onBookmarkReturned(@Nullable List<String> bookmarks) {
              if (bookmarks == null) {
                callback.accept(null);
                return;
              }
              Uri[] uris = new Uri[bookmarks.size()];
              for (int i = 0; i < bookmarks.size(); i++) {
                uris[i] = Uri.parse(bookmarks.get(i));
              }
              callback.accept(uris);
            }
          };
      MarsView.ReadingPositionManager positionManager = mMarsView.r;
      if (positionManager.b()) {
        receiver.onBookmarkReturned(positionManager.a());
      } else {
        positionManager.a.b.add(receiver);
      }
    } else if (mCgvView != null) {
      List<Integer> pageIndexes = mCgvView.j();
      // Sorted in place so URIs come out in ascending page order.
      Collections.sort(pageIndexes);
      int size = pageIndexes.size();
      Uri[] uris = new Uri[size];
      for (int i = 0; i < size; i++) {
        String bookmark = mCgvView.l(pageIndexes.get(i));
        // Pages without a bookmark leave a null entry, so the array length always equals the
        // number of indexes.
        if (bookmark != null) {
          uris[i] = Uri.parse(bookmark);
        }
      }
      callback.accept(uris);
    } else {
      callback.accept(null);
    }
  }

  public void requestAnalysis() {
    requestAnalysis(true);
  }

  public void requestCurrentPageNumbers(@NonNull final ResultCallback<int[]> callback) {
    if (mMarsView != null) {
      int[] currentPageNumbers = getCurrentPageNumbers();
      // An empty page array is treated as not yet known, and the code waits for a state change as
      // it does for null.
      if (currentPageNumbers != null && currentPageNumbers.length > 0) {
        callback.accept(currentPageNumbers);
        return;
      }
      // ページ番号が確定するまで状態変化を待つ
      SimpleViewerStateListener stateListener =
          new SimpleViewerStateListener() {
            @Override
            public void onChangeViewerStates() {
              List<Integer> pageIndexes = mMarsView.k();
              if (pageIndexes != null) {
                int[] pageNumbers = convertPageNumbersFromIndexes(pageIndexes);
                callback.accept(pageNumbers);
                // The listener removes itself after the first non-null page list, so the callback
                // fires at most once from this path.
                mMarsView.f.b.remove(this);
              }
            }

            @Override
            public void onCriticalFailure() {
              if (mMarsView != null) {
                mMarsView.f.b.remove(this);
              }
              // A critical failure ends the wait with a null result.
              callback.accept(null);
            }
          };
      mMarsView.f.b.add(stateListener);
    } else if (isAnalyzing()) {
      mReservationsAfterAnalyzing.add(
          new Runnable() {
            @Override
            public void run() {
              callback.accept(getCurrentPageNumbers());
            }
          });
    } else {
      callback.accept(getCurrentPageNumbers());
    }
  }

  public void requestCurrentPageNumbersInSpineItem(@NonNull final ResultCallback<int[]> callback) {
    if (mMarsView != null) {
      List<Integer> pageIndexes = mMarsView.l();
      if (pageIndexes != null) {
        callback.accept(convertPageNumbersFromIndexes(pageIndexes, false));
        return;
      }
      // ページ番号が確定するまで状態変化を待つ
      SimpleViewerStateListener stateListener =
          new SimpleViewerStateListener() {
            @Override
            public void onChangeViewerStates() {
              List<Integer> indexes = mMarsView.l();
              if (indexes != null) {
                callback.accept(convertPageNumbersFromIndexes(indexes, false));
                mMarsView.f.b.remove(this);
              }
            }

            @Override
            public void onCriticalFailure() {
              if (mMarsView != null) {
                mMarsView.f.b.remove(this);
              }
              callback.accept(null);
            }
          };
      mMarsView.f.b.add(stateListener);
    } else {
      callback.accept(null);
    }
  }

  public void requestPageNumberAtReference(
      @NonNull Uri uri, @NonNull final ResultCallback<Integer> callback) {
    // -1 is the not-found value passed to the callback.
    Integer notFound = -1;
    if (mMarsView != null) {
      PageReference reference;
      try {
        reference = PageReference.newMarsReference(uri);
      } catch (ViewerError e) {
        callback.accept(notFound);
        return;
      }
      // ページ番号は 1 始まりで返す
      jp.welvimex.android.mars.core.ResultCallback<Integer> marsCallback =
          new jp.welvimex.android.mars.core.ResultCallback<Integer>() {
            @Override
            public void accept(@NonNull Integer pageIndex) {
              // A negative index means not found and is passed on as -1. Otherwise the index
              // becomes 1-based, so index 0 yields page 1.
              if (pageIndex.intValue() < 0) {
                callback.accept(-1);
              } else {
                callback.accept(pageIndex.intValue() + 1);
              }
            }
          };
      // 参照の種類ごとにページ番号を問い合わせる
      switch (reference.getUriType().ordinal()) {
        case 0:
          {
            MarsView marsView = mMarsView;
            String target = reference.getReference();
            if (!marsView.R) {
              marsView.x.add(new MarsView$7(marsView, target, marsCallback));
            } else {
              ViewerCore core = marsView.f;
              int notifierId = ViewerCore.NavigationPointNotifier.a(core.u, marsCallback);
              ViewerCore$26 task = new ViewerCore$26(core, notifierId, target);
              core.t.post(new ViewerCore$27(core, task));
            }
            break;
          }
        case 1:
          {
            MarsView marsView = mMarsView;
            String target = reference.getReference();
            if (!marsView.R) {
              marsView.x.add(new MarsView$4(marsView, target, marsCallback));
            } else {
              ViewerCore core = marsView.f;
              int notifierId = ViewerCore.NavigationPointNotifier.a(core.u, marsCallback);
              ViewerCore$23 task = new ViewerCore$23(core, notifierId, target);
              core.t.post(new ViewerCore$27(core, task));
            }
            break;
          }
        case 2:
          {
            MarsView marsView = mMarsView;
            String target = reference.getReference();
            if (!marsView.R) {
              marsView.x.add(new MarsView$5(marsView, target, marsCallback));
            } else {
              ViewerCore core = marsView.f;
              int notifierId = ViewerCore.NavigationPointNotifier.a(core.u, marsCallback);
              ViewerCore$24 task = new ViewerCore$24(core, notifierId, target);
              core.t.post(new ViewerCore$27(core, task));
            }
            break;
          }
        case 3:
          // This reference type is resolved by spine index plus character count. The next type
          // uses the same call with offset 0.
          mMarsView.y(reference.getSpineIndex(), reference.getCharCount(), marsCallback);
          break;
        case 4:
          mMarsView.y(reference.getSpineIndex(), 0, marsCallback);
          break;
        // This reference type has no page lookup and always answers not found.
        case 5:
          callback.accept(notFound);
          break;
        default:
          throw new RuntimeException();
      }
      return;
    }
    if (mCgvView != null) {
      int pageIndexAtCgvReference = getPageIndexAtCgvReference(uri);
      if (pageIndexAtCgvReference >= 0) {
        // CGV page indexes are also returned 1-based.
        callback.accept(pageIndexAtCgvReference + 1);
        return;
      }
    }
    // Reached when there is no view, or when the CGV reference has no page.
    callback.accept(notFound);
  }
}
