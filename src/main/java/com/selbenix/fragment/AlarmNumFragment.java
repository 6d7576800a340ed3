/*
 * Loads the eight alarm number slots from the activity's command buffer, shows them in a list, and
 * opens an edit dialog on tap or a delete confirmation on long press. loadNumbers parses the
 * buffer into alarmNums, and the adapter renders each entity. A "+ALARMNUM:" text line replaces a
 * single slot in place. A status reply of '1' posts GET_DATA_SUCCESS and reloads the whole list
 * from the buffer. Each slot's options are a hex string of a bit mask: read as eight binary
 * digits, index 7 is tel, 6 is sms and 5 is cid.
 */
package com.selbenix.fragment;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.HexUtils;
import com.selbenix.codec.Logger;
import com.selbenix.codec.StringUtil;
import com.selbenix.entity.AlarmNumEntity;
import com.selbenix.t2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Shows and edits the eight alarm number slots. Every edit or delete goes to the device as an
 * AT+ALARMNUM command through sendCommand.
 */
public class AlarmNumFragment extends BaseFragment {

    private MainSetActivity activity;
    private AlarmNumAdapter adapter;
    /**
     * One entity per slot in slot order, at index pos - 1. loadNumbers fills all eight, and
     * onTextReceived replaces entries by index, so the list must be filled first.
     */
    private ArrayList<AlarmNumEntity> alarmNums = new ArrayList<>(8);
    /**
     * Kept so onStop can dismiss whichever dialog is open. Each tap or long press replaces the
     * reference with a new dialog.
     */
    private Dialog editDialog, deleteDialog;
    private ProgressDialog loadingDialog;

    public AlarmNumFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarmnum, null);
        activity = (MainSetActivity) getActivity();
        initView(view);
        // Reads the buffer as soon as the view exists, so the list shows whatever the activity
        // last cached before any reply arrives.
        loadNumbers();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses any open dialog when the fragment stops, so none stays attached to the
        // activity window.
        Dialogs.dismissAll(loadingDialog, editDialog, deleteDialog);
    }

    private void initView(View view) {
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage(getString(R.string.loading));
        ListView list = (ListView) view
                .findViewById(R.id.lv_list);
        adapter = new AlarmNumAdapter();
        list.setAdapter(adapter);
        // set event
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The dialog is built fresh on each tap from the entity at that row, with the
                // title numbered from 1.
                editDialog = buildEditDialog(activity,
                        String.format(Locale.US,
                                getString(R.string.alarmnum_format), position + 1),
                        alarmNums.get(position));
                editDialog.show();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {
                deleteDialog = Dialogs
                        .showConfirmDialog(
                                activity,
                                null,
                                getString(R.string.sure_to_delete),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Sending nothing after the slot position and comma asks
                                        // the device to clear that slot, for example
                                        // "AT+ALARMNUM=3,\r\n" for a slot whose pos is 3.
                                        String cmd = "AT+ALARMNUM="
                                                + alarmNums.get(position).getPos() + ",\r\n";
                                        activity.sendCommand(cmd);
                                    }
                                });
                deleteDialog.show();
                return true;
            }
        });
    }

    private AlertDialog buildEditDialog(final Activity context, String title,
                                        final AlarmNumEntity entity) {
        View view = View.inflate(context, R.layout.cmd_alarmnum_item, null);
        final EditText text = (EditText) view.findViewById(R.id.et_tel);
        final CheckBox telBox = (CheckBox) view.findViewById(R.id.cb_tel);
        final CheckBox smsBox = (CheckBox) view.findViewById(R.id.cb_sms);
        final CheckBox cidBox = (CheckBox) view.findViewById(R.id.cb_cid);
        // Keeps cid exclusive of tel and sms: checking cid clears both, and unchecking it checks
        // both.
        cidBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                telBox.setChecked(!((CheckBox) v).isChecked());
                smsBox.setChecked(!((CheckBox) v).isChecked());
            }
        });
        telBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a click on any of the three boxes, at least one option is checked, and cid
                // is checked exactly when tel and sms are both unchecked.
                if (!telBox.isChecked() && !smsBox.isChecked()) {
                    cidBox.setChecked(true);
                } else {
                    cidBox.setChecked(false);
                }
            }
        });
        smsBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!telBox.isChecked() && !smsBox.isChecked()) {
                    cidBox.setChecked(true);
                } else {
                    cidBox.setChecked(false);
                }
            }
        });

        if (entity != null) {
            // tel num
            String num = entity.getNum();
            if (num != null) {
                text.setText(num);
                text.setSelection(num.length());
            }
            // opt
            String opts = HexUtils.hexToBinary(entity.getNumOpt());
            if (opts.charAt(5) == 0x31) {
                cidBox.setChecked(true);
                smsBox.setChecked(false);
                telBox.setChecked(false);
            } else {
                cidBox.setChecked(false);
                smsBox.setChecked((opts.charAt(6) == 0x31) ? true : false);
                telBox.setChecked((opts.charAt(7) == 0x31) ? true : false);
            }

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setView(view)
                .setNegativeButton(context.getString(R.string.cancel), null);
        builder.setPositiveButton(context.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty or blank number shows a toast and sends nothing.
                        String number = text.getText().toString().trim();
                        if (StringUtil.isEmpty(number)) {
                            Toast.makeText(context,
                                    getString(R.string.alarmnum_not_null),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Option codes follow the number in tel, sms, cid order. For example, tel
                        // and sms checked on slot 2 with number 123 gives
                        // "AT+ALARMNUM=2,123,1,2\r\n".
                        StringBuilder sb = new StringBuilder();
                        if (telBox.isChecked()) {
                            sb.append(",").append(1);
                        }
                        if (smsBox.isChecked()) {
                            sb.append(",").append(2);
                        }
                        if (cidBox.isChecked()) {
                            sb.append(",").append(3);
                        }

                        String cmd;
                        cmd = "AT+ALARMNUM=" + entity.getPos() + "," + number
                                + sb.toString() + "\r\n";
                        activity.sendCommand(cmd);

                    }
                });
        AlertDialog dialog = builder.create();
        // Stops a tap outside the dialog from dismissing it, so only the buttons close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private enum handler_key {
        /**
         * 请求第1页数据
         */
        GET_PAGE,
        /**
         * 数据获取成功
         */
        GET_DATA_SUCCESS,
        /**
         * 关闭对话框
         */
        DISMISS_DIALOG,
        GET_DATA_FAILED
    }

    /**
     * 主线程Handler 用于处理异步消息
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is taken as an ordinal of handler_key.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case GET_PAGE:
                    activity.sendCommand("AT+PAGE=1\r\n");
                    break;
                case GET_DATA_SUCCESS:
                    // Success cancels any pending failure message and any queued page request
                    // before closing the loading dialog.
                    handler.removeMessages(handler_key.GET_DATA_FAILED.ordinal());
                    handler.removeMessages(handler_key.GET_PAGE.ordinal());
                    Dialogs.dismissAll(loadingDialog);
                    break;
                case GET_DATA_FAILED:
                    Dialogs.dismissAll(loadingDialog);
                    // getString needs the fragment attached to its activity, so the toast is
                    // skipped otherwise.
                    if (isAdded()) {
                        Toast.makeText(activity, getString(R.string.load_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };


    @Override
    public void onTextReceived(String text) {
        if (text.contains("+ALARMNUM:")) {
            // Everything after the first colon is split on commas into slot, number and option
            // codes. For "+ALARMNUM:3,123,1,3", args is ["3", "123", "1", "3"] and the mask
            // becomes "00000101" before binaryToHex converts it.
            String str = text.substring(text.indexOf(":") + 1);
            String[] args = str.split(",");
            Logger.debug("\u5355\u6761\u6570\u636e\u56de\u8c03", "\u7535\u8bdd\u53f7\u7801\uff1a" + Arrays.toString(args));
            AlarmNumEntity entity = new AlarmNumEntity();
            // pos is one-based, and set(pos - 1) below needs loadNumbers to have filled the list
            // up to that slot.
            int pos = Integer.parseInt(args[0]);
            entity.setPos(pos);
            // A reply with only the slot number leaves the slot empty, with options "0", which the
            // adapter shows as not set.
            if (args.length == 1) {
                entity.setNum("");
                entity.setNumOpt("0");
            } else {
                entity.setNum(args[1]);
                if (args.length == 2) {
                    entity.setNumOpt("0");
                } else {
                    // Each code sets one digit of the mask: 1 sets index 7, 2 sets index 6 and 3
                    // sets index 5. Any other code is ignored.
                    StringBuilder sb = new StringBuilder("00000000");
                    for (int i = 2; i < args.length; i++) {
                        if (args[i].equals("1")) {
                            sb.replace(7, 8, "1");
                        } else if (args[i].equals("2")) {
                            sb.replace(6, 7, "1");
                        } else if (args[i].equals("3")) {
                            sb.replace(5, 6, "1");
                        }
                    }
                    entity.setNumOpt(HexUtils.binaryToHex(sb.toString()));
                }
            }
            alarmNums.set(pos - 1, entity);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStatusReceived(char status, byte[] datas) {
        // Only status '1' (0x31) is acted on. It posts GET_DATA_SUCCESS and rebuilds the list from
        // the activity's buffer.
        if (status == 0x31) {
            handler.sendEmptyMessage(handler_key.GET_DATA_SUCCESS.ordinal());
            loadNumbers();
        }

    }

    @SuppressLint("DefaultLocale")
    private void loadNumbers() {
        // Stored in the cachedData field inherited from BaseFragment. A null buffer leaves the
        // current list unchanged.
        cachedData = activity.getCommandBuffer();
        if (cachedData != null) {
            alarmNums.clear();
            StringBuilder sb = new StringBuilder("");
            // The buffer holds eight 16-byte slot records starting at offset 0. Byte i*16+6 is the
            // option byte, and bytes i*16+7 to i*16+21 hold up to 15 number characters, ending
            // early at a zero byte. For i = 2, the options are at byte 38 and the number at bytes
            // 39 to 53, so the buffer needs 134 bytes when the last number has no zero terminator.
            for (int i = 0; i < 8; i++) {
                sb.delete(0, sb.length());
                AlarmNumEntity entity = new AlarmNumEntity();
                for (int j = 0; j < 15; j++) {
                    if (cachedData[j + 7 + i * 16] == 0) {
                        break;
                    }
                    sb.append((char) cachedData[j + 7 + i * 16]);
                }
                entity.setPos(i + 1);
                entity.setNum(sb.toString());
                // The option byte is stored as the decimal text of its signed Java value; for
                // example, a byte of 3 becomes "3".
                entity.setNumOpt(cachedData[i * 16 + 6] + "");
                alarmNums.add(entity);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private class AlarmNumAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return alarmNums.size();
        }

        @Override
        public Object getItem(int position) {
            return alarmNums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlarmNumEntity entity = alarmNums.get(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_alarmnum,
                        null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.numView = (TextView) convertView
                        .findViewById(R.id.tv_num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(String.format(Locale.US,
                    getString(R.string.alarmnum_format), position + 1));
            // init tel digits
            if (StringUtil.isEmpty(entity.getNum())) {
                // An empty number is shown as not set, whatever the option string holds.
                holder.numView.setText(getString(R.string.timing_no_set));
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(entity.getNum());
                // opt
                String opt = entity.getNumOpt();
                // "0" and "00" both mean no options, so only the number is shown. Any other value
                // is expanded to binary, and labels are appended in tel, sms, cid order.
                if (!(opt.equals("0") || opt.equals("00"))) {
                    sb.append(" ");
                    opt = HexUtils.hexToBinary(entity.getNumOpt());
                    if (opt.charAt(7) == 0x31) {
                        sb.append(getString(R.string.alarmnum_tel)).append(" ");
                    }
                    if (opt.charAt(6) == 0x31) {
                        sb.append(getString(R.string.alarmnum_sms)).append(" ");
                    }
                    if (opt.charAt(5) == 0x31) {
                        sb.append(getString(R.string.alarmnum_cid)).append(" ");
                    }
                }
                holder.numView.setText(sb.toString());
            }
            return convertView;
        }
    }

    /**
     * Caches a row's two text views on its tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private TextView nameView, numView;
    }
}
