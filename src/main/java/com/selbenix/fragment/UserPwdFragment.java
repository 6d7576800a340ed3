/*
 * Shows eight user entries, each with a four-character password and a control-zone byte, read from
 * the activity's command buffer. loadData rebuilds the list when onStatusReceived gets status
 * order '1', and onTextReceived replaces a single user from a "+USER:" reply. Tapping a row opens
 * a zone-select dialog whose result is sent as an AT+USER command through
 * MainSetActivity.sendCommand. UserAdapter renders the password and turns the zone byte into zone
 * labels.
 */
package com.selbenix.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.HexUtils;
import com.selbenix.codec.ResultCallback;
import com.selbenix.entity.UserEntity;
import com.selbenix.t2.R;

import java.util.ArrayList;
import java.util.Locale;

public class UserPwdFragment extends BaseFragment {

    private MainSetActivity activity;
    private ArrayList<UserEntity> users = new ArrayList<>(8);
    private UserAdapter adapter;
    private Dialog userDialog;
    private ProgressDialog progressDialog;
    /**
     * Index i is the label for zone digit 7 - i, so the rightmost binary digit is zone "1".
     */
    private String[] zoneNames = {"1","2","3","4","5","6","7","8"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainSetActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_user_pwd, null);
        initListView(view);
        loadData();
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        Dialogs.dismissAll(progressDialog, userDialog);
    }

    @Override
    public void onStatusReceived(char order, byte[] data) {
        if (order == '1') {
            handler.sendEmptyMessage(handler_key.GET_DATA_SUCCESS.ordinal());
            loadData();
        }
    }

    private void initListView(View v) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        ListView lv = (ListView) v.findViewById(R.id.lv_list);
        adapter = new UserAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final UserEntity entity = users.get(position);
                // The dialog starts from entity.joinPwdZone(), and its result string is appended
                // unchanged after the user number in the command. The list updates only when the
                // device replies.
                userDialog = Dialogs.showZoneSelectDialog(activity, String.format(Locale.US, getString(R.string.user_format), position + 1), 4, entity.joinPwdZone(), new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        activity.sendCommand("AT+USER=" + entity.getPos() + "," + result + "\r\n");
                    }
                });
                userDialog.show();
            }
        });
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // A null buffer leaves the list as it is.
        cachedData = activity.getCommandBuffer();
        if (cachedData != null) {
            users.clear();
            StringBuilder builder = new StringBuilder();
            // Each user takes five bytes starting at offset 304: four password characters, one per
            // byte, followed by the zone byte. For example, user 2 (i = 1) reads bytes 309 to 312
            // for the password and byte 313 for the zones.
            for (int i = 0; i < 8; i++) {
                // Clears the builder so one user's password characters do not carry over into the
                // next.
                builder.delete(0, builder.length());
                UserEntity entity = new UserEntity();
                entity.setPos(i + 1);
                for (int j = 0; j < 4; j++) {
                    builder.append((char) cachedData[304 + j + i * 5]);
                }
                entity.setPwd(builder.toString());
                entity.setControlZone(HexUtils.byteToHex(cachedData[308 + i * 5]));
                users.add(entity);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTextReceived(String text) {
        if (text.contains("+USER:")) {
            // Fields after the first colon are pos, password and zone in that order. The zone is
            // stored as received text, the same form that loadData produces with byteToHex.
            String[] back = text.substring(text.indexOf(":") + 1).split(",");
            UserEntity entry = new UserEntity();
            int pos = Integer.parseInt(back[0]);
            entry.setPos(pos);
            entry.setPwd(back[1]);
            entry.setControlZone(back[2]);
            // Replaces the row at pos - 1, which requires the list to have been filled by
            // loadData.
            users.set(pos - 1, entry);
            adapter.notifyDataSetChanged();
        }
    }

    private class UserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserEntity entity = users.get(position);
            UserItemHolder holder;
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_user_pwd, null);
                holder = new UserItemHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_user_name);
                holder.pwdView = (TextView) convertView.findViewById(R.id.tv_user_pwd);
                holder.zoneView = (TextView) convertView.findViewById(R.id.tv_ctl_zone);
                convertView.setTag(holder);
            } else {
                holder = (UserItemHolder) convertView.getTag();
            }
            // The name is built from the row position, not from the stored pos, so the first row
            // reads as user 1.
            holder.nameView.setText(String.format(Locale.US,getString(R.string.user_format),position+1));
            holder.pwdView.setText(entity.getPwd());
            StringBuilder builder = new StringBuilder();
            String binaryString = HexUtils.hexToBinary(entity.getControlZone());
            // Reading binary characters from right to left lists the zones in ascending order. For
            // example, "00000101" gives "1 3 ".
            for (int i = 0; i < 8; i++) {
                if (binaryString.charAt(7 - i) == '1') {
                    builder.append(zoneNames[i]).append(" ");
                }
            }
            holder.zoneView.setText(builder.toString());
            return convertView;
        }
    }

    private class UserItemHolder {
        private TextView nameView;
        private TextView pwdView;
        private TextView zoneView;
    }

    /**
     * handler事件
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what must be a handler_key ordinal, because it is used as an index into
            // values().
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case GET_PAGE:
                    activity.sendCommand("AT+PAGE=1\r\n");
                    break;
                case GET_DATA_SUCCESS:
                    handler.removeMessages(handler_key.GET_DATA_FAILED.ordinal());
                    handler.removeMessages(handler_key.GET_PAGE.ordinal());
                    Dialogs.dismissAll(progressDialog);
                    break;
                case GET_DATA_FAILED:
                    Dialogs.dismissAll(progressDialog);
                    // Shows the failure toast only while the fragment is still added, because
                    // getResources needs it to be attached.
                    if (isAdded()) {
                        Toast.makeText(activity, getResources().getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    private static enum handler_key {
        GET_PAGE,
        GET_DATA_SUCCESS,
        DISMISS_DIALOG,
        GET_DATA_FAILED
    }
}
