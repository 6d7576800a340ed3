/*
 * Shows 16 remote slots, each with a stored name and a paired or free status, and lets the user
 * rename a slot, pair or unpair it, or pair it by scanning a code. The status comes from two bytes
 * of the activity's command buffer, or from the first field of a +DELSENSOR, +QRCODE or +ADDSENSOR
 * reply. It is kept as a 16-character bit string with remote 1 first. Row taps send AT+ADDSENSOR
 * or AT+DELSENSOR, and the QR button starts a scan activity whose result, in onActivityResult,
 * sends AT+QRCODE for the slot saved in sensorNumber.
 */
package com.selbenix.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.activity.MipcaActivityCapture;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.HexUtils;
import com.selbenix.codec.ResultCallback;
import com.selbenix.codec.StringUtil;
import com.selbenix.storage.ConfigStore;
import com.selbenix.t2.R;

import java.util.Locale;

public class RemotesFragment extends BaseFragment {
    private MainSetActivity activity;
    private ProgressDialog progressDialog;
    private RemotesAdapter adapter;
    /**
     * Holds the per-slot names; rows read them with getRemoteName and the edit dialog writes them
     * with setRemoteName, both keyed by position + 1.
     */
    private ConfigStore sensorNames;
    /**
     * Slot number of the last row whose status icon or QR button was tapped; onActivityResult
     * reads it, so the scan result goes to the slot chosen before the scanner opened.
     */
    private String sensorNumber;
    private final int initialPage = 0;
    /**
     * One character per slot, with index 0 for remote 1. getView reads indexes 0 to 15, so any
     * replacement must keep at least 16 characters; until data arrives every slot reads '0'.
     */
    private String sensorStatus = "0000000000000000";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensor, null);
        activity = (MainSetActivity) getActivity();
        sensorNames = new ConfigStore(getActivity());
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getResources().getString(R.string.loading));

        ListView list = (ListView) view.findViewById(R.id.lv_sensor);
        adapter = new RemotesAdapter();
        list.setAdapter(adapter);

        // Runs after the adapter is set, because it calls notifyDataSetChanged on it.
        loadSensorStatus();
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        Dialogs.dismissAll(progressDialog);
    }

    @Override
    public void onTextReceived(String data) {
        // A reply such as "+ADDSENSOR:FFFE" has only its first comma field used, decoded from hex
        // into bits.
        if (data.contains("+DELSENSOR:") || data.contains("+QRCODE:") || data.contains("+ADDSENSOR:")) {
            data = data.substring(data.indexOf(":") + 1);
            String fields[] = data.split(",");
            sensorStatus = HexUtils.hexToBinary(fields[0]);
            StringBuilder sb = new StringBuilder(sensorStatus);
            // Reversed so that the last bit, the one for remote 1, lands at index 0, matching
            // loadSensorStatus.
            sensorStatus = sb.reverse().toString();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handler codes, sent as ordinals and mapped back through values(), so their order must not
     * change while messages are queued.
     */
    private enum handler_key {
        GET_PAGE,
        GET_DATA_SUCCESS,
        GET_DATA_FAILED
    }

    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case GET_PAGE:
                    // Requests the slot status with AT+SENSORS?.
                    activity.sendCommand("AT+SENSORS?\r\n");
                    break;
                case GET_DATA_SUCCESS:
                    // Drops any queued failure and page-request messages so they cannot fire after
                    // success.
                    handler.removeMessages(handler_key.GET_DATA_FAILED.ordinal());
                    handler.removeMessages(handler_key.GET_PAGE.ordinal());
                    Dialogs.dismissAll(progressDialog);
                    // adapter is null until onCreateView has run.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case GET_DATA_FAILED:
                    Dialogs.dismissAll(progressDialog);
                    if (isAdded()) {
                        Toast.makeText(activity, getResources().getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };

    @Override
    public void onStatusReceived(char status, byte[] data) {
        // Only status '1' triggers the success message and a reload from the buffer.
        if (status == '1') {
            handler.sendEmptyMessage(handler_key.GET_DATA_SUCCESS.ordinal());
            loadSensorStatus();
        }
    }

    /**
     * Rebuilds sensorStatus from buffer bytes 196 and 197; when the buffer is null the current
     * string is kept.
     */
    private void loadSensorStatus() {
        cachedData = activity.getCommandBuffer();
        if (cachedData != null) {
            // Bytes 196-197 hold one bit per remote; reversed so remote 1 comes first
            String highBits = HexUtils.hexToBinary(HexUtils.byteToHex(cachedData[196]));
            String lowBits = HexUtils.hexToBinary(HexUtils.byteToHex(cachedData[197]));
            sensorStatus = highBits + lowBits;
            StringBuilder sb = new StringBuilder(sensorStatus);
            sensorStatus = sb.reverse().toString();
            adapter.notifyDataSetChanged();
        }
    }

    class RemotesViewHolder {
        private ImageView qrButton;
        private ImageView statusIcon;
        private TextView nameText;
        private TextView statusText;
    }

    /**
     * Always shows 16 rows, one per slot, whatever the length of sensorStatus; getItem returns
     * that slot's status character.
     */
    private class RemotesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 16;
        }

        @Override
        public Object getItem(int position) {
            return sensorStatus.charAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RemotesViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_sensor, null);
                holder = new RemotesViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.statusText = (TextView) convertView.findViewById(R.id.tv_status);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_status);
                holder.qrButton = (ImageView) convertView.findViewById(R.id.iv_addQr);
                convertView.setTag(holder);
            } else {
                holder = (RemotesViewHolder) convertView.getTag();
            }
            holder.nameText.setText(sensorNames.getRemoteName(position + 1));
            // The listener is replaced on every bind, so a recycled row edits its current slot.
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Dialogs.showEditDialog(RemotesFragment.this.activity, activity.getString(R.string.remote_name), activity.getString(R.string.remote_name), ((TextView)v).getText().toString(), new ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            // An empty name is refused with a toast, and the stored name stays as
                            // it was.
                            if (StringUtil.isEmpty(result)) {
                                Toast.makeText(activity, activity.getString(R.string.qsrsbmc), Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // Stores the name under the slot number and updates the tapped
                                // text directly, without refreshing the list.
                                sensorNames.setRemoteName(position + 1, result);
                                ((TextView)v).setText(result);
                            }
                        }
                    }, 15).show();
                }
            });
            // '0' means a remote is paired at this slot
            if (sensorStatus.charAt(position) == '0') {
                holder.statusIcon.setImageDrawable(RemotesFragment.this.activity.getResources().getDrawable(R.drawable.icon_add_sensor_ok));
                holder.statusText.setTextColor(Color.parseColor("#ee0000"));
                holder.statusText.setText(RemotesFragment.this.activity.getString(R.string.sensor_del));
                holder.qrButton.setImageDrawable(RemotesFragment.this.activity.getResources().getDrawable(R.drawable.icon_add_qr_press));
                // Clearing the listener matters because rows are recycled: a row reused from a
                // free slot would otherwise keep a QR listener pointing at that other slot.
                holder.qrButton.setOnClickListener(null);
            } else {
                holder.statusIcon.setImageDrawable(RemotesFragment.this.activity.getResources().getDrawable(R.drawable.icon_add_sensor));
                holder.statusText.setTextColor(Color.parseColor("#000000"));
                holder.statusText.setText(RemotesFragment.this.activity.getString(R.string.sensor_add));
                holder.qrButton.setImageDrawable(RemotesFragment.this.activity.getResources().getDrawable(R.drawable.icon_add_qr_unpress));
                // Only free slots can start a scan; the slot number is saved first because the
                // result arrives later in onActivityResult.
                holder.qrButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sensorNumber = String.format(Locale.US, getString(R.string._2_num_format), position + 1);
                        Intent intent = new Intent();
                        intent.setClass(RemotesFragment.this.activity, MipcaActivityCapture.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Request code 0 matches the only case that onActivityResult handles.
                        RemotesFragment.this.startActivityForResult(intent, 0);
                    }
                });
            }
            // The status is read again at tap time rather than at bind time, so a tap acts on the
            // latest status: a paired slot is deleted, and a free one gets an add command plus a
            // prompt toast.
            holder.statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sensorNumber = String.format(Locale.US, getString(R.string._2_num_format), position + 1);
                    if (sensorStatus.charAt(position) == '0') {
                        activity.sendCommand("AT+DELSENSOR=" + sensorNumber + "\r\n");
                    } else {
                        activity.sendCommand("AT+ADDSENSOR=" + sensorNumber + "\r\n");
                        Toast.makeText(activity, activity.getString(R.string.please_trigger_the_sensor), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return convertView;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // data and its extras must be present on RESULT_OK, since both are
                    // dereferenced without checks.
                    Bundle bundle = data.getExtras();
                    String scanResult = bundle.getString("result");
                    boolean isValid = false;
                    // Only a result of six hex digits is accepted. Any other result, or a cancelled
                    // scan, leaves isValid false; RESULT_OK then shows the error toast, and a
                    // cancel shows nothing.
                    if (scanResult != null && !"".equals(scanResult) && scanResult.length() == 6) {
                        if (HexUtils.isHexString(scanResult)) {
                            // Split the code into comma-separated pairs of characters
                            String s = "";
                            for (int i = 0; i < scanResult.length(); i++) {
                                s += scanResult.charAt(i);
                                // A comma follows each odd index except the last, so A1B2C3
                                // becomes A1,B2,C3.
                                if (i != 0 && i % 2 != 0 && i < scanResult.length() - 1) {
                                    s += ",";
                                }
                            }
                            isValid = true;
                            // For the scan result A1B2C3 this sends AT+QRCODE=, the saved slot
                            // number, then ,A1,B2,C3 and CRLF.
                            activity.sendCommand("AT+QRCODE=" + sensorNumber + "," + s + "\r\n");
                        }
                    }
                    if (!isValid) {
                        Toast.makeText(activity, getResources().getString(R.string.add_sensor_error), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
