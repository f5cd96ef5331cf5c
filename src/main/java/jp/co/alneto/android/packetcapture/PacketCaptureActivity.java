/*
 * Hosts the app's two screens in a ViewPager tied to action bar tabs: the main page at position 0
 * and the file list at position 1. A warning dialog is shown when no dump directory is available.
 * The action bar home button returns to the main page.
 */
package jp.co.alneto.android.packetcapture;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

/**
 * 全パケットキャプチャの処理を開始するためのエントリーポイント
 */
public class PacketCaptureActivity extends Activity {

    /**
     * Viewpager のポジションを管理するための定数：メイン画面
     */
    public static final int VIEW_PAGER_POSITION_MAIN_FRAGMENT = 0;
    /**
     * Viewpager のポジションを管理するための定数：ファイルリスト画面
     */
    public static final int VIEW_PAGER_POSITION_FILE_LIST_FRAGMENT = 1;
    /**
     * 選択をスワイプで切り替えるためのビューページャー
     */
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.packet_capture_activity);

        // Only a null directory name triggers the dialog here; an empty name is not checked.
        if (CaptureData.getDumpDirName(this) == null) {
            DialogFragmentUtil.newInstance(DialogFragmentUtil.TYPE_NOT_AVAILABLE_EXTERNAL_DIR)
                .show(getFragmentManager(), "notAvailableExternalDir");
        }

        mViewPager = (ViewPager)findViewById(R.id.pager);
        ActionBar actionBar = getActionBar();
        // Without this, android.R.id.home would not be delivered to onOptionsItemSelected.
        actionBar.setHomeButtonEnabled(true);
        ActionViewPagerTabConnecter tabs =
            new ActionViewPagerTabConnecter(getFragmentManager(), this, actionBar, mViewPager);

        // Each position given here must match the constants, because onOptionsItemSelected uses
        // VIEW_PAGER_POSITION_MAIN_FRAGMENT to select the page.
        tabs.addTab("MAIN", MainFragment.class, VIEW_PAGER_POSITION_MAIN_FRAGMENT);
        tabs.addTab("FILE LIST", FileListFragment.class, VIEW_PAGER_POSITION_FILE_LIST_FRAGMENT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                mViewPager.setCurrentItem(VIEW_PAGER_POSITION_MAIN_FRAGMENT);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
