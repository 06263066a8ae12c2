/*
 * Shows one family-wall photo with its description, upload date and uploader's nickname.
 * onDataChanged stores the chosen photo ID in photoId, which onInit reads when it starts the image
 * download and fills the text fields from the matching entry of the current family's cached photo
 * list. The image is requested whether or not a matching entry exists, so a photo can show with
 * empty text fields.
 */
package com.syvovio.activity.photo;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.photowalll.bean.PhotoView;

import com.syvovio.inject.ViewInject;
import com.syvovio.activity.BaseActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession.CurrentFamilyCache;
import com.syvovio.mhome.R;
import com.syvovio.mvc.event.EventArgs;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * Shows one photo from the family wall with its description, date and uploader. The photo is
 * chosen by the "photo_id" entry of the result data passed to onDataChanged.
 */
public class PhotoInformationActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Read by loadPhotoDetails during onInit; it stays 0 unless onDataChanged has run first.
	 */
	private int photoId;
	private FamilyMemberInfo familyMember;
	@ViewInject(id = R.id.photo)
	private ImageView photoImage;
	@ViewInject(id = R.id.describe)
	private TextView describeText;
	@ViewInject(id = R.id.share_people)
	private TextView shareePeopleText;
	@ViewInject(id = R.id.share_time)
	private TextView shareTimeText;

	private final String photoUrl = "photo?";

	private List<PhotoView> photoViews;
	@ViewInject(id = R.id.btn_back)
	private Button backButton;

	@Override
	public void onDataChanged(EventArgs result) {

		Log.i("PhotoInformationActivity", "preProcessData");
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) result.getData();
		// The value must be an Integer; a missing "photo_id" entry or a value of another type
		// makes this line throw.
		photoId = (Integer) map.get("photo_id");
		
	}

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		Log.i("PhotoInformationActivity", "onAfterOnCreate");

		initViews();
		loadPhotoDetails();
	}

	private void initViews() {
		backButton.setOnClickListener(this);
		// This is the shared cached list that PhotoWallActivity writes; here it is only read.
		photoViews = CurrentFamilyCache.getAppConfig().getPhotoViewList();
	}

	private void loadPhotoDetails() {
		try {
			// The image request is made before the details loop, so the photo is still requested
			// when the list is null or holds no match.
			String url = BitmapUtils.buildUrl(photoUrl, photoId,false);
			loadBitmap(url);

			// add details
			if (photoViews != null) {

				// Only the first entry whose ID equals photoId is used; the break stops the search
				// there.
				for (PhotoView photoView : photoViews) {

					// 添加一些描述
					if (photoId == photoView.getID()) {
						describeText.setText(photoView.getDesc());

						shareTimeText.setText(DateUtils2.formatDate(
								photoView.getTime(), "yyyy-MM-dd"));

						// The uploader is found by the photo's family ID and user ID; when no
						// member matches, the uploader field keeps its layout text.
						familyMember = CurrentFamilyCache
								.getMemberInfo(photoView.getFID(), photoView
										.getUID());
						if (familyMember != null) {
							String name = familyMember.getUserInfo()
									.getNickName();
							shareePeopleText.setText(name);
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any failure in the lookup or in a setter is logged, and the fields not yet filled
			// keep their previous text.
			Logger.logError("PhotoInformationActivity",
					"e.getMessage() = [" + e.getMessage() + "]");
			e.printStackTrace();
		}
	}


	/**
	 * Never throws. The loader fetches the photo off the main thread; a bundled drawable is shown
	 * until it arrives, and in place of the photo when the loader fails or finds nothing.
	 */
	private void loadBitmap(String url) {
		try {
			// The shared loader is set up before getInstance is used, because displayImage fails
			// on a loader that has not been initialised.
			BitmapUtils.initImageLoader();
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(url, photoImage, BitmapUtils.buildDisplayOptions(
					com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_right_side_s, false));

		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PhotoInformationActivity", "e.getMessage=["
					+ e.getMessage() + "]");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

}
