package com.talbeza.android.sh_hanadan.util;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_hanadan.R;

public class TutorialTools$5 implements ViewPager.OnPageChangeListener {
    public TutorialTools tutorialTools;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * ViewPagerでページ移動があった際に呼ばれるメソッド
     * @param position 移動後のpositionが通知される
     */
    @Override
    public void onPageSelected(int position) {
        // indicators must hold at least pageCount entries, and finishButton and nextButton must be
        // set, or this loop throws.
        for (int i = 0; i < TutorialTools.pageCount; i++) {
            // ドットのリソースを変更して、現在のポジションを示す
            if (i == position) {
                tutorialTools.indicators.get(i).setImageResource(R.drawable.tutorial_circle_select);
            } else {
                tutorialTools.indicators.get(i).setImageResource(R.drawable.tutorial_circle_non_select);
            }
            // 最終ページではFINISHボタンを表示し、インジケータは4(INVISIBLE: 「有効ゾーンは保たれるが不可視」の状態)に切り替える
            if (tutorialTools.indicators.size() == position + 1) {
                // The test above ignores i, so on the last page every indicator is hidden, not
                // just the current one; INVISIBLE keeps their layout space.
                tutorialTools.finishButton.setVisibility(View.VISIBLE);
                tutorialTools.indicators.get(i).setVisibility(View.INVISIBLE);
            } else {
                tutorialTools.finishButton.setVisibility(View.INVISIBLE);
                tutorialTools.indicators.get(i).setVisibility(View.VISIBLE);
            }
        }
        // 最終ページでは次へボタンを非表示にする
        if (position + 1 == TutorialTools.pageCount) {
            // With pageCount 5, position 4 is the last page and hides the next button; GONE also
            // frees its space.
            tutorialTools.nextButton.setVisibility(View.GONE);
        } else {
            tutorialTools.nextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
