/*
 * Static helpers that report whether external storage is mounted, resolve the app's external files
 * directory used for capture dumps, and build a timestamp-based dump file name.
 */
package jp.co.alneto.android.packetcapture;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CaptureData {

	public static boolean isExternalDirAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public static String getDumpDirName(Context ctx ) {
		// getExternalFilesDir returns null when shared storage is unavailable, so callers must
		// handle a null directory name.
		File ret = ctx.getExternalFilesDir(null);
		return (ret != null) ? ret.toString() : null;
	}

	public static String getDumpFileName(){
	    Date d = new Date();
	    // The pattern gives local time as year_month_day_hourminutesecond, with no extension and
	    // second resolution, so two calls in the same second return the same name.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
	    return sdf.format(d);
	}
}
