/*
 * Applies the outcome of family-related server calls to the local database and to the in-memory
 * UserSession.CurrentFamilyCache. Each public ...Save method first checks the response state (at
 * least 0, or exactly 0 for date add/delete). It then writes, updates or deletes rows through
 * condition strings built from IDs or UUIDs, often using the payload given at construction as the
 * value the request sent. In multi-family results, the family of type 0 becomes the current family
 * and its diary, date and photo tables are wiped first; other families are cached by ID. Leaving
 * the current family clears it, its members and the current user's family ID.
 */
package cn.syvovio.chcare.core.webapi.family;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.bean.DiaryComment;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyDateView;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.SelectedPicsView;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.photowalll.bean.PhotoView;

import com.syvovio.CHApplication;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.channel.StatsHelper;

import java.util.List;
import java.util.Map;

public class FamilySaveHandler<T> extends ResponseHandler<T> {

	public FamilySaveHandler() {}
	
	public FamilySaveHandler(Object o) {
		this.payload = o;
	}

	/**
	 * Set only by the one-argument constructor and cast per method: FamilyMemberInfo for
	 * nicknames, Integer for removing a user, FamilyDateView for adding or updating dates, Family
	 * for family info; date deletion uses its string form as the ID.
	 */
	private Object payload;

	@Override
	public T parseResponse(ResponseBean<?> responseBean,
			ApiRequest request) {
		return null;
	}

	public void changeUserFamilyMemberNickNameSave(ResponseBean<?> responseBean) {
		try{
			if (responseBean != null && responseBean.getState() >= 0) {
				if (payload != null) {
					FamilyMemberInfo family = (FamilyMemberInfo) payload;
					// Runs before parseResponse, so the new name (params[2]) is set here first.
					family.setMemberName((String) params[2]);
					// Upserts the member row matched by its user ID.
					saveOrUpdate(family, "UserId="+family.getUserId());
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void removeUserByMasterSave(
			ResponseBean<?> responseBean) {
		try {
			if (responseBean != null && responseBean.getState() >= 0) {
				if (payload != null) {
					// A payload is read as a family ID and only that family leaves the cache; with
					// no payload the whole current family is released locally.
					int familyId = (Integer) payload;
					UserSession.CurrentFamilyCache.removeUser(familyId);
				} else {
					releaseDbManager();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public ResponseBean<?> destroyFamily(int userId) {
		return null;
	}

	/**
	 * 家庭纪念日申请
	 * 
	 * @param result
	 */
	public void addFamilyDatesSave(ResponseBean<?> result) {
		try {
			
			// A null result throws inside the try and is only logged.
			if ((result.getState() == 0) && payload != null) {
				FamilyDateView model = (FamilyDateView) payload;
				// The server's data is the new date's ID, set before saving so the local row
				// shares the server ID.
				model.setID((Integer) result.getData());
				getDbManager().save(model);
			}
		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}
	}

	/**
	 * 删除家庭纪念日
	 * 
	 * @param result
	 */
	public void DeleteFamilyDatesSave(ResponseBean<?> result) {
		try {
			if (result.getState() == 0 && payload != null) {
				getDbManager().delete(FamilyDateView.class,
						"ID=" + payload);
			}

		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}
	}

	/**
	 * 获得家庭纪念日
	 * 
	 * @param familyId
	 * @return
	 */
	public ResponseBean<?> getFamilyDates(int familyId) {
		ResponseBean<List<FamilyDateView>> response = new ResponseBean<List<FamilyDateView>>();
		response.setLocData(true);
		try {
			// Rows are filtered by the cached current family's ID; if none is set, the exception
			// is logged and the response carries no data.
			response.setData(getDbManager().query(
					FamilyDateView.class, true,
					"FID = "+UserSession.CurrentFamilyCache.getCurrentFamily().getID(), null, null, null,
					null));
		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}
		return response;
	}

	/**
	 * 获得家庭纪念日结果写入到本地数据库
	 * 
	 * @param result
	 */
	public void getFamilyDatesSave(ResponseBean<?> result) {
		if (result != null && result.getState() >= 0) {
				List<FamilyDateView> m = (List<FamilyDateView>) result
						.getData();
				for (FamilyDateView model : m) {
					// Each date is upserted by ID; local rows missing from the list are kept.
					saveOrUpdate(model, "ID=" + model.getID());
				}
		}
	}

	/**
	 * 修改家庭纪念日
	 * 
	 * @param result
	 */
	public void updateFamilyDatesSave(ResponseBean<?> result) {
		try {
			if (payload != null && result != null && result.getState() >= 0) {
				FamilyDateView model = (FamilyDateView) payload;
				saveOrUpdate(model, "ID=" + model.getID());
			}
		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}
	}

	/**
	 * 上传家庭头像后
	 * 
	 * @param result
	 */
	public void uploadFamilyIconSave(ResponseBean<?> result) {
		try {
			if (result != null && result.getState()>= 0) {
				// Reads the old photo URL before it is replaced: "firstSet" when it was null,
				// otherwise "change".
				StatsHelper.trackEventWithValue(CHApplication.getInstance(), "changeFamilyAvatar", UserSession.CurrentFamilyCache.getCurrentFamily().getPhotoUrl() == null?"firstSet":"change");
				String url = (String)result.getData();
				UserSession.CurrentFamilyCache.getCurrentFamily()
						.setPhotoUrl(url);
				saveOrUpdate(UserSession.CurrentFamilyCache.getCurrentFamily(),
						"ID=" + UserSession.CurrentFamilyCache.getCurrentFamily().getID());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 删除家庭头像后
	 * 
	 * @param result
	 */
	public void deleteFamilyIconSave(ResponseBean<?> result) {
		try {
			if (result != null && result.getState()>= 0) {
				UserSession.CurrentFamilyCache.getCurrentFamily().setPhotoUrl(null);
				saveOrUpdate(UserSession.CurrentFamilyCache.getCurrentFamily(),
						"ID=" + UserSession.CurrentFamilyCache.getCurrentFamily().getID());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void updateFamilyInfoSave(ResponseBean<?> result) {
		try {
			if (result != null && result.getState()>= 0) {
				if(payload != null) {
					Family familyInfo = (Family)payload;
					saveOrUpdate(familyInfo,"ID=" + familyInfo.getID());
					// Only address, name and sign are copied onto the cached current family
					// object.
					UserSession.CurrentFamilyCache.getCurrentFamily().setHouseAddr(familyInfo.getHouseAddr());
					UserSession.CurrentFamilyCache.getCurrentFamily().setName(familyInfo.getName());
					UserSession.CurrentFamilyCache.getCurrentFamily().setSign(familyInfo.getSign());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 获取多个家庭信息
	 * 
	 * @param response
	 */
	public void getMultiFamilyInfoSave(ResponseBean<?> response) {
		try {
			if (response != null && response.getState()>= 0) {
				List<Family> lstFamily = (List<Family>)response.getData();
				// Becomes true once any status-1 family is actually removed from the cache, which
				// then triggers a full local release of the current family.
				boolean reloadFlag = false;
				if(lstFamily != null && !lstFamily.isEmpty()) {
					for (Family family : lstFamily) {
						// Every family is stamped with the response timestamp before being stored
						// or purged.
						family.setTimestamp(response.getTimestamp());
						// 供客户端判断是否刷新UI，从中移除了家庭 
						if(family.getStatus() == 1) {
							reloadFlag |= UserSession.CurrentFamilyCache.removeFamily(family.getID());
							// Status 1 families lose their local rows; all others go to
							// saveFamilyLocally, which keeps only status 0.
							purgeFamilyData(family);
						} else {
							saveFamilyLocally(family);
						}
					}
				}
				if(reloadFlag) {
					releaseDbManager();
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void purgeFamilyData(Family family) {
		if(family != null) {
			try {
				// Matches UUIDs starting with the family ID and a bar, e.g. family 12 gives "UUID
				// like '12|%'", covering that family's user and member rows.
				String condition = "UUID like '"+family.getID()+"|%'";
				
				getDbManager().delete(User.class,condition);
				getDbManager().delete(FamilyMemberInfo.class, condition);
				getDbManager().delete(Family.class, "ID="+family.getID());
			} catch (Exception e) {
				Logger.logException(this,e);
			}	
		}
	}
	
	private void releaseDbManager(){
		// Must run before the current family is set to null, because removeOtherFamilyMembers
		// reads it to build its conditions and skips everything when it is null.
		removeOtherFamilyMembers();
		deleteFamilyRelatedData();
		UserSession.CurrentFamilyCache.setCurrentFamily((Family) null);
		UserSession.CurrentFamilyCache.getCurrentMembers().clear();
	}
	
	private void removeOtherFamilyMembers() {
		try {
			if(UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
				String commonCondition = "FamilyId = "+UserSession.CurrentFamilyCache.getCurrentFamily().getID();
				// For family 5 and current user 9, User rows use "FamilyId = 5 and ID <>9", while
				// only the member row with UserId 9 is removed.
				String otherMember = commonCondition + " and ID <>"+UserSession.CurrentFamilyCache.getCurrentUser().getID();
				String masterCondition  = commonCondition+" and UserId ="+UserSession.CurrentFamilyCache.getCurrentUser().getID();
				
				getDbManager().delete(User.class, otherMember);
				getDbManager().delete(FamilyMemberInfo.class, masterCondition);
				getDbManager().delete(Family.class, "ID="+UserSession.CurrentFamilyCache.getCurrentFamily().getID());

				// The current user stays but is detached from the family (ID 0) and written back.
				UserSession.CurrentFamilyCache.getCurrentUser().setFamilyId(0);
				User user = UserSession.CurrentFamilyCache.getCurrentUser();
				getDbManager().update(user);
				UserSession.CurrentFamilyCache.getCurrentMembers().clear();
				UserSession.CurrentFamilyCache.setCurrentFamily((Family) null);
			}
		} catch(Exception ex) {
			Logger.logException(this,ex);
		}
	}
	
	private void saveFamilyLocally(Family family) {
		if(family != null && family.getStatus() == 0) {
			//移除非自己家庭Id的所有数据
			if(family.getType() == 0) {
				deleteFamilyRelatedData();
				UserSession.CurrentFamilyCache.setCurrentFamily(family);
			}
			UserSession.CurrentFamilyCache.putFamily(family.getID(),family);
			saveOrUpdate(family,"ID="+family.getID());
		}
	}
	/**
	 * 获取多个家庭成员信息
	 * 
	 * @param response
	 */
	public void getMultiFamilyMemberSave(ResponseBean<?> response) {
		if (response != null&& response.getState()>= 0) {
			// Keys are family IDs parsed from their string form; values are member lists or null.
			Map<?, ?> map = (Map<?, ?>) response.getData();
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				saveFamilyMembers(Integer.valueOf(entry.getKey().toString()),
						entry.getValue() == null?null:(List<?>) entry.getValue());
			}
		}
	}

	/**
	 * 保存家庭一二级用户列表
	 * 
	 * @param familyId
	 * @param lstMemberInfo
	 */
	@SuppressWarnings("unchecked")
	private void saveFamilyMembers(int familyId, List<?> lstMemberInfo) {
		// A null or empty list, or a family unknown to the cache, removes that family from the
		// cache.
		if(lstMemberInfo != null && !lstMemberInfo.isEmpty()) {
			Family family = UserSession.CurrentFamilyCache.getFamilyById(familyId);
			if(family == null) {
				UserSession.CurrentFamilyCache.removeFamily(familyId);
			} else {
				// For the own family, the current-member cache is rebuilt from members with state
				// 3 only; other families cache the full list.
				if(family.getType() == 0) {
					UserSession.CurrentFamilyCache.getCurrentMembers().clear();
					
					deleteFamilyRelatedData();
					List<FamilyMemberInfo> lstFamilyMember = (List<FamilyMemberInfo>)lstMemberInfo;
					for (FamilyMemberInfo familyMemberInfo : lstFamilyMember) {
						if(familyMemberInfo.getMemberState() == 3) {
							familyMemberInfo.initUUID();
							UserSession.CurrentFamilyCache.putCurrentMember(familyMemberInfo);
						}
					}
				} else {
					UserSession.CurrentFamilyCache.putFamilyMembers(familyId,(List<FamilyMemberInfo>)lstMemberInfo);
				}  
				// The database rewrite runs for both branches.
				updateMemberUsers(family,lstMemberInfo);
			}
		}
		else {
			UserSession.CurrentFamilyCache.removeFamily(familyId);
		}
	}
    
	private void updateMemberUsers(Family family,List<?> lstMemberInfo) {
		if(!lstMemberInfo.isEmpty()) {
			List<FamilyMemberInfo> lstFamilyMember = (List<FamilyMemberInfo>)lstMemberInfo;
			try {
				String userFilterSql = "UUID like '"+family.getID()+"|%'";
				// All member and user rows of the family are deleted before the list is written
				// again, so rows of departed members disappear.
				getDbManager().delete(FamilyMemberInfo.class, userFilterSql);
				getDbManager().delete(User.class, userFilterSql);
			} catch (Exception e) {
				Logger.logError(this, e.getMessage());
			}
			for (FamilyMemberInfo familyMemberInfo : lstFamilyMember) {
				User user = familyMemberInfo.getUserInfo();
				user.setFamilyId(familyMemberInfo.getFamilyID());
				String usUUIDFilter = "UUID ='"+user.getUUID() + "'";
				// For the current user, a clone of the session user is saved, so session data wins
				// and the session object's own family ID is untouched.
				if(user.getID() == UserSession.CurrentFamilyCache.getCurrentUser().getID()) {
					User u = UserSession.CurrentFamilyCache.getCurrentUser().clone();
					u.setFamilyId(family.getID());
					saveOrUpdate(u, usUUIDFilter);
				} else {
					user.setFamilyId(family.getID());
					saveOrUpdate(user, usUUIDFilter);
				}
				// The UUID is set before it is used as the upsert key.
				familyMemberInfo.initUUID();
				saveOrUpdate(familyMemberInfo, "UUID ='"+familyMemberInfo.getUUID() + "'");
			}
		}
	}

	/**
	 * 获取单个成员所在的家庭
	 * 
	 * @param response
	 */
	public void getFamilyOneMemberSave(ResponseBean<?> response) {
		// Expects params[0] to be the family ID and params[1] the user ID; with fewer than two,
		// nothing happens.
		if (params == null || params.length < 2) {
			return;
		}
		saveMemberInfo(response,Integer.valueOf(params[0].toString()),
				Integer.valueOf(params[1].toString()));
	}

	/**
	 * 保存成员ID对应的家庭ID
	 * 
	 * @param familyId
	 * @param userId
	 */
	public void saveMemberInfo(ResponseBean<?> response,int familyId,int userId) {
		if (response != null && response.getState()>= 0) {
			Object obj = response.getData();
			
			List<FamilyMemberInfo> lstFamilyMember = obj == null?null:(List<FamilyMemberInfo>)obj;
			if(lstFamilyMember != null && !lstFamilyMember.isEmpty()) {
				// Only the first returned entry is used.
				FamilyMemberInfo familyMemberInfo = lstFamilyMember.get(0);
				int familytId = familyMemberInfo.getFamilyID();
				boolean isCurrentFamily = true;
				try {
					if(UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
						isCurrentFamily = UserSession.CurrentFamilyCache.getCurrentFamily().getID() == familytId;
					} else {
						isCurrentFamily = false;
					}
					if(isCurrentFamily) {
						UserSession.CurrentFamilyCache.putCurrentMember(familyMemberInfo);
					} else{
						// Removes any entry with the same UUID and then appends, so the member is
						// replaced rather than duplicated in that family's list.
						removeFamilyMemberLocal(familyMemberInfo);
						List<FamilyMemberInfo> family = UserSession.CurrentFamilyCache.getFamilyMembers(String.valueOf(familytId));
						family.add(familyMemberInfo);
						UserSession.CurrentFamilyCache.putFamilyMembers(familytId,family);
					}
				} catch (Exception e1) {
					Logger.logError(this, e1.getMessage());
				}
				try {
					String condition = "UUID ='"+familyMemberInfo.getUUID() + "'";
					saveOrUpdate(familyMemberInfo, condition);
					saveOrUpdate(familyMemberInfo.getUserInfo(), condition);
				} catch (Exception e) {
					Logger.logError(this, e.getMessage());
				}

			} else {
				// An empty list means the member no longer belongs to familyId: an object with
				// only the user and family IDs is dropped from the matching cache and its rows
				// deleted.
				boolean isCurrentFamily = UserSession.CurrentFamilyCache.getCurrentFamily() == null?false:
					UserSession.CurrentFamilyCache.getCurrentFamily().getID() == familyId;
				FamilyMemberInfo familyMemberInfo = new FamilyMemberInfo();
				familyMemberInfo.setUserId(userId);
				familyMemberInfo.setFamilyID(familyId);
				if(isCurrentFamily) {
					UserSession.CurrentFamilyCache.getCurrentMembers().remove(familyMemberInfo.getUUID());
				} else {
					removeFamilyMemberLocal(familyMemberInfo);
				}
				// The flag is true only for the current family, which also deletes that user's
				// diaries, comments, dates and photos.
				deleteMember(familyMemberInfo,isCurrentFamily);
			}
		}
	}

	private void removeFamilyMemberLocal(FamilyMemberInfo familyMemberInfo) {
		List<FamilyMemberInfo> family = UserSession.CurrentFamilyCache.getFamilyMembers(String.valueOf(familyMemberInfo.getFamilyID()));
		// When no member has the same UUID, index ends equal to the list size and nothing is
		// removed.
		int index = 0;
		for (FamilyMemberInfo familyMember : family) {
			if(familyMember.getUUID().equals(familyMemberInfo.getUUID())) {
				break;
			}
			index++;
			
		}
		if(index < family.size()) {
			family.remove(index);
		}
	}

	/**
	 * 删除家庭用户的关联信息
	 */
	private void deleteFamilyRelatedData() {
		// "ID>0" empties each table; the selected-picture and photo tables are checked for
		// existence first.
		deleteByKey(DiaryComment.class, "ID>0");
		deleteByKey(DiaryInfo.class, "ID>0");
		deleteByKey(FamilyDateView.class, "ID>0");
		if((getDbManager().tableExists(SelectedPicsView.class))){
			deleteByKey(SelectedPicsView.class, "ID>0");
		}
		if((getDbManager().tableExists(PhotoView.class))){
			deleteByKey(PhotoView.class, "ID>0");
		}
	}

	private void deleteMember(FamilyMemberInfo familyMemberInfo,boolean showDialog) {
		try {
			// User and member rows are both removed by the same UUID.
			String condition = "UUID ='"+familyMemberInfo.getUUID()+"'";
			deleteByKey(User.class, condition);
			deleteByKey(FamilyMemberInfo.class, condition);
		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}
		if(showDialog) {
			showDialog(familyMemberInfo.getUserId());
		}
	}

	/**
	 * 删除用户ID对应的关联信息
	 * 
	 * @param userId
	 */
	private void showDialog(int userId) {
		// Deletes rows whose UID equals userId, in the photo table too if it exists; exceptions
		// are not caught here and reach the caller.
		getDbManager().delete(DiaryComment.class,
				"UID="+userId);
		getDbManager().delete(DiaryInfo.class,
				"UID="+userId);
		getDbManager().delete(FamilyDateView.class,
				"UID="+userId);
		if((getDbManager().tableExists(PhotoView.class))){
			getDbManager().delete(PhotoView.class,
					"UID="+userId);
		}
	}
}
