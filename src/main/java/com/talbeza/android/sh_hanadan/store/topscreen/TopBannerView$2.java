package com.talbeza.android.sh_hanadan.store.topscreen;

import android.view.View;
import android.widget.RadioButton;

public class TopBannerView$2 implements View.OnClickListener
{
  public final TopBannerView topBannerView;

  public TopBannerView$2(TopBannerView topBannerView)
  {
    this.topBannerView = topBannerView;
  }
  
  @Override
  public void onClick(View view)
  {
    RadioButton indicator = (RadioButton)view;
    this.topBannerView.viewPager.setCurrentItem(((Integer)indicator.getTag()).intValue());
  }
}
