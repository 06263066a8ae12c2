/*
 * Shows a row-major grid of small avatar images, one per numeric user id in a list, in a "simple"
 * mode that limits how many appear or a "normal" mode that shows all of them. setImagesData
 * rebuilds every child, while addImage and removeImage edit the same list and add or drop single
 * views with layout-change animations. onMeasure stores rowCount and columnCount, which onLayout
 * and insertImage then read, so those paths rely on a prior measure pass. Each id is resolved
 * through the current family's member cache, with a gender drawable as the fallback.
 */
package com.syvovio.activity.familydiary;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.User;

import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class DiaryLikeLayout extends RelativeLayout {

	private final int	itemWidth		= DisplayUtil.dpToPx(getContext(), 25);
	private final int	itemHeight		= DisplayUtil.dpToPx(getContext(), 25);
	private final int	verticalGap		= DisplayUtil.dpToPx(getContext(), 4.5f);
	private final int	horizontalGap	= DisplayUtil.dpToPx(getContext(), 7);
	/**
	 * Both are rewritten on each measure; before the first one they are 0, so every child is
	 * placed at row 0, column 0.
	 */
	private int			rowCount;
	private int			columnCount;
	private LayoutTransition layoutTransition;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private final String		simpleMode	= "simple";
	private final String		normalMode	= "normal";
	@SuppressWarnings("unused")
	private String				logTag			= "DiaryLikeLayout";

	/**
	 * Holds the list passed to setImagesData, not a copy, so addImage and removeImage also change
	 * the caller's list.
	 */
	private List<String>		imagePaths		= new ArrayList<>();	;

	private String				displayMode		= simpleMode;
	
	private int offsetY;

	public DiaryLikeLayout(Context context) {
		this(context,null);
	}

	public DiaryLikeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The first attribute of the styleable sets the mode. Any value other than "simple" or
		// "normal" shows all ids on rebuild, but makes addImage and removeImage change only the
		// list.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DiaryLikeLayout);
		String mode = typedArray.getString(0);
		// 未设置属性时保持 simple 模式
		if (mode != null) {
			displayMode = mode;
		}
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = computeWidth(widthMeasureSpec);
		int height = computeHeight(width, heightMeasureSpec);
		updateGridCounts(width, height);
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Under wrap-content or unspecified height, rows are counted from imagePaths.size() rather
	 * than from the children, with a gap above each row and one below the last. With 50 px cells,
	 * a 14 px column gap and a 9 px row gap, 320 px holds 5 columns. 12 ids then give 2 full rows
	 * plus 2 left over, so 3 rows and 50*3 + 4*9 = 186 px. An empty list gives 0.
	 */
	private int computeHeight(int width, int heightMeasureSpec) {
		int height = 0;
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		// Kept at least 1 so the division and modulo below cannot divide by zero on a very narrow
		// width.
		int columnCount = Math.max(1, width / (itemWidth + horizontalGap));
		switch (mode) {
		case MeasureSpec.AT_MOST:
		case MeasureSpec.UNSPECIFIED:
			if (!EmptyUtils.isEmptyCollection(imagePaths)) {
				int itemCount = imagePaths.size();
				int columns = itemCount / columnCount;
				int rowSurplus = itemCount % columnCount;
				int rowCount = columns <=0 ? 1 : ((rowSurplus==0) ? (columns) : (rowSurplus<columnCount?(columns+1):(0)));
				height = itemHeight * rowCount + (rowCount+1) * verticalGap;
			}
			break;
		case MeasureSpec.EXACTLY:
			height = MeasureSpec.getSize(heightMeasureSpec);
			break;
		}
		return height;
	}
	
	private int computeWidth(int widthMeasureSpec) {
		int width = 0;
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		switch (mode) {
		case MeasureSpec.AT_MOST:
		case MeasureSpec.UNSPECIFIED:
		case MeasureSpec.EXACTLY:
			width = MeasureSpec.getSize(widthMeasureSpec);
			break;
		}
		return width;
	}

	private void updateGridCounts(int gridWidth, int gridHeight) {
		rowCount = gridHeight / (itemHeight + verticalGap);
		columnCount = gridWidth / (itemWidth + horizontalGap);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed here rather than by RelativeLayout, so their layout rules do not
		// affect where they land.
		layoutChildren();
	}

	public void setImagesData(String[] datas) {
		if (datas == null || datas.length == 0) {
			setImagesData(new ArrayList());
			return;
		}
		List<String> list = new ArrayList<>(datas.length);
		for (String item : datas) {
			list.add(item);
		}
		setImagesData(list);
	}

	/**
	 * 根据显示模式显示子图片
	 */
	public void setImagesData(List<String> datas) {
		this.imagePaths = datas;
		reloadImages();
	}

	/**
	 * Drops every view and makes one ImageView per id, limited to the first 8 in simple mode. An
	 * exception is logged and keeps the views added before it.
	 */
	private void reloadImages() {
		try {
			this.removeAllViews();
			if (!EmptyUtils.isEmptyCollection(imagePaths)) {
				int imageCount = imagePaths.size();
				if (this.displayMode.equals(simpleMode) && imageCount > 8) {
					imageCount = 8;
				}
				for (int i = 0; i < imageCount; i++) {
					ImageView childView = createImageView();
					String path = imagePaths.get(i);
					loadAvatar(path, childView);
					ViewGroup.LayoutParams params = generateDefaultLayoutParams();
					this.addView(childView, params);
				}

			}
		} catch (Exception e) {
			Logger.logError(this, e);
		}
	}

	/**
	 * The id always goes into imagePaths, even when no view is added for it. In simple mode, views
	 * only fill one row: with 5 columns and 4 shown, a fifth id gets a view, while a sixth makes
	 * length 6 > 5 and returns. With no children yet, both modes rebuild from the whole list and
	 * place the views at once.
	 */
	private void insertImage(String imagePath) {
		if (imagePaths == null) {
			imagePaths = new ArrayList<>();
		}
		imagePaths.add(imagePath);
		View lastView = getChildAt(getChildCount() - 1);
		int length = imagePaths.size();
		if (displayMode.equals(simpleMode)) {
			if (lastView != null) {
				if (length > columnCount || getChildCount() > columnCount) {
					return;
				}
				// The check above leaves length equal to columnCount, so this index is the id just
				// added.
				if (length >= columnCount) {
					// 只显示最后一个
					imagePath = imagePaths.get(columnCount - 1);
				}
				appendImageView(imagePath);
			} else {// 当没有显示任何一个图片时
				reloadImages();
				layoutChildren();
			}

		} else if (displayMode.equals(normalMode)) {
			if (lastView != null) {

				appendImageView(imagePath);

			} else {
				reloadImages();
				layoutChildren();
			}

		}

	}

	public void addImage(String imagePath) {
		insertImage(imagePath);
	}

	/**
	 * An index outside the list throws from List.remove and is not caught. In simple mode, a freed
	 * slot is refilled from the hidden ids: with 10 ids and 8 views, removing index 2 leaves 9 ids
	 * and 7 views, so the id now at index 7 gets a view at the end.
	 */
	private void removeImageAt(int index) {
		if (!EmptyUtils.isEmptyCollection(imagePaths)) {

			imagePaths.remove(index);
			ensureLayoutTransition();
			if (displayMode.equals(simpleMode)) {
				// In simple mode only indexes below the child count have a matching view.
				if (index < getChildCount()) {
					removeViewAt(index);
					if (imagePaths.size() > getChildCount()) {
						appendImageView(imagePaths.get(getChildCount()));
					}
				}
			} else if (displayMode.equals(normalMode)) {
				removeViewAt(index);
			}
		}

	}

	public void removeImage(int index) {
		removeImageAt(index);
	}

	private void appendImageView(String path) {
		ImageView imageView = createImageView();
		loadAvatar(path, imageView);
		ensureLayoutTransition();
		addView(imageView, generateDefaultLayoutParams());
	}

	/**
	 * The path is parsed as a member id in the current user's family; a non-numeric path throws,
	 * is logged and leaves the view empty. An unknown id gets a User with that id, gender true and
	 * the path as its photo URL. A null URL, or one of two characters or fewer, shows the boy or
	 * girl drawable instead of loading.
	 */
	private void loadAvatar(String path, ImageView imageView) {
		try {
			if (displayOptions == null || imageLoader == null) {
				 imageLoader = ImageLoader.getInstance();
				displayOptions = BitmapUtils.buildDisplayOptions(-1, true);
			}
			FamilyMemberInfo member = UserSession.CurrentFamilyCache.getMemberInfo(
					UserSession.CurrentFamilyCache.getCurrentUser().getFamilyId(), Integer.parseInt(path.trim()));
			User userInfo = null;
			if (member != null) {
				userInfo = member.getUserInfo();
			} else {
				userInfo = new User();
				userInfo.setID(Integer.valueOf(path.trim()));
				userInfo.setGender(true);
				userInfo.setPhotoUrl(path);
			}

			String imageUrl = BitmapUtils.buildAvatarUrl(userInfo);
			if (imageUrl != null && imageUrl.length() > 2) {
				imageLoader.displayImage(imageUrl, imageView, displayOptions);
			} else {
				imageView.setImageResource(userInfo.isGender() ? R.drawable.boy : R.drawable.girl);
			}
		} catch (Exception e) {
			Logger.logError(this, e);
		}
	}

	/**
	 * The first call only caches the container's LayoutTransition, and it retries while that is
	 * null. Later calls add any missing change animators, so createTransitionAnimator always sees
	 * a non-null layoutTransition.
	 */
	private void ensureLayoutTransition() {
		if (layoutTransition == null) {
			layoutTransition = getLayoutTransition();
		} else {
			Animator appearingAnimator = layoutTransition.getAnimator(LayoutTransition.CHANGE_APPEARING);
			Animator disAppearingAnimator = layoutTransition.getAnimator(LayoutTransition.CHANGE_DISAPPEARING);
			Animator changingAnimator = layoutTransition.getAnimator(LayoutTransition.CHANGING);
			if (appearingAnimator == null) {
				layoutTransition.setAnimator(LayoutTransition.CHANGE_APPEARING,
						createTransitionAnimator(LayoutTransition.CHANGE_APPEARING));
			}
			if (disAppearingAnimator == null) {
				layoutTransition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING,
						createTransitionAnimator(LayoutTransition.CHANGE_DISAPPEARING));
			}
			if (changingAnimator == null) {
				layoutTransition.setAnimator(LayoutTransition.CHANGING,
						createTransitionAnimator(LayoutTransition.CHANGING));
			}

		}
	}

	/**
	 * No target is set here, since LayoutTransition sets one per child when it runs. Duration,
	 * delay and interpolator are copied from the transition's existing settings for this type.
	 */
	private Animator createTransitionAnimator(int transitionType) {

		PropertyValuesHolder left = PropertyValuesHolder.ofInt("left", 0, 0);
		PropertyValuesHolder top = PropertyValuesHolder.ofInt("top", 0, 0);
		PropertyValuesHolder right = PropertyValuesHolder.ofInt("right", 0, 0);
		PropertyValuesHolder bottom = PropertyValuesHolder.ofInt("bottom", 0, 0);
		PropertyValuesHolder scrollX = PropertyValuesHolder.ofInt("scrollX", 0, 1);
		PropertyValuesHolder scrollY = PropertyValuesHolder.ofInt("scrollY", 0, 1);
		Animator animator = ObjectAnimator.ofPropertyValuesHolder((Object) null, left, top, right, bottom, scrollX, scrollY);

		long duration = layoutTransition.getDuration(transitionType);
		TimeInterpolator interpolator = layoutTransition.getInterpolator(transitionType);
		long startDelay = layoutTransition.getStartDelay(transitionType);

		animator.setDuration(duration);
		animator.setStartDelay(startDelay);
		animator.setInterpolator(interpolator);

		return animator;
	}

	/**
	 * No gap comes before the first column, but every row has one above it, as computeHeight
	 * assumes. With 50 px cells and 14 px and 9 px gaps, child 7 in 5 columns lands at left 128 +
	 * offsetY, top 50 + 2*9 = 68.
	 */
	private void layoutChildren() {
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			int[] gridPosition = getGridPosition(i);
			int left = offsetY +(itemWidth + horizontalGap) * gridPosition[1];
			int top = itemHeight * gridPosition[0] + (gridPosition[0] + 1) * verticalGap;
			layoutChildAt(left, top, left + itemWidth, top + itemHeight, i);
		}
	}

	/**
	 * Yields row index / columnCount and column index % columnCount within the measured rows. An
	 * index past rowCount * columnCount stays at row 0, column 0, on top of the first cell.
	 */
	private int[] getGridPosition(int index) {
		int[] rowAndCol = new int[2];
		out: for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < columnCount; j++) {
				if (index == (j + columnCount * i)) {
					rowAndCol[0] = i;
					rowAndCol[1] = j;
					break out;
				}
			}
		}
		return rowAndCol;
	}

	private void layoutChildAt(int l, int t, int r, int b, int index) {
		View child = getChildAt(index);
		RelativeLayout.LayoutParams params = (LayoutParams) child.getLayoutParams();
		params.height = itemHeight;
		params.width = itemWidth;
		params.addRule(CENTER_VERTICAL);

		child.layout(l, t, r, b);
	}

	private ImageView createImageView() {
		ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setBackgroundColor(Color.TRANSPARENT);
		return imageView;
	}

}
