/*
 * Array adapter that renders each FileData as a list row showing its name, its size scaled to a
 * unit, and a check mark. FileListFragment fills it through setData with the loader's results.
 * getView recycles rows through a ViewHolder stored in the view tag. It reads the check state from
 * the parent ListView rather than from the data.
 */
package jp.co.alneto.android.packetcapture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * 監視対象ファイルの情報を表示するためのアダプタです。
 */
public class FileListAdapter extends ArrayAdapter<FileData>{

	/**
	 * Binary units: 1024, 1048576 and 1073741824 bytes; the giga value still fits in an int.
	 */
	private static final int UNIT_KILO_BYTE = 1024;
	private static final int UNIT_MEGA_BYTE = UNIT_KILO_BYTE * UNIT_KILO_BYTE;
	private static final int UNIT_GIGA_BYTE = UNIT_MEGA_BYTE * UNIT_KILO_BYTE;

	private LayoutInflater mInflater;
	/**
	 * Localized format strings, each applied with String.format to a double size value.
	 */
	private final String fUnitFormatByte;
	private final String fUnitFormatKillo;
	private final String fUnitFormatMega;
	private final String fUnitFormatGiga;

	/**
	 * コンストラクタ。
	 * @param context
	 */
	public FileListAdapter(Context context) {
		// Resource id 0 is fine because getView inflates file_list_row itself and never uses the
		// default ArrayAdapter view.
		super(context, 0);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fUnitFormatByte = context.getString(R.string.unit_byte_format);
		fUnitFormatKillo = context.getString(R.string.unit_kilo_byte_format);
		fUnitFormatMega = context.getString(R.string.unit_mega_byte_format);
		fUnitFormatGiga = context.getString(R.string.unit_giga_byte_format);
	}

	/**
	 * Replaces the whole contents; null leaves the adapter empty, which FileListFragment uses on
	 * loader reset.
	 */
	public void setData(List<FileData> data){
		clear();
		if(data != null){
			addAll(data);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// view生成
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.file_list_row, null, false);
			holder = new FileListAdapter.ViewHolder();
			holder.fileNameTextView = (TextView)convertView.findViewById(R.id.fileNameTextView);
			holder.fileSizeTextView = (TextView) convertView.findViewById(R.id.fileSizeTextView);
			holder.checkedTextView = (CheckedTextView) convertView.findViewById(R.id.checkedTextView);
			convertView.setTag(holder);
		}else{
			// A recycled row already carries its holder in the tag, so findViewById runs only once
			// per inflated row.
			holder = (ViewHolder) convertView.getTag();
		}

		// データ設定
		FileData d = getItem(position);
		holder.fileNameTextView.setText(d.name);
		// Size is converted to double so division keeps fractions. For example, 1536 bytes is at
		// least 1024 and below 1048576, so it uses the kilo format with 1.5.
		double size = d.size;
		String unitFormat;
		if(size < UNIT_KILO_BYTE){
			unitFormat = fUnitFormatByte;
		}else if(size < UNIT_MEGA_BYTE){
			unitFormat = fUnitFormatKillo;
			size /= UNIT_KILO_BYTE;
		}else if(size < UNIT_GIGA_BYTE){
			unitFormat = fUnitFormatMega;
			size /= UNIT_MEGA_BYTE;
		}else{
			unitFormat = fUnitFormatGiga;
			size /= UNIT_GIGA_BYTE;
		}
		holder.fileSizeTextView.setText(String.format(unitFormat, size));

		// チェック状態設定
		holder.checkedTextView.setChecked(((ListView)parent).isItemChecked(position));

		return convertView;
	}

	/**
	 * 1行分のビューになります。
	 */
	static class ViewHolder{
		public TextView fileNameTextView;
		public TextView fileSizeTextView;
		public CheckedTextView checkedTextView;
	}
}
