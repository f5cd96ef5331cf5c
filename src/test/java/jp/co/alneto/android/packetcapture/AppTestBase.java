/*
 * Shared setup for the app's Robolectric tests. launch() brings PacketCaptureActivity up to
 * resumed with shared storage mounted and background tasks run inline, and keeps the controller
 * and activity in fields that the other helpers read. The helpers play the device's and the user's
 * parts: the running-service list, menu clicks, dialogs, and files in the capture folder. idle()
 * must follow any action whose effects are posted to the main looper.
 */
package jp.co.alneto.android.packetcapture;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the app as a device would with shared storage mounted, and finds its parts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<PacketCaptureActivity> controller;
    protected PacketCaptureActivity activity;

    protected PacketCaptureActivity launch() {
        // Set before the activity is built, because the activity checks storage while it starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file list loads in the calling thread, so that idle() delivers it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(PacketCaptureActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The device's part: the VPN service is listed as running, or not. */
    protected static void reportRunning(boolean running) {
        // The ActivityManager shadow's service list is what the app sees as running. One entry
        // naming PacketCaptureService reports a capture in progress, and an empty list reports
        // none.
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, PacketCaptureService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info)
                        : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    protected static void idle() {
        // Runs everything queued on the main looper, such as posted fragment transactions and
        // AsyncTask results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first fragment of the type that the manager holds, or null if there is none.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    /** Shows a page and clicks one of the options menu's items, as a user would. */
    protected void clickMenu(int page, int itemId) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        // Idling after the page change lets the pager make this page's menu the visible one before
        // the click.
        idle();
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** The dialog that the fragment with this tag shows. */
    protected AlertDialog dialog(String tag) {
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // A tag with no fragment makes f null, and this line then throws a NullPointerException.
        AlertDialog dialog = (AlertDialog) f.getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    protected String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    protected File captureDir() {
        return new File(CaptureData.getDumpDirName(activity));
    }

    protected File writeFile(String name, int size) throws IOException {
        File f = new File(captureDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The file holds size zero bytes, so only its length matters to the app's listing.
            out.write(new byte[size]);
        }
        return f;
    }
}
