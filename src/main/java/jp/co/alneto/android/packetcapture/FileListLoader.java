package jp.co.alneto.android.packetcapture;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 存在する pcap ファイルのリストを AsyncTaskLoader で非同期に読み込むためのローダ
 * サブクラスは現在キャプチャ中のファイル名を取得するメソッドを実装するだけ
 */
public abstract class FileListLoader extends AsyncTaskLoader<List<FileData>> {

    /**
     * Last list handed to the UI. It is kept so that onStartLoading can deliver it again at once
     * without rescanning the directory.
     */
    List<FileData> mFiles;

    public FileListLoader(Context context) {
        super(context);
    }

    /**
     * Runs on a worker thread. A null result means the capture directory is unknown, does not
     * exist or cannot be listed, which is not the same as an empty list.
     */
    @Override public List<FileData> loadInBackground() {
        return getCaptureFilesDir();
    }

    /* Runs on the UI thread */
    @Override public void deliverResult(List<FileData> files) {
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (files != null) {
                onReleaseResources(files);
            }
        }
        List<FileData> oldFiles = mFiles;
        mFiles = files;

        if (isStarted()) {
            super.deliverResult(files);
        }

        // At this point we can release the resources associated with
        // 'oldFiles' if needed.
        if (oldFiles != null && oldFiles != files) {
            onReleaseResources(oldFiles);
        }
    }

    /**
     * A cached list is shown immediately. A rescan is forced only when nothing is cached or the
     * content was flagged as changed since the last load.
     */
    @Override protected void onStartLoading() {
        if (mFiles != null) {
            deliverResult(mFiles);
        }

        if (takeContentChanged() || mFiles == null) {
            forceLoad();
        }
    }

    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override public void onCanceled(List<FileData> apps) {
        super.onCanceled(apps);

        // At this point we can release the resources associated with 'apps'
        // if needed.
        onReleaseResources(apps);
    }

    /**
     * Stops any running load before dropping the cached list, so a later start always rescans.
     */
    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'apps'
        // if needed.
        if (mFiles != null) {
            onReleaseResources(mFiles);
            mFiles = null;
        }
    }

    /**
     * Helper method to take care of releasing resources associated with an
     * actively loaded data set.
     */
    protected void onReleaseResources(List<FileData> apps) {
        // For a simple List<> there is nothing to do. For something like a Cursor, we 
        // would close it in this method. All resources associated with the Loader
        // should be released here.
    }

    /**
     * キャプチャデータの保存されたディレクトリから pcap ファイル一覧を取得
     *
     * @return pcap ファイルのリスト。なければ null を返す
     */
    private ArrayList<FileData> getCaptureFilesDir() {
        Context ctx = getContext();
        String dirName = CaptureData.getDumpDirName(ctx);

        // An empty or null directory name yields null instead of an empty list.
        if (TextUtils.isEmpty(dirName)) {
            return null;
        }

        ArrayList<FileData> ret = new ArrayList<>();
        File f = new File(dirName);

        if (f.exists()) {
            // The suffix is the text the file-name format adds around an empty name. Only files
            // ending in that text are listed, so changing the format resource changes which files
            // appear.
            File[] files = f.listFiles(new Filter(ctx.getString(R.string.pcap_file_name_format, "")));
            if (files == null) {
                return null;
            }
            // The file being written now is left out by comparing absolute paths. The subclass
            // must return the path in the same form File.getAbsolutePath gives.
            String curCapAbsFileName = getCurrentCaptureFile();
            for (File file : files) {
                // 現在キャプチャしているファイルはファイルリストに表示しない
                if (!file.getAbsolutePath().equals(curCapAbsFileName)) {
                    ret.add(new FileData(file.getName(), file.length()));
                }
            }

            // Descending by file name; see FileComparator.
            Collections.sort(ret, new FileComparator());
            return ret;
        } else {
            return null;
        }
    }

    /**
     * 抽象メソッド
     * サブクラスがキャプチャデータを保存している絶対ファイルパスを返すように実装
     *
     * @return 絶対ファイルパス String
     */
    public abstract String getCurrentCaptureFile();

    /**
     * ファイル（キャプチャデータ）をファイル名の降順に並べるコンパレータ
     */
    private static class FileComparator implements Comparator<FileData>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(FileData lhs, FileData rhs) {
            // A null entry compares equal to anything. Entries built above are never null.
            if (lhs == null || rhs == null) {
                return 0;
            }
            // Negated to reverse String order, so "b.x" sorts before "a.x".
            return -lhs.name.compareTo(rhs.name);
        }

    }
    /**
     * ファイルをフィルタリングするクラス
     */
    public static class Filter implements FilenameFilter {
        private String suffix;

        /**
         * フィルタリングしたい末尾の文字列を指定するコンストラクタ
         * @param suffix 末尾の文字列
         */
        public Filter(String suffix) {
            this.suffix = suffix;
        }

        /**
         * Matches on the name's ending only; the directory is not checked.
         */
        @Override public boolean accept(File dir, String filename) {
            return filename.endsWith(suffix);
        }
    }
}
