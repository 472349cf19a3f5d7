// Stand-in for the bundled "android-wheel" date picker (com.su.wheelview): the year/month/day
// picker that drives the three WheelViews inside the app's layout wheel_view.
package com.su.wheelview;

import android.view.View;

import com.garnoria.android.R;

import java.util.Calendar;
import java.util.Locale;

public class WheelMain {
	public static final int START_YEAR = 1950;
	private static final int DEFAULT_YEAR = 1990;
	private static final int DEFAULT_MONTH = 1;
	private static final int DEFAULT_DAY = 1;

	private final View view;
	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;

	public WheelMain(View view) {
		this.view = view;
	}

	/**
	 * Fills the wheels (years START_YEAR..this year, months 1-12, days of the month) and selects
	 * the default date 1990-01-01.
	 */
	public void initDateTimePicker() {
		int endYear = Calendar.getInstance().get(Calendar.YEAR);

		wv_year = (WheelView) view.findViewById(R.id.year);
		wv_year.setRange(START_YEAR, endYear);
		wv_year.setLabel("年");
		wv_year.setCurrentValue(DEFAULT_YEAR);

		wv_month = (WheelView) view.findViewById(R.id.month);
		wv_month.setRange(1, 12);
		wv_month.setLabel("月");
		wv_month.setCurrentValue(DEFAULT_MONTH);

		wv_day = (WheelView) view.findViewById(R.id.day);
		wv_day.setRange(1, daysOf(DEFAULT_YEAR, DEFAULT_MONTH));
		wv_day.setLabel("日");
		wv_day.setCurrentValue(DEFAULT_DAY);

		// A change of year or month sets the number of days (28-31); the day is kept in range.
		OnWheelChangedListener dayRangeListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				wv_day.setRange(1, daysOf(wv_year.getCurrentValue(), wv_month.getCurrentValue()));
			}
		};
		wv_year.addChangingListener(dayRangeListener);
		wv_month.addChangingListener(dayRangeListener);
	}

	/** The selected date as yyyy-MM-dd. */
	public String getTime() {
		return String.format(Locale.US, "%04d-%02d-%02d", wv_year.getCurrentValue(),
				wv_month.getCurrentValue(), wv_day.getCurrentValue());
	}

	private static int daysOf(int year, int month) {
		switch (month) {
		case 2:
			boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
			return leap ? 29 : 28;
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		default:
			return 31;
		}
	}
}
