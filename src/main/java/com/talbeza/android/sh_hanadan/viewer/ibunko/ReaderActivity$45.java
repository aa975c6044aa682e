package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.os.Message;
import android.widget.ImageButton;

import com.talbeza.android.sh_hanadan.viewer.common.EndFunction;
import com.talbeza.android.sh_hanadan.viewer.common.EndFunctionUtils;

public class ReaderActivity$45 implements EndFunctionUtils.OnPrepareFinishedListener {
    public final ReaderActivity activity;

    public ReaderActivity$45(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    @Override // com.talbeza.android.sh_hanadan.viewer.common.EndFunctionUtils.OnPrepareFinishedListener
    public void onPrepareFinished(EndFunctionUtils endFunctionUtils, boolean z, final String str) {
        this.activity.uiHandler.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                if (ReaderActivity$45.this.activity.isPpvContent) {
                    // Set up the previous/next contents buttons once the end function is prepared
                    if (!ReaderActivity$45.this.activity.seriesButtonsSetUp) {
                        // Series buttons are set up once, after endFunctionUtils is prepared.
                        // seriesButtonsSetUp goes back to false when a lookup for the same id is
                        // already running, so a later callback tries again.
                        if (ReaderActivity$45.this.activity.endFunctionUtils.prepared) {
                            ReaderActivity$45.this.activity.seriesButtonsSetUp = true;
                            String str2 = ReaderActivity$45.this.activity.endFunctionUtils.nextContentId;
                            if (str2 == null) {
                                str2 = "";
                            }
                            // A null or empty next id hides the next button with visibility 4
                            // (INVISIBLE), which keeps its space in the layout.
                            if (str2.equals("")) {
                                ReaderActivity$45.this.activity.nextButton.setVisibility(4);
                            } else if (ReaderActivity$45.this.activity.purchaseContentsManager.isRequestRunning(str2)) {
                                ReaderActivity$45.this.activity.seriesButtonsSetUp = false;
                            } else {
                                ReaderActivity$45.this.activity.nextRequested = true;
                                ImageButton imageButton = ReaderActivity$45.this.activity.nextButton;
                                ReaderActivity$45.this.activity.purchaseContentsManager.requestContentsListByCid(str2, new ReaderActivity$52(ReaderActivity$45.this.activity, str2, imageButton), false);
                            }
                            // The first keyword serves as the previous contents id. No keywords,
                            // or an empty first one, hides the before button.
                            String[] keywords = ReaderActivity$45.this.activity.contentsItem.getKeywords();
                            if (keywords.length > 0 && !keywords[0].equals("")) {
                                if (ReaderActivity$45.this.activity.purchaseContentsManager.isRequestRunning(keywords[0])) {
                                    ReaderActivity$45.this.activity.seriesButtonsSetUp = false;
                                } else {
                                    ReaderActivity$45.this.activity.previousRequested = true;
                                    String str3 = keywords[0];
                                    ImageButton imageButton2 = ReaderActivity$45.this.activity.beforeButton;
                                    ReaderActivity$45.this.activity.purchaseContentsManager.requestContentsListByCid(str3, new ReaderActivity$52(ReaderActivity$45.this.activity, str3, imageButton2), false);
                                }
                            } else {
                                ReaderActivity$45.this.activity.beforeButton.setVisibility(4);
                            }
                            // The shared endFunctionUtils is released only when neither lookup had to be
                            // deferred.
                            if (ReaderActivity$45.this.activity.seriesButtonsSetUp) {
                                ReaderActivity$45.this.activity.purchaseContentsManager.endFunctionUtils = null;
                            }
                            ReaderActivity$45.this.activity.nextButton.setOnClickListener(new ReaderActivity$50(ReaderActivity$45.this.activity));
                            ReaderActivity$45.this.activity.beforeButton.setOnClickListener(new ReaderActivity$51(ReaderActivity$45.this.activity));
                        }
                    }
                    if (!(ReaderActivity$45.this.activity.endFunction == null || !z || str == null)) {
                        EndFunction.EndFunctionDlgInfo dlgInfo = ReaderActivity$45.this.activity.endFunction.dlgInfo;
                        if (dlgInfo != null) {
                            dlgInfo.target = str;
                        }
                    }
                }
                // isFinishingFromEnd is cleared on each callback. When the end function is still
                // pending, message 5 goes to uiHandler.
                if (ReaderActivity$45.this.activity.isFinishingFromEnd) {
                    ReaderActivity$45.this.activity.isFinishingFromEnd = false;
                    if (ReaderActivity$45.this.activity.endFunctionEnabled) {
                        Message message = new Message();
                        message.what = 5;
                        ReaderActivity$45.this.activity.uiHandler.sendMessage(message);
                    }
                }
            }
        });
    }
}
