/*
 * Serves diary and diary-comment reads from the local database and writes server results back into
 * it, using the database manager and the save and delete helpers inherited from ResponseHandler.
 * Each read method builds a SQL where-clause string from its int arguments and marks the result as
 * local data. An empty match is reported as state -3. The matching ...Save methods skip a bean
 * whose state is negative, then replace or add the rows it carries. Removing a diary locally also
 * removes the comments whose DiaryID points at it.
 */
package cn.syvovio.chcare.core.webapi.family;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.bean.DiaryComment;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBeanWithRange;

import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DiaryApi<T> extends ResponseHandler<T> {
    public DiaryApi(){}
    public DiaryApi(boolean locOnly){
        locationOnly = locOnly;
    }

    public ResponseBean<?> addPersonalDiary(DiaryInfo model, ArrayList<File> pics) {
        return null;
    }

    /**
     * When positive, gteNewId and gteOldId are exclusive lower and upper ID bounds. A negative
     * count asks for the oldest rows first and uses its absolute value as the limit: count -20
     * gives ID ASC with limit 20, while count 20 gives the newest 20.
     */
    public ResponseBean<?> getFamilyDiary(int familyId, int gteNewId,int gteOldId, int count, long timeStamp) {
        ResponseBean result = new ResponseBean();
        result.setLocData(true);
        try {
            String whereClause = "FID = " + familyId;

            // When a current user is cached, rows with Priv=0 from any family also match. The
            // parentheses keep the later ID bounds applying to both alternatives, e.g. (FID = 5 or
            // Priv=0) and ID >100.
            if (UserSession.CurrentFamilyCache.getCurrentUser() != null) {
                whereClause = "(" + whereClause + " or Priv=0)";
            }
            if(gteNewId>0)
                whereClause = whereClause + " and ID >" +gteNewId;
            if(gteOldId>0)
                whereClause = whereClause + " and ID <" +gteOldId;

            String sortType = "ID DESC";
            if (count < 0) {
                sortType = "ID ASC";
                count = Math.abs(count);
            }
            // An exception here is only logged, so the caller gets a result with the default state
            // and no data.
            List<DiaryInfo> list = getDbManager().query(DiaryInfo.class, true, whereClause, null, null, sortType, "" + count);
            if (list == null || list.isEmpty()) {
                result.setState(-3);
                return result;
            }
            result.setData(list);
        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }
        return result;
    }

    /**
     * The bean must be a ResponseBeanWithRange. Any other subclass fails the cast, which is caught
     * and printed, so nothing is saved.
     */
    public void getFamilyDiarySave(ResponseBean<?> dataBean) {
        try {
            if (dataBean.getState()<0)return;
            ResponseBeanWithRange<ArrayList<DiaryInfo>> result =  (ResponseBeanWithRange<ArrayList<DiaryInfo>>)dataBean;
            if(dataBean.getData()!=null) {
                List<DiaryInfo> list = (List<DiaryInfo>) dataBean.getData();
                if (!list.isEmpty()) {
                    int size = list.size();
                    // The deleted span runs one past each end of the list. It matches rows only
                    // when the first element has the smaller ID: first 10 and last 20 give ID>9
                    // and ID<21, covering 10 through 20.
                    int leftId = list.get(0).getID() - 1;
                    int rightId = list.get(size - 1).getID() + 1;
                    String whereClause = "ID>" + leftId + " and ID<" + rightId;
                    // Stored rows inside the span that the response no longer contains are dropped
                    // before the list is written back.
                    getDbManager().delete(DiaryInfo.class, whereClause);
                    for (DiaryInfo model : list) {
                        // Each row is stamped with the response timestamp and matched by ID, so
                        // saving the same response twice updates rows instead of duplicating them.
                        model.setLastCheckTime(result.getTimestamp());
                        model.initUserIds();
                        saveOrUpdate(model, "ID =" + model.getID());
                    }
                }
            }
            // Explicit deletions are applied even when the data list is null or empty, because
            // this step sits outside the data check.
            List<Integer> delIds = result.getDelIds();
            if(!EmptyUtils.isEmptyCollection(delIds)){
                for(int id:delIds){
                    getDbManager().delete(DiaryInfo.class,"ID ="+id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ResponseBean<?> deletePersonalDiary(int diaryId) {
        return null;
    }

    /**
     * Both deletes share one try block, so if the diary delete throws, its comments are left in
     * place.
     */
    public void deleteLocalDiary(int diaryId) {

        try {
            deleteByKey(DiaryInfo.class, "ID =" + diaryId);
            String where = "DiaryID = " + diaryId;
            deleteByKey(DiaryComment.class, where);
        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }

    }

    /**
     * Uses the same exclusive ID bounds as getFamilyDiary, but filters by author UID and always
     * returns the newest rows first.
     */
    public ResponseBean<?> getPersonalDiary(int gteNewId, int gteOldId, int count, int userId) {
        ResponseBean result = new ResponseBean();
        result.setLocData(true);
        try {

            String whereClause = "UID = " + userId;
            if(gteNewId>0)
                whereClause = whereClause+" and ID >" +gteNewId;
            if(gteOldId>0)
                whereClause = whereClause+" and ID <" +gteOldId;
            List<DiaryInfo> list = getDbManager().query(DiaryInfo.class,true, whereClause, null, null, "ID DESC", "" + count);
            if (list == null || list.isEmpty()) {
                result.setState(-3);
                return result;
            }
            result.setData(list);
        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }
        return result;
    }

    public ResponseBean<?> addDiaryComment(DiaryComment model) {
        return null;
    }

    /**
     * Only diaryId narrows the query. All comments of that diary come back oldest first, with no
     * limit.
     */
    public ResponseBean<?> getDiaryComment(int diaryId,int gteNewId,int gteOldId, int count) {
        ResponseBean result = new ResponseBean();
        result.setLocData(true);
        try {

            String whereClause = "DiaryID = " + diaryId;

            List<DiaryComment> list = getDbManager().query(DiaryComment.class, true, whereClause, null, null, "ID ASC", null);
            if (list == null || list.isEmpty()) {
                result.setState(-3);
                return result;
            }
            result.setData(list);
        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }
        return result;
    }

    /**
     * Comments are upserted by ID, and nothing already stored is removed.
     */
    public void getDiaryCommentSave(ResponseBean<?> dataBean) {
        try {
            if (dataBean.getState()<0)return;
            if (dataBean.getData()!=null) {
                List<DiaryComment> list = (List<DiaryComment>) dataBean.getData();
                for (DiaryComment model : list) {
                    saveOrUpdate(model, "ID =" + model.getID());
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * There is no try block here, so a database exception reaches the caller. An unmatched ID
     * leaves the data unset and the state at its default.
     */
    public ResponseBean<?> getDiary(int diaryID) {
        ResponseBean<DiaryInfo> resbean = new ResponseBean<>();
        String whereClause = "ID = "+diaryID;
        List<DiaryInfo> list = getDbManager().query(DiaryInfo.class,true,whereClause,null,null,"ID DESC","1");
        if(list!=null&&!list.isEmpty()){
            resbean.setData(list.get(0));
        }
        return resbean;
    }

    public ResponseBean<?> getPicFileStream(int diaryId, int picId) {
        return null;
    }

    public void deleteDiariesBefore(int FID, int diaryID){
        // Only diaries of the given family with a lower ID, and their comments, are removed.
        String whereClause = "FID = " + FID + " and ID < " + diaryID;
        // The diaries are read first so each one's comments can be deleted by DiaryID. Once the
        // diaries themselves are deleted, their IDs can no longer be found.
        List<DiaryInfo> list = getDbManager().query(DiaryInfo.class, true, whereClause, null, null, "ID ASC", null);
        for (DiaryInfo model : list) {
            getDbManager().delete(DiaryComment.class, "DiaryID = " + model.getID());
        }
        getDbManager().delete(DiaryInfo.class, whereClause);
    }

    @Override
    public T parseResponse(ResponseBean<?> dataBean, ApiRequest object) {
        return null;
    }
}
