package com.talbeza.android.sh_hanadan.store.topscreen;

import android.view.View;

public class TopBannerView$4 implements View.OnClickListener
{
  public final TopBannerView topBannerView;

  public TopBannerView$4(TopBannerView topBannerView)
  {
    this.topBannerView = topBannerView;
  }
  
  @Override
  public void onClick(View view)
  {
    int i = this.topBannerView.viewPager.getCurrentItem() + 1;
    if (i < this.topBannerView.adapter.getCount()) {
      this.topBannerView.viewPager.setCurrentItem(i);
    } else {
      this.topBannerView.viewPager.setCurrentItem(0);
    }
  }
}
