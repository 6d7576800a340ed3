/*
 * Lists nine fixed rows, a remote-control title followed by zone titles 1 to 8, and hands each tap
 * to the host activity's showPage with the row number. No device data is loaded; the row text
 * comes only from string resources.
 */
package com.selbenix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.storage.ConfigStore;
import com.selbenix.t2.R;

import java.util.Locale;

public class SensorFragment extends BaseFragment {
    /**
     * Host activity, used to inflate rows and to switch pages through showPage.
     */
    private MainSetActivity activity;
    private ConfigStore sensorNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensor, null);
        activity = (MainSetActivity) getActivity();
        sensorNames = new ConfigStore(getActivity());
        ListView sensorList = (ListView) view.findViewById(R.id.lv_sensor);
        sensorList.setAdapter(new SensorAdapter());
        sensorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // First row opens the remote page, the others a zone page
                if (position == 0) {
                    // Row 0 passes page 17 with index 0 and no argument.
                    activity.showPage(17, 0, null);
                }
                else {
                    // Each other row passes page 16 with the row number both as an int and as a
                    // string, so row 3 gives showPage(16, 3, "3").
                    activity.showPage(16, position, position + "");
                }
            }
        });

        return view;
    }

    class SensorViewHolder {
        private TextView nameText;
    }

    /**
     * Fixed at nine rows; getItem returns null because a row carries only a title.
     */
    class SensorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 9;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SensorViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_sensor_title, null);
                holder = new SensorViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            }
            else {
                holder = (SensorViewHolder) convertView.getTag();
            }
            if (position == 0) {
                holder.nameText.setText(getString(R.string.remoteControl));
            }
            else {
                // zone_format receives the row position directly, so row 1 reads as zone 1 and row
                // 8 as zone 8.
                holder.nameText.setText(String.format(Locale.US, getString(R.string.zone_format), position));
            }

            return convertView;
        }
    }
}
