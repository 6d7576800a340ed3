/*
 * Lists 16 remote controls, each with an on/off flag and an eight-zone mask, and lets the user
 * edit one through a dialog. loadRemoteData fills the shared entities list from the activity's
 * command buffer, using two bytes of on/off bits plus one zone byte per remote, and the adapter
 * renders that list. Confirming the dialog sends an AT+REMOTEATTR command through the activity. A
 * "+REMOTEATTR:" reply then replaces just that remote's entry, while a status of '1' posts a
 * success message and rebuilds the whole list from the buffer. The handler turns message codes
 * into a page request, dismissal of the loading dialog, an error toast or a list refresh.
 */
package com.selbenix.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.HexUtils;
import com.selbenix.entity.RemoteControlEntity;
import com.selbenix.t2.R;

import java.util.ArrayList;
import java.util.Locale;

public class RemoteControlFragment extends BaseFragment {

    /**
     * Host activity, cast when the view is created; every command goes out through its sendCommand
     * and every load reads its getCommandBuffer.
     */
    private MainSetActivity activity;
    /**
     * Loading dialog built in initViews; the handler and onStop dismiss it.
     */
    private ProgressDialog progressDialog;
    private RemoteControlAdapter adapter;
    /**
     * One entry per remote in remote order, so index 0 is remote 1; loadRemoteData clears it and
     * adds 16 entries, and onTextReceived overwrites single slots.
     */
    private ArrayList<RemoteControlEntity> entities = new ArrayList<RemoteControlEntity>(16);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_remote_control, null);
        activity = (MainSetActivity) getActivity();
        // initViews must run before loadRemoteData, which calls notifyDataSetChanged on the
        // adapter created there.
        initViews(view);
        loadRemoteData();
		return view;
	}
	
	@Override
	public void onStop() {
		super.onStop();
        // Dismisses the loading dialog when the fragment stops, so it does not stay on screen
        // after the page is left.
        Dialogs.dismissAll(progressDialog);
	}

	private void initViews(View view) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getResources().getString(R.string.loading));

        ListView remoteList = (ListView) view.findViewById(R.id.lv_remoteControl);
        adapter = new RemoteControlAdapter();
        remoteList.setAdapter(adapter);
        // A tap opens the edit dialog for that row, and the row position doubles as the index into
        // entities.
        remoteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                createAttrDialog(position).show();
            }
        });
    }

    /**
     * Builds the edit dialog for the remote at position, pre-filled from entities, and leaves
     * showing it to the caller. Position is zero-based, while the label and the command use
     * position + 1.
     */
    private Dialog createAttrDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = View.inflate(activity, R.layout.dialog_remote_control_attr, null);

        RemoteControlEntity entity = entities.get(position);

        TextView remote = (TextView) view.findViewById(R.id.tv_remoteControl);
        remote.setText(getResources().getString(R.string.remoteControl) + " " + (position + 1));
        final CheckBox soundCheck = (CheckBox) view.findViewById(R.id.tb_sound);
        soundCheck.setChecked(entity.isOnOff());
        // The label follows the flag, using the switch_on text when it is set and switch_off
        // otherwise.
        soundCheck.setText(entity.isOnOff() ? getString(R.string.switch_on) : getString(R.string.switch_off));

        String zone = entity.getZone();
        final CheckBox zone1Check = (CheckBox) view.findViewById(R.id.cb_zone1);
        final CheckBox zone2Check = (CheckBox) view.findViewById(R.id.cb_zone2);
        final CheckBox zone3Check = (CheckBox) view.findViewById(R.id.cb_zone3);
        final CheckBox zone4Check = (CheckBox) view.findViewById(R.id.cb_zone4);
        final CheckBox zone5Check = (CheckBox) view.findViewById(R.id.cb_zone5);
        final CheckBox zone6Check = (CheckBox) view.findViewById(R.id.cb_zone6);
        final CheckBox zone7Check = (CheckBox) view.findViewById(R.id.cb_zone7);
        final CheckBox zone8Check = (CheckBox) view.findViewById(R.id.cb_zone8);

        // The zone string lists zone 8 first and zone 1 last
        zone1Check.setChecked(zone.charAt(7) == '1');
        // Indexes 0 to 7 are read, so the zone string must hold at least eight characters; for
        // "00000101" only zones 1 and 3 start checked.
        zone2Check.setChecked(zone.charAt(6) == '1');
        zone3Check.setChecked(zone.charAt(5) == '1');
        zone4Check.setChecked(zone.charAt(4) == '1');
        zone5Check.setChecked(zone.charAt(3) == '1');
        zone6Check.setChecked(zone.charAt(2) == '1');
        zone7Check.setChecked(zone.charAt(1) == '1');
        zone8Check.setChecked(zone.charAt(0) == '1');

        soundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed limits the relabel to changes made by the user's touch, not ones made
                // in code through setChecked.
                if (buttonView.isPressed()) {
                    soundCheck.setText(isChecked ? getString(R.string.switch_on) : getString(R.string.switch_off));
                }
            }
        });
        builder.setView(view);
        // A null listener means Cancel only closes the dialog and sends nothing.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The boxes are read only on confirm, so toggling them sends nothing until then.
                String onoff = soundCheck.isChecked() ? "1" : "0";
                // Appends zones 1 to 8 in that order, one '1' or '0' each, giving an
                // eight-character bit string.
                StringBuilder sb = new StringBuilder();
                if (zone1Check.isChecked()) {
                    sb.append("1");
                }
                else {
                    sb.append("0");
                }
                if (zone2Check.isChecked()) {
                    sb.append("1");
                }
                else {
                    sb.append("0");
                }
                if (zone3Check.isChecked()) {
                    sb.append("1");
                }
                else {
                    sb.append("0");
                }
                if (zone4Check.isChecked()) {
                    sb.append("1");
                }
                else {
                    sb.append("0");
                }
                if (zone5Check.isChecked()) {
                    sb.append("1");
                }
                else {
                    sb.append("0");
                }
                if (zone6Check.isChecked()) {
                    sb.append("1");
                }
                else {
                    sb.append("0");
                }
                if (zone7Check.isChecked()) {
                    sb.append("1");
                }
                else {
                    sb.append("0");
                }
                if (zone8Check.isChecked()) {
                    sb.append("1");
                }
                else {
                    sb.append("0");
                }
                // Reverse so zone 8 comes first, as the device expects
                String zone = HexUtils.binaryToHex(sb.reverse().toString());
                // For the third row with sound on and zones 1 and 3 checked, the built string
                // 10100000 is reversed to 00000101, so the command is AT+REMOTEATTR=3,1, then
                // binaryToHex's text for those bits and CRLF.
                String cmd = "AT+REMOTEATTR=" + (position + 1) + "," + onoff + "," + zone + "\r\n";
                // entities is left unchanged here; onTextReceived replaces the entry when a
                // +REMOTEATTR reply arrives.
                activity.sendCommand(cmd);
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        // Taps outside the dialog do not dismiss it, so the buttons are the way to close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

	@Override
	public void onTextReceived(String data) {
		// Handles a reply such as "+REMOTEATTR:3,1,05": the text after the first colon is split
		// into index, on/off flag and hex zone mask.
		if (data.contains("+REMOTEATTR:")) {
			data = data.substring(data.indexOf(":") + 1);
			String fields[] = data.split(",");
			int index = Integer.parseInt(fields[0]);
			// Indexes outside 1 to 16 are dropped. set replaces an existing slot, so it needs
			// entities to already hold 16 entries from loadRemoteData.
			if (index >= 1 && index <= 16) {
				RemoteControlEntity entity = new RemoteControlEntity();
				// Any flag other than "1" counts as off.
				entity.setOnOff(fields[1].equals("1"));
				entity.setZone(HexUtils.hexToBinary(fields[2]));
				entities.set(index - 1, entity);
                adapter.notifyDataSetChanged();
			}
		}
	}

    @Override
    public void onStatusReceived(char status, byte[] data) {
        // Only status '1' is acted on; other statuses leave the list as it is.
        if (status == '1' ) {
            // The message is queued and handled later on the handler's looper, while
            // loadRemoteData runs at once, so the list is rebuilt before the loading dialog is
            // dismissed.
            handler.sendEmptyMessage(handler_key.GET_DATA_SUCCESS.ordinal());
            loadRemoteData();
        }
    }

    /**
     * Rebuilds all 16 entries from the activity's command buffer; when no buffer is available the
     * list keeps its current contents.
     */
    private void loadRemoteData() {
        cachedData = activity.getCommandBuffer();
        if (cachedData != null) {
            entities.clear();
            // Bytes 194-195 hold the on/off flags of the 16 remotes, bytes 198-213 their zone masks
            String onOffBits = HexUtils.hexToBinary(HexUtils.bytesToHex(new byte[]{cachedData[194], cachedData[195]}));
            for (int i = 0; i < 16; i++) {
                RemoteControlEntity entity = new RemoteControlEntity();
                // The last of the 16 bits belongs to remote 1: i = 0 reads charAt(15) and i = 15
                // reads charAt(0).
                entity.setOnOff(onOffBits.charAt(15 - i) == '1');
                // Remote i + 1 takes byte 198 + i, so remote 1 uses byte 198 and remote 16 uses
                // byte 213.
                entity.setZone(HexUtils.hexToBinary(HexUtils.byteToHex(cachedData[i + 198])));
                entities.add(entity);
            }
            adapter.notifyDataSetChanged();
        }
    }
	
	/**
	 * Message codes for the handler; each is sent as its ordinal and mapped back through values(),
	 * so reordering the constants changes which case a queued code reaches.
	 */
	private enum handler_key {
		GET_PAGE,
        GET_DATA_SUCCESS,
        REFRESH_DATA,
        GET_DATA_FAILED
    }
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so every
	 * case runs there.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			handler_key key = handler_key.values()[msg.what];
			switch (key) {
			case GET_PAGE:
				// Asks the device for page 1 with AT+PAGE=1.
				activity.sendCommand("AT+PAGE=1\r\n");
				break;
			case GET_DATA_SUCCESS:
                // Cancels any queued failure and page-request messages, so a late one cannot show
                // the error toast or resend the request after success.
                handler.removeMessages(handler_key.GET_DATA_FAILED.ordinal());
                handler.removeMessages(handler_key.GET_PAGE.ordinal());
                Dialogs.dismissAll(progressDialog);
				break;
			case GET_DATA_FAILED:
                Dialogs.dismissAll(progressDialog);
				// isAdded guards getResources, which needs the fragment attached to its activity.
				if (isAdded()) {
                    Toast.makeText(activity, getResources().getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
				}
				break;
            case REFRESH_DATA:
                Dialogs.dismissAll(progressDialog);
                // adapter is null until onCreateView has run.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Binds each entity to a row showing its number, its on/off flag and the zones it covers.
	 */
	private class RemoteControlAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return entities.size();
		}
		
		@Override
		public Object getItem(int position) {
			return entities.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RemoteControlViewHolder holder;
			// A row is inflated only when no recycled view is offered; the holder kept in the tag
			// saves repeating findViewById.
			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.item_remote_control_attr, null);
				holder = new RemoteControlViewHolder();
                holder.remoteText = (TextView) convertView.findViewById(R.id.tv_remoteControl);
                holder.zoneText = (TextView) convertView.findViewById(R.id.tv_controlZone);
                holder.soundCheck = (CheckBox)convertView.findViewById(R.id.cb_sound);
				convertView.setTag(holder);
			} else {
				holder = (RemoteControlViewHolder) convertView.getTag();
			}
			
			final RemoteControlEntity entity = entities.get(position);

            holder.remoteText.setText(String.format(Locale.US, getString(R.string.remote_format), position + 1));
            // Every field is reset on each bind, because recycled rows still show the previous
            // remote's values.
            holder.soundCheck.setChecked(entity.isOnOff());
            StringBuilder sb = new StringBuilder();
            String zone = entity.getZone();
            // Walks the mask from its last character, so zone i + 1 reads charAt(7 - i);
            // "00000101" yields "1 3 ".
            for (int i = 0; i < 8; i++) {
                if (zone.charAt(7 - i) == '1') {
                    sb.append(i + 1).append(" ");
                }
            }
            // With no zone bit set the builder stays empty, and the row shows the
            // control_zone_null text instead.
            if (sb.toString().equals("")) {
                holder.zoneText.setText(getString(R.string.control_zone_null));
            }
            else {
                holder.zoneText.setText(sb.toString());
            }
			return convertView;
		}
		
		class RemoteControlViewHolder {
			private TextView remoteText;
            private TextView zoneText;
            private CheckBox soundCheck;
		}
	}
}
