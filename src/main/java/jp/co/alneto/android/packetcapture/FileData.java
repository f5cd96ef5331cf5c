package jp.co.alneto.android.packetcapture;

/**
 * 監視対象ファイル情報が格納されているオブジェクトです。
 */
public class FileData{
	/**
	 * name is relative to the capture directory, and size is in bytes.
	 */
	public String name;
	public long size;

	/**
	 * コンストラクタ。
	 * @param name 監視対象ファイルのファイル名
	 * @param size 監視対象ファイルのサイズ
	 */
	public FileData(String name, long size){
		this.name = name;
		this.size = size;
	}
}
