/*
 * Pull-down header for a ListView: a header row is added at position 0, and its height follows the
 * finger while the list is scrolled to its top. dispatchTouchEvent resizes the header during moves
 * and can turn an event into CANCEL or DOWN. onInterceptTouchEvent records where the gesture
 * starts, and onTouchEvent decides on release whether to refresh. mHandler then slides the header
 * to its resting height. setHeaderHeight is the one place the height changes, and it also flips
 * mArrowUp, which marks a pull past the trigger height.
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
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garnoria.android.R;

/**
 * It is a ListView with refresh header which has more sensibility from normal.
 * 下拉刷新
 */
public class ChatListView extends ListView {

    private static final String TAG = RefreshableListView.class.getSimpleName();

    /**
     * Callback interface for updated list data
     */
    public interface OnRefreshListener {
        /**
         * Override onRefresh() to load your data here.
         * Call completeRefreshing() to un-show the header.
         * @param list The ChatListView which called the callback.
         */
        void onRefresh(ChatListView list);
    }

    private View mHeaderContainer = null;
    private View mHeaderView = null;
    private ProgressBar mProgress = null;
    private static final int HEADER_HEIGHT_DP = 15;
    /**
     * Message codes for mHandler: REFRESH slides down to mHeaderHeight, NORMAL slides down to 0.
     */
    private static final int REFRESH = 0;
    private static final int NORMAL = 1;

    /**
     * Y of the gesture's DOWN event; all header heights are derived from the distance moved since
     * this point.
     */
    private float mY = 0;
    /**
     * Y of the previous MOVE, used to tell a pull-down from a push-up between two moves.
     */
    private float mHistoricalY = 0;
    private int mHistoricalTop = 0;
    /**
     * Header height when the gesture began, so a new drag continues from a partly open header.
     */
    private int mInitialHeight = 0;
    private boolean mDownDispatched = false;
    private boolean mArrowUp = false;
    private boolean mIsRefreshing = false;
    private int mHeaderHeight = 0;
    private OnRefreshListener mListener = null;
    private boolean refreshEnable = false; //是否刷新的开关

    /**
     * Smoothly slides the header.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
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
            // Each message sets arg1 as the height and queues a smaller one. The step is a tenth
            // of the distance left, or 1 near the end. For example, NORMAL from 130 goes 130, 117,
            // 106 and so on, then steps by 1 to 0. The next message, at -1, ends the loop, so the
            // last height set is the limit itself.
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
    public ChatListView(Context context) {
        super(context);
        initialize();
    }

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ChatListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Sets a OnRefreshListener which will be called when the list data
     * need to be refreshed.
     * @param listener OnRefreshListener instance.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }
    public void setProgressEnable(boolean enable) {
       if(enable) {
           mProgress.setVisibility(View.VISIBLE);
       } else {
           mProgress.setVisibility(View.GONE);
       }
    }
    /**
     * Call it when you finish refreshing the list data.
     * It will un-show the header.
     */
    public void completeRefreshing() {
        // The header slides closed from mHeaderHeight only when refreshEnable is set;
        // mIsRefreshing is cleared either way so the next pull can trigger again.
        if(refreshEnable) {
            mHandler.sendMessage(mHandler.obtainMessage(NORMAL, mHeaderHeight, 0));
        }
        mIsRefreshing = false;
        invalidateViews();
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Pending slide messages are dropped so the animation does not fight the new drag.
            mHandler.removeMessages(REFRESH);
            mHandler.removeMessages(NORMAL);
            mY = ev.getY();
            mHistoricalY = ev.getY();
            if (mHeaderContainer.getLayoutParams() != null) {
                mInitialHeight = mHeaderContainer.getLayoutParams().height;
            }
            break;
        default:;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
            // A release past the trigger height starts one refresh, unless one is already running.
            // With refreshEnable the header then settles at mHeaderHeight; otherwise control falls
            // through to the NORMAL slide back to 0. Both slides start from half the drag plus
            // mInitialHeight: a 100px pull from a closed header starts at 50.
            if (mArrowUp) {
                if (mIsRefreshing == false) {
                    startRefreshing();
                }
               if(refreshEnable) {
                mHandler.sendMessage(mHandler.obtainMessage(REFRESH,
                        (int)(ev.getY() - mY) / 2 + mInitialHeight, 0));
                break;
               }
            }
            mHandler.sendMessage(mHandler.obtainMessage(NORMAL,
                    (int)(ev.getY() - mY) / 2 + mInitialHeight, 0));
            break;
        case MotionEvent.ACTION_MOVE:
            mHistoricalTop = getChildAt(0).getTop();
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
            // Only when the first row is visible can the header move. A header of 15dp at density
            // 2 (30px) is therefore reached after a 60px pull.
            if (getFirstVisiblePosition() == 0) {
                float deltaY = ev.getY() - mHistoricalY;
                int padding = (int)(ev.getY() - mY) / 2 + mInitialHeight;
                if (padding < 0) {
                    padding = 0;
                }
                float distanceY = Math.abs(mY - ev.getY());
                ViewConfiguration vc = ViewConfiguration.get(getContext());
                // Moves within the platform touch slop are ignored, so taps and small jitters do
                // not change the header.
                if (distanceY > vc.getScaledTouchSlop()) {
                    if (deltaY > 0) {
                        if (getChildAt(0).getTop() == 0) {
                            setHeaderHeight(padding);
                            // When the header grows, the event becomes CANCEL so the list itself
                            // does not also scroll.
                            ev.setAction(MotionEvent.ACTION_CANCEL);
                        }
                    } else if (deltaY < 0) {
                        if (getChildAt(0).getTop() == 0) {
                            setHeaderHeight(padding);
                            // When pushing up brings the second child to the top, one synthetic
                            // DOWN restarts the list's gesture tracking. mDownDispatched limits this to the
                            // first such event of each gesture.
                            if (getChildAt(1) != null && getChildAt(1).getTop() <= 1) {
                                if (mDownDispatched == false) {
                                    ev.setAction(MotionEvent.ACTION_DOWN);
                                    mDownDispatched = true;
                                }
                            }
                        }
                    }
                }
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
        // Position 0 is the header: the click is reported as handled without reaching the
        // listener. Other positions are passed on one lower, counting rows without the header.
        return position == 0 ? true : super.performItemClick(view, position - 1, id);
    }

    private void initialize() {
        mHeaderContainer = ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chat_list_header, null);
        mHeaderView = mHeaderContainer.findViewById(R.id.chat_list_header_head);
        mProgress = (ProgressBar)mHeaderContainer
                .findViewById(R.id.chat_list_header_progressbar);
        // The header is added during construction, before any adapter can be set on the list.
        addHeaderView(mHeaderContainer);
        if(!refreshEnable) {
            mProgress.setVisibility(View.GONE);
        }
        // Trigger height in pixels, from 15dp and the screen density.
        mHeaderHeight = (int)(HEADER_HEIGHT_DP * getContext().getResources()
                .getDisplayMetrics().density);
        setHeaderHeight(0);
    }

    private void setHeaderHeight(int height) {
        // At 0 or 1 pixel the inner head view is hidden, so a closed header shows nothing.
        if (height <= 1) {
            mHeaderView.setVisibility(View.GONE);
        } else {
            mHeaderView.setVisibility(View.VISIBLE);
        }
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams)mHeaderContainer
                .getLayoutParams();
        if (lp == null) {
            lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
        }
        lp.height = height;
        mHeaderContainer.setLayoutParams(lp);
        // While a refresh runs, mArrowUp stays as it was; otherwise it flips only when the height
        // crosses mHeaderHeight, and a height equal to it changes nothing.
        if (mIsRefreshing == true) {
            return;
        }
        if (height > mHeaderHeight && mArrowUp == false) {
            mArrowUp = true;
        } else if (height < mHeaderHeight && mArrowUp == true) {
            mArrowUp = false;
        }
    }

    private void startRefreshing() {
        // The flag is set before the callback runs, so a listener may call completeRefreshing at
        // once.
        mIsRefreshing = true;
        if (mListener != null) {
            mListener.onRefresh(this);
        }
    }
}
