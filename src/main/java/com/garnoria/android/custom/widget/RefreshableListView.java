/*
 * Adds a collapsible header and a footer around the list's rows and turns finger drags at the top
 * into header height. onInterceptTouchEvent records where a gesture began, dispatchTouchEvent
 * resizes the header while the finger moves, and onTouchEvent on release either starts a refresh
 * or collapses the header, after which mHandler animates the height to its resting value.
 * setHeaderHeight is the only place that sizes the header, and it flips the arrow and text as the
 * height crosses mHeaderHeight. Loads start from a footer tap or from scrolling to rest with the
 * footer visible, and startLoading allows one at a time.
 */
package com.garnoria.android.custom.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnoria.android.R;

/**
 * ListView with a pull-to-refresh header and a load-more footer.
 * 下拉刷新, 上拉加载更多
 * Pulling the header down past its height and releasing calls onRefresh; the header stays open
 * until completeRefreshing(). Tapping the footer, or scrolling to it, calls onLoad until
 * completeLoading(). Item clicks arrive shifted past the header, so position is the data index.
 */
public class RefreshableListView extends ListView {

	/**
	 * Callback interface for updated list data
	 */
	public interface OnRefreshListener {
		/**
		 * Override onRefresh() to load newer data here.
		 * Call completeRefreshing() to un-show the header.
		 * @param listView The RefreshableListView which called the callback.
		 */
		void onRefresh(RefreshableListView listView);

		/**
		 * Override onLoad() to load older data here.
		 * Call completeLoading() to reset the footer.
		 * @param listView The RefreshableListView which called the callback.
		 */
		void onLoad(RefreshableListView listView);
	}

	/**
	 * Header and footer texts, set by setHeaderHeight, startRefreshing, startLoading and the two
	 * complete methods.
	 */
	private static final String PULL_TEXT = "下拉刷新";
	private static final String RELEASE_TEXT = "松开刷新";
	private static final String REFRESHING_TEXT = "正在刷新...";
	private static final String LOAD_TEXT = "点击加载更多";
	private static final String LOADING_TEXT = "正在加载...";

	/**
	 * mHeaderContainer is the list header whose height is changed; mHeaderView is the content
	 * inside it, hidden while collapsed.
	 */
	private View mHeaderContainer = null;
	private View mHeaderView = null;
	private ImageView mArrow = null;
	private View mProgress = null;
	private TextView mText = null;
	private View mFooterContainer = null;
	private View mFooterArrow = null;
	private View mFooterProgress = null;
	private TextView mFooterText = null;
	/**
	 * Header height in dp, the same as ElasticScrollView uses for this header.
	 */
	private static final int HEADER_HEIGHT_DP = 60;
	/**
	 * Message codes for mHandler: REFRESH settles the header at mHeaderHeight and NORMAL at 0;
	 * both only ever shrink the height.
	 */
	private static final int REFRESH = 0;
	private static final int NORMAL = 1;

	/**
	 * mY is the y at touch-down, mHistoricalY the y of the previous move and mInitialHeight the
	 * header height at touch-down; all three are reset on ACTION_DOWN.
	 */
	private float mY = 0;
	private float mHistoricalY = 0;
	private int mInitialHeight = 0;
	/**
	 * mDownDispatched allows only one synthetic DOWN per gesture; mArrowUp records that the header
	 * passed mHeaderHeight, which decides on release whether to refresh.
	 */
	private boolean mDownDispatched = false;
	private boolean mArrowUp = false;
	private boolean mIsRefreshing = false;
	private boolean mIsLoading = false;
	private int mHeaderHeight = 0;
	private OnRefreshListener mListener = null;
	/**
	 * The caller's scroll listener; the list's own slot holds mInnerScrollListener, which forwards
	 * to it.
	 */
	private OnScrollListener mScrollListener = null;

	/**
	 * Smoothly slides the header.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each message sets the height to arg1 and posts the next step, shrinking by a tenth
			// of the distance left above limit, or by 1 once that tenth rounds to 0; the chain
			// ends when arg1 drops below limit. For example REFRESH from 200 with limit 120 goes
			// 200, 192, 185, 179 and so on, then steps of 1 from 129 down to 120, and the 119 that
			// follows stops it.
			int limit = 0;
			switch (msg.what) {
			case REFRESH:
				limit = mHeaderHeight;
				break;
			case NORMAL:
				limit = 0;
				break;
			default:;
			}
			if (msg.arg1 >= limit) {
				setHeaderHeight(msg.arg1);
				int modifier = (msg.arg1 - limit) / 10;
				if (modifier == 0) {
					mHandler.sendMessage(mHandler.obtainMessage(msg.what, msg.arg1 - 1, 0));
				} else {
					mHandler.sendMessage(mHandler.obtainMessage(msg.what, msg.arg1 - modifier, 0));
				}
			}
		}
	};

	/**
	 * Loads more when scrolling stops with the footer in view, then passes the event on to the
	 * listener the caller set.
	 */
	private final OnScrollListener mInnerScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// getCount includes the header and footer, so a last visible position of getCount() -
			// 1 means the footer is on screen.
			if (scrollState == SCROLL_STATE_IDLE
					&& getLastVisiblePosition() == getCount() - 1) {
				startLoading();
			}
			if (mScrollListener != null) {
				mScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (mScrollListener != null) {
				mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	};

	public RefreshableListView(Context context) {
		super(context);
		initialize();
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Sets a OnRefreshListener which will be called when the list data
	 * need to be refreshed or more data need to be loaded.
	 * @param listener OnRefreshListener instance.
	 */
	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Overridden so a caller's listener cannot displace mInnerScrollListener; it is only
		// stored and fed by the inner one.
		mScrollListener = l;
	}

	public boolean isRefreshing() {
		return mIsRefreshing;
	}

	public boolean isLoading() {
		return mIsLoading;
	}

	/**
	 * Call it when you finish refreshing the list data.
	 * It will un-show the header.
	 */
	public void completeRefreshing() {
		// The header goes back to the pull state before collapsing, and mArrowUp is cleared so the
		// shrinking heights cannot flip the arrow again. The NORMAL slide starts at mHeaderHeight,
		// where the header rests during a refresh, and its message is handled later, when
		// mIsRefreshing is already false.
		mProgress.setVisibility(View.GONE);
		mArrow.setVisibility(View.VISIBLE);
		mArrow.setImageResource(R.drawable.refreshable_listview_arrow);
		mText.setText(PULL_TEXT);
		mArrowUp = false;
		mHandler.sendMessage(mHandler.obtainMessage(NORMAL, mHeaderHeight, 0));
		mIsRefreshing = false;
		invalidateViews();
	}

	/**
	 * Call it when you finish loading more data.
	 * It will reset the footer.
	 */
	public void completeLoading() {
		// The flag is cleared, so the next tap on the footer or scroll to it can start another
		// load.
		mIsLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterArrow.setVisibility(View.VISIBLE);
		mFooterText.setText(LOAD_TEXT);
		invalidateViews();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// A new touch cancels any running slide so the finger takes over.
		case MotionEvent.ACTION_DOWN:
			mHandler.removeMessages(REFRESH);
			mHandler.removeMessages(NORMAL);
			mY = ev.getY();
			mHistoricalY = ev.getY();
			// The height at touch-down becomes the base of the drag, so a drag that starts with
			// the header open continues from that height.
			if (mHeaderContainer.getLayoutParams() != null) {
				mInitialHeight = mHeaderContainer.getLayoutParams().height;
			}
			break;
		default:;
		}
		// Returns the ListView's own answer; recording the start never claims the gesture for this
		// view.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			// Released past the header height: refresh, and keep the header open meanwhile.
			if (mArrowUp) {
				if (mIsRefreshing == false) {
					startRefreshing();
				}
				// The slide starts from the height the drag gave, half the travel plus the start
				// height; for example a 300 px drag from 0 starts at 150 and settles at
				// mHeaderHeight.
				mHandler.sendMessage(mHandler.obtainMessage(REFRESH,
						(int)(ev.getY() - mY) / 2 + mInitialHeight, 0));
				break;
			}
			// Not past the threshold, so the header slides shut from that same start height.
			mHandler.sendMessage(mHandler.obtainMessage(NORMAL,
					(int)(ev.getY() - mY) / 2 + mInitialHeight, 0));
			break;
		default:;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;
		// A gesture that ends lets the next one restart the tracking once again.
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			mDownDispatched = false;
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Position 0 is the header, so the header is only resized while it is at least partly
			// in view.
			if (getFirstVisiblePosition() == 0) {
				float deltaY = ev.getY() - mHistoricalY;
				// Header grows at half the finger travel, on top of the height at touch-down.
				int padding = (int)(ev.getY() - mY) / 2 + mInitialHeight;
				// Dragging above the start point would give a negative height; for example with
				// mInitialHeight 0 a 40 px upward drag gives -20, which is clamped to 0.
				if (padding < 0) {
					padding = 0;
				}
				float distanceY = Math.abs(mY - ev.getY());
				ViewConfiguration vc = ViewConfiguration.get(getContext());
				// Movement within the touch slop leaves the header alone, so a small jitter does
				// not resize it.
				if (distanceY > vc.getScaledTouchSlop()) {
					if (deltaY > 0) {
						// getChildAt(0) is the first visible child, here the header, and a top of
						// 0 means the list sits fully at its top.
						if (getChildAt(0).getTop() == 0) {
							setHeaderHeight(padding);
							// The list does not scroll while the header grows.
							ev.setAction(MotionEvent.ACTION_CANCEL);
						}
					} else if (deltaY < 0) {
						if (getChildAt(0).getTop() == 0) {
							setHeaderHeight(padding);
							// Once the header is pushed away, one DOWN restarts the list's own
							// scrolling.
							if (getChildAt(1) != null && getChildAt(1).getTop() <= 1) {
								if (mDownDispatched == false) {
									ev.setAction(MotionEvent.ACTION_DOWN);
									mDownDispatched = true;
								}
							}
						}
					}
				}
				// Updated on every move at the top, so deltaY is always the step since the last
				// move.
				mHistoricalY = ev.getY();
			}
		}
		try {
			ret = super.dispatchTouchEvent(ev);
		} catch (Exception e) {
		}
		return ret;
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// Position 0 is the header, the last position the footer, which loads more. Other
		// positions are passed on shifted down by one.
		if (position == 0) {
			return true;
		}
		if (position == getCount() - 1) {
			startLoading();
			return true;
		}
		// Only the position is shifted and id passes unchanged; for example the first data row, at
		// position 1, reaches the click listener as 0.
		return super.performItemClick(view, position - 1, id);
	}

	private void initialize() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the container has no layout params until setHeaderHeight
		// gives it some.
		mHeaderContainer = inflater.inflate(R.layout.refreshable_list_header, null);
		mHeaderView = mHeaderContainer.findViewById(R.id.refreshable_list_header);
		mArrow = (ImageView) mHeaderContainer.findViewById(R.id.refreshable_list_arrow);
		mProgress = mHeaderContainer.findViewById(R.id.refreshable_list_progress);
		mText = (TextView) mHeaderContainer.findViewById(R.id.refreshable_list_text);
		mFooterContainer = inflater.inflate(R.layout.refreshable_list_footer, null);
		mFooterArrow = mFooterContainer.findViewById(R.id.refreshable_list_footerarrow);
		mFooterProgress = mFooterContainer.findViewById(R.id.refreshable_list_footerprogress);
		mFooterText = (TextView) mFooterContainer.findViewById(R.id.refreshable_list_footertext);
		// Header and footer must be added before any adapter is set; the header starts collapsed.
		addHeaderView(mHeaderContainer);
		addFooterView(mFooterContainer);
		mProgress.setVisibility(View.GONE);
		mArrow.setImageResource(R.drawable.refreshable_listview_arrow);
		mText.setText(PULL_TEXT);
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText(LOAD_TEXT);
		// super is used because the overridden setOnScrollListener only stores the caller's
		// listener and would never register the inner one.
		super.setOnScrollListener(mInnerScrollListener);
		// 60 dp converted to pixels; at density 1.5 this is 90 px, which both the arrow flip and
		// the REFRESH slide use.
		mHeaderHeight = (int)(HEADER_HEIGHT_DP * getContext().getResources()
				.getDisplayMetrics().density);
		setHeaderHeight(0);
	}

	private void setHeaderHeight(int height) {
		// Heights of 1 px or less hide the header content, leaving only the collapsed container.
		if (height <= 1) {
			mHeaderView.setVisibility(View.GONE);
		} else {
			mHeaderView.setVisibility(View.VISIBLE);
		}
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams)mHeaderContainer
				.getLayoutParams();
		// On the first call, from initialize, the container has no layout params yet.
		if (lp == null) {
			lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
		}
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
		// While refreshing, the arrow state is frozen. Otherwise it flips only when the height
		// crosses mHeaderHeight.
		if (mIsRefreshing == true) {
			return;
		}
		// A height exactly equal to mHeaderHeight changes nothing, so a header resting there keeps
		// whichever arrow it had.
		if (height > mHeaderHeight && mArrowUp == false) {
			mArrowUp = true;
			mArrow.setImageResource(R.drawable.refreshable_listview_uparrow);
			mText.setText(RELEASE_TEXT);
		} else if (height < mHeaderHeight && mArrowUp == true) {
			mArrowUp = false;
			mArrow.setImageResource(R.drawable.refreshable_listview_arrow);
			mText.setText(PULL_TEXT);
		}
	}

	private void startRefreshing() {
		// The flag is set before the listener runs, so setHeaderHeight freezes the arrow during
		// the slide and startLoading refuses to run; a listener that calls completeRefreshing at
		// once still ends in the reset state.
		mIsRefreshing = true;
		mArrow.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mText.setText(REFRESHING_TEXT);
		if (mListener != null) {
			mListener.onRefresh(this);
		}
	}

	/**
	 * Starts loading more, unless a refresh or load is running or the list has no rows yet (a
	 * page is asked for from the last row).
	 */
	private void startLoading() {
		if (mIsLoading || mIsRefreshing) {
			return;
		}
		// getCount includes the header and footer; for example one header, one footer and no rows
		// give 0 data rows, so no load starts.
		if (getCount() - getHeaderViewsCount() - getFooterViewsCount() <= 0) {
			return;
		}
		// Set before onLoad, so footer taps or idle scrolls during the load are ignored until
		// completeLoading.
		mIsLoading = true;
		mFooterArrow.setVisibility(View.GONE);
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterText.setText(LOADING_TEXT);
		if (mListener != null) {
			mListener.onLoad(this);
		}
	}
}
