/*
 * Validates an email field's text on construction: the base constructor calls check, which records
 * an error string resource on failure.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

/**
 * メールアドレスのチェック
 *
 */
public class InquiryEmailChecker extends InquiryContentsChecker {
    
    /**
     * メールアドレスのチェックを行う。
     * @param contentsEdit チェックを行う文字列の入力欄
     */
    public InquiryEmailChecker(TextView contentsEdit) {
        // The text is read once here, so later edits to the field are not rechecked.
        super(contentsEdit.getText().toString());
    }
    
    /**
     * メールアドレスのエラーチェック処理。
     * @param contents 入力欄などで取得された文字列
     * @return データチェック結果
     */
    @Override
    public Result check(String contents) {
        // A null value and an empty value both map to the nothing-entered message.
        if (contents == null) {
            errorResId = R.string.inquiry_form_content_error_nothing_email;
            return Result.ERROR;
        }
        
        // 何も入力されていない
        if (contents.length() == 0) {
            errorResId = R.string.inquiry_form_content_error_nothing_email;
            return Result.ERROR;   
        }
        
        // アットマークがない = 正しくないデータ
        if (contents.contains("@") == false) {
            errorResId = R.string.inquiry_form_content_error_not_validate_email;
            return Result.ERROR;
        }
        
        return Result.OKAY;
    }
}
