/*
 * Cancels the category-fetch task, allowing its thread to be interrupted, when the dialog it is
 * registered on is cancelled.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.content.DialogInterface;

class GetCategoryTaskCancelListener implements DialogInterface.OnCancelListener{
    private InquiryForm.GetCategoryTask task;
    
    public GetCategoryTaskCancelListener(InquiryForm.GetCategoryTask task){
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
    
}
