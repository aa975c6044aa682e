package com.talbeza.android.sh_hanadan.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings screen: switching the notice setting off keeps it, and leaving the screen hands it
 * to the push service.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private static SettingActivity.PublisPreference find(SettingActivity activity, int keyResId) {
        for (SettingActivity.PublisPreference preference : activity.topPreference.adapter.preferences) {
            if (preference.titleResId == keyResId) {
                return preference;
            }
        }
        return null;
    }

    @Test
    public void noticeSwitchedOffIsKept() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        SettingActivity.PublisPreference notice = find(activity, R.string.setting_key_gcm);
        assertNotNull(notice);
        // The settings are kept in a file that outlives the test, so it starts from notices on.
        PublisPreferenceManager.getInstance().set(R.string.setting_key_gcm, 1);
        PublisPreferenceManager.getInstance().save();

        View row = notice.createView();
        notice.onClick2(row);

        assertFalse(((CheckBox) row.findViewById(R.id.preference_checkbox)).isChecked());
        assertEquals(0, PublisPreferenceManager.getInstance().get(R.string.setting_key_gcm));
        assertFalse(((CheckBox) notice.createView().findViewById(R.id.preference_checkbox)).isChecked());

        activity.finish();
        controller.pause().stop().destroy();
        assertEquals(0, app.getSharedPreferences("FCM_PROCESS", Context.MODE_PRIVATE)
                .getInt(app.getString(R.string.setting_key_gcm), -1));
    }
}
