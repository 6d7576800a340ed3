package com.selbenix.codec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.selbenix.t2.R;

import java.util.Locale;

/**
 * Builds the app's common dialogs. Every builder returns the dialog unshown; the caller shows it.
 */
public class Dialogs {

	/**
	 * Dismisses each dialog that is showing; null ones are skipped.
	 */
	public static void dismissAll(Dialog... dialogs) {
		for (Dialog dialog : dialogs) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * A message with one OK button that runs listener.
	 */
	public static AlertDialog showAlertDialog(Context context, String title, String message,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(message)
				.setPositiveButton(context.getString(R.string.confirm), listener);
		return builder.create();
	}

	/**
	 * A message with OK, which runs listener, and Cancel, which only closes.
	 */
	public static AlertDialog showConfirmDialog(Context context, String title, String message,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(message)
				.setNegativeButton(context.getString(R.string.cancel), null)
				.setPositiveButton(context.getString(R.string.confirm), listener);
		return builder.create();
	}

	/**
	 * One text field holding text, at most maxLength characters. OK passes the text as typed,
	 * which may be empty.
	 */
	public static AlertDialog showEditDialog(Context context, String title, String hint, String text,
			final ResultCallback callback, int maxLength) {
		View view = View.inflate(context, R.layout.dialog_edit, null);
		final EditText input = (EditText) view.findViewById(R.id.et_input);
		input.setHint(hint);
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		input.setText(text);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setView(view)
				.setNegativeButton(context.getString(R.string.cancel), null)
				.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult(input.getText().toString());
					}
				});
		return builder.create();
	}

	/**
	 * A single-choice list. Tapping an option passes its label and closes; selected -1 checks
	 * none.
	 */
	public static AlertDialog showStringPickerDialog(Context context, String title, final String[] options,
			int selected, final ResultCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
				.setSingleChoiceItems(options, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						callback.onResult(options[which]);
					}
				})
				.setNegativeButton(context.getString(R.string.cancel), null);
		return builder.create();
	}

	/**
	 * A password of at most pwdLength characters and eight zone boxes. value and the result are
	 * "password,HEXMASK", where bit 0 of the mask is zone 1 and bit 7 zone 8, so zones 1 and 3
	 * give "05". A null value leaves everything empty.
	 */
	public static AlertDialog showZoneSelectDialog(Context context, String title, int pwdLength, String value,
			final ResultCallback callback) {
		View view = View.inflate(context, R.layout.dialog_zone_select, null);
		final EditText pwdEdit = (EditText) view.findViewById(R.id.et_pwd);
		pwdEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(pwdLength) });
		int[] ids = { R.id.cb_zone1, R.id.cb_zone2, R.id.cb_zone3, R.id.cb_zone4, R.id.cb_zone5,
				R.id.cb_zone6, R.id.cb_zone7, R.id.cb_zone8 };
		final CheckBox[] zoneBoxes = new CheckBox[8];
		for (int i = 0; i < 8; i++) {
			zoneBoxes[i] = (CheckBox) view.findViewById(ids[i]);
			zoneBoxes[i].setText(String.format(Locale.US, context.getString(R.string.zone_format), i + 1));
		}
		if (value != null) {
			String[] parts = value.split(",");
			pwdEdit.setText(parts[0]);
			if (parts.length > 1 && HexUtils.isHexString(parts[1])) {
				int mask = Integer.parseInt(parts[1], 16);
				for (int i = 0; i < 8; i++) {
					zoneBoxes[i].setChecked(((mask >> i) & 1) == 1);
				}
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setView(view)
				.setNegativeButton(context.getString(R.string.cancel), null)
				.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int mask = 0;
						for (int i = 0; i < 8; i++) {
							if (zoneBoxes[i].isChecked()) {
								mask |= 1 << i;
							}
						}
						callback.onResult(pwdEdit.getText().toString() + "," + HexUtils.byteToHex((byte) mask));
					}
				});
		return builder.create();
	}

	/**
	 * Server address fields. value and the result are "ip,port,cid".
	 */
	public static AlertDialog showServerDialog(Context context, String title, String value,
			final ResultCallback callback) {
		View view = View.inflate(context, R.layout.dialog_server, null);
		final EditText ipEdit = (EditText) view.findViewById(R.id.et_ip);
		final EditText portEdit = (EditText) view.findViewById(R.id.et_port);
		final EditText cidEdit = (EditText) view.findViewById(R.id.et_cid);
		String[] parts = value.split(",", -1);
		ipEdit.setText(parts[0]);
		portEdit.setText(parts[1]);
		cidEdit.setText(parts[2]);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setView(view)
				.setNegativeButton(context.getString(R.string.cancel), null)
				.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult(ipEdit.getText().toString() + "," + portEdit.getText().toString() + ","
								+ cidEdit.getText().toString());
					}
				});
		return builder.create();
	}

	/**
	 * Static address fields; value is "ip,mask,gateway". Cancel, by button or back key, runs
	 * cancelCallback with value. OK runs confirmCallback with "1,ip,mask,gateway", the text that
	 * follows "AT+WANN=" to turn static mode on.
	 */
	public static AlertDialog showStaticServerDialog(Context context, String title, final String value,
			final ResultCallback cancelCallback, final ResultCallback confirmCallback) {
		View view = View.inflate(context, R.layout.dialog_static_server, null);
		final EditText ipEdit = (EditText) view.findViewById(R.id.et_ip);
		final EditText maskEdit = (EditText) view.findViewById(R.id.et_mask);
		final EditText gatewayEdit = (EditText) view.findViewById(R.id.et_gateway);
		String[] parts = value.split(",", -1);
		ipEdit.setText(parts[0]);
		maskEdit.setText(parts[1]);
		gatewayEdit.setText(parts[2]);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setView(view)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelCallback.onResult(value);
					}
				})
				.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelCallback.onResult(value);
					}
				})
				.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmCallback.onResult("1," + ipEdit.getText().toString() + ","
								+ maskEdit.getText().toString() + "," + gatewayEdit.getText().toString());
					}
				});
		return builder.create();
	}

	/**
	 * Asks for the host's admin password, at most maxLength characters. Only an entry equal to
	 * password is passed to callback and closes the dialog; a wrong one shows a toast and the
	 * dialog stays open.
	 */
	public static AlertDialog showAdminPwdDialog(final Context context, final String password,
			final ResultCallback callback, int maxLength) {
		View view = View.inflate(context, R.layout.dialog_edit, null);
		final EditText input = (EditText) view.findViewById(R.id.et_input);
		input.setHint(context.getString(R.string.devicepassword));
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.devicepassword)).setView(view)
				.setNegativeButton(context.getString(R.string.cancel), null)
				.setPositiveButton(context.getString(R.string.confirm), null);
		final AlertDialog dialog = builder.create();
		// create() builds the buttons now, so OK can get a handler that closes the dialog only
		// for the right password (the default one closes it on every click).
		dialog.create();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String entered = input.getText().toString();
				if (entered.equals(password)) {
					dialog.dismiss();
					callback.onResult(entered);
				} else {
					Toast.makeText(context, context.getString(R.string.wrong_password),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		return dialog;
	}
}
