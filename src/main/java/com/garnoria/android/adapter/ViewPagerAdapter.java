/*
 * Supplies pages by position from the caller's list, adding a page's view to the container when
 * the pager asks for it and removing it when the pager lets it go.
 */
package com.garnoria.android.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter over a list of ready-made page views. The list is kept, not copied, so a caller
 * can clear and refill it and then call notifyDataSetChanged().
 */
public class ViewPagerAdapter extends PagerAdapter {
	private ArrayList<View> pageViews;

	public ViewPagerAdapter(ArrayList<View> pageViews) {
		this.pageViews = pageViews;
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so identity is the whole
		// match.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pageViews.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only the container loses the view; it stays in the list and can be added again later.
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// Pages are redrawn after every notifyDataSetChanged().
		return POSITION_NONE;
	}
}
