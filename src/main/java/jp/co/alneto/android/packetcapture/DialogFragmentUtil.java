/*
 * Builds the app's alert dialogs as one DialogFragment type, choosing which dialog to build from
 * an int stored in its arguments bundle. Callers create it through newInstance, show it, and for
 * the delete-all dialog set a target fragment that receives the confirmation. onCreateDialog reads
 * the type and dispatches to one private builder per type. The VPN and storage error dialogs
 * cannot be cancelled and close the hosting activity when dismissed. The other dialogs are
 * informational, except delete-all, whose OK button calls back into the target fragment.
 */
package jp.co.alneto.android.packetcapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Pattern;

public class DialogFragmentUtil extends DialogFragment{

	public interface OnDeleteAllFilesListener{
		public void onDeleteAllFiles();
	}

	/**
	 * Argument key holding one of the TYPE_ values below; onCreateDialog reads it each time the
	 * dialog is rebuilt.
	 */
	public static final String BUNDLE_KEY_TYPE = "bundle_key_type";
	public static final int TYPE_HELP = 1;
	public static final int TYPE_ABOUT = 2;
	public static final int TYPE_STOP_CAPTURE = 3;
	public static final int TYPE_NOT_SUPPORT_VPN_SERVICE = 4;
	public static final int TYPE_NOT_AVAILABLE_EXTERNAL_DIR = 5;
	public static final int TYPE_DELETE_ALL_FILE = 6;

	/**
	 * Wraps the type in a fresh Bundle so the choice is stored as fragment arguments and survives
	 * fragment re-creation.
	 */
	public static DialogFragmentUtil newInstance(int type){
		Bundle b = new Bundle();
		b.putInt(BUNDLE_KEY_TYPE, type);
		return newInstance(b);
	}

	/**
	 * The bundle should contain BUNDLE_KEY_TYPE; FileListFragment builds its own bundle and uses
	 * this overload.
	 */
	public static DialogFragmentUtil newInstance(Bundle bundle){
		DialogFragmentUtil f = new DialogFragmentUtil();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		Dialog ret = null;
		// A bundle without the key yields 0, which matches no TYPE_ constant and falls to the
		// default branch.
		int type = getArguments().getInt(BUNDLE_KEY_TYPE);
		switch(type){
		case TYPE_HELP:
			ret = createHelpDialog();
			break;

		case TYPE_ABOUT:
			ret = createAboutDialog();
			break;

		case TYPE_STOP_CAPTURE:
			ret = createStopCaptureDialog();
			break;

		case TYPE_NOT_SUPPORT_VPN_SERVICE:
			ret = createNotSupportVpnServiceDialog();
			break;

		case TYPE_NOT_AVAILABLE_EXTERNAL_DIR:
			ret = createNotAvailableExternalDirDialog();
			break;

		case TYPE_DELETE_ALL_FILE:
			ret = createDeleteAllFilesDialog();
			break;

		default:
			// Unknown types get the base DialogFragment dialog, which has no title, message or
			// buttons set here.
			ret = super.onCreateDialog(savedInstanceState);
		}

		return ret;
	}

	private Dialog createHelpDialog(){
		View view = View.inflate(getActivity(), R.layout.help_dialog, null);
		return new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_menu_help)
			.setTitle(R.string.help_dialog_title)
			.setView(view)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	private Dialog createAboutDialog(){
		View view = View.inflate(getActivity(), R.layout.about_dialog, null);

		TextView aboutTaoUrlTextView = (TextView)view.findViewById(R.id.url);
		Linkify.addLinks(aboutTaoUrlTextView, Pattern.compile(""), getString(R.string.about_url));

		TextView privacyPolicyTextView = (TextView)view.findViewById(R.id.privacyPolicy);
		Linkify.addLinks(privacyPolicyTextView, Pattern.compile(""), getString(R.string.privacy_policy));

		return new AlertDialog.Builder(getActivity())
			.setIcon(R.drawable.ic_launcher)
			.setTitle(getApplicationFullName(getActivity()))
			.setView(view)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	private Dialog createStopCaptureDialog(){
		View view = View.inflate(getActivity(), R.layout.stop_capture_dialog, null);
		return new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.stop_capture_dialog_title)
			.setView(view)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	/**
	 * Not cancelable, so the user must press OK, which cancels the dialog and finishes the hosting
	 * activity.
	 */
	private Dialog createNotSupportVpnServiceDialog(){
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.not_support_vpn_service_dialog_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setCancelable(false)
			.setMessage(R.string.not_support_vpn_service_dialog_message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					getActivity().finish();
				}
			})
			.create();
	}

	/**
	 * Same non-cancelable, finish-on-OK behaviour as the VPN dialog, used when the external dump
	 * directory is unavailable.
	 */
	private Dialog createNotAvailableExternalDirDialog(){
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.not_available_external_dir_dialog_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setCancelable(false)
		.setMessage(R.string.not_available_external_dir_dialog_message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				getActivity().finish();
			}
		})
		.create();
	}

	private Dialog createDeleteAllFilesDialog(){
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.clear_files_dialog_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.clear_files_dialog_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try{
							// The target is set by the caller through setTargetFragment. A null
							// target does nothing, and a target that does not implement
							// OnDeleteAllFilesListener throws ClassCastException, which is
							// swallowed, so OK then just closes the dialog.
							OnDeleteAllFilesListener listener = (OnDeleteAllFilesListener)getTargetFragment();
							if(listener != null){
								listener.onDeleteAllFiles();
							}
						}catch(ClassCastException e){
							// ignore.
							// notihng to do.
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	/**
	 * Builds the About title as the app name, two spaces, then the version name. For example,
	 * version "1.0" gives "<app_name>  1.0". If the package lookup fails, the version stays empty
	 * and the title ends with the two spaces.
	 */
	private String getApplicationFullName(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String versionName = "";
		try {
			versionName = pm.getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		String message = ctx.getString(R.string.app_name) + "  ";
		message += versionName;
		return message;
	}
}
