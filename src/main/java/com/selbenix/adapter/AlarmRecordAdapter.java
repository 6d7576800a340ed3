package com.selbenix.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenix.entity.AlarmRecordEntity;
import com.selbenix.t2.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of the alarm history: date and time, and zone. The host sends the history in pages; the
 * adapter keeps the records of each page and lists the pages in order, so a later page appends.
 */
public class AlarmRecordAdapter extends BaseAdapter {

	protected Context context;
	/** Records by page index (0 is the host's page 1). */
	private SparseArray<ArrayList<AlarmRecordEntity>> pages = new SparseArray<>();
	private ArrayList<AlarmRecordEntity> shown = new ArrayList<>();

	public AlarmRecordAdapter(Context context, int page, ArrayList<AlarmRecordEntity> records) {
		this.context = context;
		setRecords(page, records);
	}

	/**
	 * Replaces the records of one page with a copy of the given list, so the caller may reuse
	 * its list.
	 */
	public void setRecords(int page, ArrayList<AlarmRecordEntity> records) {
		pages.put(page, new ArrayList<>(records));
		shown.clear();
		// SparseArray keeps its keys in ascending order.
		for (int i = 0; i < pages.size(); i++) {
			shown.addAll(pages.valueAt(i));
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public Object getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_record, null);
			holder = new ViewHolder();
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_record_time);
			holder.zoneText = (TextView) convertView.findViewById(R.id.tv_record_zone);
			holder.modeText = (TextView) convertView.findViewById(R.id.tv_record_mode);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AlarmRecordEntity entity = shown.get(position);
		// The bytes are BCD, so their hex text reads as the decimal value: year "23" is 2023.
		holder.timeText.setText("20" + entity.getYear() + "/" + entity.getMonth() + "/"
				+ entity.getDay() + " " + entity.getHour() + ":" + entity.getMinute());
		holder.zoneText.setText(String.format(Locale.US, context.getString(R.string.zone_format),
				Integer.parseInt(entity.getZone(), 16)));
		String mode = getMode(entity);
		holder.modeText.setVisibility(mode == null ? View.GONE : View.VISIBLE);
		holder.modeText.setText(mode);
		return convertView;
	}

	/**
	 * The arm mode text of a record, or null for none; alarm records have none.
	 */
	protected String getMode(AlarmRecordEntity entity) {
		return null;
	}

	private static class ViewHolder {
		TextView timeText;
		TextView zoneText;
		TextView modeText;
	}
}
