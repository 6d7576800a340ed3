/*
 * Hosts a stack of settings pages for one device, swapping one fragment at a time into a single
 * container and routing incoming device data to whichever page is current. showPage picks a slide
 * direction from the old and new page indices, gets the page from createFragment, and records the
 * new index in currentPage. Every data handler uses currentPage to find the visible fragment by
 * its tag. Text replies are parsed into fixed offsets of a shared 600-byte commandBuffer, which
 * 388- or 154-byte status frames can also overwrite in bulk, and fragments read it through
 * getCommandBuffer. The title-bar back button, the hardware back key and the confirm button all go
 * through onClick, which maps each page to its parent page.
 */
package com.selbenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenix.MyApplication;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.HexUtils;
import com.selbenix.fragment.AlarmHistoryFragment;
import com.selbenix.fragment.AlarmNumFragment;
import com.selbenix.fragment.AlarmSetFragment;
import com.selbenix.fragment.ArmHistoryFragment;
import com.selbenix.fragment.BaseFragment;
import com.selbenix.fragment.CMDTitleFragment;
import com.selbenix.fragment.HostSetFragment;
import com.selbenix.fragment.MainControlFragment;
import com.selbenix.fragment.RemoteControlFragment;
import com.selbenix.fragment.RemotesFragment;
import com.selbenix.fragment.SensorFragment;
import com.selbenix.fragment.SensorsFragment;
import com.selbenix.fragment.ServerSetFragment;
import com.selbenix.fragment.SocketFragment;
import com.selbenix.fragment.TimingBCFFragment;
import com.selbenix.fragment.TimingSwitchFragment;
import com.selbenix.fragment.UserPwdFragment;
import com.selbenix.fragment.ZoneAttrFragment;
import com.selbenix.fragment.ZoneTitleFragment;
import com.selbenix.t2.R;

import java.util.Locale;

/**
 * Overrides the handlePageData, handleSingleData and handleHistoryData callbacks of BaseActivity,
 * each of which forwards to the fragment on the current page.
 */
public class MainSetActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Title-bar buttons: showPage makes confirmButton visible only on page 3 and mainSetButton
	 * only on page 0.
	 */
	private ImageView confirmButton, mainSetButton, backButton;
	private FragmentManager fragmentManager;
	/**
	 * Index into fragmentTags of the page now shown. It starts at the default 0 and is set only
	 * after each transaction commits, so showPage can compare old and new pages.
	 */
	private int currentPage;
	/**
	 * Cached page instances, null until first visited. createFragment uses null to mean "create
	 * and add to back stack" and otherwise re-reads the instance from fragmentManager by tag.
	 */
	private MainControlFragment mainControlFragment;
	private CMDTitleFragment cmdTitleFragment;
	private ZoneTitleFragment zoneTitleFragment;
	private ZoneAttrFragment zoneAttrFragment;
	private SocketFragment socketFragment;
	private AlarmNumFragment alarmNumFragment;
	private TimingBCFFragment timingBCFFragment;
	private TimingSwitchFragment timingSwitchFragment;
	private AlarmSetFragment alarmSetFragment;
	private SensorFragment sensorFragment;
	private HostSetFragment hostSetFragment;
	private ServerSetFragment serverSetFragment;
	private UserPwdFragment userPwdFragment;
	private RemoteControlFragment remoteControlFragment;
	private ArmHistoryFragment armHistoryFragment;
	private AlarmHistoryFragment alarmHistoryFragment;
	private SensorsFragment sensorsFragment;
	private RemotesFragment remotesFragment;
	private TextView titleText;
	/**
	 * Position in this array is the page index used by showPage, createFragment, onClick and the
	 * data handlers, 0 to 17. The order must match the index branches in createFragment, because
	 * the tag is looked up with the same index.
	 */
	private String fragmentTags[] = { "mainControlFragment", "cmdFragment",
			"zoneTitleFragment", "zoneAttrFragment", "socketFragment",
			"alarmNumFragment", "timingBCFFragment", "timingSwitchFragment",
			"alarmSetFragment", "sensorSetFragment", "hostSetFragment",
			"serverSetFragment", "userPasswordFragment",
			"remoteControlFragment", "armHistoryFragment",
			"alarmHistoryFragment", "sensorsFragment", "remotesFragment" };
	/**
	 * Device settings mirror shared with the fragments. handleSingleData writes single fields at
	 * fixed offsets, and setCommandBuffer overwrites it from the start.
	 */
	private byte[] commandBuffer = new byte[600];
	/**
	 * Overwritten in onCreate by the intent extra, which is null when the extra is absent.
	 */
	private String deviceMac = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_set);
		// Static flag that stays true until onDestroy clears it.
		MyApplication.inMainSet = true;
		fragmentManager = getSupportFragmentManager();
		Intent intent = getIntent();
		if (intent != null) {
			deviceMac = intent.getStringExtra("deviceMac");
		}
		initViews();
		// initViews must run first because showPage writes titleText and the buttons. With
		// currentPage still 0 and index 0, the main page appears without animation.
		showPage(0, -1, null);
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.iv_cmd_back);
		confirmButton = (ImageView) findViewById(R.id.iv_zone_confirm);
		mainSetButton = (ImageView) findViewById(R.id.iv_main_set);
		titleText = (TextView) findViewById(R.id.tv_cmd_name);
		backButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		mainSetButton.setOnClickListener(this);

	}

	/**
	 * Shows page index (0 to 17). number is used only in the titles of pages 3 and 16. data is
	 * handed to page 3 as zone data, and on page 16 it is parsed as an integer, so it must be
	 * numeric there. Listed forward moves slide in from the right; every other move, including any
	 * return to a parent, slides in from the left. For example, 9 to 16 slides right-in, while 16
	 * back to 9 falls to the last branch.
	 */
	public void showPage(int index, int number, String data) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment fragment = createFragment(index, number, data, transaction);
		// Empty branch so the 0-to-0 case gets no animation instead of falling to the backward
		// slide.
		if (currentPage == 0 && index == 0) {
			// the main page is shown without animation
		} else if (currentPage == 0 && index > 0) {
			transaction.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left);
		} else if (currentPage == 1 && index > 1) {
			transaction.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left);
		} else if (currentPage == 2 && index == 3) {
			transaction.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left);
		} else if (currentPage == 10 && index == 12) {
			transaction.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left);
		} else if (currentPage == 9 && index == 16) {
			transaction.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left);
		} else if (currentPage == 9 && index == 17) {
			transaction.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left);
		} else {
			transaction.setCustomAnimations(R.anim.slide_in_left,
					R.anim.slide_out_right);
		}
		// The tag is required because later lookups find the current page only through
		// findFragmentByTag.
		transaction.replace(R.id.fragmentContainer, fragment,
				fragmentTags[index]);
		transaction.commit();
		// Updated only after the animation choice above, which depends on the previous value.
		currentPage = index;
		confirmButton.setVisibility(currentPage == 3 ? View.VISIBLE
				: View.GONE);
		mainSetButton.setVisibility(currentPage == 0 ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * Sets the title and returns the page for index. Every page except 3 is created once; only
	 * that first transaction is added to the back stack. Later visits re-fetch the instance by
	 * tag. Page 3 is built new each time. Index 0 lands in the final else branch.
	 */
	private Fragment createFragment(int index, int number, String data,
			FragmentTransaction transaction) {
		BaseFragment fragment = null;
		if (index == 1) {
			titleText.setText(getResources().getString(R.string.settings));
			if (cmdTitleFragment == null) {
				cmdTitleFragment = new CMDTitleFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				cmdTitleFragment = (CMDTitleFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = cmdTitleFragment;
		} else if (index == 2) {
			titleText.setText(getResources()
					.getString(R.string.fangqushuxing));
			if (zoneTitleFragment == null) {
				zoneTitleFragment = new ZoneTitleFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				zoneTitleFragment = (ZoneTitleFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = zoneTitleFragment;
		} else if (index == 3) {
			// Locale.US keeps the zone number in ASCII digits whatever the device locale is.
			titleText.setText(String.format(Locale.US,
					getString(R.string.fangquset), number));
			// A fresh instance each time, so setZoneData applies to the zone just chosen. The
			// field is also read by the confirm button.
			zoneAttrFragment = new ZoneAttrFragment();
			transaction.addToBackStack(fragmentTags[index]);
			zoneAttrFragment.setZoneData(data);
			fragment = zoneAttrFragment;
		} else if (index == 4) {
			titleText.setText(getResources().getString(R.string.switchsetting));
			if (socketFragment == null) {
				socketFragment = new SocketFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				socketFragment = (SocketFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = socketFragment;
		} else if (index == 5) {
			titleText.setText(getResources().getString(R.string.alarmnumseting));
			if (alarmNumFragment == null) {
				alarmNumFragment = new AlarmNumFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				alarmNumFragment = (AlarmNumFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = alarmNumFragment;
		} else if (index == 6) {
			titleText.setText(getResources().getString(R.string.timingBCF));
			if (timingBCFFragment == null) {
				timingBCFFragment = new TimingBCFFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				timingBCFFragment = (TimingBCFFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = timingBCFFragment;
		} else if (index == 7) {
			titleText.setText(getResources().getString(R.string.timingSwitch));
			if (timingSwitchFragment == null) {
				timingSwitchFragment = new TimingSwitchFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				timingSwitchFragment = (TimingSwitchFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = timingSwitchFragment;
		} else if (index == 8) {
			titleText.setText(getResources().getString(R.string.alarmseting));
			if (alarmSetFragment == null) {
				alarmSetFragment = new AlarmSetFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				alarmSetFragment = (AlarmSetFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = alarmSetFragment;
		} else if (index == 9) {
			titleText.setText(getResources().getString(R.string.sensorseting));
			if (sensorFragment == null) {
				sensorFragment = new SensorFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				sensorFragment = (SensorFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = sensorFragment;
		} else if (index == 10) {
			titleText.setText(getResources().getString(R.string.deviceseting));
			if (hostSetFragment == null) {
				hostSetFragment = new HostSetFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				hostSetFragment = (HostSetFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = hostSetFragment;
		} else if (index == 11) {
			titleText.setText(getResources().getString(R.string.serviceseting));
			if (serverSetFragment == null) {
				serverSetFragment = new ServerSetFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				serverSetFragment = (ServerSetFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = serverSetFragment;
		} else if (index == 12) {
			titleText.setText(getResources().getString(R.string.user_pwd));
			if (userPwdFragment == null) {
				userPwdFragment = new UserPwdFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				userPwdFragment = (UserPwdFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = userPwdFragment;
		} else if (index == 13) {
			titleText.setText(getResources().getString(
					R.string.remoteControl_status));
			if (remoteControlFragment == null) {
				remoteControlFragment = new RemoteControlFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				remoteControlFragment = (RemoteControlFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = remoteControlFragment;
		} else if (index == 14) {
			titleText.setText(getResources().getString(R.string.arm_his));
			if (armHistoryFragment == null) {
				armHistoryFragment = new ArmHistoryFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				armHistoryFragment = (ArmHistoryFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = armHistoryFragment;
		} else if (index == 15) {
			titleText.setText(getResources().getString(R.string.alarm_his));
			if (alarmHistoryFragment == null) {
				alarmHistoryFragment = new AlarmHistoryFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				alarmHistoryFragment = (AlarmHistoryFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = alarmHistoryFragment;
		} else if (index == 16) {
			titleText.setText(String.format(Locale.US,
					getString(R.string.zone_format), number));
			if (sensorsFragment == null) {
				sensorsFragment = new SensorsFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				sensorsFragment = (SensorsFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			// Integer.parseInt throws NumberFormatException on null or non-numeric data, so
			// callers opening page 16 must pass the page number as text.
			sensorsFragment.setPage(Integer.parseInt(data));
			fragment = sensorsFragment;
		} else if (index == 17) {
			titleText.setText(getString(R.string.remoteControl));
			if (remotesFragment == null) {
				remotesFragment = new RemotesFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				remotesFragment = (RemotesFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = remotesFragment;
		} else {
			// Reached for index 0, titled with the app name.
			titleText.setText(getString(R.string.app_name));
			if (mainControlFragment == null) {
				mainControlFragment = new MainControlFragment();
				transaction.addToBackStack(fragmentTags[index]);
			} else {
				mainControlFragment = (MainControlFragment) fragmentManager
						.findFragmentByTag(fragmentTags[index]);
			}
			fragment = mainControlFragment;
		}
		return fragment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_cmd_back:
			// Parent mapping: 1, 5, 9 and 13 go to 0; 3 goes to 2; 12 goes to 10; 16 and 17 go to
			// 9. Every other page (2, 4, 6, 7, 8, 10, 11, 14, 15) goes to 1. Pressing back on page
			// 0 leaves the activity.
			if (currentPage != 0) {
				if (currentPage == 13 || currentPage == 9 || currentPage == 5) {
					showPage(0, 0, null);
				} else if (currentPage == 3) {
					showPage(2, 0, null);
				} else if (currentPage == 12) {
					showPage(10, 0, null);
				} else if (currentPage == 1) {
					showPage(0, 0, null);
				} else if (currentPage == 17 || currentPage == 16) {
					showPage(9, 0, null);
				} else {
					showPage(1, 0, null);
				}
			} else {
				// Closes the shared connection before leaving, since this page is the root of the
				// stack.
				MyApplication.connection.disconnect();
				finish();
			}
			break;
		case R.id.iv_zone_confirm:
			// Only page 3 has a zoneAttrFragment to build from; the null check also covers presses
			// before page 3 was ever opened.
			if (currentPage == 3 && zoneAttrFragment != null) {
				String command = zoneAttrFragment.buildCommand();
				// A null command sends nothing and keeps the user on page 3.
				if (command != null) {
					sendCommand(command);
					// Reuses the back mapping, so after sending, page 3 returns to page 2.
					backButton.performClick();
				}
			}
			break;
		case R.id.iv_main_set:
			// Guards against a click from another page; the button is shown only on page 0 anyway.
			if (currentPage == 0) {
				showPage(1, 0, null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns whatever the shared connection's send reports, and does not touch commandBuffer.
	 */
	public boolean sendCommand(String command) {
		return MyApplication.connection.send(command);
	}

	@Override
	public void onBackPressed() {
		// Sends the hardware back key through the same page mapping instead of popping the
		// fragment back stack, so back on page 0 disconnects and finishes.
		backButton.performClick();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the flag set in onCreate.
		MyApplication.inMainSet = false;
	}

	/**
	 * Handles only frames of exactly 388 or 154 bytes and ignores all others. The first 7 bytes
	 * are dropped, and byte 5 is passed on as a type character. For example, a 388-byte frame
	 * gives a 381-byte payload; if its type is '1', that payload overwrites commandBuffer[0..380].
	 * Either way the payload goes to the current page's onStatusReceived.
	 */
	@Override
	public void handlePageData(byte[] data) {
		//如果是0x31，那么将0x31开始的所有数据进行存储
		if (data.length == 388 || data.length == 154) {
			byte[] tempData = new byte[data.length - 7];
			System.arraycopy(data, 7, tempData, 0, data.length - 7);
			if (data[5] == '1') {
				setCommandBuffer(tempData);
			}
			((BaseFragment) (fragmentManager.findFragmentByTag(fragmentTags[currentPage]))).onStatusReceived((char) data[5], tempData);
		}
	}

	/**
	 * Calls super first, then passes the raw text to the current page, then parses it. The key is
	 * the text between the first character and the first colon, and the value is everything after
	 * the colon. For example, "XSIREN:1" gives key SIREN and value 1, which is stored at
	 * commandBuffer[2].
	 */
	@Override
	public void handleSingleData(String data) {
		super.handleSingleData(data);
		((BaseFragment) (fragmentManager.findFragmentByTag(fragmentTags[currentPage]))).onTextReceived(data);
		// Any parse or index exception ends parsing of this line with a stack trace. Bytes already
		// written before the failure stay changed.
		try {
			int index = data.indexOf(":");
			// Text with no colon is forwarded to the fragment but changes nothing here.
			if (index >= 0) {
				String key = data.substring(1, index);
				String value = data.substring(index + 1);
				//根据不同的key标识，将value放入相应的commandBuffer
				switch(key){
				case "SERVERLINK":
					commandBuffer[0] = (byte)Integer.parseInt(value);
					break;
				// The first field goes to byte 1. The third field is read as hex and turned into a
				// bit string. Character 7-i goes to byte 11*i+218, so i runs over offsets 218, 229
				// and so on up to 295. Each of these is 11*(i+1)+207, the slot ZONEATTR fills from
				// its fourth field for zone i+1. For example, bits "00000101" set 218=1, 229=0,
				// 240=1.
				case "ATS":
					String[] atss = value.split(",");
					commandBuffer[1]= (byte)Integer.parseInt(atss[0]);
					if (atss.length >= 3) {
						String b = HexUtils.hexToBinary(atss[2]);
						for (int i = 0; i < 8; i++) {
							commandBuffer[11*i + 218]= (byte)Integer.parseInt(""+b.charAt(7-i));
						}
					}
					break;
				case "SIREN":
					commandBuffer[2] = (byte)Integer.parseInt(value);
					break;
				// Relays 1 to 8 share byte 3 as bits, with relay k at string position 8-k, so
				// relay 1 is the last character. For example, "00000000" with "RELAY:3,1" becomes
				// "00000100", which is 0x04. A relay number of 9 or more stores the value whole in
				// byte 4.
				case "RELAY":
					String[] relays = value.split(",");
					int key_ = Integer.parseInt(relays[0]);
					StringBuilder sb = new StringBuilder(HexUtils.hexToBinary(HexUtils.byteToHex(commandBuffer[3])));
					if (key_ < 9) {
						sb.replace(8 - key_, 9 - key_, relays[1]);
						commandBuffer[3] = (byte)Integer.parseInt(HexUtils.binaryToHex(sb.toString()),16);
					} else {
						commandBuffer[4] = (byte)Integer.parseInt(relays[1]);
					}
					break;
				case "KEY":
					commandBuffer[5] = (byte)Integer.parseInt(value);
					break;
				// Four keys share one layout. The first field's first two hex characters go to
				// byte 196 and the rest to 197. Fields 1 to 8 are hex bytes placed 11 apart, from
				// 214 through 291.
				case "DELSENSOR":
				case "ADDSENSOR":
				case "QRCODE":
				case "SENSORS":
					String[] sensors = value.split(",");
					commandBuffer[196] = (byte)Integer.parseInt(sensors[0].substring(0,2),16);
					commandBuffer[197] = (byte)Integer.parseInt(sensors[0].substring(2),16);
					commandBuffer[214] = (byte)Integer.parseInt(sensors[1],16);
					commandBuffer[225] = (byte)Integer.parseInt(sensors[2],16);
					commandBuffer[236] = (byte)Integer.parseInt(sensors[3],16);
					commandBuffer[247] = (byte)Integer.parseInt(sensors[4],16);
					commandBuffer[258] = (byte)Integer.parseInt(sensors[5],16);
					commandBuffer[269] = (byte)Integer.parseInt(sensors[6],16);
					commandBuffer[280] = (byte)Integer.parseInt(sensors[7],16);
					commandBuffer[291] = (byte)Integer.parseInt(sensors[8],16);
					break;
				// Remotes 1 to 8 are bits of byte 195 at position 8-k. Remotes 9 to 16 are bits of
				// byte 194 at position 16-k, so remote 9 is the last character. The third field,
				// as hex, goes to byte 197+k; for example, remote 1 uses 198 and remote 16 uses
				// 213.
				case "REMOTEATTR":
					String[] remotes = value.split(",");
					int r_key = Integer.parseInt(remotes[0]);
					StringBuilder sb0 = new StringBuilder(HexUtils.hexToBinary(HexUtils.byteToHex(commandBuffer[194])));
					StringBuilder sb1 = new StringBuilder(HexUtils.hexToBinary(HexUtils.byteToHex(commandBuffer[195])));
					if (r_key < 9) {
						sb1.replace(8 - r_key, 9 - r_key, remotes[1]);
						commandBuffer[195] = (byte)Integer.parseInt(HexUtils.binaryToHex(sb1.toString()),16);
					} else {
						sb0.replace(16 - r_key, 17 - r_key, remotes[1]);
						commandBuffer[194] = (byte)Integer.parseInt(HexUtils.binaryToHex(sb0.toString()),16);
					}
					commandBuffer[r_key + 197] = (byte)Integer.parseInt(remotes[2],16);
					break;
				// Each zone has an 11-byte record starting at zone*11+204; zone 1 uses 215 to 224.
				// Seven decimal fields fill the first seven bytes. The first three characters of
				// the ninth field are stored raw, so that field must have at least three
				// characters.
				case "ZONEATTR":
					String[] zone = value.split(",");
					int zone_num =Integer.parseInt(zone[0]);
					commandBuffer[zone_num*11 +204] = (byte)Integer.parseInt(zone[1]);
					commandBuffer[zone_num*11 +205] = (byte)Integer.parseInt(zone[2]);
					commandBuffer[zone_num*11 +206] = (byte)Integer.parseInt(zone[3]);
					commandBuffer[zone_num*11 +207] = (byte)Integer.parseInt(zone[4]);
					commandBuffer[zone_num*11 +208] = (byte)Integer.parseInt(zone[5]);
					commandBuffer[zone_num*11 +209] = (byte)Integer.parseInt(zone[6]);
					commandBuffer[zone_num*11 +210] = (byte)Integer.parseInt(zone[7]);
					commandBuffer[zone_num*11 +211] = (byte)(zone[8].charAt(0));
					commandBuffer[zone_num*11 +212] = (byte)(zone[8].charAt(1));
					commandBuffer[zone_num*11 +213] = (byte)(zone[8].charAt(2));
					break;
				// Slot n (1-based) uses 16 bytes: a flag byte at (n-1)*16+6, then 15 number
				// characters, zero-padded. For example, slot 2 has its flag at 22 and characters
				// at 23 to 37. A bare slot number clears the 15 characters but leaves the flag
				// byte. Trailing fields "1", "2" and "3" set the lowest three bits, so
				// "ALARMNUM:2,123,1,3" builds the pattern 00000101.
				case "ALARMNUM":
					String[] alarms = value.split(",");
					int num_key = Integer.parseInt(alarms[0]);
					if (alarms.length == 1) {
						for (int i = 0; i < 15; i++) {
							commandBuffer[(num_key - 1) * 16 + 7 + i] = 0;
						}
					} else {
						for (int i = 0; i < 15; i++) {
							if (i < alarms[1].length()) {
								commandBuffer[(num_key - 1) * 16 + 7 + i] = (byte) alarms[1].charAt(i);
							} else {
								commandBuffer[(num_key - 1) * 16 + 7 + i] = 0;
							}
						}
						if (alarms.length == 2) {
							commandBuffer[(num_key - 1) * 16 + 6] = 0;
						} else {
							StringBuilder sb2 = new StringBuilder("00000000");
							for (int i = 2; i < alarms.length; i++) {
								if (alarms[i].equals("1")) {
									sb2.replace(7, 8, "1");
								} else if (alarms[i].equals("2")) {
									sb2.replace(6, 7, "1");
								} else if (alarms[i].equals("3")) {
									sb2.replace(5, 6, "1");
								}
							}
							commandBuffer[(num_key - 1) * 16 + 6] = (byte) Integer.parseInt(HexUtils.binaryToHex(sb2.toString()));
						}
					}
					break;
				// Entry n uses 5 bytes starting at n*5+129. The hour and minute are read as hex,
				// so "07:30" stores 0x07 and 0x30. Field 3 (hex) is stored before field 2
				// (decimal), then field 4 (hex). For example, entry 1 uses bytes 134 to 138.
				case "AUTOARM":
						String[] arms = value.split(",");
						int a_num = Integer.parseInt(arms[0]);
						String[] a_times = arms[1].split(":");
						commandBuffer[a_num * 5 + 129] = (byte) Integer.parseInt(a_times[0], 16);
						commandBuffer[a_num * 5 + 130] = (byte) Integer.parseInt(a_times[1], 16);
						commandBuffer[a_num * 5 + 131] = (byte) Integer.parseInt(arms[3], 16);
						commandBuffer[a_num * 5 + 132] = (byte) Integer.parseInt(arms[2]);
						commandBuffer[a_num * 5 + 133] = (byte) Integer.parseInt(arms[4], 16);
					break;
				// Same 5-byte layout as AUTOARM but based at 169, and the last field is read as
				// decimal here.
				case "AUTOSWITCH":
						String[] switchs = value.split(",");
						int s_num = Integer.parseInt(switchs[0]);
						String[] s_times = switchs[1].split(":");
						commandBuffer[s_num * 5 + 169] = (byte) Integer.parseInt(s_times[0], 16);
						commandBuffer[s_num * 5 + 170] = (byte) Integer.parseInt(s_times[1], 16);
						commandBuffer[s_num * 5 + 171] = (byte) Integer.parseInt(switchs[3], 16);
						commandBuffer[s_num * 5 + 172] = (byte) Integer.parseInt(switchs[2]);
						commandBuffer[s_num * 5 + 173] = (byte) Integer.parseInt(switchs[4]);
					break;
				case "VOICEV":
					commandBuffer[302] = (byte)Integer.parseInt(value);
					break;
				case "ALARMV":
					commandBuffer[303] = (byte)Integer.parseInt(value);
					break;
				// Each date and time part is read as hex, so "12" is stored as 0x12 rather than
				// 12. The bytes run year-part first through seconds, at 351 to 356.
				case "CCLK":
					String[] cclks = value.split(",");
					String[] dates  = cclks[0].split("/");
					String[] times  = cclks[1].split(":");
					commandBuffer[351] = (byte)Integer.parseInt(dates[0],16);
					commandBuffer[352] = (byte)Integer.parseInt(dates[1],16);
					commandBuffer[353] = (byte)Integer.parseInt(dates[2],16);
					commandBuffer[354] = (byte)Integer.parseInt(times[0],16);
					commandBuffer[355] = (byte)Integer.parseInt(times[1],16);
					commandBuffer[356] = (byte)Integer.parseInt(times[2],16);
					break;
				// Copies the first field one character per byte starting at 344, then stores the
				// second field, read as hex, at 350.
				case "ADMIN":
					String[] admins = value.split(",");
					for (int i = 0; i < admins[0].length(); i++) {
						commandBuffer[i+344] = (byte)admins[0].charAt(i);
					}
					commandBuffer[350] = (byte)Integer.parseInt(admins[1],16);
					break;
				// User n (1-based) has 5 bytes from 304+(n-1)*5: characters first, then the third
				// field as hex at the fifth byte. For example, user 2 uses 309 to 313.
				case "USER":
					String[] users = value.split(",");
					int user_num = Integer.parseInt(users[0]);
					for (int i = 0; i < users[1].length(); i++) {
						commandBuffer[304 + i + (user_num-1)*5] = (byte)users[1].charAt(i);
					}
					commandBuffer[308 + (user_num-1)*5] = (byte)Integer.parseInt(users[2],16);
					break;
				case "LANGUAGE":
					commandBuffer[357] = (byte)Integer.parseInt(value);
					break;
				case "GPRS":
					commandBuffer[358] = (byte)Integer.parseInt(value);
					break;
				case "WIFI":
					commandBuffer[359] = (byte)Integer.parseInt(value);
					break;
				case "GSMRING":
					commandBuffer[360] = (byte)Integer.parseInt(value);
					break;
				case "PSTNRING":
					commandBuffer[361] = (byte)Integer.parseInt(value);
					break;
				// The first field is stored twice: as a hex number at 362 and as its first four
				// raw characters at 375 to 378, so it needs at least four characters.
				case "CID":
					String[] cids = value.split(",");
					commandBuffer[362] = (byte)Integer.parseInt(cids[0],16);
					commandBuffer[375] = (byte)cids[0].charAt(0);
					commandBuffer[376] = (byte)cids[0].charAt(1);
					commandBuffer[377] = (byte)cids[0].charAt(2);
					commandBuffer[378] = (byte)cids[0].charAt(3);
					break;
				case "BCFSMS":
					commandBuffer[363] = (byte)Integer.parseInt(value);
					break;
				case "SMSREPLY":
					commandBuffer[364] = (byte)Integer.parseInt(value);
					break;
				case "READYTOARM":
					commandBuffer[365] = (byte)Integer.parseInt(value);
					break;
				// This key and POWEROFF, LOWBATT, SENSORLOWBATT, SIMSTATUS and BATVOLSTATUS parse
				// their value as hex. Most other single-value keys parse decimal, so "10" stores
				// 16 here but 10 for SIREN.
				case "POWERON":
					commandBuffer[366] = (byte)Integer.parseInt(value,16);
					break;
				case "POWEROFF":
					commandBuffer[367] = (byte)Integer.parseInt(value,16);
					break;
				case "LOWBATT":
					commandBuffer[368] = (byte)Integer.parseInt(value,16);
					break;
				case "SENSORLOWBATT":
					commandBuffer[369] = (byte)Integer.parseInt(value,16);
					break;
				case "CALLPRI":
					commandBuffer[371] = (byte)Integer.parseInt(value);
					break;
				case "SIMSTATUS":
					commandBuffer[372] = (byte)Integer.parseInt(value,16);
					break;
				case "PSTNSTATUS":
					commandBuffer[373] = (byte)Integer.parseInt(value);
					break;
				case "BATVOLSTATUS":
					commandBuffer[374] = (byte)Integer.parseInt(value,16);
					break;
				case "RELAYACTION":
					commandBuffer[379] = (byte)Integer.parseInt(value);
					break;
				case "WIFISTATUS":
					commandBuffer[380] = (byte)Integer.parseInt(value);
					break;
				// Stores nothing; confirming the dialog closes this activity.
				case "WIFIREBOOT":
					Dialogs.showAlertDialog(this,
							getString(R.string.warm),
							getString(R.string.tips_reboot),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
					break;
				default:
					break;

				}
			}
		} catch (Exception e) {
			// Swallowed so that one malformed line does not stop later messages from being
			// handled.
			e.printStackTrace();
		}
	}

	/**
	 * Calls super, then forwards the raw bytes to the current page's onDataReceived without
	 * parsing them.
	 */
	@Override
	public void handleHistoryData(byte[] data) {
		super.handleHistoryData(data);
		((BaseFragment) (fragmentManager.findFragmentByTag(fragmentTags[currentPage]))).onDataReceived(data);
	}

	/**
	 * Returns the live array, so fragments read, and any writes change, the same bytes that the
	 * handlers above fill.
	 */
	public byte[] getCommandBuffer() {
		return commandBuffer;
	}

	/**
	 * Overwrites only the first commandBuffer.length bytes, and later bytes keep their values.
	 * System.arraycopy throws if the source is longer than 600.
	 */
	public void setCommandBuffer(byte[] commandBuffer) {
		System.arraycopy(commandBuffer,0,this.commandBuffer,0,commandBuffer.length);
	}

	/**
	 * Holds whatever the launching intent supplied, which may be null.
	 */
	public String getDeviceMac() {
		return deviceMac;
	}
}
