/*
 * Keeps the signed-in user, their families and the family members in step across the local
 * database, the in-memory UserSession.CurrentFamilyCache and per-user SharedPreferences. new_login
 * builds a login result offline from the cached user and the stored families. The ...Save methods
 * write a server response through: saveLoginResponse stores the user, wipes the user, family,
 * member, location and diary tables when a family list arrives with it, saves the families through
 * saveFamilyInfo, and saves each family's members through getFamilyMembersSave. A family of Type 0
 * becomes the current family. Members of other families are kept in a separate per-family cache.
 */
package cn.syvovio.chcare.core.webapi.family;

import android.content.Context;
import android.content.SharedPreferences;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.bean.AppSetting;
import cn.syvovio.chcare.core.webapi.bean.DiaryComment;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyDateView;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.SelectedPicsView;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.bean.UserAppConfig;
import cn.syvovio.chcare.core.webapi.photowalll.bean.PhotoView;

import com.syvovio.CHApplication;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDataSync<T> extends ResponseHandler<T> {
    /**
     * Key under which the chat ID is stored in each per-user preferences file.
     */
    private static String chatIdKey = "ChatID";

    /**
     * Neither argument is read, so the result depends only on the cached user. State -5 means no
     * user is cached or a step threw.
     */
    public ResponseBean<?> new_login(String userName, String password) {
        ResponseBean result = new ResponseBean();
        result.setLocData(true);
        Map<String, Object> data = new HashMap<>();
        try {
            if (UserSession.CurrentFamilyCache.getCurrentUser() == null) {
                result.setState(-5);
                return result;
            }
            User localData = UserSession.CurrentFamilyCache.getCurrentUser();
            loadChatId(localData);
            data.put("UserInfo", localData);
            // getAllFamilyInfo also fills the family cache, so the loop below reads the families
            // just loaded from the database.
            ResponseBean resbean = getAllFamilyInfo();
            if (resbean.getState() == 0) {
                Map<String, Family> families = UserSession.CurrentFamilyCache.getFamilies();
                for (Map.Entry<String, Family> familyEntry : families.entrySet()) {
                    resbean = getFamilyMembers(familyEntry.getValue().getID());
                    // Members of every family are loaded, which fills the session caches as a side
                    // effect. Only the Type 0 family's members and map entry are put into the
                    // result.
                    if (familyEntry.getValue().getType() == 0) {
                        data.put("GetFamilyMember", resbean.getData());
                        data.put("GetFamilyInfoList", familyEntry);
                    }
                }
            }
            result.setData(data);
            // Config loading runs after the data is attached. If it throws, the state becomes -5
            // but the data stays set.
            loadAppConfig(localData);
        } catch (Exception ex) {
            Logger.logError(this, ex.getMessage());
            result.setState(-5);
        }
        return result;
    }

    public void new_loginSave(ResponseBean<?> dataBean) {
        saveLoginResponse(dataBean);
    }

    public void sms_loginSave(ResponseBean<?> dataBean) {
        saveLoginResponse(dataBean);
    }

    public void third_loginSave(ResponseBean<?> dataBean) {
        saveLoginResponse(dataBean);
    }

    /**
     * The response map is read under UserInfo, under GetFamilyInfoList, and under each family's ID
     * as a string, which holds that family's members. Any non-zero state leaves storage untouched.
     */
    private void saveLoginResponse(ResponseBean<?> dataBean) {
        try {
            if (dataBean.getState() != 0)
                return;
            final String USERINFO = "UserInfo";
            final String FAMILY_LIST = "GetFamilyInfoList";
            Map<String, Object> map = (Map<String, Object>) dataBean.getData();
            //1,缓存用户信息
            Object value = map.get(USERINFO);
            if (value != null) {
                User user = (User) value;
                user.setTimestamp(dataBean.getTimestamp());
                UserSession.CurrentFamilyCache.setCurrentUser(user);
                // A family list in the same response wipes all user, family, member, location and
                // diary rows before anything is saved. The user row itself is written later by
                // refreshUserData, after this wipe.
                if (map.containsKey(FAMILY_LIST)) {
                    releaseDbManager();
                }
                saveChatId(user);
            }
            //2,缓存家庭信息
            value = map.get(FAMILY_LIST);
            List<Family> familys = null;
            if (value != null) {
                familys = (List<Family>) value;
                if (familys != null && !familys.isEmpty()) {
                    ResponseBean<List<Family>> fambeen = new ResponseBean<>();
                    fambeen.setData(familys);
                    fambeen.setTimestamp(dataBean.getTimestamp());
                    // clearFlag false makes saveFamilyInfo delete every family row (ID >0) before
                    // saving this list.
                    saveFamilyInfo(fambeen, false);
                }

                //3,缓存家庭成员信息
                for (Family family : familys) {
                    value = map.get(String.valueOf(family.getID()));
                    if (value != null) {
                        List<FamilyMemberInfo> members = (List<FamilyMemberInfo>) value;
                        if (members != null && !members.isEmpty()) {
                            ResponseBean<List<FamilyMemberInfo>> fmresponse = new ResponseBean<>();
                            fmresponse.setTimestamp(dataBean.getTimestamp());
                            // For the Type 0 family, only members whose MemberState is 3 are
                            // saved. Members of other families are saved unfiltered. initUUID runs
                            // on each Type 0 member before the filter.
                            if (family.getType() == 0) {
                                List<FamilyMemberInfo> memberList = new ArrayList<>();
                                for (FamilyMemberInfo fm : members) {
                                    fm.initUUID();
                                    if (fm.getMemberState() == 3) {
                                        memberList.add(fm);
                                    }
                                }
                                fmresponse.setData(memberList);
                            } else {
                                fmresponse.setData(members);
                            }
                            getFamilyMembersSave(fmresponse);
                        }
                    }
                }
            }
            // This runs even when the map held no UserInfo, and then uses whatever user the cache
            // already holds.
            refreshUserData(UserSession.CurrentFamilyCache.getCurrentUser());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides returning the row, this makes it the cached current user. The state is -3 when no
     * row has that ID.
     */
    public ResponseBean<?> getUserInfoById(int ID) {
        ResponseBean result = new ResponseBean();
        result.setLocData(true);
        try {
            String condi = "ID = " + ID;
            List<User> list = getDbManager().query(User.class, true, condi, null, null, null, "1");
            if (list == null || list.isEmpty()) {
                result.setState(-3);
                return result;
            }
            User user = list.get(0);
            result.setData(user);
            UserSession.CurrentFamilyCache.setCurrentUser(user);

        } catch (Exception ex) {
            Logger.logError(this, ex.getMessage());
        }
        return result;
    }

    private void refreshUserData(User user) {
        try {
            // Users are matched on UUID rather than on ID.
            saveOrUpdate(user, "UUID = '" + user.getUUID() + "'");
            loadAppConfig(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first stored UserAppConfig row for the user replaces the cached config. Every stored
     * AppSetting row is then added to the cached config, whichever one it is. The method returns
     * null only for a null user; otherwise it returns the cached config.
     */
    public UserAppConfig loadAppConfig(User realUser) {
        UserAppConfig config = null;
        if (realUser != null) {
            String whereCause = "userID=" + realUser.getID();
            List<UserAppConfig> configs = getDbManager().query(UserAppConfig.class, true, whereCause, null, null, null, null);
            if (configs != null && !configs.isEmpty()) {
                config = configs.get(0);
                UserSession.CurrentFamilyCache.setAppConfig(config);
            }
            List<AppSetting> settings = getDbManager().query(AppSetting.class, true, "userID=" + realUser.getID(), null, null, null, null);
            if (settings != null) {
                for (AppSetting setting : settings) {
                    UserSession.CurrentFamilyCache.getAppConfig().addAppSettings(setting);
                }
            }
            config = UserSession.CurrentFamilyCache.getAppConfig();
        }
        return config;
    }

    public ResponseBean<?> getAllFamilyInfo() {
        ResponseBean resBean = new ResponseBean();
        resBean.setLocData(true);
        try {
            User user = UserSession.CurrentFamilyCache.getCurrentUser();
            if (user != null) {
                // Families are read only when the user's family ID is above 1; otherwise the bean
                // keeps its default state and no data. State -5 marks missing family rows or a
                // failure.
                if (user.getFamilyId() > 1) {
                    List<Family> families = getDbManager().query(Family.class, true, "ID >0", null, null, null, null);
                    if (families != null && !families.isEmpty()) {
                        resBean.setData(families);
                        for (Family fam : families) {
                            // Each family is cached by ID. A Type 0 family also becomes the
                            // current family, and if several match, the last one wins.
                            if (fam.getType() == 0) {
                                UserSession.CurrentFamilyCache.setCurrentFamily(fam);
                            }
                            UserSession.CurrentFamilyCache.putFamily(fam.getID(), fam);
                        }
                    } else {
                        resBean.setState(-5);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError(this, ex.getMessage());
            resBean.setState(-5);
        }
        return resBean;
    }

    /**
     * clearFlag true deletes only Type 0 families before saving, so other stored families remain.
     */
    public void getAllFamilyInfoSave(ResponseBean<?> dataBean) {
        try {
            saveFamilyInfo(dataBean, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveFamilyInfo(ResponseBean<?> dataBean, boolean clearFlag) {
        try {
            List<Family> list = (List<Family>) dataBean.getData();
            Family family = new Family();
            // flag records whether the list held a Type 0 family. When it held several, the last
            // one found becomes current.
            boolean flag = false;
            String sqlwhere = "ID >0";
            if (clearFlag) {
                sqlwhere = "Type=0";
            }
            deleteWhere(Family.class, sqlwhere);
            if (list != null && !list.isEmpty()) {
                for (Family d : list) {
                    d.setTimestamp(dataBean.getTimestamp());
                    if (d.getType() == 0) {
                        flag = true;
                        family = d;
                    }
                    UserSession.CurrentFamilyCache.putFamily(d.getID(), d);
                    saveOrUpdate(d, "ID=" + d.getID());
                }
            }
            // The current-member cache is emptied on every call, so members must be loaded or
            // saved again after the families change.
            UserSession.CurrentFamilyCache.getCurrentMembers().clear();
            // With a current family, its house address is saved or removed under the family's ID.
            // Without one, the diary-related tables are cleared and the current family is unset.
            if (flag) {
                UserSession.CurrentFamilyCache.setCurrentFamily(family);
                if (family.getHouseAddr() != null) {
                    Location location = family.getHouseAddr();
                    location.setID(family.getID());
                    // The address is stored under the family's ID. The condition matches that ID.
                    saveOrUpdate(location, "ID=" + family.getID());
                } else {
                    deleteByKey(Location.class, "ID=" + family.getID());
                }
            } else {
                clearDiaryData();
                UserSession.CurrentFamilyCache.setCurrentFamily(null);
                clearDiaryData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Members are FamilyMemberInfo rows whose FamilyId matches, each joined with the User row
     * whose ID equals its UserId. For a Type 1 family, the whole list goes into the per-family
     * cache; for other types, each joined member goes into the current-member cache. State -5
     * means no members were found. If no Family row exists, the members are returned unjoined and
     * uncached.
     */
    public ResponseBean<?> getFamilyMembers(int familyId) {
        final ResponseBean<List<FamilyMemberInfo>> resBean = new ResponseBean<List<FamilyMemberInfo>>();
        resBean.setLocData(true);
        try {
            String condi = "FamilyId = " + familyId;
            List<FamilyMemberInfo> members = getDbManager().query(FamilyMemberInfo.class, false, condi, null, null, null, null);
            if (members != null && !members.isEmpty()) {
                resBean.setData(members);
                boolean flag = false;
                String where = "ID = " + familyId;
                List<Family> families = getDbManager().query(Family.class, true, where, null, null, null, null);
                if (families != null && !families.isEmpty()) {
                    if (families.get(0).getType() == 1) {
                        flag = true;
                    }
                    for (FamilyMemberInfo info : members) {
                        String cause = "ID =" + info.getUserId();
                        List<User> users = getDbManager().query(User.class, false, cause, null, null, null, null);
                        if (users != null && !users.isEmpty()) {
                            info.setUserInfo(users.get(0));
                            if (!flag) {
                                UserSession.CurrentFamilyCache.putCurrentMember(info);
                            }
                        }
                    }
                    if (flag) {
                        UserSession.CurrentFamilyCache.putFamilyMembers(familyId, members);
                    }
                }
            } else {
                resBean.setState(-5);
            }
        } catch (Exception ex) {
            Logger.logError(this, ex.getMessage());
        }
        return resBean;
    }

    public void getFamilyMembersSave(ResponseBean<?> dataBean) {
        if (dataBean.getState() == 0) {
            List<FamilyMemberInfo> list = (List<FamilyMemberInfo>) dataBean.getData();
            if (list == null || list.isEmpty())
                return;
            // Every member in the list is taken to share the first member's family ID.
            int familyId = list.get(0).getFamilyID();
            try {
                // The pattern removes the user and member rows whose UUID begins with the family
                // ID and a bar, e.g. '12|%' for family 12, before the new list is written.
                String condition = "UUID like '" + familyId + "|%'";
                deleteByKey(User.class, condition);
                deleteByKey(FamilyMemberInfo.class, condition);
            } catch (Exception e) {
                Logger.logError(this, e.getMessage());
            }
            try {
                boolean flag = false;
                if (UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
                    // Members of the current family go into the current-member cache one by one.
                    // Members of any other family are gathered and cached as one list under the
                    // family ID.
                    flag = (UserSession.CurrentFamilyCache.getCurrentFamily().getID() == familyId);
                }
                List<FamilyMemberInfo> members = new ArrayList<>();
                for (FamilyMemberInfo fm : list) {
                    fm.initUUID();
                    User user = fm.getUserInfo();
                    // The user is tagged with the member's family ID before it is saved. Both rows
                    // are saved with saveNoReplace, keyed on UUID.
                    user.setFamilyId(fm.getFamilyID());
                    String sqlcondition = "UUID='" + fm.getUUID() + "'";
                    saveNoReplace(fm, sqlcondition);
                    String userCondition = "UUID='" + user.getUUID() + "'";
                    saveNoReplace(user, userCondition);
                    if (flag) {
                        UserSession.CurrentFamilyCache.putCurrentMember(fm);
                    } else {
                        members.add(fm);
                    }
                }
                if (!flag) {
                    UserSession.CurrentFamilyCache.putFamilyMembers(familyId, members);
                }
            } catch (Exception ex) {
                Logger.logError(this, ex.getMessage());
            }
        }
    }

    /**
     * Tables that do not exist yet are skipped and failures are only logged, so callers can clear
     * tables without checking first.
     */
    private void deleteWhere(Class<?> clazz, String sql) {
        try {
            if (getDbManager().tableExists(clazz)) {
                getDbManager().delete(clazz, sql);
            }
        } catch (Exception ex) {
            Logger.logException(this, ex);
        }
    }

    /**
     * Removes every stored user, family, member, location and diary-related row.
     */
    private void releaseDbManager() {
        deleteWhere(User.class, "ID>0");
        deleteWhere(Family.class, "ID>0");
        deleteWhere(FamilyMemberInfo.class, "FamilyID>0");
        deleteWhere(Location.class, "ID>0");
        clearDiaryData();

    }

    private void clearDiaryData() {
        deleteWhere(DiaryComment.class, "ID>0");
        deleteWhere(DiaryInfo.class, "ID>0");
        deleteWhere(FamilyDateView.class, "ID>0");
        deleteWhere(SelectedPicsView.class, "ID>0");
        deleteWhere(PhotoView.class, "ID>0");
    }

    @Override
    public T parseResponse(ResponseBean<?> dataBean, ApiRequest object) {
        return null;
    }

    /**
     * The preferences file is named after the user's ID, so each user keeps their own chat ID. A
     * missing key sets the chat ID to null.
     */
    private void loadChatId(User user) {
        SharedPreferences preference = CHApplication.getInstance()
                .getSharedPreferences(String.valueOf(user.getID()),
                        Context.MODE_PRIVATE);
        String chatId = preference.getString(chatIdKey, null);
        user.setChatID(chatId);
    }

    private void saveChatId(User user) {
        SharedPreferences preference = CHApplication.getInstance()
                .getSharedPreferences(String.valueOf(user.getID()),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(chatIdKey, user.getChatID());
        // apply writes the change to disk asynchronously, so this method returns before the write
        // finishes.
        editor.apply();
    }
}
