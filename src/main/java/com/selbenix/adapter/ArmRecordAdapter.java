package com.selbenix.adapter;

import android.content.Context;

import com.selbenix.entity.AlarmRecordEntity;
import com.selbenix.t2.R;

import java.util.ArrayList;

/**
 * Rows of the arm history: the alarm history row plus the arm mode.
 */
public class ArmRecordAdapter extends AlarmRecordAdapter {

	public ArmRecordAdapter(Context context, int page, ArrayList<AlarmRecordEntity> records) {
		super(context, page, records);
	}

	/**
	 * bcfModel uses the codes of ATS: 0 arm, 1 disarm, 2 stay. Another code shows as its hex
	 * text.
	 */
	@Override
	protected String getMode(AlarmRecordEntity entity) {
		switch (entity.getBcfModel()) {
			case "00":
				return context.getString(R.string.defence);
			case "01":
				return context.getString(R.string.no_defence);
			case "02":
				return context.getString(R.string.stay);
			default:
				return entity.getBcfModel();
		}
	}
}
