/*
 * Gives the app's screens a shared broadcast path. While an activity is resumed, an inner receiver
 * turns five app broadcasts into messages on a Handler. The Handler passes each message to an
 * overridable hook or shows a toast. Subclasses override handleSingleData, handlePageData,
 * handleHistoryData and onWifiConnected, and the defaults here only log. The receiver is created
 * in onCreate and registered in onResume, so subclasses must call through to super in both.
 */
package com.selbenix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.selbenix.MyApplication;
import com.selbenix.codec.Logger;
import com.selbenix.t2.R;

import java.util.Arrays;

public class BaseActivity extends AppCompatActivity  {
	
	private ActionReceiver actionReceiver;
    /**
     * Guards registration so a repeated onResume never registers twice and onPause never
     * unregisters a receiver that is not registered, which unregisterReceiver rejects with an
     * IllegalArgumentException.
     */
    private boolean receiverRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	actionReceiver = new ActionReceiver();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	if(!receiverRegistered){
    		IntentFilter intentFilter = new IntentFilter();
    		intentFilter.addAction("com.selbenix.t2.tcp_init_ack_action");
    		intentFilter.addAction("com.selbenix.t2.mcu_response_status_action");
    		intentFilter.addAction("com.selbenix.t2.mcu_upload_action");
    		intentFilter.addAction("com.selbenix.t2.mcu_response_history_action");
    		intentFilter.addAction("com.selbenix.t2.network_changed_action");
    		
    		// Registered in onResume and dropped in onPause, so only the activity in the
    		// foreground gets these broadcasts. Only apps signed as this one hold the permission,
    		// so no other app can send them.
    		registerReceiver(actionReceiver, intentFilter, "com.selbenix.t2.permission.APP_BROADCAST", null);
    		receiverRegistered = true;
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
		if (receiverRegistered) {
			receiverRegistered = false;
			unregisterReceiver(actionReceiver);
		}
    }
    
    /**
     * Set by the first exitApp call and cleared 2000 ms later by the posted Runnable; while it is
     * set, the next call takes the exit path.
     */
    private boolean exitPressed;
    // First press shows a hint; a second press within 2s leaves the app
    public void exitApp(){
    	if (!exitPressed) {
			Toast.makeText(this, getString(R.string.kr_press_again_to_exit),Toast.LENGTH_SHORT).show();
			exitPressed = true;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					exitPressed = false;
				}
			}, 2000);
		} else {
			// The shared service binding is released before the process ends, and the flag is
			// cleared so a later check of MyApplication.serviceBound sees it unbound.
			if (MyApplication.serviceBound) {
				getApplication().unbindService(MyApplication.serviceConnection);
				MyApplication.serviceBound = false;
			}
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			finish();
			System.exit(0);
		}
    }
    
    /**
     * Built at field initialisation on the activity's main thread, so every message below is
     * handled there. msg.what holds a HandlerKey ordinal, and any value outside 0..4 would throw
     * ArrayIndexOutOfBoundsException at the values() lookup.
     */
    private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			HandlerKey key = HandlerKey.values()[msg.what];
			
			switch (key) {
			case TCP_INIT_FAILED:
				Toast.makeText(BaseActivity.this, getString(R.string.tcp_failed), Toast.LENGTH_SHORT).show();
				break;
			case GET_SINGLE_DATA_SUCCESS:
				String cmd1 = (String) msg.obj;
				handleSingleData(cmd1);
				break;
			case GET_PAGE_DATA_SUCCESS:
				byte[] cmd2 = (byte[]) msg.obj;
				handlePageData(cmd2);
				break;
			case GET_HIS_DATA_SUCCESS:
				byte[] cmd3 = (byte[]) msg.obj;
				handleHistoryData(cmd3);
				break;
			case NETWORK_CHANGED:
				onWifiConnected();
				break;
			default:
				break;
			}
		}
	}; 
	
	/**
	 * Hooks fed with the cmd extra of each broadcast, which may be null if the sender left it out;
	 * subclasses override them.
	 */
	public void handleHistoryData(byte[] cmd) {
		Logger.debug("zhangsan_Base_receive历史记录", "cmd = " + Arrays.toString(cmd));
	}

	public void handlePageData(byte[] cmd){
		Logger.debug("zhangsan_Base_receive整页数据", "super--cmd = " + Arrays.toString(cmd));
	}
	
	public void handleSingleData(String cmd){
		Logger.debug("zhangsan_Base_receive单条数据", "cmd = " + cmd);
	}
    
	public void onWifiConnected() {
		Logger.error("zhangsan_Base_WiFi连接广播", "WiFi连上");
		
	}
    
	/**
	 * The receiver sends ordinal() and the handler reads values()[what], so reordering is harmless
	 * as long as both sides use this same enum.
	 */
	private enum HandlerKey {
		GET_HIS_DATA_SUCCESS,
		GET_PAGE_DATA_SUCCESS,
		GET_SINGLE_DATA_SUCCESS,
		TCP_INIT_FAILED,
		NETWORK_CHANGED
	}
    
	private class ActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			if (action != null) {
				 if ("com.selbenix.t2.tcp_init_ack_action".equals(action)) {
					// The result extra defaults to -1 when absent, so only an explicit 1 raises
					// the failure toast, and any other value sends nothing.
					if (intent.getIntExtra("result", -1) == 1) {
						Message
								.obtain(handler, HandlerKey.TCP_INIT_FAILED.ordinal())
								.sendToTarget();
					}
				} else if ("com.selbenix.t2.mcu_upload_action".equals(action)) {
					// The upload action carries cmd as a String, while the status and history
					// actions carry byte arrays; the handler casts msg.obj to match each key.
					String cmd = intent.getStringExtra("cmd");
					Message
							.obtain(handler, HandlerKey.GET_SINGLE_DATA_SUCCESS.ordinal(), cmd)
							.sendToTarget();
				}else if("com.selbenix.t2.mcu_response_status_action".equals(action)){
                    byte[] cmd = intent.getByteArrayExtra("cmd");
                    Message
                            .obtain(handler,HandlerKey.GET_PAGE_DATA_SUCCESS.ordinal(),cmd)
                            .sendToTarget();
                }else if ("com.selbenix.t2.mcu_response_history_action".equals(action)) {
					byte[] cmd = intent.getByteArrayExtra("cmd");
					Message
							.obtain(handler, HandlerKey.GET_HIS_DATA_SUCCESS.ordinal(), cmd)
							.sendToTarget();
				}else if("com.selbenix.t2.network_changed_action".equals(action)){
					Message
					.obtain(handler, HandlerKey.NETWORK_CHANGED.ordinal())
					.sendToTarget();
				}
				
			}
		}
	}
}
