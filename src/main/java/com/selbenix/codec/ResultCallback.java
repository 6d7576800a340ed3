package com.selbenix.codec;

/**
 * Receives the value a dialog or picker produced.
 */
public interface ResultCallback {
	void onResult(String result);
}
