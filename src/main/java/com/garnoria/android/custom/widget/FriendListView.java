/*
 * Wraps ChatListView's refresh callback in its own listener type and tracks whether a refresh is
 * running: the inner callback sets the flag and forwards to the caller's listener, and
 * completeRefreshing clears the flag before the parent's own completion runs.
 */
package com.garnoria.android.custom.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ChatListView for the friend and collection lists: pulling the header down calls
 * OnRefreshListener.onRefresh, and isRefreshing() tells whether that refresh is still running.
 * Like ChatListView, item clicks arrive shifted past the header and long clicks do not.
 */
public class FriendListView extends ChatListView {

	/**
	 * Callback interface for updated list data
	 */
	public interface OnRefreshListener {
		/**
		 * Override onRefresh() to load your data here.
		 * Call completeRefreshing() to end the refresh.
		 * @param listView The FriendListView which called the callback.
		 */
		void onRefresh(FriendListView listView);
	}

	private OnRefreshListener mListener = null;
	private boolean mIsRefreshing = false;

	public FriendListView(Context context) {
		super(context);
		initialize();
	}

	public FriendListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public FriendListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		// The pull gesture of ChatListView starts the refresh; it is passed on as this list.
		super.setOnRefreshListener(new ChatListView.OnRefreshListener() {
			@Override
			public void onRefresh(ChatListView list) {
				// The flag is set before the listener runs, so a listener that finishes at once
				// and calls completeRefreshing leaves it false. With no listener set it stays true
				// until completeRefreshing is called.
				mIsRefreshing = true;
				if (mListener != null) {
					mListener.onRefresh(FriendListView.this);
				}
			}
		});
	}

	/**
	 * Sets a OnRefreshListener which will be called when the list data
	 * need to be refreshed.
	 * @param listener OnRefreshListener instance.
	 */
	public void setOnRefreshListener(OnRefreshListener listener) {
		// This overload takes this class's listener type, so it does not replace the ChatListView
		// listener registered in initialize; setting null only stops the forwarding.
		mListener = listener;
	}

	public boolean isRefreshing() {
		return mIsRefreshing;
	}

	/**
	 * Call it when you finish refreshing the list data.
	 */
	@Override
	public void completeRefreshing() {
		mIsRefreshing = false;
		super.completeRefreshing();
	}
}
