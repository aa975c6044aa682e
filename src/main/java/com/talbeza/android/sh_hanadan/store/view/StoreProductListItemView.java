/*
 * A store product row that, once its XML layout has been inflated, looks up its child views by id
 * and keeps them in public fields. List code can then fill in the cover, title, author, price,
 * coin and checkbox state without repeated lookups. Every field stays null until onFinishInflate
 * has run, and a field stays null if the layout has no view with that id.
 */
package com.talbeza.android.sh_hanadan.store.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

public class StoreProductListItemView extends RelativeLayout {

    public RelativeLayout productListArea = null;
    public CoverImageView coverImage = null;
    public ProgressBar downloadProgressBar = null;
    public ProgressBar subsPriceProgressBar = null;
    public ImageView categoryIcon = null;
    public TextView title = null;
    public TextView author = null;
    public Button priceButton = null;
    public Button lookInsideButton = null;
    public ImageView coinImage = null;
    public TextView coinPrice = null;
    public CheckBox checkBox = null;
    public LinearLayout storeListItemAlphaView = null;

    /**
     * This constructor adds no children itself, so the fields stay null unless onFinishInflate
     * runs later; XML inflation goes through the two-argument constructor.
     */
    public StoreProductListItemView(Context context) {
        super(context);
    }

    public StoreProductListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        // The super call comes first, and the lookups happen here because the children exist only
        // after inflation completes. Each cast throws ClassCastException if an id belongs to a
        // different widget type.
        super.onFinishInflate();
        productListArea = (RelativeLayout)findViewById(R.id.product_list_area);
        coverImage = (CoverImageView)findViewById(R.id.coverImage);
        downloadProgressBar = (ProgressBar)findViewById(R.id.download_progree_bar);
        subsPriceProgressBar = (ProgressBar)findViewById(R.id.subs_price_progressBar);
        categoryIcon = (ImageView)findViewById(R.id.category_icon);
        title = (TextView)findViewById(R.id.title);
        author = (TextView)findViewById(R.id.author);
        priceButton = (Button)findViewById(R.id.price_button);
        lookInsideButton = (Button)findViewById(R.id.lookinside_button);
        coinImage = (ImageView)findViewById(R.id.coin_image);
        coinPrice = (TextView)findViewById(R.id.coin_price);
        checkBox = (CheckBox)findViewById(R.id.checkbox);
        storeListItemAlphaView = (LinearLayout)findViewById(R.id.store_listitem_alpha_view);
    }
}
