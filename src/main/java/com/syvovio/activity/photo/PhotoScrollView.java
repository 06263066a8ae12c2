/*
 * A pull-to-refresh scroll view that lays photo URLs out as a three-column waterfall, adding each
 * new item to the column whose tracked height is smallest. updateData builds the URL list from
 * private photos and diary pictures. loadByMode then turns URLs into item views: a 20-item page at
 * a time, by appending the unbound tail, or by clearing and rebuilding. The first changed layout
 * finds the columns and loads the first page if updateData could not load yet. Releasing a touch
 * starts a polling loop on scrollHandler that waits for scrolling to stop, loads the next page at
 * the bottom and refreshes visible images. Clicks and long clicks reach the handler given to
 * setMessageTargets.
 */
package com.syvovio.activity.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.photowalll.bean.PhotoView;

import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.activity.widget.other.pull2refresh.PullRefreshScrollView;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义照片墙View
 * 
 */
public class PhotoScrollView extends PullRefreshScrollView implements View.OnTouchListener {
	/**
	 * Single child of the inner ScrollView; its height is compared with viewportHeight plus
	 * scrollY to detect the bottom.
	 */
	private View contentView;// 滚动布局

	private LinearLayout firstColumn;
	private LinearLayout secondColumn;
	private LinearLayout thirdColumn;

	/**
	 * Captured on the first changed layout; a zero height keeps the previous value.
	 */
	private int viewportHeight;
	/**
	 * Width of the first column, used as the decode width and as the width of every item.
	 */
	private int columnWidth;
	/**
	 * Set once the columns are found; createItemView resets it to force a second lookup when no
	 * column can be picked.
	 */
	private boolean columnsReady;

	/**
	 * 每页加载照片的个数
	 */
	private final int PAGE_SIZE = 20;

	/**
	 * 已加载的页数
	 */
	private int loadedPageCount = 0;

	/**
	 * 记录上一次滚动的位置
	 */
	private int lastScrollY = -1;

	/**
	 * 第一列的高度
	 */
	private int firstColumnHeight;
	/**
	 * 第二列的高度
	 */
	private int secondColumnHeight;
	/**
	 * 第三列的高度
	 */
	private int thirdColumnHeight;
	/**
	 * 是否已经加载过
	 */
	private boolean loadPending = false;
	/**
	 * 存储所有的图片项View
	 */
	private List<View> itemViews = new ArrayList<View>();
	/**
	 * 照片的个数
	 */
	private int photoCount = 0;
	/**
	 * 存储所有图片的地址
	 */
	private List<String> picUrls = new ArrayList<String>();

	/**
	 * 私有相片地址前缀
	 */
	private final String PHOTO_URL_PREFIX = "photo?";

	/**
	 * 公共日记相片地址前缀
	 */
	private final String FILE_URL_PREFIX = "File?";

	/**
	 * 加载图片
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private final String logTag = "PhotoScrollView";
	/**
	 * 事件所携带的what标示
	 */
	private Integer[] messageWhats = new Integer[] { 0, 0 };
	/**
	 * Item listeners send to this handler directly, so setMessageTargets must be called before any
	 * item is clicked.
	 */
	private Handler messageHandler;
	/**
	 * 默认图片设置
	 */
	private DisplayImageOptions displayOptions;

	/**
	 * Registers this view as the inner ScrollView's touch listener so a finger release starts
	 * scroll polling; the image loader is initialised before any image is shown.
	 */
	public PhotoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		((ScrollView) this.getRefreshableView()).setOnTouchListener(this);
		// 显示任何图片之前先初始化图片加载器
		BitmapUtils.initImageLoader();
		displayOptions = BitmapUtils.buildDisplayOptions(R.drawable.empty_photo,
				false);
	}

	/**
	 * 初始化三列的高度及宽度
	 */
	private void initColumns(boolean changed) {
		// Runs only on a changed layout and only until the columns are found, so later layouts do
		// not query them again.
		if (changed && !columnsReady) {
			if (this.getHeight() != 0) {
				viewportHeight = this.getHeight();
			}
			contentView = getRefreshableView().getChildAt(0);
			// columns
			firstColumn = (LinearLayout) findViewById(R.id.first_column);
			secondColumn = (LinearLayout) findViewById(R.id.second_column);
			thirdColumn = (LinearLayout) findViewById(R.id.third_column);
			if (firstColumn.getWidth() != 0) {
				columnWidth = firstColumn.getWidth();
			}
			columnsReady = true;
			// Loads the first page only if updateData has not already loaded with the columns
			// ready.
			if (!loadPending) {
				loadByMode(LoadMode.LOAD);
				loadPending = true;
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Logger.logInfo(logTag, "onLayout");
		// The parent layout runs first so the column widths read by initColumns are final.
		super.onLayout(changed, l, t, r, b);
		this.initColumns(changed);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP starts polling; the message carries the ScrollView whose scrollY
		// scrollHandler compares.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Message msg = Message.obtain();
			msg.obj = v;
			scrollHandler.sendMessageDelayed(msg, 5);
		}
		// Returning false leaves normal scrolling to the ScrollView.
		return false;
	}

	/**
	 * 根据模式加载图片
	 * @param mode
	 */
	public void loadByMode(LoadMode mode) {
		try {
			// 得到个数
			int max = picUrls.size();
			if (mode == LoadMode.LOAD) {
				// 加载每一页
				int startIndex = loadedPageCount * (PAGE_SIZE);
				int endIndex = loadedPageCount * (PAGE_SIZE) + PAGE_SIZE;
				if (startIndex < max) {
					if (endIndex <= max) {
						// 对于结束位置没有超过最大个数，正常展示
						max = endIndex;
					}
					for (int i = startIndex; i < max; i++) {
						bindItem(null, i);
					}
					loadedPageCount++;
				}
			} else if (mode == LoadMode.BOTTOM) {
				// 加载尾部
				if (picUrls.size() > itemViews.size()) {
					// 个数
					max = picUrls.size();
					// Assumes each earlier URL already has one item view, bound in order.
					int startIndex = itemViews.size(); 
					for (int i = startIndex; i < max; i++) {
						bindItem(null, i);
					}
					// Page count rounds up: 45 URLs give 3 pages, 40 give 2.
					if (picUrls.size() % (PAGE_SIZE) == 0) {
						loadedPageCount = picUrls.size() / (PAGE_SIZE);
					} else {
						loadedPageCount = picUrls.size() / (PAGE_SIZE) + 1;
					}
				}
			} else if (mode == LoadMode.TOP) {
				// 重新加载
				loadedPageCount = 0;
				// TOP clears every view and height, then binds only page 0 again.
				itemViews.clear();
				this.firstColumn.removeAllViews();
				this.secondColumn.removeAllViews();
				this.thirdColumn.removeAllViews();

				firstColumnHeight = 0;
				secondColumnHeight = 0;
				thirdColumnHeight = 0;
				loadByMode(LoadMode.LOAD);
			}
		} catch (Exception e) {
			// Any exception is printed and swallowed, leaving whatever was bound so far.
			e.printStackTrace();
		}

	}

	/**
	 * 绑定布局
	 * 
	 * @param convertView
	 * @param position
	 */
	private void bindItem(View convertView, int position) {
		String picPath = picUrls.get(position);
		File file = BitmapUtils.getCachedFile(picPath);
		Bitmap bm = null;
		// A disk-cached copy is decoded at the column width; otherwise the image loader fetches
		// it.
		if (file != null && file.exists()) {
			// 当本地存在文件时，显示本地的
			bm = BitmapUtils.decodeFileByWidth(file.getPath(), columnWidth);
		}
		if (bm != null) {
			// 取得高宽比例
			int imageWidth = bm.getWidth();
			int imageHeight = bm.getHeight();
			// A 300x450 bitmap in a 150 px column gives ratio 2.0 and scaledHeight 225; the cast
			// truncates fractions.
			double ratio = imageWidth / (columnWidth * 1.0);
			int scaledHeight = (int) (imageHeight / ratio);
			// Refresh path from refreshVisibleImages: the existing view is resized and given the
			// bitmap, with no new column placement.
			if (convertView != null) {
				PhotoViewHolder vh = (PhotoViewHolder) convertView.getTag();
				ViewGroup.LayoutParams p = vh.imageView.getLayoutParams();
				p.width = columnWidth;
				p.height = scaledHeight;
				vh.imageView.setImageBitmap(bm);
			} else {
				createItemView(columnWidth, scaledHeight, bm,
						picPath, position);
			}
		} else {
			// Without a cached file a new square placeholder is placed and loaded asynchronously;
			// an existing view with no cached file is left unchanged.
			if (convertView == null) {
				View item = createItemView(columnWidth, columnWidth, null,
						picPath, position);
				PhotoViewHolder vh = (PhotoViewHolder) item.getTag();
				ViewGroup.LayoutParams p = vh.imageView.getLayoutParams();
				p.width = columnWidth;
				p.height = columnWidth;
				// 加载网络图片
				imageLoader.displayImage(picPath, vh.imageView, displayOptions);
			}

		}

	}

	/**
	 * View初始化
	 * 
	 * @param width
	 * @param height
	 * @param bm
	 */
	private View createItemView(int width, int height, Bitmap bm,
			String picUrl, int position) {

		// 创建View
		View item = inflate(getContext(), R.layout.photo_item, null);
		// 创建对象
		PhotoViewHolder vh = new PhotoViewHolder();
		// The holder, stored as the item's tag, lets later code reach both image views without
		// lookups.
		vh.imageView = (ImageView) item.findViewById(R.id.photo_imageview);
		vh.fromFlagView = (ImageView) item.findViewById(R.id.from_flag_img);
		// 设置布局
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
				height);
		vh.imageView.setLayoutParams(params);
		// 设置图片
		if (bm != null) {
			vh.imageView.setImageBitmap(bm);
		} else {
			vh.imageView.setImageResource(R.drawable.empty_photo);
		}
		// 显示标记
		if (position < photoCount) {
			vh.fromFlagView.setVisibility(View.VISIBLE);
		} else {
			vh.fromFlagView.setVisibility(View.GONE);
		}
		/**
		 * 缩放简单方式，拉伸
		 */
		vh.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		//设置padding
		int padding=DisplayUtil.dpToPx(getContext(), 2);
		// A 2 dp padding on each side, inside the FIT_XY stretch.
		vh.imageView.setPadding(padding,padding,padding,padding);
		//设置图片路径信息
		vh.imageView.setTag(R.string.image_url, picUrl);
		// 绑定到View
		item.setTag(vh);
		// 绑定监听事件
		addOnTouchListener(item);
		// 绑定长按监听事件
		bindLongClickListener(item, position);
		// 绑定点击事件
		bindClickListener(item, position);
		// 绑定当前的对象到画布
		try {
			// pickColumn reserves the height in the chosen column; null means the columns are not
			// found yet, so they are looked up again and the pick retried. Any exception leaves
			// the item out of the columns and itemViews, though it is still returned.
			LinearLayout column = pickColumn(item, height);
			// column=null,则重新初始化
			if (column == null) {
				columnsReady = false;
				initColumns(true);
				column = pickColumn(item, height);
			}
			column.addView(item);
			// bindItem runs in ascending index order, so itemViews index i normally matches
			// picUrls index i; refreshVisibleImages and BOTTOM rely on that.
			itemViews.add(item);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * 增加触发监听事件
	 * 
	 * @param item
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void addOnTouchListener(final View item) {
		// Darkens the image while pressed and restores it on release or cancel; returning false
		// lets click and long click still fire.
		item.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				PhotoViewHolder vh = (PhotoViewHolder) item.getTag();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					applyColorOffset(vh.imageView, -80);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					applyColorOffset(vh.imageView, 0);
					break;
				}
				return false;
			}
		});
	}

	/**
	 * 绑定点击事件
	 * 
	 * @param item
	 * @param position
	 */
	private void bindClickListener(View item, final int position) {
		// 绑定事件
		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Message msg = Message.obtain();
				msg.obj = position;
				// obj is the position captured when the item was made; a TOP rebuild recreates
				// items with fresh positions.
				msg.what = (messageWhats[0]);
				messageHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * 长按监听事件
	 * 
	 * @param item
	 */
	private void bindLongClickListener(View item, final int position) {
		item.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// 触发长按事件
				Message msg = Message.obtain();
				msg.obj = position;
				msg.what = (messageWhats[1]);
				messageHandler.sendMessage(msg);
				// Returning true consumes the long press so no click follows it.
				return true;
			}
		});

	}

	/**
	 * 到三列中寻找最短的一列
	 * 
	 * @param scaledHeight
	 *            获取到当前需要的高度被选择出来 ，重新计算到指定的列
	 */
	private LinearLayout pickColumn(View view, int scaledHeight) {
		// A new view goes to the shortest column; ties favour the first column, then the second.
		// Heights 300, 200, 200 pick the second column.
		LinearLayout selColumn = null;
		// 取得父类
		LinearLayout parent = (LinearLayout) view.getParent();
		if (parent == null) {
			if (firstColumnHeight <= secondColumnHeight) {
				if (firstColumnHeight <= thirdColumnHeight) {
					firstColumnHeight += scaledHeight;
					selColumn = firstColumn;
				} else {
					thirdColumnHeight += scaledHeight;
					selColumn = thirdColumn;
				}
			} else {
				if (secondColumnHeight <= thirdColumnHeight) {
					secondColumnHeight += scaledHeight;
					selColumn = secondColumn;
				} else {
					thirdColumnHeight += scaledHeight;
					selColumn = thirdColumn;
				}
			}
		} else {// 有父类，并且记录的高度改变
			int moveHeight = view.getHeight();
			if (scaledHeight != moveHeight) {
				if (parent == this.firstColumn) {// 在同一列动
					firstColumnHeight += scaledHeight - moveHeight;
				} else if (parent == secondColumn) {
					secondColumnHeight += scaledHeight - moveHeight;
				} else if (parent == thirdColumn) {
					thirdColumnHeight += scaledHeight - moveHeight;
				}
			}
			selColumn = (LinearLayout) view.getParent();
		}

		return selColumn;
	}

	/**
	 * 刷新可见窗口图片
	 */
	public void refreshVisibleImages() {
		// For each item: visible if it overlaps the window from scrollY to scrollY plus
		// viewportHeight. With scrollY 1000 and viewport 800, an item at 950..1200 overlaps; one
		// at 1800..2000 does not.
		for (int i = 0; i < itemViews.size(); i++) {
			View item = itemViews.get(i);
			PhotoViewHolder vh = (PhotoViewHolder) item.getTag();
			// Names are swapped: itemBottom holds the top edge and itemTop the bottom edge.
			int itemBottom = item.getTop();
			int itemTop = item.getBottom();
			int screenBottom = ((ScrollView) this.getRefreshableView())
					.getScrollY();
			int screenTop = screenBottom + viewportHeight;
			if (itemTop > screenBottom && itemBottom < screenTop) {
				// 说明可见区域，显示大图 每次重新刷新的时候，检查本地是否存在磁盘缓存
				Object picPath = vh.imageView.getTag(R.string.image_url);
				File file = BitmapUtils.getCachedFile((String) picPath);
				// 得到位图
				Bitmap bm = null;
				if (file == null) {
					bm = null;
				} else {
					bm = BitmapUtils.decodeFileByWidth(file.getPath(),
							columnWidth);
				}
				if (bm != null) {
					vh.imageView.setImageBitmap(bm);
				} else {
					// No cached bitmap: bindItem with an existing view and no cache changes
					// nothing, so an asynchronous load already started is left to finish.
					bindItem(item, i);
				}
			} else {
				// 说明不是可见区域，显示默认图片
				vh.imageView.setImageResource(R.drawable.empty_photo);
			}
		}
	}

	/**
	 * 滚动监听
	 */
	@SuppressLint("HandlerLeak")
	private final Handler scrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 滚动视图
			View scrollView = (View) msg.obj;
			// 得到滚动位置
			int scrollY = scrollView.getScrollY();
			// A scrollY equal to the last sample means scrolling stopped. Otherwise the new value
			// is stored and checked again 10 ms later. lastScrollY persists across gestures, so a
			// release with no movement stops at once.
			if (scrollY == lastScrollY) {
				// 滚动已停止，判断是否到达底部
				if (viewportHeight + scrollY >= contentView.getHeight()) {
					// 加载更多数据
					loadByMode(LoadMode.LOAD);
				}
				//刷新当前位置
				refreshVisibleImages();
			} else {
				// 改变记录
				lastScrollY = scrollY;
				Message newMsg = Message.obtain();
				newMsg.obj = scrollView;
				scrollHandler.sendMessageDelayed(newMsg, 10);
			}
		}
	};

	/**
	 * 过度效果
	 * 
	 * @param imageView
	 * @param offset
	 */
	private void applyColorOffset(ImageView imageView, int offset) {
		// The fifth column of each colour row adds offset to red, green and blue; alpha is
		// unchanged. -80 darkens, and 0 gives the identity.
		ColorMatrix colorMatrix = new ColorMatrix();
		float[] mat = { 1, 0, 0, 0, offset, 0, 1, 0, 0, offset, 0, 0, 1, 0,
				offset, 0, 0, 0, 1, 0 };
		colorMatrix.set(mat);
		ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
		imageView.setColorFilter(colorFilter);
	}

	/**
	 * 加载模式 TOP 重新加载 BOTTOM 加载尾部 LOAD 加载下一页
	 */
	private enum LoadMode {
		TOP, BOTTOM, LOAD;
	};

	/**
	 * 将地址存储到List中 private,public
	 * 
	 * @param isDesendOrder
	 *            用于控制私有照片与公共照片的排序方式
	 */
	public void updateData(List<PhotoView> photoList,
			List<DiaryInfo> diaryList, boolean isDesendOrder, boolean isRemove) {
		// isRemove clears the URLs and the private count before appending; private photos are
		// added in list order and counted in photoCount.
		try {
			if (isRemove) {
				picUrls.clear();
				photoCount = 0;
			}
			if (!EmptyUtils.isEmptyCollection(photoList)) {
				photoCount += photoList.size();
				for (PhotoView v : photoList) {
					picUrls.add(buildUrl(PHOTO_URL_PREFIX, v.getID()));
				}
			}
			// 将公共相片放入List中
			if (!EmptyUtils.isEmptyCollection(diaryList)) {
				for (DiaryInfo v : diaryList) {
					if (v.getPics() != null && v.getPics().length() > 0) {
						// Diary pictures are '|'-separated ids, each a File URL with the diary id
						// appended. When appending in descending order each URL goes to index 0,
						// so pics a|b end up as b, a, then the old items.
						String[] picsIds = v.getPics().split("\\|");
						for (int j = 0; j < picsIds.length; j++) {
							String url = buildUrl(FILE_URL_PREFIX, picsIds[j])
									+ "&diaryId=" + v.getID();
							if (isRemove == false && isDesendOrder) {// 加载更多往前放
								picUrls.add(0, url);
							} else {
								picUrls.add(url);
							}
						}

					}

				}
			}
			// An empty reset still reloads to clear the screen. BOTTOM is used only for ascending
			// appends; front insertions shift indexes, so a TOP rebuild is needed. With columns
			// not ready, loadPending false lets initColumns load later.
			if (!EmptyUtils.isEmptyCollection(picUrls) || isRemove) {
				// 如果是在初始化化之前，则需要等待图片加载完成
				if (columnsReady) {
					loadByMode(!isDesendOrder && !isRemove ? LoadMode.BOTTOM
							: LoadMode.TOP);
					// 已经加载过了
					loadPending = true;
				} else {
					// 没有加载过
					loadPending = false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static class PhotoViewHolder {
		public ImageView imageView;
		public ImageView fromFlagView;
	}

	/**
	 * removePhoto and removeDiaryPics rebuild URLs the same way, so equals matches entries added
	 * here.
	 */
	private String buildUrl(String key, Object obj) {
		return BitmapUtils.buildUrl(key, obj, false);
	}

	/**
	 * 获取相片总数
	 */
	public int getAllPicsCount() {
		return picUrls == null ? 0 : picUrls.size();
	}

	/**
	 * 获取所有图片
	 */
	public List<String> getAllPics() {
		// Returns the list the view itself uses, so changes by the caller affect later loads.
		return picUrls;
	}

	/**
	 * 根据position获取指定某一相片
	 */
	public String getPicUrl(int position) {
		// An out-of-range position makes List.get throw.
		String pic = picUrls == null ? null : picUrls.get(position);
		return pic;
	}

	/**
	 * 初始化事件消息
	 */
	public void setMessageTargets(int whatClick, int whatLongClick,
			Handler handler) {
		// Index 0 is used for clicks and index 1 for long clicks.
		messageWhats = new Integer[] { whatClick, whatLongClick };
		messageHandler = handler;
	}

	/**
	 * 删除指定图片
	 */
	public void removePhoto(int photoId) {
		String url = buildUrl(PHOTO_URL_PREFIX, photoId);
		if (picUrls.contains(url)) {
			// List.remove(Object) drops only the first equal URL; the full rebuild recomputes
			// positions and flags.
			picUrls.remove(url);
			photoCount--;
			loadByMode(LoadMode.TOP);
		}
	}

	/**
	 * 删除公共相册图片
	 */
	public void removeDiaryPics(List<DiaryInfo> diaries) {
		// Each matching URL is removed once; one TOP rebuild runs at the end only if something was
		// removed.
		if (!EmptyUtils.isEmptyCollection(diaries)) {
			boolean remove = false;
			for (DiaryInfo v : diaries) {
				if (v.getPics() != null && v.getPics().length() > 0) {
					String[] picsIds = v.getPics().split("\\|");
					for (int j = 0; j < picsIds.length; j++) {
						String url = buildUrl(FILE_URL_PREFIX, picsIds[j])
								+ "&diaryId=" + v.getID();
						// 查找是否存在同样地址,存在则删除
						if (picUrls.contains(url)) {
							picUrls.remove(url);
							remove = true;
						}
					}

				}

			}
			if (remove) {
				loadByMode(LoadMode.TOP);
			}
		}
	}

}
