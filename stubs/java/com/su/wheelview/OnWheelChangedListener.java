// Stand-in for the bundled "android-wheel" date picker (com.su.wheelview): change callback.
package com.su.wheelview;

public interface OnWheelChangedListener {
	/**
	 * Called when the current item of the wheel changes.
	 * @param wheel the wheel whose item changed
	 * @param oldValue the index of the item before
	 * @param newValue the index of the item now
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
