/*
 * Receives the combined key bits whenever the pressed set changes.
 */
package com.selnorex.input;

public interface KeyValueListener {

	void onKeyValueChanged(int keyValue);
}
