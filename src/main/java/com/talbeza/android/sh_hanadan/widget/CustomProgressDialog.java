/*
 * An AlertDialog that shows a progress bar, built from one of two layouts chosen by style.
 * Settings made before the dialog is created are kept in the public fields and applied to the bar
 * in onCreate; afterwards progressBar is non-null and setters go straight to the views. shown, set
 * in onStart and cleared in onStop, decides whether setProgress updates the bar or only stores the
 * value. With style 1, changes to the bar also send an empty message to the Handler created in
 * onCreate.
 */
package com.talbeza.android.sh_hanadan.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

/**
 * プログレスバーを伴う単純なダイアログです。
 */
public class CustomProgressDialog extends AlertDialog {
    public Handler handler;
    public ProgressBar progressBar;
    public TextView messageView;
    public int progress;
    public int secondaryProgress;
    public int progressIncrement;
    public int secondaryProgressIncrement;
    public int maxProgress;
    public Drawable progressDrawable;
    public Drawable indeterminateDrawable;
    public CharSequence pendingMessage;
    public boolean indeterminate;
    public boolean shown;
    /**
     * Read once in onCreate, so it must be set before the dialog is first shown; 1 selects
     * alert_dialog_progress and creates the handler, any other value selects progress_dialog.
     */
    public int style = 0;

    public CustomProgressDialog(Context context) {
        super(context);
        MGDialogManager.trackDialog(this, context);
    }

    public final void notifyProgress() {
        // Only style 1 creates the handler, so for other styles it stays null and this check also
        // keeps it from being used.
        if(style == 1)
            handler.sendEmptyMessage(0);
    }

    public void setIndeterminate(boolean indeterminate) {
        // Before onCreate there is no bar, so the flag is stored and applied by the
        // setIndeterminate call near the end of onCreate.
        if(progressBar != null)
            progressBar.setIndeterminate(indeterminate);
        else
            this.indeterminate = indeterminate;
    }

    public void setProgress(int i1) {
        // Until onStart has run the value is only stored; onCreate applies it only if it is
        // greater than zero, so a stored 0 leaves the bar's own value.
        if(shown){
            progressBar.setProgress(i1);
            notifyProgress();
        } else{
            progress = i1;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        LayoutInflater layoutinflater = LayoutInflater.from(super.getContext());
        View view;
        if(style == 1){
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };

            view = layoutinflater.inflate(R.layout.alert_dialog_progress, null);
            progressBar = (ProgressBar)view.findViewById(R.id.progress);
            setView(view);
        } else{
            view = layoutinflater.inflate(R.layout.progress_dialog, null);
            progressBar = (ProgressBar)view.findViewById(R.id.progress);
            messageView = (TextView)view.findViewById(R.id.message);
            setView(view);
        }
        // Each stored setting below is applied only when positive or non-null, so zero and null
        // mean leave the bar unchanged.
        if(maxProgress > 0){
            if(progressBar != null){
                progressBar.setMax(maxProgress);
                notifyProgress();
            } else{
                maxProgress = maxProgress;
            }
        }
        if(progress > 0)
            progressBar.setProgress(progress);
        if(secondaryProgress > 0){
            if(progressBar != null){
                progressBar.setSecondaryProgress(secondaryProgress);
                notifyProgress();
            } else{
                secondaryProgress = secondaryProgress;
            }
        }
        // Increments are applied on top of the progress set just above; for example progress 10
        // plus increment 5 leaves the bar at 15.
        if(progressIncrement > 0){
            if(progressBar != null){
                progressBar.incrementProgressBy(progressIncrement);
                notifyProgress();
            } else{
                progressIncrement += progressIncrement;
            }
        }
        if(secondaryProgressIncrement > 0){
            if(progressBar != null){
                progressBar.incrementSecondaryProgressBy(secondaryProgressIncrement);
                notifyProgress();
            } else{
                secondaryProgressIncrement += secondaryProgressIncrement;
            }
        }
        if(progressDrawable != null){
            if(progressBar != null){
                progressBar.setProgressDrawable(progressDrawable);
            } else{
                progressDrawable = progressDrawable;
            }
        }
        if(indeterminateDrawable != null){
            if(progressBar != null){
                progressBar.setIndeterminateDrawable(indeterminateDrawable);
            } else{
                indeterminateDrawable = indeterminateDrawable;
            }
        }
        // The message was saved by setMessage before the views existed; progressBar is set now, so
        // this call routes it to the view chosen by style.
        if(pendingMessage != null)
            setMessage(pendingMessage);
        setIndeterminate(indeterminate);
        notifyProgress();
        // setView has already been called above, before super.onCreate builds the dialog content
        // from it.
        super.onCreate(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        shown = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        shown = false;
    }

    public void setMessage(CharSequence charsequence) {
        // A non-null progressBar marks that onCreate has run; style 1 uses AlertDialog's own
        // message area, otherwise the text goes into the message TextView of progress_dialog.
        if(progressBar != null) {
            if(style == 1)
                super.setMessage(charsequence);
            else
                messageView.setText(charsequence);
        } else{
            pendingMessage = charsequence;
        }
    }
}
