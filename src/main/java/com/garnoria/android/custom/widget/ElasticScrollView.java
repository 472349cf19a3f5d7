package com.garnoria.android.custom.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garnoria.android.R;

/**
 * 弹性滑动的ScrollView 可以完成下拉刷新功能
 */
public class ElasticScrollView extends ScrollView {
	private View inner;// 滑动的子View
	/**
	 * -1 means no drag is in progress. The first MOVE records the start, because DOWN does
	 * nothing, and UP resets it.
	 */
	private float startY = -1;// y坐标
	private int mDeltaY = 0;// 下拉或上拉的距离
	private View pullToFreshView;// 下拉刷新的view
	private View backgroundContainer;// 背景图片容器
	private RelativeLayout backgroundView;// 背景图片布局
	private DisplayMetrics dm;
	private static final int REFRESH = 0;// 刷新状态
	private static final int NORMAL = 1;// 普通状态
	private RelativeLayout mHeaderView = null;// 下拉刷新头部容器
	private ProgressBar mProgress = null;// 下拉进度条
	private int PullToFreshViewHeight = 0;// 刷新头高度
	/**
	 * At density 1.5 this gives PullToFreshViewHeight = 90 px.
	 */
	private int PullToFreshViewDP = 60;// 刷新头高度（dp）
	private int backgroundViewMaxHeight = 0;// 背景图片最大高度
	private int backgroundViewHeight = 0;// 背景图片高度
	/**
	 * The background starts shifted up by this amount and is revealed as the view is pulled. For
	 * example, height 200 and max 300 give a margin of 100.
	 */
	private int maxTopMargin = 0;// 背景图片偏距（有默认的高度，所以需要与当前高度做差值）

	private boolean mIsLoading = false;// 是否正在加载中 防止多次触发
	private boolean mArrowUp = false;
	private Animation inAnimation;// 进度条加载动画
	private Animation outAnimation;// 进度条结束动画
	private OnLoadListener mListener = null;// 刷新接口

	public ElasticScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ElasticScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		// Without a child, touches go straight to ScrollView and no pull handling happens.
		if (getChildCount() > 0) {
			inner = getChildAt(0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean flag = false;
		if (inner == null) {
			flag = super.onTouchEvent(ev);
		} else {
			commOnTouchEvent(ev);// 事件分发
			flag = super.onTouchEvent(ev);
		}
		return flag;
	}

	/**
	 * 设置下拉刷新的view
	 * 
	 * @param view
	 */
	public void setPullToFreshView(View view) {
		this.pullToFreshView = view;
		dm = getContext().getResources().getDisplayMetrics();
		// 获取上拽距离
		PullToFreshViewHeight = (int) (PullToFreshViewDP * dm.density);
		mHeaderView = (RelativeLayout) pullToFreshView
				.findViewById(R.id.refreshable_list_header);// 下拉刷新头部容器
		mProgress = (ProgressBar) pullToFreshView
				.findViewById(R.id.refreshable_list_progress);// 加载进度条

		// 进度条加载动画
		inAnimation = new TranslateAnimation(-30 * dm.density, 0, 0, 0);
		inAnimation.setDuration(250);
		// The shared listener hides the progress bar only when the out animation ends.
		inAnimation.setAnimationListener(listener);
		// 进度条结束动画
		outAnimation = new TranslateAnimation(0, -30 * dm.density, 0, 0);
		outAnimation.setDuration(250);
		outAnimation.setAnimationListener(listener);
	}

	/**
	 * 设置背景图片布局
	 * 
	 * @param container
	 * @param hight
	 * @param maxHeight
	 */
	public void setBackgroundView(RelativeLayout container, int hight,
			int maxHeight) {
		this.backgroundContainer = container;
		this.backgroundView = (RelativeLayout) backgroundContainer
				.findViewById(R.id.personal_page_background);
		this.backgroundViewMaxHeight = maxHeight;
		this.backgroundViewHeight = hight;
		maxTopMargin = backgroundViewMaxHeight - backgroundViewHeight;// 需要偏距
	}

	/**
	 * Callback interface for updated data
	 */
	public interface OnLoadListener {
		/**
		 * Override onLoad() to load your data here. Call completeLoading()
		 * to un-show the header.
		 * 
		 * @param list
		 *            The ElasticScrollView which called the callback.
		 */
		void onLoad(ElasticScrollView list);
	}

	/**
	 * Sets a OnLoadListener which will be called when the data need to
	 * be refreshed.
	 * 
	 * @param listener
	 *            OnLoadListener instance.
	 */
	public void setOnLoadListener(OnLoadListener listener) {
		mListener = listener;
	}

	/**
	 * Call it when you finish loading the data. It will un-show the
	 * header.
	 */
	public void completeLoading() {
		mDeltaY = 0;// 重置参数
		mArrowUp = false;
		// Pending REFRESH steps are dropped so they do not fight the slide back, which starts from
		// the full header height.
		mProgress.startAnimation(outAnimation);// 隐身进度条
		mHandler.removeMessages(REFRESH);// 移除
		mHandler.sendMessage(mHandler.obtainMessage(NORMAL, PullToFreshViewHeight, 0));// 回弹到以前状态
		mIsLoading = false;
	}

	/**
	 * Touch事件分发
	 * 
	 * @param event
	 */
	public void commOnTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:// 按下
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY == -1) {
				startY = event.getY();
			}
			float nowY = event.getY();
			// Half the finger travel, so 80 px of drag pulls the header 40 px.
			mDeltaY = (int) ((nowY - startY) / 2);// 计算下拉距离值
			ViewGroup.LayoutParams lp = pullToFreshView.getLayoutParams();// 获取参数
			// Reads as (scrolled and header collapsed) or not pulled down. Either way the drag is
			// left to ScrollView, and the lift does not move the header.
			if (getScrollY() != 0 && lp.height <= 0 || mDeltaY <= 0) {// 上拉不移动
				mDeltaY = 0;
				return;
			}
			if (mIsLoading) {
				// While loading, the header is already open, so the pull is added on top of its
				// height.
				mDeltaY = (int) ((nowY - startY) / 2 + PullToFreshViewHeight);// 加载中加上原有距离
			}
			setHeight(mDeltaY);
			if (mIsLoading == false) {
				// 进入刷新状态
				if (mDeltaY > PullToFreshViewHeight && mArrowUp == false) {
					mArrowUp = true;
					mProgress.setVisibility(View.VISIBLE);
					mProgress.startAnimation(inAnimation);
				} else if (mDeltaY < PullToFreshViewHeight && mArrowUp == true) {
					// 进入正常状态
					mArrowUp = false;
					mProgress.startAnimation(outAnimation);

				}
			}
			break;
		case MotionEvent.ACTION_UP:// 抬起
			// An UP with no pull leaves the header as it is. startY and mDeltaY are reset either
			// way.
			if (mDeltaY > 0) {// 确定下拉了
				if (mIsLoading) {// 正在加载中
					mHandler.sendMessage(mHandler.obtainMessage(REFRESH, mDeltaY,
							0));
				} else if (mArrowUp) {
					startRefreshing();// 执行刷新
					mHandler.sendMessage(mHandler.obtainMessage(REFRESH, mDeltaY,
							0));
				} else {
					mHandler.sendMessage(mHandler.obtainMessage(NORMAL, mDeltaY,
							0));// 回弹到以前状态
				}
			}
			startY = -1;
			mDeltaY = 0;
			break;
		}
	}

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
				limit = PullToFreshViewHeight;
				break;
			case NORMAL:
				limit = 0;
				break;
			default:
				;
			}
			if (msg.arg1 > limit) {
				setHeight(msg.arg1);
				int modifier = (msg.arg1 - limit) / 5;
				if (modifier == 0) {
					setHeight(limit);
				} else {
					mHandler.sendMessage(mHandler.obtainMessage(msg.what,
							msg.arg1 - modifier, 0));
				}
			}
		}
	};

	/**
	 * 设置高度
	 * 
	 * @param deltaY
	 */
	private void setHeight(int deltaY) {
		if (pullToFreshView != null) {
			ViewGroup.LayoutParams lp = pullToFreshView.getLayoutParams();
			lp.height = deltaY;
			pullToFreshView.setLayoutParams(lp);

			RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) mHeaderView
					.getLayoutParams();
			if (mLayoutParams == null) {
				mLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			// Header content sits above the view and slides in. Its margin reaches 0 when deltaY
			// equals the header height.
			mLayoutParams.topMargin = (-PullToFreshViewHeight + deltaY);
			mHeaderView.setLayoutParams(mLayoutParams);
		}
		if (this.backgroundContainer != null) {
			// 背景最外层容器
			ViewGroup.LayoutParams lp1 = backgroundContainer
					.getLayoutParams();
			lp1.height = backgroundViewHeight + deltaY;// 设置最大高度
			backgroundContainer.setLayoutParams(lp1);
			// 实际背景容器
			RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) backgroundView
					.getLayoutParams();
			// The background top margin rises from -maxTopMargin with the pull. With a margin of
			// 100 and a pull of 40, it becomes -60.
			lp2.topMargin = -maxTopMargin + deltaY;
			backgroundView.setLayoutParams(lp2);
		}
	}

	/**
	 * 开始刷新
	 */
	private void startRefreshing() {
		mIsLoading = true;
		if (mListener != null) {
			mListener.onLoad(this);
		}
	}

	public boolean isLoading() {
		return mIsLoading;
	}

	Animation.AnimationListener listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (animation == outAnimation) {
				mProgress.setVisibility(View.GONE);
			}
		}
	};
}
