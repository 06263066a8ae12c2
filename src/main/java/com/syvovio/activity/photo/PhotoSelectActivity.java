/*
 * An Android screen for picking up to ten family photos and uploading the picks. It loads the
 * current family's photo wall, then pages in diary photos, both shown in a PhotoScrollView. Taps
 * in that view arrive as Handler messages that either add a pick or ask to delete a wall photo.
 * Picks are kept as URL strings in selectedList and shown as thumbnails tagged with the URL's pid
 * parameter; the two must stay in step. Network callbacks post what-codes to MessageHandler, which
 * drives the follow-up UI steps, and "完成" turns selectedList into SelectedPicsView entries for
 * upload.
 */
package com.syvovio.activity.photo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FamilyDiaryAsyncApi;
import cn.syvovio.chcare.core.webapi.async.TaskRunner;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.SelectedPicsView;
import cn.syvovio.chcare.core.webapi.family.DiaryApi;
import cn.syvovio.chcare.core.webapi.family.FamilyPhotoHandler;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.photowalll.bean.PhotoView;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.database.session.UserSession.CurrentFamilyCache;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 相片选择界面
 *
 */
public class PhotoSelectActivity extends DataLoadingActivity implements View.OnClickListener {
	@ViewInject(value = R.id.title_layout)
	private ActivityHeaderLayout mTitleLayout;

	@ViewInject(value = R.id.desc_txt)
	private TextView mDesctxt;
	@ViewInject(value = R.id.selected_image_layout)
	public LinearLayout mSelectedImageLayout;
	@ViewInject(value = R.id.no_photo_img)
	private ImageView mNoPhotoImg;
	@ViewInject(value = R.id.bottom_layout)
	private LinearLayout mBottomLayout;
	@ViewInject(value = R.id.my_scroll_view)
	private PhotoScrollView mPhotoScrollView;

	/**
	 * Photo-wall client used to list the family's photos, delete one, and upload the final
	 * selection.
	 */
	private TaskRunner photoWallServer = (TaskRunner) ApiServerProvider.ApiClientFactory.getInstance()
			.getServer(ApiServerProvider.ServerType.CHCARE_PHOTOWALL_SERVER);

	/**
	 * Wall photos; replaced wholesale by loadPhotos and pruned by deletePhoto. Its size also
	 * separates wall positions from diary positions in the scroll view.
	 */
	private List<PhotoView> photoViews = new ArrayList<PhotoView>();
	/**
	 * Every diary page loaded so far, in arrival order; its end entries give lastDiaryId.
	 */
	private List<DiaryInfo> diaryInfos = new ArrayList<DiaryInfo>();
	private List<SelectedPicsView> selectedPicsList = new ArrayList<SelectedPicsView>();

	/** 家庭日记接口 */
	protected FamilyDiaryAsyncApi diaryServer = (FamilyDiaryAsyncApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(
			ApiServerProvider.ServerType.CHCARE_FAMILYDIARY_SERVER);;

	protected DiaryApi<String> responseCallback = new DiaryApi<String>();
	/**
	 * URLs of chosen photos, each carrying a pid and possibly a diaryId query parameter; onInit
	 * replaces it with the list passed in the intent.
	 */
	private List<String> selectedList = new ArrayList<String>();

	private Family family;
	/**
	 * -1 means no diary page has been loaded yet; otherwise the next page starts from this id.
	 */
	private int lastDiaryId = -1;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;

	/**
	 * Caps picks in addPhotoWhat and fills the count label, e.g. "3 of 10".
	 */
	private final int maxPicCount = 10;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		// Read before initViews, because initViews renders these URLs as thumbnails.
		selectedList = getIntent().getStringArrayListExtra("selected_list");
		initViews();
		loadFamily();
	}

	private void initViews() {
		mTitleLayout.getmTitleView().setText("精选照片");
		mTitleLayout.getmBtnRt().setVisibility(View.VISIBLE);
		mTitleLayout.getmBtnRt().setText("完成");
		mTitleLayout.getmBtnRt().setOnClickListener(this);
		mTitleLayout.getmBtnBack().setOnClickListener(this);

		// Shows 0 until addSelectedPics sets the real count, which it only does for a non-empty
		// list.
		updateSelectedCount(0);
		// The scroll view posts addPhotoWhat and deletePhotoWhat to this handler, with the tapped
		// position in msg.obj.
		mPhotoScrollView.setMessageTargets(addPhotoWhat, deletePhotoWhat, handler);
		mPhotoScrollView.setOnRefreshListener(this.refreshListener);
		mPhotoScrollView.onRefreshComplete();
		// Only pulling from the end is enabled, so refreshListener's pull-up path is what pages in
		// more diary photos.
		mPhotoScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		addSelectedPics(selectedList);
	}

	private void loadFamily() {
		try {
			// Built before any loading so thumbnails get a placeholder image; it is built even
			// when there is no family.
			displayOptions = BitmapUtils.buildDisplayOptions(R.drawable.empty_photo, false);
			this.family = CurrentFamilyCache.getCurrentFamily();
			// With no current family nothing loads, and a later upload just closes the loading
			// dialog.
			if (family != null) {
				loadPhotos();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadPhotos() {
		try {
			showLoadingDialog();
			photoWallServer.getFamilyPhotos(this.family.getID(), new FamilyPhotoHandler<Object>() {
				@Override
				public void onResponse(ResponseBean<?> response, ApiRequest requestObj) {
					super.onResponse(response, requestObj);
					// A non-negative state counts as success; on failure photoViews keeps its old
					// contents, but refreshWhat is still posted so diary photos load anyway.
					if (response != null && response.getState() >= 0) {
						photoViews = (List<PhotoView>) response.getData();
					}
					handler.sendEmptyMessage(refreshWhat);
					dismissLoadingDialog();
				}
			});
		} catch (Exception e) {
			dismissLoadingDialog();
			e.printStackTrace();
		}
	}

	private void refreshPhotoList() {
		if (!EmptyUtils.isEmptyCollection(photoViews)) {
			mPhotoScrollView.updateData(photoViews, diaryInfos, false, true);
			// A short wall is topped up with a diary page at once: 12 wall photos triggers a load,
			// while 25 waits for a pull.
			if (photoViews.size() < 20) {
				loadDiaryPhotos();
			}
		} else {
			loadDiaryPhotos();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.header_btnback:
				finish();
				break;
			case R.id.header_btnrt:
				// Closed by uploadFailWhat; on success the activity finishes instead.
				showLoadingDialog();
				uploadSelected();
				break;
		}
	}

	private void uploadSelected() {
		if (this.family == null) {
			dismissLoadingDialog();
			return;
		}
		// Rebuilt from selectedList at tap time, so thumbnails removed earlier are left out.
		selectedPicsList = buildSelectedPics();
		photoWallServer.uploadSelectedPics(this.family.getID(), selectedPicsList, new FamilyPhotoHandler<Object>() {
			@Override
			public Object parseResponse(ResponseBean<?> response, ApiRequest requestObj) {
				if (response != null && response.getState() >= 0) {
					handler.sendEmptyMessage(uploadDoneWhat);
				} else {
					handler.sendEmptyMessage(uploadFailWhat);
				}
				return null;
			};
		});
	}

	/**
	 * true means there are photos to show, so the scroll view is shown; false shows the no-photo
	 * image.
	 */
	private void updateEmptyView(boolean is) {
		if (is) {
			mPhotoScrollView.setVisibility(View.VISIBLE);
			mNoPhotoImg.setVisibility(View.GONE);
		} else {
			mPhotoScrollView.setVisibility(View.GONE);
			mNoPhotoImg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The thumbnail's delete button only drops the pick, both its view and its URL; the photo
	 * itself is untouched.
	 */
	private View createSelectedItem(final String picUrl) {
		final View itemView = LayoutInflater.from(PhotoSelectActivity.this).inflate(R.layout.select_photo_item, null);
		ImageView selectedImage = (ImageView) itemView.findViewById(R.id.selected_img);
		ImageButton deleteButton = (ImageButton) itemView.findViewById(R.id.del_btn);
		imageLoader.displayImage(picUrl, selectedImage, displayOptions);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectedImageLayout.removeView(itemView);
				updateSelectedCount(removeSelected(picUrl));
			}
		});
		return itemView;
	}

	private PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			refreshFromStart();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			loadDiaryPhotos();
		}

	};

	/**
	 * Runs after each diary load and on pull-down; it ends the refresh indicator and picks the
	 * empty or filled view from the scroll view's photo count.
	 */
	private void refreshFromStart() {
		mPhotoScrollView.onRefreshComplete();
		updateEmptyView(mPhotoScrollView.getAllPicsCount() > 0);
	}

	public void updateSelectedCount(int selectedCount) {
		mDesctxt.setText(getResources().getString(R.string.has_select_photo_desc, selectedCount, maxPicCount));
	}

	private void deletePhoto(final int picId) {
		showLoadingDialog();
		// On success it drops the photo from the selection, the thumbnails and photoViews, then
		// posts deleteDoneWhat with the id in arg1 so the scroll view removes it too.
		photoWallServer.deletePhoto(picId, new FamilyPhotoHandler() {
			@Override
			public Object parseResponse(ResponseBean response, ApiRequest requestObjass) {
				return saveResult(response, requestObjass);
			}

			public String saveResult(ResponseBean<?> rb, ApiRequest request) {
				if (rb != null) {
					if (rb.getState() >= 0) {
						// Removing from selectedList first yields the remaining count for the
						// label.
						int selectedCount = removeSelectedByPid(picId);
						removeSelectedTag(selectedCount, picId);
						for (PhotoView pv : photoViews) {
							if (pv.getID() == picId) {
								photoViews.remove(pv);
								// Breaking right after the removal stops the for-each loop from
								// iterating over a list it has just changed.
								break;
							}
						}
						Message msg = Message.obtain();
						msg.arg1 = picId;
						msg.what = deleteDoneWhat;
						handler.sendMessage(msg);
					} else if (rb.getState() == -7) {
						ToastUtil.show(R.string.has_not_permission_delete);
					} else {
						ToastUtil.show(R.string.delete_failed);
					}
				} else {
					ToastUtil.show(R.string.delete_failed);
				}
				// Every branch closes the dialog here; on success deleteDoneWhat closes it again.
				dismissLoadingDialog();
				return null;
			}
		});
	}

	/**
	 * Each thumbnail's tag is its pid string, compared as an Integer with picId; iterating
	 * backwards lets several matches be removed.
	 */
	private void removeSelectedTag(int selectedCount, Integer picId) {
		updateSelectedCount(selectedCount);
		int childCount = mSelectedImageLayout.getChildCount();
		// 倒序遍历，移除子视图后下标不会错位
		for (int i = childCount - 1; i >= 0; i--) {
			View view = mSelectedImageLayout.getChildAt(i);
			String pid = (String) view.getTag();
			if (Integer.valueOf(pid).equals(picId)) {
				mSelectedImageLayout.removeViewAt(i);
			}
		}
	}

	/**
	 * Each URL's pid is stored as the view tag so removeSelectedTag can find the thumbnail later.
	 */
	private void addSelectedPics(List<String> selectedPics) {
		try {
			if (!EmptyUtils.isEmptyCollection(selectedPics)) {
				for (String picUrl : selectedPics) {
					Map<String, String> params = ToastUtil.getUrlParams(picUrl);
					String pid = params.get("pid");
					View itemView = createSelectedItem(picUrl);
					itemView.setTag(pid);
					mSelectedImageLayout.addView(itemView);
				}
				updateSelectedCount(getSelectedCount());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadDiaryPhotos() {
		// Both branches ask for 10 entries in descending order; only the first page omits a start
		// id.
		if (lastDiaryId > 0) {
			requestDiaryPhotos(-1, lastDiaryId, 10, -1, true);
		} else {
			requestDiaryPhotos(-1, -1, 10, -1, true);
		}
	}

	private void requestDiaryPhotos(int toUser, int startId, int count, int pageIndex, boolean desc) {
		try {
			showLoadingDialog();
			// The sign of the count carries direction: desc sends 10, otherwise -10.
			diaryServer.getFamilyDiaryAsync(this.family.getID(), toUser, startId, desc ? count : -count, pageIndex, false, new DiaryApi(true) {
						@Override
						public Object parseResponse(ResponseBean response, ApiRequest requestObj) {
							return saveResult(response, requestObj);
						}

						public String saveResult(ResponseBean<?> rb, ApiRequest request) {
							if (rb != null && rb.getState() >= 0 && rb.getData() != null) {
								handleDiaryPhotos(rb, true);
							}
							// Posted whether or not the page had data, so the loading dialog and
							// refresh indicator always end.
							handler.sendEmptyMessage(loadMoreWhat);
							return null;
						};
					});
		} catch (Exception e) {
			// Also posted when starting the request throws, for the same reason.
			handler.sendEmptyMessage(loadMoreWhat);
			e.printStackTrace();
		}

	}

	@SuppressWarnings("unchecked")
	private void handleDiaryPhotos(ResponseBean<?> rb, boolean resetLoad) {
		List<DiaryInfo> di2Add = (List<DiaryInfo>) rb.getData();
		if (!EmptyUtils.isEmptyCollection(di2Add)) {
			for (DiaryInfo di : di2Add) {
				diaryInfos.add(di);
			}
			// lastDiaryId becomes the smaller of the two end ids: a page of ids 50..41 gives 41,
			// and 41..50 also gives 41.
			if (diaryInfos.get(0).getID() > diaryInfos.get(diaryInfos.size() - 1).getID()) {
				lastDiaryId = diaryInfos.get(diaryInfos.size() - 1).getID();
			} else {
				lastDiaryId = diaryInfos.get(0).getID();
			}
			// Only the new page is passed, with no wall photos.
			mPhotoScrollView.updateData(null, di2Add, false, false);
		}
	}

	/**
	 * Reached from deletePhotoWhat; the delete runs only if the user confirms.
	 */
	public void confirmDelete(final int picId) {
		final ConfirmDialog dialog = new ConfirmDialog(this, R.style.appdialog);
		dialog.setTitleRes(R.string.prompt).setMessage(getString(R.string.prompt_delete_photo, 1)).setPositiveButton(R.string.ok_queren, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					deletePhoto(picId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.cancel_quxiao, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Message codes for MessageHandler; addPhotoWhat and deletePhotoWhat are also handed to the
	 * scroll view, so they must stay distinct.
	 */
	private final int uploadDoneWhat = 0x000b;
	private final int uploadFailWhat = 0x000c;
	private final int deleteDoneWhat = 0x000d;
	private final int loadMoreWhat = 0x000e;
	private final int addPhotoWhat = 0x000f;
	private final int deletePhotoWhat = 0x0010;
	private final int refreshWhat = 0x0011;

	/**
	 * Created along with the activity, so it is bound to the looper of the thread that constructs
	 * it.
	 */
	private MessageHandler handler = new MessageHandler();

	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case uploadDoneWhat : {
					ToastUtil.show("上传成功!");
					Intent intent = new Intent();
					intent.putExtra("has_change", true);
					setResult(RESULT_OK, intent);
					PhotoSelectActivity.this.finish();
					break;
				}
				case uploadFailWhat : {
					dismissLoadingDialog();
					ToastUtil.show("上传失败,请检查网络!");
					break;
				}
				case deleteDoneWhat : {
					dismissLoadingDialog();
					ToastUtil.show(R.string.delete_success);
					mPhotoScrollView.removePhoto(msg.arg1);
					break;
				}
				case loadMoreWhat : {
					dismissLoadingDialog();
					refreshFromStart();
					break;
				}
				case refreshWhat : {
					refreshPhotoList();
					break;
				}
				case addPhotoWhat : {
					int position = (Integer) msg.obj;
					String picUrl = mPhotoScrollView.getPicUrl(position);
					try {
						// Duplicates are rejected before the cap is checked; with 10 picks, any
						// new photo gets the over-limit toast.
						if (selectedList.contains(picUrl)) {
							ToastUtil.show("已经选择了这张照片了！");
						} else if (selectedList.size() >= maxPicCount) {
							ToastUtil.show(getString(R.string.add_photo_over_msg, maxPicCount));
						} else {
							selectedList.add(picUrl);
							// This one-element local list shadows the field, so addSelectedPics
							// adds only the new thumbnail instead of re-adding every pick.
							List<String> selectedList = new ArrayList<String>();
							selectedList.add(picUrl);
							addSelectedPics(selectedList);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}
				case deletePhotoWhat : {
					int index = (Integer) msg.obj;
					// Positions below photoViews.size() are wall photos and may be deleted; with
					// 15 wall photos, position 15 onward is a diary photo and is refused.
					if (index < photoViews.size()) {
						String picUrl = mPhotoScrollView.getPicUrl(index);
						String picId = ToastUtil.getUrlParams(picUrl).get("pid");
						// A URL without a pid never opens the confirm dialog.
						if (picId != null && picId.length() > 0) {
							confirmDelete(Integer.valueOf(picId));
						}
					} else {
						ToastUtil.show("这张照片是来自日记的照片，此处无法删除！！");
					}
					break;
				}
				default :
					break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 通过pid移除选中项目
	 *
	 * @param picId
	 * @return 总的选择项目
	 */
	public int removeSelectedByPid(Integer picId) {
		// The i-- rechecks the element shifted into slot i, so adjacent matches such as [a, a] are
		// both removed.
		for (int i = 0; i < selectedList.size(); i++) {
			String picUrl = selectedList.get(i);
			String pid = ToastUtil.getUrlParams(picUrl).get("pid");
			if (Integer.valueOf(pid).equals(picId)) {
				selectedList.remove(picUrl);
				i--;
			}
		}
		return selectedList.size();
	}

	/**
	 * 通过picUrl移除选中项目
	 *
	 * @param picUrl
	 * @return 总的选择项目
	 */
	public int removeSelected(String picUrl) {
		// Removes only the first equal URL.
		if (selectedList.contains(picUrl)) {
			selectedList.remove(picUrl);
		}
		return selectedList == null ? 0 : selectedList.size();
	}

	/**
	 * 根据选中项目生成上传列表
	 *
	 * @return 选中的图片列表
	 */
	public List<SelectedPicsView> buildSelectedPics() {
		List<SelectedPicsView> selectedPics = new ArrayList<SelectedPicsView>();
		// Each URL becomes one entry whose pics value is its pid; diaryId is set only when the URL
		// carries a non-empty one.
		for (String picStr : selectedList) {
			Map<String, String> params = ToastUtil.getUrlParams(picStr);
			String pid = params.get("pid");
			String diaryId = params.get("diaryId");
			SelectedPicsView sp = new SelectedPicsView();
			sp.setPics(String.valueOf(pid));
			if (!EmptyUtils.isEmptyString(diaryId)) {
				sp.setDiaryID(Integer.valueOf(diaryId));
			}
			selectedPics.add(sp);
		}
		return selectedPics;
	}

	public int getSelectedCount() {
		return selectedList == null ? 0 : selectedList.size();
	}

}
