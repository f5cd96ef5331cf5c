/*
 * Keeps an action bar in tab mode and a ViewPager on the same page, with one android.app fragment
 * per page, created from its class name. Choosing a tab moves the pager through onTabSelected, and
 * a swipe moves the tab through onPageSelected. The pager drives the fragment lifecycle:
 * instantiateItem and destroyItem collect attaches, adds and detaches in one shared transaction,
 * and finishUpdate commits it and runs it at once. setPrimaryItem tracks the shown fragment so
 * that only its options menu is visible.
 */
package jp.co.alneto.android.packetcapture;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * アクションバーのタブとビューページャーをつなぐクラス
 * ページは android.app のフラグメントで、タブを選ぶとページが、スワイプするとタブが切り替わる
 */
public class ActionViewPagerTabConnecter extends PagerAdapter
        implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    private final FragmentManager mFragmentManager;
    private final Activity mActivity;
    private final ActionBar mActionBar;
    private final ViewPager mViewPager;
    /**
     * ページごとのフラグメントのクラス名
     */
    private final List<String> mFragmentClassNames = new ArrayList<String>();
    /**
     * Pending transaction shared by instantiateItem and destroyItem. It is null outside a pager
     * update, and whichever of them runs first begins it.
     */
    private FragmentTransaction mCurTransaction;
    /**
     * 表示中のページのフラグメント。そのメニューだけを出す
     */
    private Fragment mPrimaryItem;

    /**
     * Registers itself with the pager before any tab exists, so getCount is 0 until addTab is
     * called.
     */
    public ActionViewPagerTabConnecter(FragmentManager fm, Activity activity, ActionBar actionBar,
            ViewPager viewPager) {
        mFragmentManager = fm;
        mActivity = activity;
        mActionBar = actionBar;
        mViewPager = viewPager;
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
    }

    /**
     * タブとページを追加する
     * @param title タブのタイトル
     * @param fragmentClass ページのフラグメントのクラス
     * @param position タブとページの位置
     */
    public void addTab(String title, Class<? extends Fragment> fragmentClass, int position) {
        mFragmentClassNames.add(position, fragmentClass.getName());
        // Notifying before the tab is added lets the pager already count the new page when the
        // action bar selects a first tab and onTabSelected moves the pager to it.
        notifyDataSetChanged();
        mActionBar.addTab(mActionBar.newTab().setText(title).setTabListener(this), position);
    }

    @Override
    public int getCount() {
        return mFragmentClassNames.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // A fragment that the manager kept across re-creation is attached again instead of
        // being made twice.
        String tag = "android:switcher:" + container.getId() + ":" + position;
        // For container id 7 and position 1 the tag is android:switcher:7:1, so each page slot
        // maps to one fragment in the manager.
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = Fragment.instantiate(mActivity, mFragmentClassNames.get(position));
            mCurTransaction.add(container.getId(), fragment, tag);
        }
        // A page built off screen keeps its menu hidden until setPrimaryItem shows it.
        if (fragment != mPrimaryItem) {
            fragment.setMenuVisibility(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Detaching rather than removing keeps the fragment and its tag in the manager, so
        // instantiateItem later finds it and attaches it again.
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mPrimaryItem) {
            if (mPrimaryItem != null) {
                mPrimaryItem.setMenuVisibility(false);
            }
            fragment.setMenuVisibility(true);
            mPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Allowing state loss avoids an exception when the pager updates after the activity
            // has saved its state. Executing at once gives the fragments their views before
            // isViewFromObject compares them.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // onPageSelected then selects the tab in turn. Selecting the tab that is already selected
        // only reaches the empty onTabReselected, and setCurrentItem to the current page selects
        // nothing, so the two listeners don't call each other without end.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onPageSelected(int position) {
        mActionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
