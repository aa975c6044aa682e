package com.talbeza.android.sh_hanadan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.common.MGDownloadService;
import com.talbeza.android.sh_hanadan.util.ContentsFileDeleteAllIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start in its host, Robolectric (README: "Start the app"). Not a test: surefire runs it only when named.
 * It starts the store server stand-in (stubs/server), creates PBApplication as Android does, launches the launcher activity (or -Dstart.activity=CLASS, with
 * -Dstart.data=URI and -Dstart.extras=key=value,...), follows the activities each one starts, lets the main looper
 * run, taps the views named by -Dstart.click=ID,... (row N of a list: ID:N; the dialog shown first; ID=TEXT types into a
 * field; start:KEY=VALUE;... opens the screen again with those extras) following what they start, writes a PNG of the
 * last window, with the dialog shown over it, to -Dstart.png (target/start.png) and prints its visible view tree.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone's screen of the screenshot's size (1080 x 1920 px), so the app lays its views out for the size drawn.
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
    private static ServiceController<MGDownloadService> downloadService;
    /** The activities below the one shown, which show again when it finishes. */
    private static final java.util.Deque<Activity> below = new java.util.ArrayDeque<>();

    @Test
    public void start() throws Exception {
        stubserver.StoreServer.startShared();
        // -Dstart.android_id=ID: the device's ANDROID_ID, from which the app makes its did (unset: "null")
        String androidId = System.getProperty("start.android_id");
        if (androidId != null) {
            android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID, androidId);
        }
        // The device's shared storage holds the app's external files directory, as on a device (Robolectric keeps
        // the two apart, and the app looks for its download target under the shared storage).
        ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory(null).toPath());
        // mounted, as a device's is (Robolectric reports it removed, and the app downloads nothing new then)
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The download service, as Android creates it for the app's bind and start (Robolectric binds no service).
        downloadService = Robolectric.buildService(MGDownloadService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MGDownloadService.class), downloadService.get().onBind(new Intent()));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            name = launchers.get(0).activityInfo.name;
        }
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        putExtras(intent, System.getProperty("start.extras", "").split(","));
        Activity activity = null;
        for (int hop = 0; hop < 5 && intent != null; hop++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), type));
            System.out.println("start: " + name + " " + intent);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null || intent.getComponent() == null) break;
            name = intent.getComponent().getClassName();
        }
        runLooper();
        activity = followStarted(activity);
        // -Dstart.click=ID,...: a tap on the view of that id (on row N of a list: ID:N), following the activity it starts;
        // ID=TEXT types TEXT into that field; start:KEY=VALUE;... opens the screen again with those extras
        for (String click : System.getProperty("start.click", "").split(",")) {
            if (click.isEmpty()) continue;
            if (click.startsWith("start:")) {
                Intent again = new Intent(Intent.ACTION_MAIN).setComponent(activity.getIntent().getComponent());
                putExtras(again, click.substring(6).split(";"));
                System.out.println("start: " + again + " " + again.getExtras());
                activity = Robolectric.buildActivity(activity.getClass(), again).setup().get();
                runLooper();
                continue;
            }
            String[] typed = click.split("=", 2);
            String[] part = typed[0].split(":");
            int id = activity.getResources().getIdentifier(part[0], "id", activity.getPackageName());
            // a dialog's view first (an alert's buttons are the framework's button1, positive, and button2, negative)
            Dialog dialog = shownDialog();
            if (id == 0) id = activity.getResources().getIdentifier(part[0], "id", "android");
            View view = dialog != null && dialog.findViewById(id) != null ? dialog.findViewById(id) : activity.findViewById(id);
            System.out.println("click: " + click);
            if (typed.length > 1) {
                ((TextView) view).setText(typed[1]);
                continue;
            }
            if (part.length > 1) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view;
                int row = Integer.parseInt(part[1]);
                View rowView = list.getChildAt(row - list.getFirstVisiblePosition());
                if (!rowView.performClick()) list.performItemClick(rowView, row, list.getItemIdAtPosition(row));
            } else {
                view.performClick();
            }
            runLooper();
            activity = followStarted(activity);
        }
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // the dialog shown last, drawn over the activity at the middle of the screen, as a device shows it
        Dialog dialog = shownDialog();
        View dialogRoot = dialog == null ? null : dialog.getWindow().getDecorView();
        if (dialogRoot != null) {
            dialogRoot.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            dialogRoot.layout(0, 0, dialogRoot.getMeasuredWidth(), dialogRoot.getMeasuredHeight());
            canvas.translate(60, (1920 - dialogRoot.getMeasuredHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath() + "  activity: " + activity.getClass().getName());
        print(root, "");
        if (dialogRoot != null) print(dialogRoot, "dialog ");
    }

    /** The extras KEY=VALUE of the given pairs on the intent (a pair without = is passed over). */
    private static void putExtras(Intent intent, String[] pairs) {
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
    }

    /** The dialog shown last that is still showing, or null. */
    private static Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i);
        }
        return null;
    }

    /**
     * The activity that the given one started while the looper ran (as a link's viewer), started and run in turn; the
     * one below once the one shown has finished (as a sign-out's delete screen, when its delete is over).
     */
    private static Activity followStarted(Activity activity) throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("start: " + next + " " + next.getExtras());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            if (!activity.isFinishing()) below.push(activity);
            activity = Robolectric.buildActivity(type, next).setup().get();
            runLooper();
        }
        return activity.isFinishing() && !below.isEmpty() ? below.pop() : activity;
    }

    /**
     * The main looper runs for -Dstart.wait seconds (10) of real time with its clock moving along, so that what
     * background threads fetch from the server stand-in reaches the screen.
     */
    private static void runLooper() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.wait", 10);
        while (System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (MGDownloadService.class.getName().equals(started.getComponent().getClassName())) {
                    downloadService.withIntent(started).startCommand(0, 1);
                } else if (ContentsFileDeleteAllIntentService.class.getName().equals(started.getComponent().getClassName())) {
                    // the sign-out's delete of the contents files, as Android runs the service's work
                    Robolectric.buildService(ContentsFileDeleteAllIntentService.class, started).create().get().onHandleIntent(started);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try { id = " #" + view.getResources().getResourceEntryName(view.getId()); } catch (RuntimeException e) { id = " #" + view.getId(); }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
