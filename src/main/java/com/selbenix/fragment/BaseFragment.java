/*
 * Base for device fragments: empty text, binary and status callbacks to override, plus a shared
 * cachedData array.
 */
package com.selbenix.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    public byte[] cachedData;

    public void onTextReceived(String text) {

    }

    public void onDataReceived(byte[] datas) {

    }

    public void onStatusReceived(char status, byte[] datas) {

    }

}
