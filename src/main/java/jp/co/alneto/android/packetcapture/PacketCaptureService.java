/*
 * Runs packet capture as a VpnService on its own thread. onStartCommand stops any earlier capture,
 * stores the capture path from the intent in the static mFileName, and starts a thread. That
 * thread's run passes the path to native code, builds a VPN interface that routes all IPv4 traffic
 * into it, and hands the interface fd to native startCapture. Because run is synchronized, only
 * one capture runs at a time. The static name is read by MainFragment through
 * getCapturingFileName.
 */
package jp.co.alneto.android.packetcapture;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.List;

public class PacketCaptureService extends VpnService implements Runnable {

    /**
     * インテント extra のキー文字列（パッケージ名の後ろに付ける）：フィルタするアプリ名
     */
    public static final String INTENT_EXTRA_KEY_SERIALIZABLE_FILTER_APP_LIST =
        "intent_extra_key_serializable_filter_app_list";
    /**
     * インテント extra のキー文字列（パッケージ名の後ろに付ける）：キャプチャファイル名
     */
    public static final String INTENT_EXTRA_KEY_STRING_CAPTURE_FILE_NAME =
        "intent_extra_key_string_capture_file_name";
    /**
     * ログのタグ
     */
    private static final String TAG = "CaptureService";
    /**
     * ネイティブライブラリをロードする
     */
    static {
        // Loaded when the class is initialised, before any native method can be called.
        System.loadLibrary("tPacketCapture");
    }
    /**
     * VPN インターフェースの FD
     */
    private ParcelFileDescriptor mInterface;
    private PendingIntent mConfigureIntent;
    private Thread mThread;
    /**
     * Static, so it is shared across service instances and lasts only as long as the process.
     */
    private static String mFileName;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // 既存のキャプチャスレッドがあれば止める
        if (mThread != null) {
            // Stops the old native capture. Because run is synchronized, the new thread waits
            // until the old run returns.
            stopCapture();
            mThread.interrupt();
        }

        // キャプチャファイル名を入れ替える
        mFileName = intent.getStringExtra(getPackageName() +
                PacketCaptureService.INTENT_EXTRA_KEY_STRING_CAPTURE_FILE_NAME);

        // Start a new session by creating a new thread.
        mThread = new Thread(this, "PacketCaptureThread");
        mThread.start();
        // If the process is killed, the system restarts the service with the same intent, so the
        // file name extra arrives again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Native capture is stopped only if a capture thread was started.
        if (mThread != null) {
            stopCapture();
            mThread.interrupt();
        }
    }

    /**
     * VPN が取り消されたら、サービスとキャプチャを停止する
     */
    @Override
    public void onRevoke() {
        // Consent was withdrawn, so the service is stopped and the native capture is told to end.
        stopSelf();
        stopCapture();
    }

    public static boolean isRunning(Context ctx) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE means the list of running services is not capped. A match on this
        // class's canonical name counts as running.
        for (ActivityManager.RunningServiceInfo serviceInfo : am.getRunningServices(Integer.MAX_VALUE)) {
            if (PacketCaptureService.class.getCanonicalName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String getCapturingFileName () {
        // Null until onStartCommand has run in this process.
        return mFileName;
    }

    @Override
    public synchronized void run() {
        try {
            // Create a new interface using the builder and save the parameters.
            setPCapFileName(mFileName);
            VpnService.Builder builder = new Builder();
            builder.addAddress("10.8.0.1", 32);
            builder.addRoute("0.0.0.0", 0);
            builder.setSession("tPacketCapture");
            builder.setConfigureIntent(mConfigureIntent);
            mInterface = builder.establish();
            // establish returns null if consent is missing; getFd then throws and the catch below
            // stops the service.
            int fd = mInterface.getFd();

            startCapture(fd);
        } catch  (Exception e){
            // Any failure, including a null interface from establish, is logged and ends the
            // service.
            Log.w(TAG, "Got " + e.toString());
            stopSelf();
        } finally {
            try {
                // When mInterface is null, the NullPointerException from close is swallowed.
                mInterface.close();
            } catch (Exception e) {
            }
            mInterface = null;

            Log.i(TAG, "Exiting");
        }
    }

    public native void setPCapFileName(String fileName);

    public native String getPCapFileName();

    public native void startCapture(int fd);
    public native void stopCapture();
}
