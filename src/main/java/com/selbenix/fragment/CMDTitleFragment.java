/*
 * Shows a menu of twelve settings rows and turns each tap into a call to activity.showPage with a
 * fixed page number, 0 and null. On every resume it also queues a message on its handler, which
 * asks the device for page data by writing "AT+PAGE=1\r\n" through the hosting MainSetActivity.
 * The activity field is set in onCreateView, so the click path and the handler both depend on the
 * view having been created first.
 */
package com.selbenix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.t2.R;

public class CMDTitleFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set in onCreateView by casting getActivity(). The cast throws ClassCastException if any
     * other activity type hosts the fragment, and onClick and the handler read it without a null
     * check.
     */
    private MainSetActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's XML layout parameters are not resolved
        // against the container. The fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_cmd_title, null);
        activity = (MainSetActivity) getActivity();

        bindViews(view);

        return view;
    }

    /**
     * Each row id must exist in fragment_cmd_title, or findViewById returns null and the
     * setOnClickListener calls below throw. All rows share this fragment as their listener, and
     * onClick tells them apart by view id.
     */
    private void bindViews(View convertView) {
    	
    	RelativeLayout rl_zone_set = (RelativeLayout) convertView.findViewById(R.id.rl_zone_set);
    	RelativeLayout rl_remoteControl_set = (RelativeLayout) convertView.findViewById(R.id.rl_remoteControl_set);
    	RelativeLayout rl_switch_set = (RelativeLayout) convertView.findViewById(R.id.rl_switch_set);
    	RelativeLayout rl_alarmnum_set = (RelativeLayout) convertView.findViewById(R.id.rl_alarmnum_set);
    	RelativeLayout rl_timingBCF_set = (RelativeLayout) convertView.findViewById(R.id.rl_timingBCF_set);
    	RelativeLayout rl_timingSwitch_set = (RelativeLayout) convertView.findViewById(R.id.rl_timingSwitch_set);
    	RelativeLayout rl_alarm_set = (RelativeLayout) convertView.findViewById(R.id.rl_alarm_set);
    	RelativeLayout rl_sensor_set = (RelativeLayout) convertView.findViewById(R.id.rl_sensor_set);
    	RelativeLayout rl_host_set = (RelativeLayout) convertView.findViewById(R.id.rl_host_set);
    	RelativeLayout rl_server_set = (RelativeLayout) convertView.findViewById(R.id.rl_server_set);
    	RelativeLayout rl_arm_his = (RelativeLayout) convertView.findViewById(R.id.rl_arm_his);
    	RelativeLayout rl_alarm_his = (RelativeLayout) convertView.findViewById(R.id.rl_alarm_his);

        rl_zone_set.setOnClickListener(this);
        rl_remoteControl_set.setOnClickListener(this);
        rl_switch_set.setOnClickListener(this);
        rl_alarmnum_set.setOnClickListener(this);
        rl_timingBCF_set.setOnClickListener(this);
        rl_timingSwitch_set.setOnClickListener(this);
        rl_alarm_set.setOnClickListener(this);
        rl_sensor_set.setOnClickListener(this);
        rl_host_set.setOnClickListener(this);
        rl_server_set.setOnClickListener(this);
        rl_arm_his.setOnClickListener(this);
        rl_alarm_his.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id, and ids not listed do nothing. Every case passes 0 and null as
        // the last two arguments, so rows differ only in the page number.
        switch (v.getId()) {
            case R.id.rl_zone_set:
                activity.showPage(2, 0, null);
                break;
            case R.id.rl_remoteControl_set:
                activity.showPage(13, 0, null);
                break;
            case R.id.rl_switch_set:
                activity.showPage(4, 0, null);
                break;
            case R.id.rl_alarmnum_set:
                activity.showPage(5, 0, null);
                break;
            case R.id.rl_timingBCF_set:
                activity.showPage(6, 0, null);
                break;
            case R.id.rl_timingSwitch_set:
                activity.showPage(7, 0, null);
                break;
            case R.id.rl_alarm_set:
                activity.showPage(8, 0, null);
                break;
            case R.id.rl_sensor_set:
                activity.showPage(9, 0, null);
                break;
            case R.id.rl_host_set:
                activity.showPage(10, 0, null);
                break;
            case R.id.rl_server_set:
                activity.showPage(11, 0, null);
                break;
            case R.id.rl_arm_his:
            	activity.showPage(14,0,null);
                break;
            case R.id.rl_alarm_his:
            	activity.showPage(15, 0, null);
      
            
        }
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment, and handleMessage runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is used as an index into HandlerKey.values(), so senders must pass an
            // ordinal. A value outside 0 to 5 throws ArrayIndexOutOfBoundsException.
            switch (HandlerKey.values()[msg.what]) {
				case GET_PAGE:
				    activity.sendCommand("AT+PAGE=1\r\n");
				    break;
				default:
				    break;
		    }
        }
    };

    /**
     * The handler uses only each constant's ordinal, so reordering the constants changes which
     * message number maps to which case.
     */
    private enum HandlerKey {
        GET_PAGE, GET_DATA_SUCCESS, DISMISS_DIALOG, GET_DATA_FAILED, RECORD_COMPLETE, PLAY_COMPLETE
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Each return to the foreground queues one page request, which is sent on the main thread
        // through activity.sendCommand.
        handler.sendEmptyMessage(HandlerKey.GET_PAGE.ordinal());
    }
}
