/*
 * Builds the help screen, checks that its help entry is shown with a nonzero size, and taps it.
 * The started intent must target SettingWebViewActivity, carry the help URL as its data and carry
 * the help label as its title.
 */
package com.talbeza.android.sh_hanadan.mypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.preference.SettingWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help screen's help entry is on screen, and its tap opens the help page. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndInquiryActivityTest {

    @Test
    public void helpEntryOpensTheHelpPage() {
        HelpAndInquiryActivity activity = Robolectric.buildActivity(HelpAndInquiryActivity.class).setup().get();
        // Runs the work the activity posted to the main looper before the entry's visibility and
        // size are read.
        shadowOf(Looper.getMainLooper()).idle();
        View help = activity.findViewById(R.id.help_button);
        assertTrue(help.isShown() && help.getWidth() > 0 && help.getHeight() > 0);
        help.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(activity.getString(R.string.hanadan_help_url), started.getDataString());
        // The title travels as a string resource id, not as text, so it is read as an int with 0
        // as the default.
        assertEquals(R.string.mypage_help_label, started.getIntExtra("title", 0));
    }
}
