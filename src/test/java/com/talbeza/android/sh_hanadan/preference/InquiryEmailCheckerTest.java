/*
 * Checks that the inquiry form's mail address checker rejects an address without an at sign and an
 * empty address, each with its own error string, and accepts a plain address.
 */
package com.talbeza.android.sh_hanadan.preference;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The inquiry form's mail address check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InquiryEmailCheckerTest {

    @Test
    public void addressWithoutAtSignIsRejected() {
        InquiryEmailChecker checker = new InquiryEmailChecker(new TextView(RuntimeEnvironment.getApplication()));
        // Each check call overwrites errorResId, so the assertion right after each call reads that
        // call's error message and not an earlier one.
        assertEquals(InquiryContentsChecker.Result.ERROR, checker.check("user.example"));
        assertEquals(R.string.inquiry_form_content_error_not_validate_email, checker.errorResId);
        assertEquals(InquiryContentsChecker.Result.ERROR, checker.check(""));
        assertEquals(R.string.inquiry_form_content_error_nothing_email, checker.errorResId);
        assertEquals(InquiryContentsChecker.Result.OKAY, checker.check("user@mail.example"));
    }
}
