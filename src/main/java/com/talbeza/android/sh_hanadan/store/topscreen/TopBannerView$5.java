package com.talbeza.android.sh_hanadan.store.topscreen;

public class TopBannerView$5 implements Runnable
{
  public final TopBannerView topBannerView;

  public TopBannerView$5(TopBannerView topBannerView)
  {
    this.topBannerView = topBannerView;
  }

  @Override
  public void run()
  {
    if (this.topBannerView.viewPager != null) {
      int next = this.topBannerView.viewPager.getCurrentItem() + 1;
      if (next < this.topBannerView.adapter.getCount()) {
        this.topBannerView.viewPager.setCurrentItem(next);
      } else {
        this.topBannerView.viewPager.setCurrentItem(0);
      }
    }
  }
}
