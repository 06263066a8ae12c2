/*
 * Binds one product list row and keeps its countdown label ticking. startRefreshThread stores the
 * background resource and the pause flag. If no worker exists, it starts one that posts
 * MSG_REFRESH to handler every second until the flag is true. handler then calls setLeftTime,
 * which formats the time left on the injected product and does nothing while product is null.
 * setPause(true) stops the worker and blanks the label.
 */
package com.syvovio.mall.bean;

import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.inject.Inject;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.base.ViewFinder;
import com.syvovio.mall.common.MallGlobal;
import com.syvovio.mhome.R;

@Page(pageId = R.layout.mall_product_list_item, pageName = "product_list_item")
public class HomeHolder extends ViewFinder {

	@ViewInject(id = R.id.product_img, name = "product_img")
	public ImageView icon;
	@ViewInject(id = R.id.left_time, name = "left_time")
	public TextView leftTime;
	@ViewInject(id = R.id.product_name, name = "product_name")
	public TextView name;
	@ViewInject(id = R.id.textPriceValue, name = "textPriceValue")
	public TextView price;
	@ViewInject(id = R.id.textOriginalPriceValue, name = "textOriginalPriceValue")
	public TextView originalPrice;
	@Inject
	public MallGoodsInfo product;

	private final long oneDay = 24 * 60 * 60 * 1000;
	private final long oneHour = 60 * 60 * 1000;
	private final long oneMinute = 60 * 1000;
	private final int MSG_REFRESH = 100;
	private int resId;
	private Thread wait;
	private volatile boolean pause;

	private void setLeftTime() {
		if (product != null) {
			// A null price config list, or zero stock on its first entry, shows the sold-out text
			// instead of a countdown.
			if (product.getStockPriceConfig() == null
					|| product.getStockPriceConfig().get(0).getStock() == 0) {
				leftTime.setBackgroundColor(0xff888888);
				leftTime.setText("已经抢光啦");
				return;
			}
			leftTime.setBackgroundColor(resId);
			// Example: a diff of 90,061,000 ms splits into 1 day, then 1 hour (3,661,000 left),
			// then 1 minute (61,000 left), so the label reads 还剩1天1小时1分.
			long diff = product.getEndTime().getTime()
					- System.currentTimeMillis() + MallGlobal.timeOffset;

			long daysLeft = diff / oneDay;
			long hoursLeft = (diff % oneDay) / oneHour;
			long minutesLeft = ((diff % oneDay) % oneHour) / oneMinute;
			StringBuilder sb = new StringBuilder();
			sb.append("还剩").append(daysLeft).append("天").append(hoursLeft)
					.append("小时").append(minutesLeft).append("分");
			leftTime.setText(sb.toString());
		}
	}

	/**
	 * The no-argument constructor binds this handler to the looper of the thread that builds the
	 * holder, so setLeftTime runs there and not on the worker.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_REFRESH) {
				setLeftTime();
			}
		};
	};

	public synchronized void startRefreshThread(boolean pause, int resId) {
		this.resId = resId;
		setPause(pause);
		if (wait == null) {
			wait = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						synchronized (HomeHolder.this) {
							// The worker clears wait under the same lock that startRefreshThread
							// holds, so the next call starts a fresh worker instead of finding a
							// stale one.
							if (isPause()) {
								wait = null;
								return;
							}
						}
						handler.obtainMessage(MSG_REFRESH, 0, 0).sendToTarget();
						try {
							// An interrupt is only printed, and the loop goes on to its next pause
							// check.
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			wait.start();
		}
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
		if (pause) {
			leftTime.setText("");
			leftTime.setBackgroundDrawable(null);
		}
	}

	
}
