package com.talbeza.android.sh_hanadan.store.topscreen;

import android.widget.RadioButton;

import com.uphyca.android.loopviewpager.LoopViewPager;

public class TopBannerView$1 implements LoopViewPager.OnPageChangeListener
{
  public final TopBannerView topBannerView;
  
  public TopBannerView$1(TopBannerView topBannerView)
  {
    this.topBannerView = topBannerView;
  }
  
  @Override
  public void onPageScrollStateChanged(int state) {}
  
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
  
  /**
   * Checks the matching indicator. position must be within the indicators list or get throws; the
   * null check covers only null entries.
   */
  @Override
  public void onPageSelected(int position)
  {
    RadioButton indicator = (RadioButton)this.topBannerView.indicators.get(position);
    if (indicator != null) {
      indicator.setChecked(true);
    }
  }
}
