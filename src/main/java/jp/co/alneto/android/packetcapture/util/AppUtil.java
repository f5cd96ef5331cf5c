/*
 * Decides whether the running build is the pro edition by its package-name suffix, and opens the
 * store detail page of the pro package. The decision feeds the page opener, which builds the URL
 * from the pro package name.
 */
package jp.co.alneto.android.packetcapture.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.alneto.android.packetcapture.R;

/**
 * App関連ユーティリティクラス.
 */

public class AppUtil {

	/** proバージョンのパッケージ名の接尾辞 */
	private static final String PRO_VERSION_PACKAGE_NAME_SUFFIX = "pro";
	/** Googleプレイストア */
	private static final String GOOGLE_PLAY_MARKET_URL = "https://play.google.com/store";
	/** Googleプレイストア詳細URL接尾辞 */
	private static final String GOOGLE_PLAY_MARKET_DETAIL_URL_SUFFIX = "/apps/details?id=";

	/**
	 * proバージョンか判定する.
	 * @param context アプリケーションコンテキスト
	 * @return true:pro false:free
	 */
	public static boolean isProVersion(Context context) {
		// This is a plain suffix test, so any package whose name ends in "pro" counts as pro.
		return context.getPackageName().endsWith(PRO_VERSION_PACKAGE_NAME_SUFFIX);
	}

	/**
	 * Googleプレイストア詳細URLを取得する.
	 * @param packageName パッケージ名
	 * @return Googleプレイストア詳細URL
	 */
	public static String getGooglePlayStoreDetailUrl(String packageName){
		return GOOGLE_PLAY_MARKET_URL + GOOGLE_PLAY_MARKET_DETAIL_URL_SUFFIX + packageName;
	}

	/**
	 * Google Playストア上のproバージョンのページを開く.
	 * @param context アプリケーションコンテキスト
	 */
	public static void showProVersionGooglePlayStorePage(Context context) {

		String packageName;
		// For example, a free build "x.app" targets "x.apppro", with no separator added.
		if (isProVersion(context)) {
			// proバージョンの場合は自身のパッケージ名から詳細URLを取得
			packageName = context.getPackageName();
		} else {
			// proバージョンでない場合はパッケージ名にpro接尾辞をつけた詳細URLを取得
			packageName = context.getPackageName() + PRO_VERSION_PACKAGE_NAME_SUFFIX;
		}
		Uri uri = Uri.parse(getGooglePlayStoreDetailUrl(packageName));

		Intent actionView = new Intent(Intent.ACTION_VIEW, uri);
		// A chooser titled with the menu_pro string lets the user pick which installed app handles
		// the store URL.
		context.startActivity(Intent.createChooser(actionView, context.getString(R.string.menu_pro)));
	}

}
