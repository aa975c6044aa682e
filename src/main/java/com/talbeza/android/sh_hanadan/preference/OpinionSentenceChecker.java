/*
 * Validates an opinion body read from a TextView: the base constructor runs check once, and an
 * empty or null body yields ERROR with errorMessageId set.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

/**
 * 意見の本文をチェックします
 * 入力された本文が正しいかどうかをチェックします。
 */
public class OpinionSentenceChecker extends OpinionContentsChecker {
  public OpinionSentenceChecker(TextView sentenceBox) {
    super(sentenceBox.getText().toString());
  }

  @Override
  public OpinionContentsChecker.Result check(String str) {
    if(str == null || str.length() == 0) {
      this.errorMessageId = R.string.opinion_box_content_error_nothing_sentence;
      return OpinionContentsChecker.Result.ERROR;
    }

    return OpinionContentsChecker.Result.OKAY;
  }
}
