/*
 * Turns vertical drags over the content into a pull-down distance (zero or more) and a pull-up
 * distance (zero or less), and onLayout shifts all three children by their sum. dispatchTouchEvent
 * moves a small state machine across the thresholds. On release it calls onRefresh or onLoadMore
 * and starts RefreshTimer, whose 5 ms ticks make handler step the distances back toward zero,
 * holding at the threshold while a refresh or load runs. refreshFinished ends that hold by marking
 * STATE_DONE, so the view springs fully back.
 */
package com.syvovio.mall.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovio.mhome.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts exactly three children, read by index on the first layout: header (0), a view that
 * implements Pullable (1), and footer (2). All three are shifted together by pullDownDistance +
 * pullUpDistance.
 */
public class PullToRefreshLayout extends RelativeLayout {
	/**
	 * Filled from children 0 to 2 on the first onLayout; they stay null until then.
	 */
	private View headerView;
	private View footerView;
	private View contentView;

	// 手指按下时候的Y值
	private float downY;
	// 上一次触摸事件的Y值
	private float lastY;

	// 初始状态
	private static final int STATE_INIT = 0;
	// 下拉超过阈值，松开即刷新
	private static final int STATE_RELEASE_TO_PULL = 1;
	// 正在刷新
	private static final int STATE_PULL_TO_REFRESH = 2;
	// 上拉超过阈值，松开即加载
	private static final int STATE_RELEASE_TO_REFRESH = 3;
	// 正在加载
	private static final int STATE_REFRESH = 4;
	// 刷新或加载完成
	private static final int STATE_DONE = 5;
	// 刷新状态
	private int state = STATE_INIT;

	// 下拉刷新记录的下拉高度
	private float pullDownDistance = 0;
	/**
	 * Pull-up is stored as a negative offset, so the content moves up by -pullUpDistance pixels.
	 */
	private float pullUpDistance = 0;

	/**
	 * Defaults only; the first onLayout replaces them with the measured heights of the first child
	 * of header and footer.
	 */
	private float pullDownThreshold = 200;
	private float pullUpThreshold = 200;
	public float scrollStep = 8;

	private boolean hasInitialized = false;
	/**
	 * Set when the user drags again during a refresh or load; while set, handler runs past the
	 * threshold instead of holding there, and ACTION_UP clears it when released beyond the
	 * threshold.
	 */
	private boolean keepRefreshing = false;

	private float dampingFactor = 2;

	/**
	 * Cleared when a pull in one direction crosses zero, so the same drag carries on in the other
	 * direction; ACTION_DOWN sets both again.
	 */
	private boolean canPullDownFlag = true;
	private boolean canPullUpFlag = true;

	/**
	 * -1 after a pointer goes down or up; the next move then skips the distance update but still
	 * refreshes lastY, so the gap between fingers never counts as a pull.
	 */
	private int touchPointerState;

	private OnRefreshListener refreshListener;
	private RefreshTimer refresher;

	private RotateAnimation reverseAnimation;

	private RotateAnimation progressAnimation;

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	private View pullIconView;
	private TextView stateTextView;
	private View headProgressBar, progressView;
	private TextView refreshStatusView;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private String refreshSuccessText = "刷新成功";
	private String refreshFailText = "刷新失败";

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The step grows with offset d in a view of height H as 8 + 5·tan(π/2·d/H): d = 0
			// gives 8 px per tick and d = H/2 gives 13 px.
			scrollStep = (float) (8 + 5 * Math.tan(Math.PI / 2 / getMeasuredHeight() * (pullDownDistance + Math.abs(pullUpDistance))));

			// During refresh or load the spring-back stops at exactly the threshold and the timer
			// ends, keeping the header or footer in view until refreshFinished.
			if (!keepRefreshing) {
				if (state == STATE_PULL_TO_REFRESH && pullDownDistance <= pullDownThreshold) {
					pullDownDistance = pullDownThreshold;
					refresher.cancel();
					requestLayout();
					return;
				} else if (state == STATE_REFRESH && -pullUpDistance <= pullUpThreshold) {
					pullUpDistance = -pullUpThreshold;
					refresher.cancel();
					requestLayout();
					return;
				}
			}

			if (pullDownDistance > 0)
				pullDownDistance = pullDownDistance - scrollStep;
			else if (pullUpDistance < 0)
				pullUpDistance = pullUpDistance + scrollStep;

			// An overshoot past zero is clamped and ends the animation; outside the two refreshing
			// states this is where STATE_DONE returns to STATE_INIT.
			if (pullDownDistance < 0) {
				pullDownDistance = 0;
				if (state != STATE_PULL_TO_REFRESH && state != STATE_REFRESH) {
					changeState(STATE_INIT);
				}
				refresher.cancel();
				requestLayout();
			}

			if (pullUpDistance > 0) {
				pullUpDistance = 0;
				pullIconView.clearAnimation();

				if (state != STATE_PULL_TO_REFRESH && state != STATE_REFRESH) {
					changeState(PullToRefreshLayout.STATE_INIT);
				}
				refresher.cancel();
				requestLayout();
			}
			requestLayout();

			if (pullDownDistance + Math.abs(pullUpDistance) == 0) {
				refresher.cancel();
			}
		}

		;
	};

	private void init(Context context) {
		// Handler() binds to the looper of the constructing thread, so the Timer thread only posts
		// messages and every distance change runs on that thread.
		refresher = new RefreshTimer(handler);

		reverseAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.mall_reverse_anim);
		progressAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.mall_rotate_progress);
		LinearInterpolator lir = new LinearInterpolator();
		reverseAnimation.setInterpolator(lir);
		progressAnimation.setInterpolator(lir);
	}

	private void startTimer() {
		if (refresher != null) {
			// First tick at once, then every 5 ms until cancelled.
			refresher.schedule(5);
		}
	}

	/**
	 * @param refreshResult 0 刷新成功，其他值 刷新失败
	 */
	public void refreshFinished(int refreshResult) throws Exception {
		// The header's refresh_progress is cast to GifView, so it has to be one when present.
		if (progressView != null) {
			((GifView) progressView).stop();
		}
		switch (refreshResult) {
		case 0:
			if (refreshStatusView != null) {
				refreshStatusView.setText(refreshSuccessText);
			}
			break;
		default:
			if (refreshStatusView != null) {
				refreshStatusView.setText(refreshFailText);
			}
			break;
		}

		// Either way the state becomes STATE_DONE, which handler does not hold at the threshold,
		// so the timer springs the view fully back.
		if (pullDownDistance > 0) {
			changeState(STATE_DONE);
			startTimer();
		} else {
			changeState(STATE_DONE);
			startTimer();
		}

	}

	/**
	 * Every case except STATE_PULL_TO_REFRESH and STATE_DONE touches views without null checks, so
	 * findViews must have run during the first layout.
	 */
	private void changeState(int to) {
		state = to;
		switch (state) {
		case STATE_INIT:
			refreshStatusView.setText(R.string.pull_down_pull_label);
			stateTextView.setText(R.string.pull_up_pull_label);

			pullIconView.clearAnimation();
			pullIconView.setVisibility(View.VISIBLE);
			headProgressBar.clearAnimation();
			headProgressBar.setVisibility(View.GONE);
			break;
		case STATE_RELEASE_TO_PULL:
			refreshStatusView.setText(R.string.pull_down_release_label);
			break;
		case STATE_PULL_TO_REFRESH:
			if (progressView != null) {
				((GifView) progressView).start();
			}
			if (refreshStatusView != null) {
				refreshStatusView.setText(R.string.pull_down_refreshing_label);
			}
			break;
		case STATE_RELEASE_TO_REFRESH:
			stateTextView.setText(R.string.pull_up_release_label);
			pullIconView.startAnimation(reverseAnimation);
			break;
		case STATE_REFRESH:
			pullIconView.clearAnimation();
			headProgressBar.setVisibility(View.VISIBLE);
			pullIconView.setVisibility(View.GONE);
			headProgressBar.startAnimation(progressAnimation);
			stateTextView.setText(R.string.loading);
			break;
		case STATE_DONE:
			break;
		}
	}

	private void resetFlags() {
		canPullDownFlag = true;
		canPullUpFlag = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// contentView must implement Pullable. Pull handling runs only while it reports
		// canPullDown(); otherwise events go straight to the children.
		Pullable pullListView = (Pullable) contentView;

		if (!pullListView.canPullDown() && !pullListView.canPullUp()) {
			return super.dispatchTouchEvent(ev);
		} else if (!pullListView.canPullDown() && pullListView.canPullUp()) {
			return super.dispatchTouchEvent(ev);
		} else {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// 首先拦截down事件,记录y坐标
				downY = ev.getY();
				lastY = downY;
				// 停止回弹计时器
				refresher.cancel();
				// A new gesture clears the multi-touch skip and lets both directions be pulled
				// again.
				touchPointerState = 0;
				resetFlags();
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchPointerState == 0) {

					// Pull-down wins when the view is already pulled down, or when the content can
					// pull down, the flag allows it and no load (STATE_REFRESH) is running.
					if ((pullDownDistance > 0 || (((Pullable) contentView).canPullDown() && canPullDownFlag && state != STATE_REFRESH))) {
						// 可以下拉，正在下拉或自身是可下拉的并且允许下拉

						// 对实际滑动距离做缩小，造成用力拉的感觉
						pullDownDistance = pullDownDistance + (ev.getY() - lastY) / dampingFactor;
						// Below zero the pull-down snaps to zero and hands over to pull-up, so
						// reversing direction switches modes.
						if (pullDownDistance < 0) {
							pullDownDistance = 0;
							canPullDownFlag = false;// 不允许下拉
							canPullUpFlag = true; // 允许上拉
						}
						// 不能下拉到超过控件的高度
						if (pullDownDistance > getMeasuredHeight()) {
							pullDownDistance = getMeasuredHeight();
						}
						// If the finger then lifts at or under the threshold, this stays set and
						// the header springs fully back instead of holding.
						if (state == STATE_PULL_TO_REFRESH) {
							keepRefreshing = true;
						}
					} else if (pullUpDistance < 0 || (((Pullable) contentView).canPullUp() && canPullUpFlag && state != STATE_PULL_TO_REFRESH)) {
						// 可以上拉，正在上拉或自身是可上拉的并且允许上拉

						// 对实际滑动距离做缩小，造成用力拉的感觉
						pullUpDistance = pullUpDistance + (ev.getY() - lastY) / dampingFactor;
						// Within 5 px of zero the pull-up snaps to 0 and hands over to pull-down.
						if (pullUpDistance > -5) {
							pullUpDistance = 0;
							canPullDownFlag = true; // 允许下拉
							canPullUpFlag = false;// 不允许上拉
						}
						// 不能上拉到超过控件的高度
						if (pullUpDistance < -getMeasuredHeight()) {
							pullUpDistance = -getMeasuredHeight();
						}

						if (state == STATE_REFRESH) {
							keepRefreshing = true;
						}
					} else
						resetFlags();

				} else {
					touchPointerState = 0;
				}

				lastY = ev.getY();
				// 根据下拉距离改变比例
				dampingFactor = (float) (2 + 2 * Math.tan(Math.PI / 2 / getMeasuredHeight() * (pullDownDistance + Math.abs(pullUpDistance))));
				if (pullDownDistance > 0 || pullUpDistance < 0)
					requestLayout();

				if (pullDownDistance > 0) // 是否是下拉状态
				{
					// With a 200 px threshold, reaching 200 from STATE_INIT arms the refresh and
					// dropping below 200 disarms it; a STATE_DONE left at 200 or less also returns
					// to STATE_INIT.
					if (pullDownDistance <= pullDownThreshold && (state == STATE_RELEASE_TO_PULL || state == STATE_DONE)) {
						changeState(STATE_INIT);
					}
					if (pullDownDistance >= pullDownThreshold && state == STATE_INIT) {
						changeState(STATE_RELEASE_TO_PULL);
					}
				} else if (pullUpDistance < 0) {
					if (-pullUpDistance <= pullUpThreshold && (state == STATE_RELEASE_TO_REFRESH || state == STATE_DONE)) {
						changeState(STATE_INIT);
					}
					if (-pullUpDistance >= pullUpThreshold && state == STATE_INIT) {
						changeState(STATE_RELEASE_TO_REFRESH);
					}
				}
				// 拖动距离较大时取消子控件的触摸事件
				if (pullDownDistance + Math.abs(pullUpDistance) > 8) {
					// Past 8 px of combined offset the event is rewritten to ACTION_CANCEL before
					// the children see it, so they drop their presses and clicks.
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}

				break;
			// 多点触控时跳过下一次移动事件
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_POINTER_DOWN:
				touchPointerState = -1;
				break;
			case MotionEvent.ACTION_UP:
				// 正在下拉,up事件需要对状态进行判断
				if (pullDownDistance > pullDownThreshold || -pullUpDistance > pullUpThreshold) {
					// Releasing beyond a threshold clears this so handler holds at the threshold
					// again.
					keepRefreshing = false;
				}

				// 下拉刷新操作
				if (state == STATE_RELEASE_TO_PULL) {
					changeState(STATE_PULL_TO_REFRESH);
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				}
				// 上拉加载操作
				else if (state == STATE_RELEASE_TO_REFRESH) {
					changeState(STATE_REFRESH);
					if (refreshListener != null) {
						refreshListener.onLoadMore();
					}
				}
				// Every release starts the spring-back, either to zero or to the threshold while
				// refreshing.
				startTimer();
				break;
			default:
				break;
			}

			// Children always get the event, possibly cancelled, but their result is ignored and
			// true is returned so the rest of the gesture keeps coming here.
			super.dispatchTouchEvent(ev);
		}
		return true;

	}

	private void findViews() {
		refreshStatusView = (TextView) headerView.findViewById(R.id.refresh_status);
		progressView = headerView.findViewById(R.id.refresh_progress);
		pullIconView = footerView.findViewById(R.id.pull_icon);
		stateTextView = (TextView) footerView.findViewById(R.id.state_tv);
		headProgressBar = footerView.findViewById(R.id.head_progressBar);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Runs once; children are taken by index, and header and footer must be ViewGroups with at
		// least one child, whose height sets the threshold.
		if (!hasInitialized) {
			headerView = getChildAt(0);
			contentView = getChildAt(1);
			footerView = getChildAt(2);
			hasInitialized = true;
			findViews();
			pullDownThreshold = ((ViewGroup) headerView).getChildAt(0).getMeasuredHeight();
			pullUpThreshold = ((ViewGroup) footerView).getChildAt(0).getMeasuredHeight();
		}
		// 改变子控件的布局，这里直接用(pullDownDistance + pullUpDistance)作为pullDownDistance
		headerView.layout(0, (int) (pullDownDistance + pullUpDistance) - headerView.getMeasuredHeight(), headerView.getMeasuredWidth(), (int) (pullDownDistance + pullUpDistance));

		// Content starts at the offset: with pullDownDistance 150 and a 200 px header, the header
		// spans -50 to 150, the content starts at 150 and the footer sits right below the content.
		contentView.layout(0, (int) (pullDownDistance + pullUpDistance), contentView.getMeasuredWidth(), (int) (pullDownDistance + pullUpDistance) + contentView.getMeasuredHeight());

		footerView.layout(0, (int) (pullDownDistance + pullUpDistance) + contentView.getMeasuredHeight(), footerView.getMeasuredWidth(), (int) (pullDownDistance + pullUpDistance) + contentView.getMeasuredHeight() + footerView.getMeasuredHeight());
	}

	class RefreshTimer {
		private Timer timer;
		private SendMessageTask timerTask;
		private Handler handler;

		public RefreshTimer(Handler handler) {
			this.handler = handler;
			timer = new Timer();
		}

		/**
		 * Cancels any earlier task first, so only one task posts ticks at a time.
		 */
		public void schedule(long period) {
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			timerTask = new SendMessageTask(handler);
			timer.schedule(timerTask, 0, period);
		}

		/**
		 * Only the task is cancelled; the Timer and its thread stay for the next schedule.
		 */
		public void cancel() {
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
		}

		class SendMessageTask extends TimerTask {
			private Handler handler;

			public SendMessageTask(Handler handler) {
				this.handler = handler;
			}

			@Override
			public void run() {
				handler.obtainMessage().sendToTarget();
			}
		}
	}

	/**
	 * Called on the release that ends an armed pull: onRefresh for pull-down, onLoadMore for
	 * pull-up.
	 */
	public interface OnRefreshListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public interface Pullable {
		/**
		 * 判断是否可以下拉，
		 * 如果不需要下拉功能可以直接return false
		 * 
		 * @return true如果可以下拉否则返回false
		 */
		boolean canPullDown();

		/**
		 * 判断是否可以上拉，
		 * 如果不需在上拉功能可以直接return false
		 * 
		 * @return true如果可以上拉否则返回false
		 */
		boolean canPullUp();
	}
}
