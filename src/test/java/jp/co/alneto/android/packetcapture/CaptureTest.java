/*
 * Drives a capture end to end. The toggle asks for VPN consent, the activity starts
 * PacketCaptureService with a file path, and the service's thread copies every IP packet written
 * into the stubbed TUN FIFO into a pcap file. Because that thread writes on its own, await() polls
 * file lengths, while menu refreshes and pause/resume cycles check what MAIN and the file list
 * show meanwhile. Other tests cover restarting and destroying the service, refused consent,
 * missing storage, a device without a consent screen, and switching off.
 */
package jp.co.alneto.android.packetcapture;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CaptureTest extends AppTestBase {

    private ToggleButton toggle() {
        return (ToggleButton) activity.findViewById(R.id.captureToggleButton);
    }

    /** Switches the toggle on and answers the VPN consent screen. */
    private void startWithConsent(int resultCode) {
        toggle().performClick();
        // The click must have started the consent screen for a result. receiveResult then delivers
        // the chosen code to the activity.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(consent);
        shadowOf(activity).receiveResult(consent.intent, resultCode, null);
        idle();
    }

    private static void await(File f, long length) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, for the exact length, then fails
        // with the size it saw.
        for (int i = 0; i < 500 && !(f.exists() && f.length() == length); i++) {
            Thread.sleep(10);
        }
        assertTrue(f + " has " + f.length() + " bytes", f.exists() && f.length() == length);
    }

    private static byte[] ipv4(int length) {
        byte[] p = new byte[length];
        // 0x45 is version 4 with a five-word, 20-byte header. Bytes 2 and 3 hold the total length
        // big-endian, so ipv4(1100) has 0x04 and 0x4C there. The last byte sets the packets apart.
        p[0] = 0x45;
        p[2] = (byte) (length >> 8);
        p[3] = (byte) length;
        p[length - 1] = 4;
        return p;
    }

    private static byte[] ipv6(int payload) {
        byte[] p = new byte[40 + payload];
        // 0x60 is version 6. Only byte 5, the low byte of the payload length, is set, so the
        // payload must stay below 256. The fixed header is 40 bytes.
        p[0] = 0x60;
        p[5] = (byte) payload;
        p[p.length - 1] = 6;
        return p;
    }

    private List<String> listedFiles() {
        FileListAdapter adapter = (FileListAdapter) fragment(FileListFragment.class).getListAdapter();
        String[] names = new String[adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = adapter.getItem(i).name;
        }
        return Arrays.asList(names);
    }

    @Test
    public void captureRecordsEveryPacketUntilVpnIsRevoked() throws Exception {
        launch();
        startWithConsent(Activity.RESULT_OK);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // The extra's key is the package name followed by the service's key constant.
        String path = started.getStringExtra(activity.getPackageName()
                + PacketCaptureService.INTENT_EXTRA_KEY_STRING_CAPTURE_FILE_NAME);
        File pcap = new File(path);
        assertEquals(captureDir(), pcap.getParentFile());
        // Four, two, two and six digits separated by underscores, ending in .pcap.
        assertTrue(pcap.getName().matches("\\d{4}_\\d\\d_\\d\\d_\\d{6}\\.pcap"));
        assertEquals(pcap.getName(), text(R.id.capturePcapFileNameTextView));
        assertEquals("0 B", text(R.id.capturePcapFileSizeTextView));

        PacketCaptureService service = Robolectric.buildService(PacketCaptureService.class, started)
                .create().startCommand(0, 1).get();
        reportRunning(true);
        // 24 bytes is the pcap global header alone, written before any packet arrives.
        await(pcap, 24);
        clickMenu(PacketCaptureActivity.VIEW_PAGER_POSITION_FILE_LIST_FRAGMENT, R.id.menu_refresh);
        // The file being written is left out of the list while the service runs.
        assertFalse(listedFiles().contains(pcap.getName()));

        byte[] a = ipv4(28), b = ipv6(8), c = ipv4(1100);
        try (FileOutputStream tun = new FileOutputStream(ShadowVpnServiceBuilder.tun(activity))) {
            // a and b go out in one write, so the capture must split them by the lengths in their
            // headers.
            ByteBuffer two = ByteBuffer.allocate(a.length + b.length).put(a).put(b);
            tun.write(two.array());
            tun.write(c);
        }
        // Each packet adds a 16-byte record header: 24 + 3 × 16 + 28 + 48 + 1100 = 1248 bytes,
        // which MAIN shows as 1.2 KB (1248 / 1024 ≈ 1.22).
        await(pcap, 24 + 3 * 16 + a.length + b.length + c.length);
        clickMenu(PacketCaptureActivity.VIEW_PAGER_POSITION_MAIN_FRAGMENT, R.id.menu_refresh);
        assertEquals("1.2 KB", text(R.id.capturePcapFileSizeTextView));

        // MAIN shown anew while the capture runs takes the file's name from the service.
        launch();
        assertTrue(toggle().isChecked());
        assertEquals(pcap.getName(), text(R.id.capturePcapFileNameTextView));

        // mThread is the service's capture thread, read by reflection so the test can wait for it
        // to end.
        Thread capture = ReflectionHelpers.getField(service, "mThread");
        assertTrue(capture.isAlive());
        service.onRevoke();
        capture.join(5000);
        assertFalse("capture still running", capture.isAlive());
        reportRunning(false);
        // The file list reloads by itself once the capture has stopped.
        controller.pause().resume();
        idle();
        assertTrue(listedFiles().contains(pcap.getName()));

        // The file is read in the host's byte order. The magic 0xa1b2c3d4 matches only in the
        // order the writer used, and version 2.4 follows it.
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(pcap.toPath())).order(ByteOrder.nativeOrder());
        assertEquals(0xa1b2c3d4, file.getInt());
        assertEquals(2, file.getShort());
        assertEquals(4, file.getShort());
        // Offset 20 is the link type. 101 is raw IP, so each record starts straight with the IP
        // header.
        file.position(20);
        assertEquals(101, file.getInt());
        for (byte[] packet : new byte[][] {a, b, c}) {
            // Each record starts with an 8-byte timestamp, which is skipped, then the captured and
            // original lengths. Both equal the full packet length, since nothing is cut.
            file.position(file.position() + 8);
            assertEquals(packet.length, file.getInt());
            assertEquals(packet.length, file.getInt());
            byte[] recorded = new byte[packet.length];
            file.get(recorded);
            assertArrayEquals(recorded, packet);
        }
        // No bytes follow the third record.
        assertFalse(file.hasRemaining());
    }

    private Intent captureInto(File pcap) {
        return new Intent(activity, PacketCaptureService.class).putExtra(activity.getPackageName()
                + PacketCaptureService.INTENT_EXTRA_KEY_STRING_CAPTURE_FILE_NAME, pcap.getPath());
    }

    @Test
    public void startingAgainOrDestroyingTheServiceEndsTheRunningCapture() throws Exception {
        launch();
        File first = new File(captureDir(), "first.pcap"), second = new File(captureDir(), "second.pcap");
        ServiceController<PacketCaptureService> service = Robolectric
                .buildService(PacketCaptureService.class, captureInto(first)).create().startCommand(0, 1);
        await(first, 24);
        Thread capture = ReflectionHelpers.getField(service.get(), "mThread");

        // Starting the same service with a new file must begin a capture into second and end the
        // thread writing first.
        service.withIntent(captureInto(second)).startCommand(0, 2);
        await(second, 24);
        capture.join(5000);
        assertFalse("first capture still running", capture.isAlive());

        capture = ReflectionHelpers.getField(service.get(), "mThread");
        // Destroying the service must also end the current capture thread.
        service.destroy();
        capture.join(5000);
        assertFalse("capture outlives the service", capture.isAlive());
    }

    @Test
    public void refusedConsentTurnsToggleOff() {
        launch();
        startWithConsent(Activity.RESULT_CANCELED);
        assertFalse(toggle().isChecked());
        // A refusal starts no service at all.
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void unmountedStorageShowsItsDialog() {
        launch();
        // The state changes after launch, so only the click meets removed storage, and no consent
        // screen may be requested.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        toggle().performClick();
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("notAvailableExternalDirDialog"));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void deviceWithoutConsentScreenShowsNotSupportedDialog() {
        launch();
        // With activity checking on, an intent that no activity resolves fails to start, as on a
        // device without the VPN consent screen.
        shadowOf(activity.getApplication()).checkActivities(true);
        toggle().performClick();
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("notSupportVpnServiceDialog"));
    }

    @Test
    public void togglingOffShowsStopDialogAndStaysOn() {
        launch();
        // setChecked marks the toggle on without a click. The click below would turn it off, but
        // the activity keeps it on and asks first.
        toggle().setChecked(true);
        toggle().performClick();
        idle();
        assertTrue(toggle().isChecked());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("stopCaptureDialog"));
    }
}
