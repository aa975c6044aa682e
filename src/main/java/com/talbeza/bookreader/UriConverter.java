/*
 * Converts DOM-position URIs and span-format range URIs into ePub CFI range strings on a
 * background dispatcher, then reports the results on the main thread. request wraps a batch in a
 * RequestImpl and adds it to LinkBlockingQueueUriHandler, which both queues it and records it as
 * current. DispatcherImpl converts each entry, sorting by data so that entries for the same file
 * are handled one after another, and loads documents through the shared cache. It then posts a
 * Runnable that removes the request from the current list and builds one ResponseData per entry.
 * cancelById marks an id in the current requests, while cancelAll and close stop whole requests.
 */
package com.talbeza.bookreader;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.SpineItemRef;
import com.talbeza.bookreader.container.cfi.CfiParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.ramen.Dispatcher;
import jp.welvimex.android.ramen.Request;

import org.xmlpull.v1.XmlPullParserException;

public class UriConverter {
  /**
   * URI の種類を示します。
   */
  public enum Type {
    /**
     * DOM テキスト位置 URI を示します。
     */
    DOM_POSITION,
    /**
     * span 形式の範囲 URI を示します。
     */
    SPAN_FORMAT
  }

  /**
   * 変換結果の状態です。
   */
  public enum Status {
    /**
     * URI の種別が正しく、正常に変換された場合
     */
    CONVERTED,
    /**
     * 変換不要な ePub CFI をそのまま返した場合
     */
    UNCONVERTED,
    /**
     * 変換に失敗した場合
     */
    FAILED,
    /**
     * 変換をキャンセルした場合
     */
    CANCELLED
  }

  /**
   * 変換リクエストの個別の結果です。（非同期）
   */
  public static class ResponseData {
    /**
     * リクエスト側から指定された id をそのまま保持します。
     */
    public final String mId;

    /**
     * 変換後の ePub CFI です。
     * 変換失敗、取り消しされた場合は Null を返します。
     */
    @Nullable
    public final String mCfi;

    public final Status mStatus;

    private ResponseData(@NonNull String id, @Nullable String cfi, @NonNull Status status) {
      // Enforces that a CFI is present exactly when the status is CONVERTED or UNCONVERTED, so
      // readers can rely on the status alone.
      if (cfi == null && (status == Status.CONVERTED || status == Status.UNCONVERTED) ||
          cfi != null && (status == Status.FAILED || status == Status.CANCELLED))
        throw new IllegalArgumentException();
      mId = id;
      mCfi = cfi;
      mStatus = status;
    }
  }

  /**
   * 変換リクエストの個別のデータです。
   */
  public static class RequestData {
    /**
     * ResponseData を一意に識別する文字列です。
     */
    public final String mId;

    /**
     * 変換対象の ePub CFI または DOM テキスト位置 URI または span 形式の範囲 URI です。
     */
    public final String mData;

    /**
     * リクエストデータのコンストラクタです。
     *  @param id ResponseData を一意に識別する文字列
     *  @param data 変換対象の ePub CFI または DOM テキスト位置 URI または span 形式の範囲 URI
     */
    public RequestData(@NonNull String id, @NonNull String data) {
      mId = id;
      mData = data;
    }
  }

  /**
   * DOM テキスト範囲 URI と span 形式の範囲 URI を変換して ePub CFI にします。
   */
  private final FileProvider mFileProvider;
  private final SpineItemRef[] mSpineItemRefs;
  private final XhtmlDocumentCache mXhtmlDocumentCache;
  /**
   * Bound to the main looper, so the normal result and error callbacks are delivered on the main
   * thread, unlike the null callbacks from cancelAll.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private final LinkBlockingQueueUriHandler mRequestQueue;
  @NonNull private final Dispatcher<?> mDispatcher;
  /**
   * Set only by close and read by the worker in execute before it starts work.
   */
  private boolean mIsClosed;

  private static final Comparator<RequestData> REQUEST_DATA_COMPARATOR =
      new Comparator<RequestData>() {
        @Override
        public int compare(RequestData left, RequestData right) {
          // Note: 同一ファイルへのアクセスを連続的に行いファイルアクセスの負荷を低減するため、
          // URI 文字列でソートして同じファイルの URI を連続的にならべます。
          return left.mData.compareTo(right.mData);
        }
      };

  /**
   * 指定の id について、保留中または実行中の URI 変換をキャンセルします。コールバックは発呼され、その id の結果はキャンセル扱いになります。
   */
  public void cancelById(@NonNull String cancelId) {
    // Works only on requests still in the current list, whether queued or running. The conversion
    // still runs, but in the posted result each entry with this id gets a null CFI and the status
    // CANCELLED.
    mRequestQueue.setCancelId(cancelId);
  }

  /**
   * 保留中および実行中の変換リクエストをすべてキャンセルします。各リクエストのコールバックには null が通知されます。
   */
  public void cancelAll() {
    // Callbacks receive null right away on the calling thread. Because each request is marked
    // cancelled first, the later posted result or error Runnable returns without calling back a
    // second time.
    mRequestQueue.cancelCurrentRequests();
    // Queued requests are also in the current list, since add records both. They were already
    // cancelled above, and clearing the queue keeps the worker from converting them.
    mRequestQueue.clear();
  }

  public void close() {
    // Setting the flag first makes any request the worker dequeues later return early from
    // execute, with no callback.
    mIsClosed = true;
    cancelAll();
    mDispatcher.quit();
    mXhtmlDocumentCache.clear();
  }

  /**
   * 指定の ID に対して URI を変換し、結果をコールバックで通知します。
   * validateEpubCfi を true に指定すると ePub CFI の範囲がファイルに存在するかを検証し、存在しない場合は失敗扱いになります。
   */
  public void request(@NonNull final Type type,
                      @NonNull final RequestData[] datas,
                      final boolean validateEpubCfi,
                      @NonNull final Callback callback) {
    // The overridden add records the request as current before queueing it, so cancelAll and
    // cancelById can reach it while it is still waiting.
    mRequestQueue.add(new RequestImpl(type, datas, validateEpubCfi, callback));
  }

  /**
   * URI 変換の結果を通知するコールバックのインタフェースです。
   */
  public interface Callback {
    /**
     * 変換が終わるとこのコールバックが通知されます。
     * エラーやリクエスト全体のキャンセルの場合は null が渡されます。
     */
    void onConverted(@Nullable ResponseData[] responses);
  }

  public UriConverter(@NonNull FileProvider fileProvider,
                      @NonNull SpineItemRef[] spineItemRefs,
                      @NonNull XhtmlDocumentCache xhtmlDocumentCache) {
    mFileProvider = fileProvider;
    mSpineItemRefs = spineItemRefs;
    mXhtmlDocumentCache = xhtmlDocumentCache;
    mRequestQueue = new LinkBlockingQueueUriHandler();
    mDispatcher = new DispatcherImpl(mRequestQueue);
    // The dispatcher starts in the constructor and keeps running until close calls quit.
    mDispatcher.start();
  }

  /**
   * インスタンスのリクエスト処理です。Ramen の Request というライブラリを利用しスレッド実行されます。
   */
  public class RequestImpl extends Request {

    @NonNull public final Type mType;
    @NonNull public final RequestData[] mRequestData;
    @NonNull public final Callback mCallback;
    /**
     * Filled by cancelById through the queue's setCancelId and read in the posted Runnable when
     * the per-entry statuses are built.
     */
    @NonNull public final HashSet<String> mCancelledIds = new HashSet<>();
    public final boolean mValidateEpubCfi;

    public RequestImpl(@NonNull Type type,
                       @NonNull RequestData[] datas,
                       boolean validateEpubCfi,
                       @NonNull Callback callback) {
      mType = type;
      mRequestData = datas;
      mCallback = callback;
      mValidateEpubCfi = validateEpubCfi;
    }

    public void setCancelledId(@NonNull String cancelId) {
      mCancelledIds.add(cancelId);
    }

    @Override
    public void onError(@NonNull Throwable e) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          // メインスレッドで呼び出される
          mRequestQueue.removeCurrentRequest(RequestImpl.this);
          // A request cancelled through cancelAll has already received null.
          if (RequestImpl.this.isCancelled()) return;
          mCallback.onConverted(null);
        }
      });
    }
  }

  /**
   * キューのリクエストを別スレッドで変換し、結果をメインスレッドで通知します。
   */
  public class DispatcherImpl extends Dispatcher<RequestImpl> {

    public DispatcherImpl(@NonNull BlockingQueue<RequestImpl> highlightQueue) {
      super(highlightQueue, 10);
    }

    @Override
    public void execute(@NonNull final RequestImpl request) {
      // Note: Ramenによりスレッド実行されます
      if (mIsClosed) return;
      String[] cfis;
      switch (request.mType) {
        case DOM_POSITION:
          cfis = convertDomPositionUris(request.mRequestData, request.mValidateEpubCfi);
          break;
        case SPAN_FORMAT:
          cfis = convertSpanFormatUris(request.mRequestData, request.mValidateEpubCfi);
          break;
        default:
          throw new IllegalStateException();
      }
      // Copied into a final local so the anonymous Runnable can capture it. Each slot matches the
      // same index in request.mRequestData.
      final String[] cfisLocal = cfis;
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          // UI スレッドで呼び出される
          mRequestQueue.removeCurrentRequest(request);
          // A request cancelled by cancelAll has already been given null, so it must not get
          // results now.
          if (request.isCancelled()) return;
          ResponseData data[] = new ResponseData[cfisLocal.length];
          for (int i = 0; i < cfisLocal.length; i++) {
            String id = request.mRequestData[i].mId;
            boolean isCancelled = request.mCancelledIds.contains(id);
            String cfi = isCancelled ? null : cfisLocal[i];
            Status status;
            if (cfi != null) {
              // A non-null result is CONVERTED if the input was a URI of the requested type, and
              // UNCONVERTED if it was an ePub CFI passed through unchanged.
              status = needsConvert(request.mType, request.mRequestData[i].mData)
                  ? Status.CONVERTED : Status.UNCONVERTED;
            } else {
              // For example, if ids "a" and "b" were requested and cancelById("b") was called,
              // then "b" gets CANCELLED even if its conversion succeeded, and any other null
              // result is FAILED.
              status = isCancelled ? Status.CANCELLED : Status.FAILED;
            }
            data[i] = new ResponseData(id, cfi, status);
          }
          request.mCallback.onConverted(data);
        }
      });
    }

    @NonNull
    private String[] convertDomPositionUris(@NonNull RequestData[] data,
                                            boolean validateEpubCfi) {
      // メインスレッド以外で呼び出される
      RequestData[] sorted = Arrays.copyOf(data, data.length);
      // Sorting a copy keeps the caller's array order. indexOf, which compares by identity, maps
      // each sorted element back to its original slot, so the results line up with the input.
      Arrays.sort(sorted, REQUEST_DATA_COMPARATOR);
      String[] cfis = new String[data.length];
      for (RequestData element : sorted) {
        int index = indexOf(data, element);
        // Input that is not a DOM-position URI is accepted only as a syntactically valid ePub CFI,
        // and also checked against the file when validation is on. Anything else leaves its slot
        // null, which is reported as FAILED.
        if (!KoboUriHelper.isDomPosition(element.mData)) {
          if (CfiParser.isEpubCfi(element.mData) &&
              (!validateEpubCfi || isCfiRangeExistsInFile(element.mData))) {
            // ePub CFI の場合は構文のみチェックし、変換せずにそのまま返します
            // validateEpubCfi が true なら isCfiRangeExistsInFile() で実在も確認します
            cfis[index] = element.mData;
          }
        } else {
          DomPositionUri uri = DomPositionUri.create(element.mData);
          // A URI that fails to parse, or a conversion that fails, leaves the slot null.
          if (uri != null) cfis[index] = convert(uri);
        }
      }
      return cfis;
    }

    @NonNull
    private String[] convertSpanFormatUris(@NonNull RequestData[] data, boolean validateEpubCfi) {
      // メインスレッド以外で呼び出される
      RequestData[] sorted = Arrays.copyOf(data, data.length);
      Arrays.sort(sorted, REQUEST_DATA_COMPARATOR);
      String[] cfis = new String[data.length];
      for (RequestData element : sorted) {
        int index = indexOf(data, element);
        // Same rule as the DOM-position path: input that is not span format passes through only if
        // it is a CFI, and validated CFIs must also exist in the file.
        if (!KoboUriHelper.isSpanFormat(element.mData)) {
          if (CfiParser.isEpubCfi(element.mData) &&
              (!validateEpubCfi || isCfiRangeExistsInFile(element.mData))) {
            // ePub CFI の場合は構文のみチェックし、変換せずにそのまま返します
            // validateEpubCfi が true なら isCfiRangeExistsInFile() で実在も確認します
            cfis[index] = element.mData;
          }
        } else {
          SpanFormatUri uri = SpanFormatUri.create(element.mData);
          if (uri != null) cfis[index] = convert(uri);
        }
      }
      return cfis;
    }

    /**
     * ePub CFI で指定される範囲が ePub ファイルに実在するか検査します。
     * ePub CFI の一項目でもおかしな場合は false が返されます。
     */
    private boolean isCfiRangeExistsInFile(@NonNull String epubCfi) {
      int cfiIndex;
      ArrayList<String> rangeCfis = CfiParser.splitCfiRange(epubCfi);
      // The CFI must split into exactly three parts, and its spine index must fall within
      // mSpineItemRefs. Otherwise it is reported as missing.
      if (rangeCfis.size() != 3 ||
          (cfiIndex = CfiParser.getSpineIndex(epubCfi)) < 0 ||
          cfiIndex >= UriConverter.this.mSpineItemRefs.length) {
        return false;
      }
      String path = mSpineItemRefs[cfiIndex].getManifestItem().getPath();
      XhtmlDocument document = loadXhtmlDocument(path);
      if (document == null) return false;

      String rangeStart = rangeCfis.get(0);
      String rangeEnd = rangeCfis.get(1);
      String rangeCfi = rangeCfis.get(2);
      // The first part is the shared parent path, and the second and third are joined to it to
      // locate the start and end nodes, as in ePub CFI range syntax.
      XhtmlDocument.Node startNode = document.getEpubCfiNode(rangeStart + rangeEnd);
      XhtmlDocument.Node endNode = document.getEpubCfiNode(rangeStart + rangeCfi);
      if (startNode == null || endNode == null) return false;

      // The offset is the text after the last ":", so "/1:5" gives 5. A part without ":" gives an
      // empty string, which fails parseInt and returns false.
      String rangeStartIndex = StringUtils.substringAfterLast(rangeEnd, ":", "");
      String rangeEndIndex = StringUtils.substringAfterLast(rangeCfi, ":", "");
      int startOffset;
      int endOffset;
      try {
        startOffset = Integer.parseInt(rangeStartIndex);
        endOffset = Integer.parseInt(rangeEndIndex);
      } catch (NumberFormatException e) {
          return false;
      }

      return XhtmlDocument.isValidRange(startNode, startOffset, endNode, endOffset);
    }

    @Nullable
    private String convert(@NonNull DomPositionUri uri) {
      XhtmlDocument document = loadXhtmlDocument(uri.path);
      if (document == null) return null;
      // KoboUriHelper.findNode resolves each URI position in the parsed document. If either node
      // cannot be found, the conversion fails.
      XhtmlDocument.Node startNode = KoboUriHelper.findNode(document, uri.start);
      XhtmlDocument.Node endNode = KoboUriHelper.findNode(document, uri.end);
      if (startNode == null || endNode == null) return null;
      return makeCfi(uri.path, startNode, uri.start.offset, endNode, uri.end.offset);
    }

    @Nullable
    private String convert(@NonNull SpanFormatUri uri) {
      XhtmlDocument document = loadXhtmlDocument(uri.path);
      if (document == null) return null;
      // Span nodes are looked up by their ids.
      XhtmlDocument.Node startNode = document.getKoboSpanNode(uri.start.id);
      XhtmlDocument.Node endNode = document.getKoboSpanNode(uri.end.id);
      if (startNode == null || endNode == null) return null;
      // The character indexes from the URI are applied to the nodes returned by findText(0), not
      // to the span elements themselves.
      XhtmlDocument.Node start = startNode.findText(0);
      XhtmlDocument.Node end = endNode.findText(0);
      if (start == null || end == null) return null;
      return makeCfi(uri.path, start, uri.start.index, end, uri.end.index);
    }
  }

  /** パスに対応するスパインの CFI インデックスを取得します。見つからない場合は -1 を返します。 */
  private int getCfiIndex(@NonNull String path) {
    for (SpineItemRef item : mSpineItemRefs) {
      // Returns the CFI index of the first spine item whose manifest path matches exactly.
      if (item.getManifestItem().getPath().equals(path)) return item.getCfiIndex();
    }
    return -1;
  }

  /**
   * 同じファイルを２回以上読み込む可能性も考慮して ePub コンテンツ中の XML を読み込みます。
   *
   * @param path ファイルの絶対パス
   */
  @Nullable
  private XhtmlDocument loadXhtmlDocument(@NonNull String path) {
    // A cache hit avoids parsing again. Only successful parses are stored, so a failed path is
    // tried again on the next call.
    XhtmlDocument document = mXhtmlDocumentCache.get(path);
    if (document != null) return document;
    try {
      document = XhtmlDocument.parse(mFileProvider, path);
    } catch (IOException | XmlPullParserException | RuntimeException e) {
      // 解析中の例外はすべて読み込み失敗として扱う
      return null;
    }
    mXhtmlDocumentCache.put(path, document);
    return document;
  }

  @Nullable
  private String makeCfi(@NonNull String path,
                         @NonNull XhtmlDocument.Node startNode, int startOffset,
                         @NonNull XhtmlDocument.Node endNode, int endOffset) {
    // The range is built inside the document first. A null result, or a path that is not in the
    // spine, gives a null CFI and a FAILED entry.
    String cfi = XhtmlDocument.makeCfiRange(startNode, startOffset, endNode, endOffset);
    if (cfi == null) return null;
    int cfiIndex = getCfiIndex(path);
    if (cfiIndex < 0) return null;
    StringBuilder sb = new StringBuilder();

    // With spine CFI index 4 and an in-document range R, this builds "epubcfi(/6/4!R)".
    sb.append("epubcfi(/6/");
    sb.append(cfiIndex);
    sb.append("!");
    sb.append(cfi);
    sb.append(")");
    return sb.toString();
  }

  /**
   * 変換リクエストのキューで、処理中のリクエストも保持します。
   */
  public class LinkBlockingQueueUriHandler extends LinkedBlockingQueue<RequestImpl> {

    /**
     * Holds every request from add until the main thread removes it after its result or error, or
     * until cancelAll clears the list. It therefore covers both queued and running requests.
     */
    @NonNull private final ArrayList<RequestImpl> mCurrentRequests = new ArrayList<>();

    private LinkBlockingQueueUriHandler() {
    }

    public void cancelCurrentRequests() {
      for (RequestImpl current : mCurrentRequests) {
        // The request is cancelled before its callback receives null, so the Runnables posted
        // later see isCancelled and return.
        current.cancel();
        current.mCallback.onConverted(null);
      }
      mCurrentRequests.clear();
    }

    public void removeCurrentRequest(@NonNull RequestImpl request) {
      mCurrentRequests.remove(request);
    }

    public void setCancelId(@NonNull String cancelId) {
      // The id is recorded on every current request, even one whose data lacks that id. It only
      // has an effect where an entry's id matches.
      for (RequestImpl current : mCurrentRequests) {
        current.setCancelledId(cancelId);
      }
    }

    @Override
    public boolean add(RequestImpl request) {
      // The request is recorded before it is enqueued, so it is already in the current list when
      // the worker can take it.
      mCurrentRequests.add(request);
      return super.add(request);
    }
  }

  /**
   * 配列内で element と同一のインスタンスの index を取得します。
   * @param array 探索する配列
   * @param element 探索するインスタンス
   * @param <T> 要素の型
   * @return element の index 、または -1
   */
  private static <T> int indexOf(@NonNull T[] array, @NonNull T element) {
    for (int i = 0; i < array.length; i++) {
      // Matching is by reference, so two RequestData objects with equal text still map to their
      // own slots.
      if (array[i] == element) return i;
    }
    return -1;
  }

  /**
   * 変換が必要な URI か調べます。
   * @param type 条件を変える URI の種別
   * @param uriOrCfi URI または ePub CFI
   * @return true のとき URI の変換が必要です。false のとき URI の変換が必要ではありません。
   */
  private static boolean needsConvert(@NonNull Type type, @NonNull String uriOrCfi) {
    switch (type) {
      case DOM_POSITION:
        // Reports true only when the input is a URI of the requested kind. An ePub CFI passed
        // through for this type therefore counts as UNCONVERTED.
        return KoboUriHelper.isDomPosition(uriOrCfi);
      case SPAN_FORMAT:
        return KoboUriHelper.isSpanFormat(uriOrCfi);
      default:
        throw new IllegalArgumentException();
    }
  }
}
