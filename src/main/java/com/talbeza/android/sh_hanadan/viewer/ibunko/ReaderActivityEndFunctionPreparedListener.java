/*
 * Posts all its work to uiHandler, where ReaderActivity fields and views change. For pay-per-view
 * content it wires the next and before series buttons, with a contents-list lookup by id for each
 * neighbour, and copies the prepared next id into the end dialog's target. For every content it
 * then consumes isFinishingFromEnd. The flags it sets are ReaderActivity state, shared between
 * passes.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.os.Message;
import android.widget.ImageButton;

import com.talbeza.android.sh_hanadan.viewer.common.EndFunction;
import com.talbeza.android.sh_hanadan.viewer.common.EndFunctionUtils;

public class ReaderActivityEndFunctionPreparedListener implements EndFunctionUtils.OnPrepareFinishedListener {
    public final ReaderActivity activity;

    public ReaderActivityEndFunctionPreparedListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    @Override // com.talbeza.android.sh_hanadan.viewer.common.EndFunctionUtils.OnPrepareFinishedListener
    public void onPrepareFinished(EndFunctionUtils endFunctionUtils, boolean prepared, final String nextContentId) {
        this.activity.uiHandler.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                // Non-PPV content skips both the series buttons and the dialog target and goes
                // straight to the isFinishingFromEnd check.
                if (ReaderActivityEndFunctionPreparedListener.this.activity.isPpvContent) {
                    // Set up the previous/next contents buttons once the end function is prepared
                    if (!ReaderActivityEndFunctionPreparedListener.this.activity.seriesButtonsSetUp) {
                        // Series buttons are set up once, after endFunctionUtils is prepared.
                        // seriesButtonsSetUp goes back to false when a lookup for the same id is
                        // already running, so a later callback tries again.
                        if (ReaderActivityEndFunctionPreparedListener.this.activity.endFunctionUtils.prepared) {
                            // Set first so that either lookup branch below can set it back to
                            // false to mark a deferral.
                            ReaderActivityEndFunctionPreparedListener.this.activity.seriesButtonsSetUp = true;
                            String str2 = ReaderActivityEndFunctionPreparedListener.this.activity.endFunctionUtils.nextContentId;
                            if (str2 == null) {
                                str2 = "";
                            }
                            // A null or empty next id hides the next button with visibility 4
                            // (INVISIBLE), which keeps its space in the layout.
                            if (str2.equals("")) {
                                ReaderActivityEndFunctionPreparedListener.this.activity.nextButton.setVisibility(4);
                            } else if (ReaderActivityEndFunctionPreparedListener.this.activity.purchaseContentsManager.isRequestRunning(str2)) {
                                // Only the flag is reset. The keyword lookup and the listener
                                // wiring below still run in this same pass.
                                ReaderActivityEndFunctionPreparedListener.this.activity.seriesButtonsSetUp = false;
                            } else {
                                // nextRequested records that the next lookup started.
                                // ReaderActivity$52 gets the id and nextButton so the result can
                                // be applied to that button.
                                ReaderActivityEndFunctionPreparedListener.this.activity.nextRequested = true;
                                ImageButton imageButton = ReaderActivityEndFunctionPreparedListener.this.activity.nextButton;
                                ReaderActivityEndFunctionPreparedListener.this.activity.purchaseContentsManager.requestContentsListByCid(str2, new ReaderActivity$52(ReaderActivityEndFunctionPreparedListener.this.activity, str2, imageButton), false);
                            }
                            // The first keyword serves as the previous contents id. No keywords,
                            // or an empty first one, hides the before button.
                            String[] keywords = ReaderActivityEndFunctionPreparedListener.this.activity.contentsItem.getKeywords();
                            // Only index 0 is read, so keywords {"", "b"} hide the button just as
                            // an empty array does. getKeywords must not return null, and
                            // contentsItem must be set.
                            if (keywords.length > 0 && !keywords[0].equals("")) {
                                if (ReaderActivityEndFunctionPreparedListener.this.activity.purchaseContentsManager.isRequestRunning(keywords[0])) {
                                    ReaderActivityEndFunctionPreparedListener.this.activity.seriesButtonsSetUp = false;
                                } else {
                                    ReaderActivityEndFunctionPreparedListener.this.activity.previousRequested = true;
                                    String str3 = keywords[0];
                                    ImageButton imageButton2 = ReaderActivityEndFunctionPreparedListener.this.activity.beforeButton;
                                    ReaderActivityEndFunctionPreparedListener.this.activity.purchaseContentsManager.requestContentsListByCid(str3, new ReaderActivity$52(ReaderActivityEndFunctionPreparedListener.this.activity, str3, imageButton2), false);
                                }
                            } else {
                                ReaderActivityEndFunctionPreparedListener.this.activity.beforeButton.setVisibility(4);
                            }
                            // The shared endFunctionUtils is released only when neither lookup had to be
                            // deferred.
                            if (ReaderActivityEndFunctionPreparedListener.this.activity.seriesButtonsSetUp) {
                                // Example: an empty next id and a started keyword lookup leave the
                                // flag true and clear the reference. If the keyword id was already
                                // being requested, the flag is false and the reference stays.
                                ReaderActivityEndFunctionPreparedListener.this.activity.purchaseContentsManager.endFunctionUtils = null;
                            }
                            // Both listeners are attached on every pass that reaches here, even
                            // for a hidden button or a deferred lookup. Each pass replaces the
                            // earlier listener objects.
                            ReaderActivityEndFunctionPreparedListener.this.activity.nextButton.setOnClickListener(new ReaderActivityNextButtonClickListener(ReaderActivityEndFunctionPreparedListener.this.activity));
                            ReaderActivityEndFunctionPreparedListener.this.activity.beforeButton.setOnClickListener(new ReaderActivityBeforeButtonClickListener(ReaderActivityEndFunctionPreparedListener.this.activity));
                        }
                    }
                    // This runs on every PPV callback, whether or not the buttons were set up. It
                    // needs an EndFunction, a successful preparation and a non-null next id.
                    if (!(ReaderActivityEndFunctionPreparedListener.this.activity.endFunction == null || !prepared || nextContentId == null)) {
                        EndFunction.EndFunctionDlgInfo dlgInfo = ReaderActivityEndFunctionPreparedListener.this.activity.endFunction.dlgInfo;
                        if (dlgInfo != null) {
                            dlgInfo.target = nextContentId;
                        }
                    }
                }
                // isFinishingFromEnd is cleared on each callback. When the end function is still
                // pending, message 5 goes to uiHandler.
                if (ReaderActivityEndFunctionPreparedListener.this.activity.isFinishingFromEnd) {
                    // Cleared before the enabled check, so with the end function disabled the
                    // pending request is dropped rather than retried.
                    ReaderActivityEndFunctionPreparedListener.this.activity.isFinishingFromEnd = false;
                    if (ReaderActivityEndFunctionPreparedListener.this.activity.endFunctionEnabled) {
                        Message message = new Message();
                        message.what = 5;
                        // Sent rather than handled inline, so message 5 runs only after this
                        // Runnable returns, in uiHandler's queue order.
                        ReaderActivityEndFunctionPreparedListener.this.activity.uiHandler.sendMessage(message);
                    }
                }
            }
        });
    }
}
