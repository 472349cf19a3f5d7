/*
 * Lays out tag chips left to right, wrapping into rows, and keeps one "add tag" view after them.
 * notifyDataChanged rebuilds the children from a tag list and asks for a new layout. onMeasure and
 * onLayout then walk the children with the same wrap rule: the first adds up the size, the second
 * places each child. The two listeners are read only when a click or long press happens, so they
 * can be set before or after the data.
 */
package com.garnoria.android.custom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnoria.android.R;
import com.garnoria.android.bean.TagBean;

import java.util.List;

/**
 * Box of the user's tags (个人标签). Each tag is a chip, laid out left to right in rows that wrap,
 * followed by the "add tag" view while fewer than MAX_TAGS tags are shown. It measures its full
 * wrapped height, so it can sit inside a ScrollView.
 */
public class ZuoErTagBox extends ViewGroup {

	/**
	 * Long press on a tag chip.
	 */
	public interface OnChildViewLongClickListener {
		/**
		 * @param view the chip
		 * @param position index of the tag in the list last given to notifyDataChanged
		 */
		void onChildViewLongClick(View view, int position);
	}

	/**
	 * Click on the "add tag" view.
	 */
	public interface OnTagEditViewClickListener {
		void OnTagEditViewClick(View view);
	}

	/** Most tags one user can have (shown as "n/20"). */
	private static final int MAX_TAGS = 20;
	/** Gap between chips, in dp. */
	private static final int SPACING_DP = 5;

	private LayoutInflater inflater;
	private View editView;
	private int spacing;
	private OnChildViewLongClickListener childViewLongClickListener = null;
	private OnTagEditViewClickListener tagEditViewClickListener = null;

	public ZuoErTagBox(Context context) {
		super(context);
		init();
	}

	public ZuoErTagBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZuoErTagBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inflater = LayoutInflater.from(getContext());
		// The dp value is turned into pixels and truncated: at density 1.5, 5 dp gives 7.5 and so
		// 7 px.
		spacing = (int) (SPACING_DP * getResources().getDisplayMetrics().density);
		// Inflated against this box but not attached, so it gets this box's layout params; adding
		// it here shows the add view before any data arrives.
		editView = inflater.inflate(R.layout.personal_page_edit_tag, this, false);
		editView.findViewById(R.id.personal_page_mark_edit_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (tagEditViewClickListener != null) {
							tagEditViewClickListener.OnTagEditViewClick(v);
						}
					}
				});
		addView(editView);
	}

	public void setOnChildViewLongClickListener(OnChildViewLongClickListener listener) {
		childViewLongClickListener = listener;
	}

	public void setOnTagEditViewClickListener(OnTagEditViewClickListener listener) {
		tagEditViewClickListener = listener;
	}

	/**
	 * Shows one chip per tag, in list order, then the "add tag" view.
	 */
	public void notifyDataChanged(List<TagBean> tags) {
		// Drops every chip and the add view too; the add view is the same object each time and is
		// re-added below.
		removeAllViews();
		int count = tags == null ? 0 : tags.size();
		for (int i = 0; i < count; i++) {
			View chip = inflater.inflate(R.layout.personal_page_mark_grid_item, this, false);
			TextView text = (TextView) chip.findViewById(R.id.personal_page_mark_text);
			text.setText(tags.get(i).tag_text);
			// Each listener keeps its own copy of the index, so the position it reports is the
			// chip's index in this list.
			final int position = i;
			chip.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returns true only when a listener took the long press; otherwise false, so
					// the press is not consumed.
					if (childViewLongClickListener != null) {
						childViewLongClickListener.onChildViewLongClick(v, position);
						return true;
					}
					return false;
				}
			});
			addView(chip);
		}
		// At 20 or more tags the add view is left out, but every tag is still shown, even past 20.
		if (count < MAX_TAGS) {
			addView(editView);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With no width limit the right edge is never reached, so every chip stays on one row.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec);
		int right = maxWidth == Integer.MAX_VALUE ? maxWidth : maxWidth - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		int usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// measureChild takes the padding off the given width, and the unspecified height lets
			// each chip take its own height.
			measureChild(child, widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			// A chip that does not fit in the rest of the row starts the next row.
			if (x > getPaddingLeft() && x + cw > right) {
				// Example: width 310, padding 10 on each side and spacing 10, with chips 100 wide.
				// The first chip ends at 110 and the second runs from 120 to 220; the third would
				// end at 330, past 300, so it opens row two. The x > left padding test always
				// places a row's first chip, even one wider than the row, so no row is left empty.
				x = getPaddingLeft();
				y += rowHeight + spacing;
				rowHeight = 0;
			}
			x += cw;
			// Taken before the gap is added, so the spacing after a row's last chip is not counted
			// in the width.
			usedWidth = Math.max(usedWidth, x);
			x += spacing;
			rowHeight = Math.max(rowHeight, ch);
		}
		int width = usedWidth + getPaddingRight();
		int height = y + rowHeight + getPaddingBottom();
		// resolveSize keeps the wanted size under an unspecified spec, so in a ScrollView the
		// height covers every row; an at-most spec caps it.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Uses the width actually given and repeats onMeasure's rule, so chips fall on the rows
		// their height was measured for when that width is the same.
		int right = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + cw > right) {
				x = getPaddingLeft();
				y += rowHeight + spacing;
				rowHeight = 0;
			}
			// Each child keeps its measured size; nothing stretches it to fill the row.
			child.layout(x, y, x + cw, y + ch);
			x += cw + spacing;
			rowHeight = Math.max(rowHeight, ch);
		}
	}
}
