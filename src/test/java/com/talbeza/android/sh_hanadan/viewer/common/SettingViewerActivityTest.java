package com.talbeza.android.sh_hanadan.viewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.preference.PublisPreferenceManager;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGViewerActivity;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGViewerActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * A setting changed on the comic viewer's settings screen is saved when it closes and shows the next time; the
 * brightness setting does what it says.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingViewerActivityTest {

    static void mountStorage() {
        // the managers are made first: their start reads the storage roots that the test mounts next
        ((PBApplication) RuntimeEnvironment.getApplication()).getApplicationImpl();
        // Robolectric's app directory ("<tmp>/external-files") is not below its external storage root as on a
        // device; the storage root is mounted as a device has it
        ScreenWait.mountStorage();
    }

    static SettingViewerActivity.SettingCheckbox row(SettingViewerActivity activity, int prefKeyRes) {
        SettingViewerActivity.SettingPage page = (SettingViewerActivity.SettingPage) activity.topPage;
        for (SettingViewerActivity.SettingBaseWidget widget : page.viewAdapter.widgets) {
            if (widget instanceof SettingViewerActivity.SettingCheckbox && widget.prefKeyRes == prefKeyRes) {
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
        mountStorage();
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, SettingViewerActivity.class).putExtra("data", R.xml.setting_comic_top);

        ActivityController<SettingViewerActivity> first = Robolectric.buildActivity(SettingViewerActivity.class, intent).setup();
        SettingViewerActivity.SettingCheckbox row = row(first.get(), R.string.setting_key_sound);
        assertNotNull(row);
        CheckBox box = checkBoxOf(first.get(), row);
        boolean before = box.isChecked();
        box.performClick();
        first.pause().stop().destroy();

        assertEquals(before ? 0 : 1, Integer.parseInt(
                new PublisPreferenceManager(application).get(R.string.setting_key_sound).toString()));
        ActivityController<SettingViewerActivity> second = Robolectric.buildActivity(SettingViewerActivity.class, intent).setup();
        assertEquals(!before, checkBoxOf(second.get(), row(second.get(), R.string.setting_key_sound)).isChecked());
    }

    /**
     * "Follow the system's brightness", switched on from the comic viewer's menu, leaves the viewer's window brightness
     * to the system once the viewer is back (the phone's own brightness is automatic).
     */
    @Test
    public void followingTheSystemsBrightnessLeavesTheViewersWindowAlone() throws Exception {
        PBApplication application = DownloadToBookshelfTest.downloadFromServer(false, "C0001");
        Settings.System.putInt(application.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        Settings.System.putInt(application.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // following was switched off earlier: the viewer sets its own brightness
        PublisPreferenceManager.getInstance().set(R.string.setting_key_follow_system_brightness, 0);
        ActivityController<MGViewerActivity> viewer = MGViewerActivityTest.open(
                new Intent(application, MGViewerActivity.class).putExtra("CONTENT_ID", "C0001"));
        assertEquals(0.5f, viewer.get().getWindow().getAttributes().screenBrightness, 0.001f);

        viewer.get().viewManager.optionMenu.onItemSelected(new RoboMenuItem(R.id.reader_setting));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(viewer.get()).getNextStartedActivity();
        viewer.pause();
        ActivityController<SettingViewerActivity> settings = Robolectric.buildActivity(SettingViewerActivity.class, intent).setup();
        CheckBox follow = checkBoxOf(settings.get(), row(settings.get(), R.string.setting_key_follow_system_brightness));
        assertFalse(follow.isChecked());
        follow.performClick();
        settings.pause().stop().destroy();
        viewer.resume();

        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, viewer.get().getWindow().getAttributes().screenBrightness, 0f);
    }
}
