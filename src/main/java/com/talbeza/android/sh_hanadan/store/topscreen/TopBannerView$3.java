package com.talbeza.android.sh_hanadan.store.topscreen;

import android.view.View;

public class TopBannerView$3 implements View.OnClickListener
{
  public final TopBannerView topBannerView;

  public TopBannerView$3(TopBannerView topBannerView)
  {
    this.topBannerView = topBannerView;
  }
  
  @Override
  public void onClick(View view)
  {
    int i = this.topBannerView.viewPager.getCurrentItem() - 1;
    if (i >= 0) {
      this.topBannerView.viewPager.setCurrentItem(i);
    } else {
      this.topBannerView.viewPager.setCurrentItem(this.topBannerView.adapter.getCount() - 1);
    }
  }
}
