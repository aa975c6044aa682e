/*
 * Drives the settings screen through the rows of its top adapter. One test clicks every row that
 * launches a screen and builds each started screen, checking the screen stays open and the order
 * in which screens open. Others toggle the notice row and check both PublisPreferenceManager and
 * the FCM_PROCESS shared preferences written when the screen is left. The last two confirm the
 * initialise row's dialog and check that the notice and line space values return to their
 * defaults. PublisPreferenceManager is a singleton whose saved file outlives a test, so each test
 * sets the values it relies on first.
 */
package com.talbeza.android.sh_hanadan.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.takeover.SettingTakeoverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings screen: its rows open their screens, switching the notice setting off keeps it (and
 * leaving the screen hands it to the push service), and initialising the settings turns it back on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Returns the first row whose titleResId equals the given key resource, or null when no row
     * matches.
     */
    private static SettingActivity.PublisPreference find(SettingActivity activity, int keyResId) {
        for (SettingActivity.PublisPreference preference : activity.topPreference.adapter.preferences) {
            if (preference.titleResId == keyResId) {
                return preference;
            }
        }
        return null;
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        app.getApplicationImpl();
        ScreenWait.startSession();
        app.getMGFileManager().updateStorage(true);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        List<String> opened = new ArrayList<>();
        for (SettingActivity.PublisPreference row : activity.topPreference.adapter.preferences) {
            // Only rows whose first process is a launchIntent start a screen; rows with no
            // processes or with another first process are skipped.
            if (row.processes.isEmpty() || !(row.processes.get(0) instanceof SettingActivity.launchIntent)) {
                continue;
            }
            // Each click gets a freshly created view, and the intent it started is then taken from
            // the activity's shadow in start order.
            row.onClick(row.createView());
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // The takeover row is handled apart from the others because its screen finishes while
            // it is being created, which the generic check below would fail.
            if (row.titleResId == R.string.setting_key_takeover) {
                // the standard application has no takeover: its screen closes as it is made
                ActivityController<SettingTakeoverActivity> takeover = Robolectric.buildActivity(SettingTakeoverActivity.class, intent).create();
                assertTrue(takeover.get().isFinishing());
                // The takeover screen is destroyed after its check and its short class name is
                // recorded, so it still takes its place in the order asserted at the end.
                takeover.destroy();
                opened.add(intent.getComponent().getShortClassName());
                continue;
            }
            // Each other screen is built from the class named in its intent and run through setup
            // with that same intent, as the app would start it.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // (its first posted work runs too)
            ScreenWait.until(() -> false, 300);
            // The class name is passed as the failure message, so a failing run names the screen
            // that closed.
            assertFalse(intent.getComponent().getClassName(), screen.isFinishing());
            opened.add(intent.getComponent().getShortClassName());
        }
        // The expected list follows the adapter's row order: six screens, including the takeover
        // screen.
        assertEquals(Arrays.asList(".preference.AccountAuthActivity", ".takeover.SettingTakeoverActivity",
                ".preference.SettingDownloadTargetActivity", ".preference.InquiryForm", ".preference.OpinionBox",
                ".preference.SettingWebViewActivity"), opened);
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
        notice.onClick(row);

        assertFalse(((CheckBox) row.findViewById(R.id.preference_checkbox)).isChecked());
        assertEquals(0, PublisPreferenceManager.getInstance().get(R.string.setting_key_gcm));
        // A second view made from the same row is also unchecked, which shows the row reads its
        // state from the stored value and not only from the view it changed.
        assertFalse(((CheckBox) notice.createView().findViewById(R.id.preference_checkbox)).isChecked());

        activity.finish();
        // Pausing, stopping and destroying the screen runs its leaving path; the read below
        // defaults to -1, so a missing key fails the test instead of passing as 0.
        controller.pause().stop().destroy();
        assertEquals(0, app.getSharedPreferences("FCM_PROCESS", Context.MODE_PRIVATE)
                .getInt(app.getString(R.string.setting_key_gcm), -1));
    }

    @Test
    public void initialisingTheSettingsTurnsNoticesBackOn() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Notices are switched off in memory only; initialisation must turn them back to 1.
        PublisPreferenceManager.getInstance().set(R.string.setting_key_gcm, 0);
        SettingActivity.PublisPreference initialise = null;
        for (SettingActivity.PublisPreference row : activity.topPreference.adapter.preferences) {
            // The initialise row is found by its displayed title and not by its titleResId; if
            // several rows match, the last one wins.
            if (activity.getString(R.string.setting_initsetting_title).equals(row.title)) {
                initialise = row;
            }
        }

        initialise.onClick(initialise.createView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the initialisation, and idling the main looper runs any work
        // it posts before the value is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, PublisPreferenceManager.getInstance().get(R.string.setting_key_gcm));
    }

    /** Initialising the settings puts a line space of its default plus 10 back to the default. */
    @Test
    public void initialisingTheSettingsResetsTheLineSpace() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PublisPreferenceManager prefs = PublisPreferenceManager.getInstance();
        // values holds the line space in its stored form, 10 above what get() returns
        int lineSpace = prefs.values.get(R.string.setting_key_line_space) - 10;
        // For example, if values holds 13, lineSpace is 3 and the value is set to 13, so only a
        // reset brings get() back to 3.
        prefs.set(R.string.setting_key_line_space, lineSpace + 10);
        SettingActivity.PublisPreference initialise = null;
        for (SettingActivity.PublisPreference row : activity.topPreference.adapter.preferences) {
            if (activity.getString(R.string.setting_initsetting_title).equals(row.title)) {
                initialise = row;
            }
        }

        initialise.onClick(initialise.createView());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(lineSpace, prefs.get(R.string.setting_key_line_space));
    }
}
