/*
 * Maps the page-animation buttons to BookPageView.PageAnimationType ordinals and back, using the
 * pageanim value stored in Config.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.bookreader.BookPageView;

public final class ReaderSettingsDlg {
    public final static int defaultPageAnimation = BookPageView.PageAnimationType.SLIDE.ordinal();
    public final static int slidePageAnimation = BookPageView.PageAnimationType.SLIDE.ordinal();


    /**
     * Curl and slide return their ordinals, the none button returns -1, and any other id falls
     * back to the slide default.
     */
    public final int getAnimationForButtonId(int buttonId) {
        if (buttonId == R.id.btn_set_oper_pa_curl) {
            return BookPageView.PageAnimationType.CURL.ordinal();
        }

        if (buttonId == R.id.btn_set_oper_pa_slide) {
            return BookPageView.PageAnimationType.SLIDE.ordinal();
        }

        return (buttonId == R.id.btn_set_oper_pa_none) ? -1 : defaultPageAnimation;
    }

    /**
     * Reads pageanim with slide as the default. Any stored value other than curl or slide,
     * including -1, selects the none button.
     */
    public final int getPageAnimButtonId() {

        String key = "pageanim";
        int defaultValue = defaultPageAnimation;
        int pageAnimation = Config.getInstance().getInteger(key, defaultValue);
        if (pageAnimation == BookPageView.PageAnimationType.CURL.ordinal()) {
            return R.id.btn_set_oper_pa_curl;
        }

        if (pageAnimation == BookPageView.PageAnimationType.SLIDE.ordinal()) {
            return R.id.btn_set_oper_pa_slide;
        }

        return R.id.btn_set_oper_pa_none;
    }
}
