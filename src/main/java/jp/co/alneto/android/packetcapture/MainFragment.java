/*
 * Starts and shows packet capture from a toggle button. Turning the toggle on first checks
 * external storage, then asks for VPN consent through VpnService.prepare. On success,
 * PacketCaptureService is started with the full capture path. Turning it off only opens a stop
 * confirmation dialog. mCaptureFileName is shared state: onActivityResult sets it, the saved
 * instance state keeps it, onResume can recover it from the service, and refreshFileAndStorageSize
 * uses it to find the file whose size it shows. Storage totals come from running df and parsing
 * its output.
 */
package jp.co.alneto.android.packetcapture;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.alneto.android.packetcapture.util.AppUtil;

/**
 * パケットキャプチャのためのインタフェースを提供するメインのフラグメント
 */
public class MainFragment extends Fragment {

    /**
     * VPN セットアップのためのリクエストコード
     */
    private static final int REQUEST_CODE_PACKET_CAPTURE_SERVICE = 1;
    /**
     * キャプチャファイルの保存先ディレクトリ名
     */
    private String mDirName;
    /**
     * キャプチャファイル名
     */
    private String mCaptureFileName;
    /**
     * キャプチャの開始・停止を切り替えるトグルボタン
     */
    private ToggleButton mCaptureToggleButton;
    /**
     * キャプチャファイル名を表示するテキストビュー
     */
    private TextView mCaptureFileNameTextView;
    /**
     * キャプチャファイルサイズを表示するテキストビュー
     */
    private TextView mCaptureFileSizeTextView;
    /**
     * ストレージ総容量を表示するテキストビュー
     */
    private TextView mTotalStorageSizeTextView;
    /**
     * ストレージ空き容量を表示するテキストビュー
     */
    private TextView mFreeStorageSizeTextView;
    /**
     * キャプチャファイル名を保存状態に格納するためのキー
     */
    private final String SAVED_INSTANCE_STATE_KEY_STR_CAP_FILE_NAME = "cap_file_name";
    /**
     * 1kb あたりのバイト数
     */
    private final int UNIT_KILO_BYTE = 1024;
    /**
     * 1MB あたりのバイト数
     */
    private final int UNIT_MEGA_BYTE = 1024 * 1024;
    /**
     * 1GB あたりのバイト数
     */
    private final int UNIT_GIGA_BYTE = 1024 * 1024 * 1024;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    /**
     * RequestCode に応じた処理を行う
     * @param requestCode リクエストコード
     * @param resultCode 結果コード
     * @param data データ
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reached in two ways: from the system after the VPN consent activity, and directly from
        // startCapturing with null data when consent already exists. That is why data is never
        // read here.
        switch (requestCode) {
            case REQUEST_CODE_PACKET_CAPTURE_SERVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // VPN setup has been completed.
                    Intent intent = new Intent(getActivity(), PacketCaptureService.class);
                    // The extra key is prefixed with the package name, matching how
                    // PacketCaptureService builds the key from getPackageName() when reading it.
                    String packageName = getActivity().getPackageName();
                    // A new name is taken on every start. It is stored so later size refreshes and
                    // saved state refer to this file.
                    mCaptureFileName = CaptureData.getDumpFileName();
                    // The service gets dir + "/" + name run through pcap_file_name_format, while
                    // the label below gets only the name through the same format.
                    intent.putExtra(packageName + PacketCaptureService.INTENT_EXTRA_KEY_STRING_CAPTURE_FILE_NAME,
                            getString(R.string.pcap_file_name_format, mDirName + "/" + mCaptureFileName));
                    getActivity().startService(intent);
                    mCaptureFileNameTextView.setText(getString(R.string.pcap_file_name_format, mCaptureFileName));
                    // The file has only just been requested, so the size label starts at zero
                    // bytes.
                    mCaptureFileSizeTextView.setText(getString(R.string.unit_byte_format, 0.0));
                } else {
                    // VPN setup has failed.
                    mCaptureToggleButton.setChecked(false);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_fragment, null, false);

        // Re-read on every view creation; it may be null, and paths built from it later would then
        // begin with "null/".
        mDirName = CaptureData.getDumpDirName(getActivity());
        // Restores the name written by onSaveInstanceState, so a recreated fragment keeps pointing
        // at the running capture file.
        if (savedInstanceState != null) {
            mCaptureFileName = savedInstanceState.getString(SAVED_INSTANCE_STATE_KEY_STR_CAP_FILE_NAME);
        }

        mCaptureFileNameTextView = (TextView) v.findViewById(R.id.capturePcapFileNameTextView);
        // The "none" text is also a marker: refreshFileAndStorageSize compares the label with it
        // to decide whether to clear the size label.
        mCaptureFileNameTextView.setText(R.string.none);
        mCaptureFileSizeTextView = (TextView) v.findViewById(R.id.capturePcapFileSizeTextView);
        mTotalStorageSizeTextView = (TextView) v.findViewById(R.id.totalStorageSizeTextView);
        mFreeStorageSizeTextView = (TextView) v.findViewById(R.id.freeStorageSizeTextView);

        mCaptureToggleButton = (ToggleButton) v.findViewById(R.id.captureToggleButton);
        // By the time onClick runs, the ToggleButton has already flipped, so startCapturing sees
        // the state the user asked for.
        mCaptureToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startCapturing((ToggleButton) v);
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_INSTANCE_STATE_KEY_STR_CAP_FILE_NAME, mCaptureFileName);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The toggle follows whether the service is actually running, not the last click, because
        // capture can stop while this fragment is paused.
        boolean isRunning = PacketCaptureService.isRunning(getActivity());
        mCaptureToggleButton.setChecked(isRunning);
        // キャプチャ中でファイル名が分からない場合は、サービスから取得する
        if (isRunning && mCaptureFileName == null) {
            try {
                // getCapturingFileName returns a static that is null if the service has not
                // started in this process. new URI(null) then throws NullPointerException, and a
                // path that is not valid URI syntax throws URISyntaxException. Both are swallowed,
                // leaving the name null.
                URI captureFileUri = new URI(PacketCaptureService.getCapturingFileName());
                // パスを / で分割
                String[] pathes = captureFileUri.getPath().split("/");
                if (pathes.length > 0) {
                    String lastPath = pathes[pathes.length - 1];
                    // 拡張子がある場合は外す
                    int extensionIndex = lastPath.lastIndexOf(".");
                    // For example, a path ending in "/abc.pcap" gives the last segment "abc.pcap"
                    // and then the name "abc". A segment without a dot leaves mCaptureFileName
                    // null.
                    if (extensionIndex != -1) {
                        mCaptureFileName = lastPath.substring(0, extensionIndex);
                    }
                }
            } catch (URISyntaxException | NullPointerException e) {
                // ignore
            }
        }

        if (mCaptureFileName != null) {
            mCaptureFileNameTextView.setText(getString(R.string.pcap_file_name_format, mCaptureFileName));
        }

        refreshFileAndStorageSize();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        MenuItem proMenuItem = menu.findItem(R.id.menu_pro);
        // The pro menu entry is shown only while AppUtil.isProVersion returns false.
        proMenuItem.setVisible(!AppUtil.isProVersion(getActivity()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else is passed to the superclass.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                refreshFileAndStorageSize();
                break;
            case R.id.menu_about:
                DialogFragmentUtil.newInstance(DialogFragmentUtil.TYPE_ABOUT)
                    .show(getFragmentManager(), "aboutDialog");
                break;
            case R.id.menu_help:
                DialogFragmentUtil.newInstance(DialogFragmentUtil.TYPE_HELP)
                    .show(getFragmentManager(), "helpDialog");
                break;
            case R.id.menu_pro:
                AppUtil.showProVersionGooglePlayStorePage(getActivity());
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * ストレージサイズとキャプチャファイルサイズを更新する
     */
    private void refreshFileAndStorageSize() {
        if(mCaptureFileName != null) {
            // Builds the same path string that onActivityResult passes to the service.
            File f = new File(getString(R.string.pcap_file_name_format, mDirName + "/" + mCaptureFileName));

            double pcapFileSize = 0;
            if (f.exists()) {
                pcapFileSize = f.length();
            }
            double originalPcapFileSize = pcapFileSize;
            String unitFormat = null;

            // If the file does not exist yet, the size label is left as it was instead of being
            // set to zero.
            if (f.exists()) {
                // バイト、キロバイト、メガバイト、ギガバイトのいずれかの単位に直す
                if (originalPcapFileSize < UNIT_KILO_BYTE) {
                    unitFormat = getString(R.string.unit_byte_format);
                } else if (originalPcapFileSize < UNIT_MEGA_BYTE) {
                    unitFormat = getString(R.string.unit_kilo_byte_format);
                    pcapFileSize = originalPcapFileSize / UNIT_KILO_BYTE;
                } else if (originalPcapFileSize < UNIT_GIGA_BYTE) {
                    unitFormat = getString(R.string.unit_mega_byte_format);
                    pcapFileSize = originalPcapFileSize / UNIT_MEGA_BYTE;
                } else {
                    unitFormat = getString(R.string.unit_giga_byte_format);
                    pcapFileSize = originalPcapFileSize / UNIT_GIGA_BYTE;
                }
                // When the name label still shows "none", the size label is cleared rather than
                // filled.
                boolean isNoFile = getString(R.string.none).equals(mCaptureFileNameTextView.getText()) ;
                mCaptureFileSizeTextView.setText(isNoFile ? null : String.format(unitFormat, pcapFileSize));
            }
        }

        String[] totalFreeSizes = calcStorageInfo();
        // When df could not be read or parsed, both storage labels keep their previous text.
        if (totalFreeSizes != null) {
            mTotalStorageSizeTextView.setText(totalFreeSizes[0]);
            mFreeStorageSizeTextView.setText(totalFreeSizes[1]);
        }
    }

    /**
     * df コマンドの出力から外部ストレージの総容量と空き容量を取得する
     * @return [総容量, 空き容量]。取得できなければ null
     */
    private String[] calcStorageInfo() {
        // Stays null when external storage is unavailable, df prints no second line, reading
        // fails, or the line does not match.
        String[] ret = null;
        Process process = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            if (CaptureData.isExternalDirAvailable()) {
                String cmd = "df " + Environment.getExternalStorageDirectory().toString();
                // Runs df on the external storage directory, whose first output line is a header
                // and whose second describes that mount.
                process = Runtime.getRuntime().exec(cmd);
                is = process.getInputStream();
                isr = new InputStreamReader(is);
                br = new BufferedReader(isr);

                // 1 行目はヘッダなので読み飛ばす
                br.readLine();
                String targetLine = br.readLine();
                if (targetLine == null) {
                    // Returning here still runs the finally block, so the process is destroyed and
                    // the streams are closed.
                    return ret;
                }

                // Captures the 2nd and 4th of up to five whitespace-separated fields. For example,
                // "/mnt/sdcard 1.9G 1.2G 700M 4096" gives "1.9G" as the total and "700M" as the
                // free space. A line with more than five fields does not match.
                Pattern pat = Pattern.compile("^\\S*\\s*(\\S*)\\s*\\S*\\s*(\\S*)\\s*\\S*$");
                Matcher mat = pat.matcher(targetLine);
                if (mat.find() && mat.groupCount() == 2) {
                    ret = new String[2];
                    ret[0] = mat.group(1);
                    ret[1] = mat.group(2);
                }
            }


        } catch (IOException e) {
            // ignore
        } finally {
            if (process != null) {
                // Destroyed in every path so the df child process does not outlive this call.
                process.destroy();
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return ret;
    }

    /**
     * キャプチャを開始する
     * @param tb トグルボタン
     */
    private void startCapturing(ToggleButton tb) {
        // isChecked is the state after the click: true means the user wants capture to start.
        if (tb.isChecked()) {
            // Storage is checked before VPN consent is asked, so no consent dialog appears when
            // there is nowhere to write.
            if (CaptureData.isExternalDirAvailable()) {
                // Check if the VPN service was prepared or not.
                Intent intent = VpnService.prepare(getActivity());
                // A null intent from prepare means consent was already given, so the success
                // branch of onActivityResult is called directly.
                if (intent != null) {
                    // Start an activity for configuring the VPN.
                    try {
                        // The consent result comes back through onActivityResult with this same
                        // request code.
                        startActivityForResult(intent, REQUEST_CODE_PACKET_CAPTURE_SERVICE);
                    } catch (ActivityNotFoundException e) {
                        // VPN 設定用のアクティビティがない端末では、非対応のダイアログを出す
                        DialogFragmentUtil.newInstance(DialogFragmentUtil.TYPE_NOT_SUPPORT_VPN_SERVICE)
                            .show(getFragmentManager(), "notSupportVpnServiceDialog");
                    }


                } else {
                    // 準備済みなので、そのまま成功として処理する
                    onActivityResult(REQUEST_CODE_PACKET_CAPTURE_SERVICE, Activity.RESULT_OK, null);
                }
            } else {
                // The toggle is left checked here even though capture was not started.
                DialogFragmentUtil.newInstance(DialogFragmentUtil.TYPE_NOT_AVAILABLE_EXTERNAL_DIR)
                    .show(getFragmentManager(), "notAvailableExternalDirDialog");
            }
        } else {
            // Stopping is not done here; only the stop-capture confirmation dialog is opened.
            DialogFragmentUtil.newInstance(DialogFragmentUtil.TYPE_STOP_CAPTURE)
                .show(getFragmentManager(), "stopCaptureDialog");

            // 停止はダイアログで確認するので、ボタンの状態は戻しておく
            tb.setChecked(true);
        }
    }
}
