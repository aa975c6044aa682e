package com.talbeza.android.sh_hanadan.viewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.preference.PublisPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A setting changed on the comic viewer's settings screen is saved when it closes and shows the next time. */
@RunWith(RobolectricTestRunner.class)
public class SettingViewerActivityTest {

    @Before
    public void mountStorage() {
        // the managers are made first: their start reads the storage roots that the test mounts next
        ((PBApplication) RuntimeEnvironment.getApplication()).getApplicationImpl();
        // Robolectric's app directory ("<tmp>/external-files") is not below its external storage root as on a
        // device; the storage root is mounted as a device has it
        ScreenWait.mountStorage();
    }

    static SettingViewerActivity.SettingCheckbox soundRow(SettingViewerActivity activity) {
        SettingViewerActivity.SettingPage page = (SettingViewerActivity.SettingPage) activity.topPage;
        for (SettingViewerActivity.SettingBaseWidget widget : page.viewAdapter.widgets) {
            if (widget instanceof SettingViewerActivity.SettingCheckbox && widget.prefKeyRes == R.string.setting_key_sound) {
                return (SettingViewerActivity.SettingCheckbox) widget;
            }
        }
        return null;
    }

    static CheckBox checkBoxOf(SettingViewerActivity activity, SettingViewerActivity.SettingCheckbox row) {
        View view = row.createView(null);
        return (CheckBox) view.findViewById(R.id.preference_checkbox);
    }

    @Test
    public void changedSettingHoldsNextTime() {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, SettingViewerActivity.class).putExtra("data", R.xml.setting_comic_top);

        ActivityController<SettingViewerActivity> first = Robolectric.buildActivity(SettingViewerActivity.class, intent).setup();
        SettingViewerActivity.SettingCheckbox row = soundRow(first.get());
        assertNotNull(row);
        CheckBox box = checkBoxOf(first.get(), row);
        boolean before = box.isChecked();
        box.performClick();
        first.pause().stop().destroy();

        assertEquals(before ? 0 : 1, Integer.parseInt(
                new PublisPreferenceManager(application).get(R.string.setting_key_sound).toString()));
        ActivityController<SettingViewerActivity> second = Robolectric.buildActivity(SettingViewerActivity.class, intent).setup();
        assertEquals(!before, checkBoxOf(second.get(), soundRow(second.get())).isChecked());
    }
}
