/*
 * Lists the capture files in the external dump directory through loader id 0 and the
 * FileListAdapter. Users can open a file as text, share or delete checked files from a
 * multi-select action mode, or delete everything after a confirmation dialog. Each refresh,
 * deletion, and running-to-stopped change of the capture service seen in onResume hides the list
 * and restarts the loader; onLoadFinished fills the adapter and shows the list again. Deleted
 * files, or the whole directory after a capture stops, are passed to the media scanner. The
 * list-state overrides swallow IllegalStateException raised when the fragment's views are not in a
 * usable state.
 */
package jp.co.alneto.android.packetcapture;

import android.app.DialogFragment;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * キャプチャファイルの一覧を表示するフラグメントです。
 */
public class FileListFragment extends ListFragment
	implements LoaderManager.LoaderCallbacks<List<FileData>>,
			AbsListView.MultiChoiceModeListener,
			DialogFragmentUtil.OnDeleteAllFilesListener {

	private FileListAdapter mAdapter;
	/**
	 * Capture state seen at the previous onResume; it starts false, so the first resume never
	 * triggers a reload.
	 */
	private boolean mPreRunningState = false;

	/**
	 * 初期化処理を行います。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * レイアウトの設定を行います。
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Shows the dump directory path, or the "none" string when the external files directory is
		// unavailable.
		View view = inflater.inflate(R.layout.filelist_fragment, null);
		String dirName = CaptureData.getDumpDirName(getActivity());
		TextView dirTextView = (TextView)view.findViewById(R.id.captureFileDirTextView);
		dirTextView.setText((dirName != null) ? dirName : getString(R.string.none));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Retained across configuration changes, so mAdapter and mPreRunningState keep their
		// values.
		setRetainInstance(true);
		ListView listView = getListView();
		// In modal mode, checking an item starts an action mode driven by this fragment's
		// MultiChoiceModeListener methods.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(this);
		setEmptyText(getString(R.string.file_list_empty));
		mAdapter = new FileListAdapter(getActivity());
		setListAdapter(mAdapter);

		// initLoader reuses an existing loader with id 0 if there is one, so results arrive in
		// onLoadFinished without reloading.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume(){
		super.onResume();

		// キャプチャ起動状態->未起動状態に変化したらリスト更新する。
		boolean currentRunningState = PacketCaptureService.isRunning(getActivity());
		// Only the transition from running to stopped acts: previous true and current false
		// rescans every file in the dump directory, then reloads the list. Any other combination
		// only records the new state.
		if( !currentRunningState && mPreRunningState){
			scanFiles(null);
			setListShown(false);
			getLoaderManager().restartLoader(0, null, this);
		}

		mPreRunningState = currentRunningState;
	}

	/**
	 * メインメニューの設定を行います。
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.file_list_menu, menu);
	}

	/**
	 * メインメニューのアイテムが選択された時の処理を行います。
	 */
	@Override
	public  boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()){
		case R.id.menu_refresh:
			// Hiding the list shows the progress indicator until onLoadFinished calls
			// setListShown(true).
			setListShown(false);
			getLoaderManager().restartLoader(0, null, this);
			break;

		case R.id.menu_delete_all:
			Bundle b = new Bundle();
			b.putInt(DialogFragmentUtil.BUNDLE_KEY_TYPE, DialogFragmentUtil.TYPE_DELETE_ALL_FILE);
			DialogFragment df = DialogFragmentUtil.newInstance(b);
			// Lets the dialog's OK button call onDeleteAllFiles on this fragment.
			df.setTargetFragment(this, 0);
			df.show(getFragmentManager(), "deleteAllFilesDialog");
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public void onDeleteAllFiles(){
		try{
			// Marks every adapter position as checked so deleteFiles removes them all; for
			// example, three items give keys 0, 1 and 2 set to true.
			SparseBooleanArray checkedPositions = new SparseBooleanArray();
			int itemCount = getListAdapter().getCount();
			for(int i = 0; i < itemCount; i++){
				checkedPositions.put(i, true);
			}
			deleteFiles(checkedPositions);
			setListShown(false);
			getLoaderManager().restartLoader(0, null, this);
		}catch(java.lang.IllegalStateException e){
			// ignore.
			// nothing to do.
		}
	}

	/**
	 * リストのアイテムが選択された時の処理を行います。
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Context ctx = getActivity();
		FileData fd = (FileData)l.getItemAtPosition(position);
		// The file is looked up again by name in the dump directory because it may have been
		// removed since the list was loaded.
		File f = new File(CaptureData.getDumpDirName(ctx) + "/" + fd.name);
		if(!f.exists()){
			Toast.makeText(ctx, R.string.file_list_dialog_error_message_file_not_found, Toast.LENGTH_LONG).show();
		}else{
			try{
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setDataAndType(Uri.fromFile(f), "text/plain");
				startActivity(intent);
			}catch(ActivityNotFoundException e){
				Toast.makeText(ctx, R.string.file_list_dialog_error_message_app_not_found, Toast.LENGTH_LONG).show();
			}catch(NullPointerException e){
				Toast.makeText(ctx, R.string.file_list_dialog_error_message_file_not_found, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * ファイル一覧を取得するLoader。
	 */
	@Override
	public Loader<List<FileData>> onCreateLoader(int id, Bundle args) {
		// The anonymous loader subclass supplies the name of the file being captured through
		// getCurrentCaptureFile, but only while the service is running; otherwise it supplies
		// null.
		return new FileListLoader(getActivity()){
			@Override
			public String getCurrentCaptureFile(){
				return PacketCaptureService.isRunning(FileListFragment.this.getActivity())
						? PacketCaptureService.getCapturingFileName()
						: null;
			}
		};
	}

	/**
	 * Loader読み込みが完了した際に呼び出されます。
	 */
	@Override
	public void onLoadFinished(Loader<List<FileData>> loader,List<FileData> data) {
		mAdapter.setData(data);

		// 再開済みの場合のみアニメーション付きで表示する。
		if(isResumed()){
			setListShown(true);
		}else{
			setListShownNoAnimation(true);
		}
	}

	/**
	 * Loaderがリセットされた際の処理を行います。
	 */
	@Override
	public void onLoaderReset(Loader<List<FileData>> loader) {
		// Drops the rows so the adapter holds no data from the reset loader.
		mAdapter.setData(null);
	}

	/**
	 * ActionModeのアクションの生成を行います。
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		getActivity().getMenuInflater().inflate(R.menu.action_mode_menu, menu);
		// TODO: 文字列リソースの設定を行う。
		mode.setTitle("Select Items");
		// Sets the subtitle from the current checked count as soon as the mode starts.
		setSubtitle(mode);

		return true;
	}

	/**
	 * 強制的にActionModeの更新が必要な場合の処理を行います
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return true;
	}

	/**
	 * ActionModeのアクションが選択された時の処理を行います。
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean ret = false;
		// The array can hold positions whose value is false after being unchecked, so deleteFiles
		// and shareFiles test each value and not just the key.
		SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
		switch(item.getItemId()){
		case R.id.menu_delete:
			deleteFiles(checkedPositions);
			setListShown(false);
			getLoaderManager().restartLoader(0, null, this);
			// Finishing the mode ends the selection once the delete or share has been started.
			mode.finish();
			ret = true;
			break;

		case R.id.menu_share:
			shareFiles(checkedPositions);
			mode.finish();
			ret = true;
			break;

		default:
			break;
		}
		return ret;
	}

	/**
	 * ActionModeが終了される際に呼び出されます。
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}

	/**
	 * リストアイテムのチェック状態が変更された際に呼び出されます。
	 */
	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,long id, boolean checked) {
		// Redraws rows so each CheckedTextView follows the ListView check state read in
		// FileListAdapter.getView.
		mAdapter.notifyDataSetChanged();
		setSubtitle(mode);
	}

	/**
	 * ActionModeのサブタイトル文字列の設定を行います。
	 * @param mode 設定を行うActionMode
	 */
	private void setSubtitle(ActionMode mode) {
		int checkedCount = getListView().getCheckedItemCount();
		// For example, 0 clears the subtitle, 1 uses the singular string, and 5 formats the plural
		// string with 5.
		switch (checkedCount) {
		case 0:
			mode.setSubtitle(null);
			break;

		case 1:
			mode.setSubtitle(R.string.action_mode_1_item_selected);
			break;

		default:
			mode.setSubtitle(getString(R.string.action_mode_n_items_selected, checkedCount));
			break;
		}
	}

	/**
	 * 指定した位置のファイルを削除します。
	 * @param checkedPositions 削除するアイテムが格納されたSparseBooleanArrayオブジェクト
	 */
	private void deleteFiles(SparseBooleanArray checkedPositions){
		String dirName = CaptureData.getDumpDirName(getActivity());
		// Without a dump directory no paths can be built, so nothing is deleted.
		if(dirName == null){
			return;
		}

		// Takes child 0 of the activity's ViewPager as the main page that shows the current
		// capture file name and size; that page must already exist.
		ViewPager pager = (ViewPager)getActivity().findViewById(R.id.pager);
		View mainFragmentView = pager.getChildAt(0);
		TextView fileNameTextView = (TextView)mainFragmentView.findViewById(R.id.capturePcapFileNameTextView);
		TextView fileSizeTextView = (TextView)mainFragmentView.findViewById(R.id.capturePcapFileSizeTextView);
		String fileName = fileNameTextView.getText().toString();
		ListAdapter adapter = getListAdapter();
		List<String> deletedList = new ArrayList<String>();

		for(int i = 0; i < checkedPositions.size(); i++){
			int position = checkedPositions.keyAt(i);
			if(checkedPositions.get(position)){
				FileData fd = (FileData) adapter.getItem(position);
				// If the file being deleted is the one named on the main page, that page's name is
				// reset to "none" and its size is cleared.
				if(fd.name.equals(fileName)){
					fileNameTextView.setText(R.string.none);
					fileSizeTextView.setText(null);
				}
				File f = new File(dirName + "/" + fd.name);
				boolean success = f.delete();
				// Only paths that were actually deleted are passed to the scanner, so the media
				// store drops just those entries.
				if (success){
					deletedList.add(f.getAbsolutePath());
				}
			}
		}
		scanFiles( deletedList.toArray(new String[deletedList.size()]));
	}

	/**
	 * 指定した位置のファイルを共有します。
	 * @param checkedPositions 共有するアイテムが格納されたSparseBooleanArrayオブジェクト
	 */
	private void shareFiles(SparseBooleanArray checkedPositions){
		ArrayList<Uri> extraUri = new ArrayList<Uri>();
		String dirName = CaptureData.getDumpDirName(getActivity());
		ListAdapter adapter = getListAdapter();
		for(int i = 0; i < checkedPositions.size(); i++){
			int position = checkedPositions.keyAt(i);
			if(checkedPositions.get(position)){
				FileData fd = (FileData) adapter.getItem(position);
				// Each checked row becomes a file: URI made from the dump directory and the file
				// name.
				extraUri.add(Uri.parse("file://" + dirName + "/" + fd.name));
			}
		}

		try{
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Sent with the pcap MIME type and the app name as subject; if no app handles the
			// type, a Toast is shown.
			intent.setType("application/vnd.tcpdump.pcap");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, extraUri);
			startActivity(intent);
		}catch(ActivityNotFoundException e){
			Toast.makeText(getActivity(),
							R.string.file_list_dialog_error_message_app_not_found,
							Toast.LENGTH_LONG).show();
		}catch(NullPointerException e){
			Toast.makeText(getActivity(),
							R.string.file_list_dialog_error_message_file_not_found,
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 指定したファイルをスキャンします。
	 * @param filePath スキャンするファイルのパス。
	 */
	private void scanFiles(String[] filePath){
		// Null means scan the whole dump directory; deleteFiles passes an explicit list instead.
		if(filePath == null){
			filePath = getFilePathArrayInDumpDir();
		}

		if(filePath != null){
			String[] mimeTypeForEachFile = new String[filePath.length];
			// Each path gets the same wildcard MIME type, so both arrays have equal length; no
			// completion callback is given.
			Arrays.fill(mimeTypeForEachFile, 0, mimeTypeForEachFile.length, "*/*");
			MediaScannerConnection.scanFile(getActivity(), filePath, mimeTypeForEachFile, null);
		}
	}

	/**
	 * 保存先ディレクトリにあるファイルのパスを取得します。
	 * @return 保存先ディレクトリにあるファイルのパス
	 */
	private String[] getFilePathArrayInDumpDir(){
		String dumpDirPath = CaptureData.getDumpDirName(getActivity());
		// Returns null when storage is unavailable or the directory can't be listed. scanFiles then
		// skips scanning.
		if(dumpDirPath == null){
			return null;
		}

		List<String> pathList = new ArrayList<String>();
		File dumpDir = new File(dumpDirPath);
		File[] files = dumpDir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read.
		if(files == null){
			return null;
		}
		for(File f:files ){
			pathList.add(f.getAbsolutePath());
		}

		return pathList.toArray(new String[pathList.size()]);
	}

	/**
	 * デバッグ用。
	 */
	private void debugInsert(){
		for(int i = 0; i < 10; i++){
			String name = String.valueOf(i);
			File f = new File(CaptureData.getDumpDirName(getActivity()) + "/" + name + ".pcap");
			try {
				//noinspection ResultOfMethodCallIgnored
				f.createNewFile();
				FileWriter fw = new FileWriter(f);
				int rand = new Random().nextInt(100);
				for(int r = 0; r < rand; r++){
					fw.append(String.valueOf(r));
				}
				fw.flush();
				fw.close();
			} catch (IOException e) {
				//nothing to do.
			}
		}
	}

	/**
	 * リストが表示された際の処理を行います。
	 * フラグメントの状態によりIllegalStateExceptionが発生することがあるため、
	 * 対策としてExceptionをキャッチします。
	 */
	@Override
	public void setListShown(boolean shown){
		// The base method throws IllegalStateException when the content view has not been created
		// yet; the call is then skipped.
		try{
			super.setListShown(shown);
		}catch(java.lang.IllegalStateException e){
			// ignore.
			// nothing to do.
		}
	}

	/**
	 * リストが表示された際の処理を行います。
	 * フラグメントの状態によりIllegalStateExceptionが発生することがあるため、
	 * 対策としてExceptionをキャッチします。
	 */
	@Override
	public void setListShownNoAnimation(boolean shown){
		try{
			super.setListShownNoAnimation(shown);
		}catch(java.lang.IllegalStateException e){
			// ignore.
			// nothing to do.
		}
	}

	@Override
	public void setEmptyText(CharSequence text){
		try{
			super.setEmptyText(text);
		}catch(java.lang.IllegalStateException e){
			// Fallback chain: first put the text on the ListView's existing empty view. If there
			// is none, create a TextView with id android.R.id.empty, add it to the list's parent
			// when that parent is a ViewGroup, and register it as the empty view.
			try{
				TextView tv = (TextView) getListView().getEmptyView();
				tv.setText(text);
			}catch(java.lang.NullPointerException e1){
				TextView tv = new TextView(getActivity());
				tv.setText(text);
				tv.setId(android.R.id.empty);
				ViewParent v = getListView().getParent();
				if( v instanceof ViewGroup){
					((ViewGroup)v).addView(tv);
				}
				getListView().setEmptyView(tv);
			}
		}
	}
}
