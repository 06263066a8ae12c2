/*
 * Abstract RelativeLayout that puts a GridView inside a HorizontalScrollView, with left and right
 * arrow images. Tapping an arrow scrolls with arrowScroll. After each arrow tap or touch release,
 * a background HandlerThread polls the scroll position every 50ms until it stops changing, then
 * posts to the main thread to show or hide each arrow depending on whether more content lies that
 * way. Subclasses supply initAttributes and onItemClick and use the protected grid, scroll view
 * and metrics fields.
 */
package com.syvovio.activity.widget;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvovio.mhome.R;

public abstract class ScrollArrowLayout extends RelativeLayout implements AdapterView.OnItemClickListener {
    protected GridView gridView;
    protected HorizontalScrollView scrollView;
    protected RelativeLayout container;
    protected ItemClickCallback itemClickListener;
    protected DisplayMetrics metrics = new DisplayMetrics();
    protected Context context;

    private ImageView leftArrow;
    private ImageView rightArrow;
    private Handler scrollWorker;
    private Handler mainHandler;
    private HandlerThread scrollThread;

    public ScrollArrowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The worker thread starts before inflation. initAttributes runs after findViews, so
        // subclasses can use gridView there. metrics is only filled after initAttributes, so it is
        // still empty during that call.
        initScrollThread();
        inflateLayout(context);
        findViews();
        initAttributes(attrs);
        initArrowListeners();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
    }

    private void initArrowListeners() {
        leftArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.arrowScroll(View.FOCUS_LEFT);
                scheduleScrollCheck();
            }
        });

        rightArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.arrowScroll(View.FOCUS_RIGHT);
                scheduleScrollCheck();
            }
        });

        // The left arrow starts hidden because scrolling begins at position 0.
        leftArrow.setVisibility(View.GONE);

        // Returning false keeps normal scrolling. The check is scheduled on release, and the
        // polling then waits until any fling has stopped.
        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    scheduleScrollCheck();
                }
                return false;
            }
        });
    }

    protected void setLeftVisibility(boolean visible) {
        this.leftArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setRightVisibility(boolean visible) {
        this.rightArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void initScrollThread() {
        // mainHandler is bound to the looper of the thread that builds the view. scrollWorker is
        // bound to the new thread's looper.
        mainHandler = new Handler();
        scrollThread = new HandlerThread("listen scroll end");
        scrollThread.start();
        scrollWorker = new Handler(scrollThread.getLooper());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The thread quit on detach is rebuilt on reattach, and scrollWorker is replaced along
        // with it.
        if (scrollThread == null) {
            initScrollThread();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (scrollThread != null) {
            scrollThread.quit();
            scrollThread = null;
        }
        super.onDetachedFromWindow();
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        container = (RelativeLayout) inflater.inflate(R.layout.slide_date_view, this);
    }

    void findViews() {
        gridView = (GridView) container.findViewById(R.id.list);
        scrollView = (HorizontalScrollView) container.findViewById(R.id.scrollview);
        leftArrow = (ImageView) container.findViewById(R.id.left);
        rightArrow = (ImageView) container.findViewById(R.id.right);
    }

    public abstract void initAttributes(AttributeSet attrs);

    /**
     * The posted runnable runs on the worker thread and reads getScrollX from there. It takes a
     * sample, sleeps 50ms and compares again, and it exits only when two readings match.
     */
    private void scheduleScrollCheck() {
        System.out.println("update");
        scrollWorker.post(new Runnable() {
            int scrollX;

            @Override
            public void run() {
                System.out.println("lastScrollX" + scrollX);
                // poll until the scroll position stops changing
                while (true) {
                    scrollX = scrollView.getScrollX();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    System.out.println(scrollView.getScrollX() == scrollX);
                    if (scrollView.getScrollX() == scrollX) {
                        break;
                    }
                }
                updateArrowVisibility();
            }
        });
    }

    /**
     * Arrow visibility is changed on the main thread. The left arrow is hidden at position 0. The
     * right arrow is hidden at the maximum scroll, which is grid width minus scroll view width;
     * for example, 800 minus 480 gives 320.
     */
    private void updateArrowVisibility() {
        System.out.println("over");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int scrollX = scrollView.getScrollX();
                System.out.println(scrollX);
                if (scrollX == 0) {
                    leftArrow.setVisibility(View.GONE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                }
                System.out.println(scrollView.getWidth());
                System.out.println(gridView.getWidth());
                if (scrollX == (gridView.getWidth() - scrollView.getWidth())) {
                    rightArrow.setVisibility(View.GONE);
                } else {
                    rightArrow.setVisibility(View.VISIBLE);
                }
                // When the grid fits within the scroll view, the right arrow is hidden whatever
                // the position.
                if (gridView.getWidth() <= scrollView.getWidth()) {
                    rightArrow.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setLeftImageResource(int resId) {
        this.leftArrow.setImageResource(resId);
    }

    public void setRightImageResource(int resId) {
        this.rightArrow.setImageResource(resId);
    }

    public void setItemClickListner(ItemClickCallback callBack) {
        this.itemClickListener = callBack;
    }

    public interface ItemClickCallback {
        void onSelected(Object params);
    }
}
