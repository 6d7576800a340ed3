/*
 * Shows four timer slots for a device, reads them from the activity's command buffer, and edits
 * them by sending AT+AUTOSWITCH commands through MainSetActivity.sendCommand. loadData fills
 * timingList from fixed byte offsets whenever onStatusReceived sees status order '1'.
 * onTextReceived replaces a single slot from a "+AUTOSWITCH:" text reply, and TimingAdapter
 * redraws from timingList. Tapping a row opens an edit dialog, a long press sends a delete
 * command, and the row toggle sends an enable or disable command. The list only changes when the
 * device answers, not when a command is sent.
 */
package com.selbenix.fragment;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.HexUtils;
import com.selbenix.codec.Logger;
import com.selbenix.entity.TimingEntity;
import com.selbenix.t2.R;
import com.selbenix.widget.datapick.DateTimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 定时开关
 */
public class TimingSwitchFragment extends BaseFragment {

    /**
     * Set in onCreateView and used by every listener, so nothing that calls activity may run
     * before onCreateView.
     */
    private MainSetActivity activity;
    /**
     * Holds one entry per timer slot, and loadData fills exactly four. onTextReceived and the
     * click handlers index into it, so they depend on it already being filled.
     */
    private ArrayList<TimingEntity> timingList = new ArrayList<>(4);
    private TimingAdapter adapter;
    private ProgressDialog progressDialog;
    private Dialog timingDialog, deleteDialog;
    private String[] switchLabels = new String[2];
    /**
     * Order is Sun, Sat, Fri, Thi, Wed, Tue, Mon. Entry k labels week-string character k + 1,
     * which matches the order of boxList in the edit dialog.
     */
    private String[] weekNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timing_bcf, null);
        activity = (MainSetActivity) getActivity();
        switchLabels[0] = getString(R.string.switch_off);
        switchLabels[1] = getString(R.string.switch_on);
        // Built after the activity is known because it reads string resources from the activity.
        weekNames = new String[]{activity.getResources().getString(R.string.Sun), activity.getResources().getString(R.string.Sat),
                activity.getResources().getString(R.string.Fri), activity.getResources().getString(R.string.Thi),
                activity.getResources().getString(R.string.Wed), activity.getResources().getString(R.string.Tue),
                activity.getResources().getString(R.string.Mon)};
        initListView(view);
        loadData();
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes every dialog and the time picker when the fragment stops, so none stays open on a
        // window that is no longer shown.
        Dialogs.dismissAll(progressDialog, deleteDialog, timingDialog);
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    /**
     * 初始化控件
     */
    private void initListView(View v) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        ListView lv = (ListView) v.findViewById(R.id.lv_list);
        adapter = new TimingAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The title number is position + 1, so the first row reads as timer 1.
                timingDialog = createTimingDialog(activity, String.format(Locale.US, getString(R.string.timing_format), position + 1), timingList.get(position));
                timingDialog.show();
            }

        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Only this dialog is confirmed, and the confirm button is the only thing that
                // sends the delete command.
                deleteDialog = Dialogs.showConfirmDialog(activity, null, getString(R.string.sure_to_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //删除
                        String cmd = "AT+AUTOSWITCH=" + timingList.get(position).getPos() + ",FF:FF,0,7F,1\r\n";
                        // Writes the slot back with time FF:FF, the same marker that getView and
                        // createTimingDialog treat as an unset slot, so the row shows as empty
                        // once the device echoes it.
                        activity.sendCommand(cmd);
                    }
                });
                deleteDialog.show();
                // Returning true consumes the long press, so the item-click dialog does not also
                // open.
                return true;
            }
        });
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // A null buffer leaves timingList and the list view unchanged.
        cachedData = activity.getCommandBuffer();
        if (cachedData != null) {
            timingList.clear();
            // Each slot takes five consecutive bytes starting at offset 174: hour, minute, week,
            // on/off status and socket. For example, i = 2 reads bytes 184 to 188.
            for (int i = 0; i < 4; i++) {
                TimingEntity timingEntry = new TimingEntity();
                timingEntry.setPos(i + 1);
                // Hour and minute are shown as hex text and joined with ":", so a slot whose bytes
                // show as FF becomes "FF:FF" and displays as empty.
                timingEntry.setTime(HexUtils.byteToHex(cachedData[174 + 5 * i]) + ":" + HexUtils.byteToHex(cachedData[175 + 5 * i]));
                timingEntry.setWeek(HexUtils.byteToHex(cachedData[176 + 5 * i]));
                // The status byte is stored as a number; getView and the dialog treat 0 as off and
                // any other value as on.
                timingEntry.setOnOffStatus(cachedData[177 + 5 * i]);
                // The socket byte is turned into its decimal text, which createTimingDialog later
                // parses back with Integer.parseInt.
                timingEntry.setSocketNum(cachedData[178 + 5 * i] + "");
                timingList.add(timingEntry);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTextReceived(String text) {
        if (text.contains("+AUTOSWITCH:")) {
            // Splits everything after the first colon on commas into pos, time, status, week and
            // socket. This is the same field order that the confirm button writes into its
            // command.
            String[] back = text.substring(text.indexOf(":") + 1).split(",");
            Logger.debug("数据回调", "定时开关：" + Arrays.toString(back));
            TimingEntity timingEntry = new TimingEntity();
            int pos = Integer.parseInt(back[0]);
            timingEntry.setPos(pos);
            timingEntry.setTime(back[1]);
            timingEntry.setOnOffStatus(Integer.parseInt(back[2]));
            timingEntry.setWeek(back[3]);
            timingEntry.setSocketNum(back[4]);
            // Replaces the row at pos - 1, so pos 1 updates the first row. The list must already
            // hold that index from loadData.
            timingList.set(pos - 1, timingEntry);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStatusReceived(char order, byte[] data) {
        // Only status order '1' counts. The success message cancels any pending GET_PAGE and
        // GET_DATA_FAILED messages and closes the progress dialog, and then the list is rebuilt
        // from the new buffer.
        if (order == '1') {
            handler.sendEmptyMessage(handler_key.GET_DATA_SUCCESS.ordinal());
            loadData();
        }
    }

    /**
     * 创建定时对话框
     *
     * @param context  所在Activity
     * @param title    对话框标题
     * @param data     定时数据
     * @return 生成的对话框
     */
    private AlertDialog createTimingDialog(Activity context, String title, final TimingEntity data) {
        View contentView = View.inflate(context, R.layout.cmd_timing_item, null);
        LinearLayout ll_socket = (LinearLayout) contentView.findViewById(R.id.ll_socket);
        ll_socket.setVisibility(View.VISIBLE);
        final RadioGroup rg_socket = (RadioGroup) contentView.findViewById(R.id.rg_socket);
        final TextView timeView = (TextView) contentView.findViewById(R.id.timing_tv_time1);
        final TextView statusView = (TextView) contentView.findViewById(R.id.timing_tv_bcf1);
        final CheckBox monBox = (CheckBox) contentView.findViewById(R.id.cb_mon);
        final CheckBox tueBox = (CheckBox) contentView.findViewById(R.id.cb_tue);
        final CheckBox wedBox = (CheckBox) contentView.findViewById(R.id.cb_wed);
        final CheckBox thiBox = (CheckBox) contentView.findViewById(R.id.cb_thi);
        final CheckBox friBox = (CheckBox) contentView.findViewById(R.id.cb_fri);
        final CheckBox satBox = (CheckBox) contentView.findViewById(R.id.cb_sat);
        final CheckBox sunBox = (CheckBox) contentView.findViewById(R.id.cb_sun);
        RadioButton rb_socket1 = (RadioButton) contentView.findViewById(R.id.rb_socket1);
        RadioButton rb_socket2 = (RadioButton) contentView.findViewById(R.id.rb_socket2);
        RadioButton rb_socket3 = (RadioButton) contentView.findViewById(R.id.rb_socket3);
        RadioButton rb_socket4 = (RadioButton) contentView.findViewById(R.id.rb_socket4);
        RadioButton rb_socket5 = (RadioButton) contentView.findViewById(R.id.rb_socket5);
        RadioButton rb_socket6 = (RadioButton) contentView.findViewById(R.id.rb_socket6);
        RadioButton rb_socket7 = (RadioButton) contentView.findViewById(R.id.rb_socket7);
        RadioButton rb_socket8 = (RadioButton) contentView.findViewById(R.id.rb_socket8);
        final ArrayList<CheckBox> boxList = new ArrayList<>();
        boxList.add(sunBox);
        boxList.add(satBox);
        boxList.add(friBox);
        boxList.add(thiBox);
        boxList.add(wedBox);
        boxList.add(tueBox);
        boxList.add(monBox);
        if (data != null) {
            // An unset slot has no time to show, so the dialog starts at the current time in
            // 24-hour HH:mm form.
            if (data.getTime().contains("FF")) {
                SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
                timeView.setText(format.format(new Date()));
            } else {
                timeView.setText(data.getTime());
            }
            statusView.setText(data.getOnOffStatus() == 0 ? getString(R.string.switch_off) : getString(R.string.switch_on));
            // Character 0 of the binary week string is the enable flag and is skipped here.
            // Characters 1 to 7 set the Sun to Mon boxes in boxList order, so the string must be
            // at least eight characters long.
            String binaryWeek = HexUtils.hexToBinary(data.getWeek());
            for (int i = 1; i < 8; i++) {
                if (binaryWeek.charAt(i) == '1') {
                    boxList.get(i - 1).setChecked(true);
                } else {
                    boxList.get(i - 1).setChecked(false);
                }
            }
            // Socket values from 1 to 8 check the matching radio button. Any other value leaves
            // none checked, and the confirm button then sends socket "1".
            int socket = Integer.parseInt(data.getSocketNum());
            switch (socket) {
                case 1:
                    rb_socket1.setChecked(true);
                    break;
                case 2:
                    rb_socket2.setChecked(true);
                    break;
                case 3:
                    rb_socket3.setChecked(true);
                    break;
                case 4:
                    rb_socket4.setChecked(true);
                    break;
                case 5:
                    rb_socket5.setChecked(true);
                    break;
                case 6:
                    rb_socket6.setChecked(true);
                    break;
                case 7:
                    rb_socket7.setChecked(true);
                    break;
                case 8:
                    rb_socket8.setChecked(true);
                    break;
            }
        }
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The picker opens from the slot's stored time and writes the chosen value into
                // the tapped text view. It is kept in a field so that onStop can close it.
                datePicker = new DateTimePicker(activity, data.getTime(), 6);
                datePicker.setTitle(activity.getResources().getString(R.string.time_set));
                datePicker.setOnDateSetListener(new DateTimePicker.OnDateSetListener() {
                    @Override
                    public void onConfirm(String selectedDate) {
                        ((TextView) v).setText(selectedDate);
                    }

                    @Override
                    public void onCancel(String selectedDate) {
                    }
                });
                datePicker.show(data.getTime());
            }
        });
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView statusView = (TextView) v;
                // The on/off state lives only in the label text, and confirm reads it back by
                // comparing against the same switch_on string.
                if (statusView.getText().toString().equals(getString(R.string.switch_on))) {
                    statusView.setText(getString(R.string.switch_off));
                } else {
                    statusView.setText(getString(R.string.switch_on));
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setView(contentView).setNegativeButton(context.getResources().getString(R.string.cancel), null);
        builder.setPositiveButton(context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The leading "1" means every confirmed timer is sent enabled. For example, with
                // Wed and Mon checked, boxList order gives "1" + "0000101" = "10000101" before
                // HexUtils.binaryToHex converts it.
                String week = "1";
                for (int i = 0; i < boxList.size(); i++) {
                    if (boxList.get(i).isChecked()) {
                        week = week + "1";
                    } else {
                        week = week + "0";
                    }
                }
                week = HexUtils.binaryToHex(week);
                String time = timeView.getText().toString().trim();
                // Any label other than switch_on is sent as status 0.
                int status = statusView.getText().toString().equals(getString(R.string.switch_on)) ? 1 : 0;

                // When no radio button is checked, getCheckedRadioButtonId returns -1, no case
                // matches, and the default "1" is sent.
                String socketNum = "1";
                switch (rg_socket.getCheckedRadioButtonId()) {
                    case R.id.rb_socket1:
                        socketNum = "1";
                        break;
                    case R.id.rb_socket2:
                        socketNum = "2";
                        break;
                    case R.id.rb_socket3:
                        socketNum = "3";
                        break;
                    case R.id.rb_socket4:
                        socketNum = "4";
                        break;
                    case R.id.rb_socket5:
                        socketNum = "5";
                        break;
                    case R.id.rb_socket6:
                        socketNum = "6";
                        break;
                    case R.id.rb_socket7:
                        socketNum = "7";
                        break;
                    case R.id.rb_socket8:
                        socketNum = "8";
                        break;
                }
                // The command carries the slot number from the entity it was opened for, followed
                // by time, status, week and socket in the order that onTextReceived parses.
                String cmd = "AT+AUTOSWITCH=" + data.getPos() + "," + time + "," + status + "," + week + "," + socketNum + "\r\n";
                activity.sendCommand(cmd);
            }
        });
        AlertDialog dialog = builder.create();
        // The dialog can be closed only with its buttons, so an outside tap cannot discard the
        // edits.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * 定时适配器
     */
    private class TimingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return timingList.size();
        }

        @Override
        public Object getItem(int position) {
            return timingList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TimingEntity entity = timingList.get(position);
            final TimingItemHolder holder;
            // Reuses a recycled row's holder from its tag, so every field set below must be set
            // again on each bind.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_timing_switch, null);
                holder = new TimingItemHolder();
                holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.rl_timing1);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_time1_1);
                holder.statusView = (TextView) convertView.findViewById(R.id.tv_bcf1_1);
                holder.weekView = (TextView) convertView.findViewById(R.id.tv_week1);
                holder.socketView = (TextView) convertView.findViewById(R.id.tv_timingZone1);
                holder.emptyView = (TextView) convertView.findViewById(R.id.tv_noSet);
                holder.enableToggle = (ToggleButton) convertView.findViewById(R.id.tb_enable);
                convertView.setTag(holder);
            } else {
                holder = (TimingItemHolder) convertView.getTag();
            }
            // A time containing "FF" marks an unset slot. Only the "not set" label is shown, and
            // the content views keep whatever they held before.
            if (entity.getTime().contains("FF")) {
                // 如果时间是FF则代表没有数据
                holder.emptyView.setVisibility(View.VISIBLE);
                holder.contentLayout.setVisibility(View.GONE);
            } else {
                holder.emptyView.setVisibility(View.GONE);
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.timeView.setText(entity.getTime());
                holder.statusView.setText(entity.getOnOffStatus() == 0 ? getString(R.string.switch_off) : getString(R.string.switch_on));
                StringBuilder weekBuilder = new StringBuilder();
                String binaryString = HexUtils.hexToBinary(entity.getWeek());
                // Walks week characters 7 down to 1, so the days are listed from Mon to Sun. For
                // example, "11000001" gives "Mon Sun ".
                for (int i = 7; i > 0; i--) {
                    if (binaryString.charAt(i) == '1') {
                        weekBuilder.append(weekNames[i - 1]).append(" ");
                    }
                }
                holder.weekView.setText(weekBuilder.toString());
                // The toggle shows the enable flag at character 0 of the week string. It is set
                // before the new listener is attached, so a listener left over from a recycled row
                // can still receive this change.
                holder.enableToggle.setChecked(binaryString.charAt(0) == '1');
                holder.socketView.setText(entity.getSocketNum());
                holder.enableToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only a change the user presses sends a command; changes made by
                        // setChecked during binding are ignored.
                        if (buttonView.isPressed()) {
                            // Builds a new entry from this row's entity, replaces character 0 of
                            // its binary week with the toggle state, and sends the result of
                            // toAutoSwitchCommand. The row itself changes only when the device
                            // replies.
                            TimingEntity newEntry = new TimingEntity(entity);
                            StringBuilder weekBuilder = new StringBuilder(HexUtils.hexToBinary(newEntry.getWeek()));
                            weekBuilder.replace(0, 1, isChecked ? "1" : "0");
                            newEntry.setWeek(HexUtils.binaryToHex(weekBuilder.toString()));
                            activity.sendCommand(newEntry.toAutoSwitchCommand());
                        }
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * 定时列表项
     */
    private class TimingItemHolder {
        private RelativeLayout contentLayout;
        private TextView emptyView;
        private ToggleButton enableToggle;
        private TextView timeView;
        private TextView statusView;
        private TextView weekView;
        private TextView socketView;
    }

    /**
     * Holds the time picker that is currently open, so onStop can close it.
     */
    private DateTimePicker datePicker = null;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what must be the ordinal of a handler_key constant, because it is used as an
            // index into values().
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
                    // The fragment may have been detached when the message arrives, so resources
                    // are read and the toast is shown only while it is added.
                    if (isAdded()) {
                        Toast.makeText(activity, getResources().getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Messages are sent and decoded by ordinal, so reordering these constants changes which case
     * each message reaches.
     */
    private static enum handler_key {
        GET_PAGE,
        GET_DATA_SUCCESS,
        DISMISS_DIALOG,
        GET_DATA_FAILED
    }
}
