/*
 * Keeps the family's selected photos in a local table. getFamilySelectPhotos reads the rows for
 * one family ID, newest first if asked, into a ResponseBean flagged as local data.
 * getFamilySelectPhotosSave takes a server result, empties the table and writes the returned list
 * back, and setFamilySelectPhotosSave reuses that same replace step. Errors are logged rather than
 * thrown.
 */
package cn.syvovio.chcare.core.webapi.family;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.SelectedPicsView;

import com.syvovio.common.Logger;

import java.util.List;

public class FamilyPhotoHandler<T> extends ResponseHandler<T> {


    public void releaseDbManager() {
        // The condition "ID >0" matches every row with a positive ID, so this empties the
        // selected-photo table.
        deleteByKey(SelectedPicsView.class,"ID >0");
    }


	/**
	 * 获取家庭精选相册
	 * 
	 * @param familyId
	 * @param isDesc
	 * @return
	 */
	public ResponseBean<?> getFamilySelectPhotos(long familyId,
			boolean isDesc) {
		ResponseBean<List<SelectedPicsView>> response = new ResponseBean<List<SelectedPicsView>>();
		// Marks the response as served from the local store rather than the server.
		response.setLocData(true);
		try {
			String sql = "FID="+familyId;
			String order = isDesc?"Time DESC":null;
			response.setData(getDbManager().query(
					SelectedPicsView.class, true, sql,null, null, order,
					null));
		} catch (Exception e) {
			// On failure the response is still returned, just without data.
			Logger.logError(this, e.getMessage());
		}
		return response;
	}

	/**
	 * 获取家庭精选相册存储本地
	 * 
	 * @param result
	 */
	public void getFamilySelectPhotosSave(ResponseBean<?> result) {
		try {
			if (result != null && result.getState() >= 0) {
				List<SelectedPicsView> m = 
					(List<SelectedPicsView>) result.getData();
                // Emptying first means the table ends up holding only the returned list; a null
                // list leaves it empty.
                releaseDbManager();
                if(m != null) {
                    for (SelectedPicsView model : m) {
                        saveNoReplace(model, "ID = " + model.getID());
                    }
                }
			}
		} catch (Exception e) {
			Logger.logException(this,e);
		}
	}

	/**
	 * 从相册到精选相册后本地数据相应更改
	 * 
	 * @param result
	 */
	public void setFamilySelectPhotosSave(ResponseBean<?> result) {
		getFamilySelectPhotosSave(result);
	}
	
	@Override
	public T parseResponse(ResponseBean<?> responseData,
			ApiRequest request) {
		return null;
	}
}
