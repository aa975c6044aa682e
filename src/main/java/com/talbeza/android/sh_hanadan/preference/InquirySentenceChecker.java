/*
 * Checks the inquiry message text. check returns ERROR with the nothing-sentence message id for
 * null or empty input and OKAY otherwise, so whitespace such as a single space passes.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

/**
 * 問い合わせ本文の確認チェッカ
 */
public class InquirySentenceChecker extends InquiryContentsChecker{

    /**
     * Reads the view's text once, at construction, and later edits are not seen.
     */
    public InquirySentenceChecker(TextView distTextView) {
        super(distTextView.getText().toString());
    }

    /** 
     * 文字列を確認して問題ないかを判定します 
     * @param contents 確認する文字列
     * @return なぜ失敗したのかを表す Result
     */
    @Override
    public Result check(String contents) {
        if(contents == null){
            this.errorResId = R.string.inquiry_form_content_error_nothing_sentence;
            return Result.ERROR;
        }
        if(contents.length() == 0){
            this.errorResId = R.string.inquiry_form_content_error_nothing_sentence;
            return Result.ERROR;
        }
        
        return Result.OKAY;
    }

}
