/*
 * Shows the alarm history the device reports, one page of records at a time. Each resume,
 * pull-down refresh and pull-up load posts a message to the handler, which sends an AT+ALARMHIS
 * command through the activity. The binary reply arrives in onDataReceived, which refills the
 * shared records list and posts a success message chosen by which pull is pending. The handler
 * then passes records and currentPage to the adapter and ends the pull animation. Each pull also
 * posts a failure message 10 seconds ahead, and the matching success message removes it, so a
 * reply that never comes still ends the animation.
 */
package com.selbenix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbenix.adapter.AlarmRecordAdapter;
import com.selbenix.activity.MainSetActivity;
import com.selbenix.codec.HexUtils;
import com.selbenix.codec.StringUtil;
import com.selbenix.entity.AlarmRecordEntity;
import com.selbenix.t2.R;
import com.selbenix.widget.pullToRefresh.PullToRefreshLayout;
import com.selbenix.widget.pullToRefresh.PullableListView;

import java.util.ArrayList;

public class AlarmHistoryFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener {


    private MainSetActivity activity;
    private AlarmRecordAdapter adapter;
    private PullToRefreshLayout refreshLayout;
    /**
     * Holds only the records of the latest page. It is cleared at the start of every non-empty
     * frame and passed with currentPage to the adapter on each success message.
     */
    private ArrayList<AlarmRecordEntity> records = new ArrayList<>(100);
    /**
     * Zero-based page of the last reply frame: "+ALARMHIS:1" gives 0 and "+ALARMHIS:2" gives 1.
     * onLoadMore reads it to choose the next request.
     */
    private int currentPage;
    /**
     * True after a pull-down refresh and false after a pull-up load. onDataReceived uses it to
     * choose between REFRESH_SUCCESS and LOAD_SUCCESS.
     */
    private boolean refreshing;
    private boolean initialLoad;

    public AlarmHistoryFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, null);
        activity = (MainSetActivity) getActivity();
        initView(view);
        return view;
    }

    private void initView(View view) {
        // Stays true until the first pull. After that, each frame received reports REFRESH_SUCCESS
        // or LOAD_SUCCESS, by the pull that asked for it.
        initialLoad = true;
        refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refresh_view);
        PullableListView list = (PullableListView) view.findViewById(R.id.listview_history);
        adapter = new AlarmRecordAdapter(activity, 0, records);
        list.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the first page is requested again whenever the fragment returns
        // to the foreground. While initialLoad is still true, the reply is shown without touching
        // the pull animation.
        handler.sendEmptyMessage(handler_key.GET_PAGE0.ordinal());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A refresh or load still pending must not act on the layout that is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDataReceived(byte[] datas) {
        // The text is decoded only to test for a non-empty frame and to find the prefix and page
        // digit. The record bytes are read from the raw array.
        String temp = new String(datas);
        if (!StringUtil.isEmpty(temp)) {
            records.clear();
            // Byte 11 is the record count, read as unsigned. A frame of 11 bytes or fewer counts
            // as zero records.
            int counts = datas.length > 11 ? HexUtils.unsignedByte(datas[11]) : 0;
            // Clamps the count to the whole 6-byte records present after the 12-byte header, so
            // the copy below stays in bounds. For example, a 30-byte frame claiming 5 records
            // yields min(5, (30 - 12) / 6) = 3.
            counts = Math.min(counts, Math.max(0, (datas.length - 12) / 6));
            // A whole header is enough: an empty page must still set currentPage, or its empty
            // list replaces the records of the page before.
            if (datas.length > 11) {
                // total list
                byte[] d = new byte[counts * 6];
                System.arraycopy(datas, 12, d, 0, counts * 6);
                if (temp.contains("+ALARMHIS:")) {
                    // The page digit is the character right after the 10-character "+ALARMHIS:"
                    // prefix, so it is read correctly only when the frame starts with that prefix.
                    // The device's page 1 becomes 0.
                    int page = Integer.parseInt(temp.substring(10, 11)) - 1;
                    currentPage = page;
                    // Each record is six bytes: year, month, day, hour, minute and zone, each
                    // stored as the hex text of its byte.
                    for (int i = 0; i < counts; i++) {
                        AlarmRecordEntity entity = new AlarmRecordEntity();
                        entity.setYear(HexUtils.byteToHex(d[i * 6]));
                        entity.setMonth(HexUtils.byteToHex(d[i * 6 + 1]));
                        entity.setDay(HexUtils.byteToHex(d[i * 6 + 2]));
                        entity.setHour(HexUtils.byteToHex(d[i * 6 + 3]));
                        entity.setMinute(HexUtils.byteToHex(d[i * 6 + 4]));
                        entity.setZone(HexUtils.byteToHex(d[i * 6 + 5]));
                        records.add(entity);
                    }
                }
            }
            // Frames that arrive before any pull go to GET_DATA_SUCCESS. After a pull, the flag
            // set by the latest pull decides which success message is posted and so which timeout
            // it cancels.
            if (initialLoad) {
                handler.sendEmptyMessage(handler_key.GET_DATA_SUCCESS.ordinal());
            } else {
                handler.sendEmptyMessage((refreshing ? handler_key.REFRESH_SUCCESS : handler_key.LOAD_SUCCESS).ordinal());
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        refreshing = true;
        initialLoad = false;
        handler.sendEmptyMessage(handler_key.GET_PAGE0.ordinal());
        // Posted after the request and removed only by REFRESH_SUCCESS. If no frame arrives within
        // 10 seconds, the refresh ends with the failure code 1.
        handler.sendEmptyMessageDelayed(handler_key.REFRESH_FAILED.ordinal(), 10 * 1000);
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        refreshing = false;
        initialLoad = false;
        // While the shown page is the first and holds fewer than 50 records, loading more asks for
        // the first page again; otherwise it asks for the second. No request in this class asks
        // for a page beyond the second.
        if ((currentPage < 1) && (records.size() < 50)) {
            handler.sendEmptyMessage(handler_key.GET_PAGE0.ordinal());
        } else {
            handler.sendEmptyMessage(handler_key.GET_PAGE1.ordinal());
        }
        handler.sendEmptyMessageDelayed(handler_key.LOAD_FAILED.ordinal(), 10 * 1000);
    }


    private enum handler_key {
        /**
         * 获取第0页
         */
        GET_PAGE0,
        /**
         * 获取第1页
         */
        GET_PAGE1,
        /**
         * 报警记录获取成功
         */
        GET_DATA_SUCCESS,
        /**
         * 关闭对话框
         */
        DISMISS_DIALOG,
        /**
         * 刷新成功
         */
        REFRESH_SUCCESS,
        /**
         * 刷新失败
         */
        REFRESH_FAILED,
        /**
         * 加载成功
         */
        LOAD_SUCCESS,
        /**
         * 加载失败
         */
        LOAD_FAILED
    }

    /**
     * 主线程Handler
     * 用于处理异步消息
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is used as an index into handler_key, so every message must be posted with
            // the ordinal() of one of these constants.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case GET_PAGE0:
                    activity.sendCommand("AT+ALARMHIS=1\r\n");
                    break;
                case GET_PAGE1:
                    activity.sendCommand("AT+ALARMHIS=2\r\n");
                    break;
                case GET_DATA_SUCCESS:
                    // The refresh-finish call is skipped while no pull has started, because no
                    // pull animation is running yet.
                    if (!initialLoad) {
                        refreshLayout.refreshFinish(0);
                    }
                    adapter.setRecords(currentPage, records);
                    break;
                case REFRESH_SUCCESS:
                    // Cancels the 10-second timeout posted by onRefresh, so it cannot mark this
                    // refresh as failed later.
                    handler.removeMessages(handler_key.REFRESH_FAILED.ordinal());
                    refreshLayout.refreshFinish(0);
                    adapter.setRecords(currentPage, records);
                    break;
                case REFRESH_FAILED:
                    refreshLayout.refreshFinish(1);
                    break;
                case LOAD_SUCCESS:
                    // Cancels the timeout posted by onLoadMore before reporting success with code
                    // 0.
                    handler.removeMessages(handler_key.LOAD_FAILED.ordinal());
                    refreshLayout.loadMoreFinish(0);
                    adapter.setRecords(currentPage, records);
                    break;
                case LOAD_FAILED:
                    refreshLayout.loadMoreFinish(1);
                    break;
            }
        }
    };
}
