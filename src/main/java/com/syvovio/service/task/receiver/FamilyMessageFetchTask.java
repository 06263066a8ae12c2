/*
 * Pulls up to 100 offline messages of the listed types for one id and turns those newer than the
 * current user's timestamp into family and member refreshes, plus a list of android Message tips.
 * doInBackground fetches the messages, then processMessages sorts each one into a per-family entry
 * (adds), a single-member sync (members) or a life-range key (lists). It then calls
 * notifyFamilyChange, syncFamilyMembers and syncFamilyMember against the family API. The messages
 * and lists fields are shared across these methods: they are cleared at the start of each run and
 * collect its output, so overlapping runs on one instance would mix results.
 */
package com.syvovio.service.task.receiver;

import android.os.Message;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.async.OfflineMessageApi;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageContent;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.syvovio.CHApplication;
import com.syvovio.task.BackgroundTask;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.channel.StatsHelper;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FamilyMessageFetchTask extends
            BackgroundTask<Long, Integer, ResponseBean<List<Message>>> {
    private OfflineMessageApi offlineMessageServer;
    /**
     * Output of a run: tip Messages built by addMessage, returned as the result data.
     */
    private List<Message>   messages = new ArrayList<Message>();
    /**
     * Keys of the form "familyId,type" from buildKey for changes outside the current family, sent
     * as the obj of one life_range Message.
     */
    private HashSet<String> lists = new HashSet<String>();
    private final String    separator = ",";
    // Offline message types requested from the server
    private final int       messageTypes[] = {
            101,
            103,
            104,
            105,
            106,
            150,
            109,
            2080,
            2081,
            2082,
            2083,
            2085,
            2084,
            2086
        };
    /**
     * Stored on per-family entries via setHavePage: stateNone marks families hit by types 2084,
     * 2082, 105 or 109, and like stateMember it blocks later member-state updates for that family.
     */
    private final int       stateNone = -1;
    /**
     * stateMember puts the family into both the family-info refresh and the full member-list sync.
     */
    private final int       stateMember = 10;
    /**
     * stateNormal only refreshes family info.
     */
    private final int       stateNormal = 20;
    /**
     * stateSpecial never enters the per-family map; that member is synced on its own through
     * syncFamilyMember.
     */
    private final int       stateSpecial = 21;

    private FamilyApi       familyServer;
    /**
     * Its inherited save methods store the fetched family and member data; parseResponse only
     * delegates to saveResult.
     */
    private FamilySaveHandler<String> familyCallback = new FamilySaveHandler() {
        @Override
        public Object parseResponse(
            ResponseBean arg1,
            ApiRequest arg2) {
            return saveResult(arg1, arg2);
        }

        @Override
        public void onError(
            HttpRequestException arg1,
            ApiRequest arg2) {
        }

        public String saveResult(
            ResponseBean<?> arg1,
            ApiRequest arg2) {
            return null;
        }
    };

    public FamilyMessageFetchTask() {
        // Both API clients come from the shared factory, looked up by server type.
        offlineMessageServer = (OfflineMessageApi) ApiClientFactory.getInstance()
                                               .getServer(ServerType.CHCARE_OFFLINEMESSAGE_SERVER);
        familyServer = (FamilyApi) ApiClientFactory.getInstance()
                                       .getServer(ServerType.CHCARE_FAMILY_SERVER);
    }

    @Override
    protected ResponseBean<List<Message>> doInBackground(Long... params) {
        ResponseBean<List<Message>> result = new ResponseBean<List<Message>>();

        try {
            messages.clear();
            lists.clear();

            // Called with the caller's first id, -1L, a page size of 100, the type filter and 0;
            // this local shadows the field, so the data set below is the field list.
            ResponseBean messages =
                offlineMessageServer.fetchMessages(params[0], -1L, 100, messageTypes, 0);

            // A null response leaves the result state unset but still returns the empty list; an
            // HttpRequestException leaves both unset.
            if (messages != null) {
                if (messages.getState() == 0 && messages.getData() != null) {
                    processMessages((List<?>) messages.getData());
                }

                result.setState(messages.getState());
            }

            result.setData(this.messages);
        } catch (HttpRequestException e) {
            e.printStackTrace();
        }

        return result;
    }

    private void processMessages(List<?> msgs) {
        if ((msgs == null) || msgs.isEmpty()) {
            return;
        }

        // Only messages stamped at or after this user timestamp are handled.
        final long timeMark =
            UserSession.CurrentFamilyCache.getCurrentUser().getTimestamp();
        final HashMap<String, OfflineMessageBean<?>> adds =
            new HashMap<String, OfflineMessageBean<?>>();
        final HashMap<String, FamilyMemberInfo> members =
            new HashMap<String, FamilyMemberInfo>();
        @SuppressWarnings("unchecked")
        List<OfflineMessageBean<?>> queries =
            (List<OfflineMessageBean<?>>) msgs;
        OfflineMessageBean<?> one;
        int familyTypeChanged = -1;

        for (int i = 0; i < queries.size(); ++i) {
            one = queries.get(i);

            if (one == null || one.getRouterType() == null) {
                continue;
            }

            // The loop breaks at the first older message, so anything after it in list order is
            // ignored even if newer.
            if (one.getTimeStamp() >= timeMark) {
                // New message
                if (one.getType() == 2086) {
                    // Type 2086 only yields a life-range key from the receiver id, with no family
                    // lookup.
                    lists.add(buildKey(one.getRID(), one
                        .getType()));
                    continue;
                }

                // Create new FamilyMemberInfo object
                FamilyMemberInfo mi = this.toMemberInfo(one);
                // Check bean's FamilyID field
                int id = mi.getFamilyID();
                String key = String.valueOf(id);

                // Messages that resolve to no family id of 1 or more are dropped.
                if (id < 1) {
                    continue;
                }

                int msgType = one.getType();

                // Some operation for statistics
                if (msgType == 2084
                        || msgType == 2082
                        || msgType == 105
                        || msgType == 109) {
                    // Only 105 and 109 produce a stats event; 2082 and 2084 share the family
                    // handling below without one.
                    String event = null;
                    String value = "unknown";

                    switch (msgType) {
                    case 105:
                        event = "exitFamily";
                        value = "kick";
                        break;

                    case 109:
                        event = "exitFamily";
                        value = "dismiss";
                        break;

                    default:
                        break;
                    }

                    if (event != null) {
                        StatsHelper.trackEventWithValue(CHApplication.getInstance(), event, value);
                    }
                    
                    // A cached family's own timestamp replaces the user timestamp as cutoff, so a
                    // message older than that family's last update is not acted on.
                    long itemTimeMark = timeMark;
                    Family notifyFamily = UserSession.CurrentFamilyCache.getFamilyById(id);

                    if (notifyFamily != null) {
                        itemTimeMark = notifyFamily.getTimestamp();
                    }

                    if (one.getTimeStamp() > itemTimeMark) {
                        // The first qualifying message per family in list order wins; later ones
                        // for the same family are ignored.
                        if (!adds.containsKey(key)) {
                            one.setHavePage(stateNone);
                            adds.put(key, one);
                            
                            // Records the message type only when the cached family has type 0;
                            // notifyFamilyChange uses it to pick the kicked or dismissed tip, and
                            // a later family overwrites it.
                            if (notifyFamily != null
                                    && notifyFamily.getType() == 0) {
                                familyTypeChanged = one.getType();
                            }
                        }
                    }

                    continue;
                }

                // Membership types (101–199, 2080–2085) update the family entry unless a stateNone
                // or stateMember entry already holds it; -100 means no entry yet.
                if ((one.getType() > 100 && one.getType() < 200)
                    || (one.getType() >= 2080 && one.getType() <= 2085)) {
                    OfflineMessageBean<?> item = adds.get(String.valueOf(id));
                    Integer haveState = (item == null ? -100 : item
                        .getHavePage());

                    if (haveState == stateNone || haveState == stateMember) {
                        continue;
                    }

                    mi = this.updateMemberState(one, mi);

                    // Special states go to the member map keyed by UUID, so repeats for one member
                    // collapse; other states overwrite the family entry, e.g. a stateNormal entry
                    // replaced by a stateMember one.
                    if (mi.getMemberState() == stateSpecial) {
                        members.put(mi.getUUID(), mi);
                    } else {
                        one.setHavePage(mi.getMemberState());
                        adds.put(key, one);
                    }
                }
            } else {
                break;
            }
        }

        OfflineMessageBean<?> item;
        Family family = UserSession.CurrentFamilyCache.getCurrentFamily();
        // Read before any refresh so notifyFamilyChange can compare the current family before and
        // after; -1 means none.
        int currentId = (family == null ? -1 : family.getID());
        String list = "";
        String list2 = "";
        int id;

        for (Map.Entry<String, OfflineMessageBean<?>> entry : adds
                .entrySet()) {
            item = entry.getValue();

            Integer state = item.getHavePage();
            id = Integer.valueOf(entry.getKey());

            // Builds strings like ",12,34"; substring(1) later strips the leading separator to
            // "12,34".
            if (state == stateMember || state == stateNormal || state == stateNone) {
                list += separator + id;
            }

            if (state == stateMember) {
                list2 += separator + id;
            }

            // Changes to families other than the current one also become life-range keys.
            if (currentId != id) {
                lists.add(buildKey(id, item.getType()));
            }
        }

        // With families to refresh, the life-range message is emitted inside notifyFamilyChange
        // after the family tip; otherwise it is emitted here.
        if (list.length() > 0) {
            this.notifyFamilyChange(list.substring(1), lists, familyTypeChanged, currentId);
        } else if (!lists.isEmpty()) {
            addMessage(R.string.life_range, 0,
                lists);
        }

        // Full member lists are synced only for stateMember families.
        if (list2.length() > 0) {
            this.syncFamilyMembers(list2.substring(1));
        }

        // 同步用户操作
        for (Map.Entry<String, FamilyMemberInfo> entry : members
                .entrySet()) {
            this.syncFamilyMember(entry.getValue());
        }
    }

    /**
     * E.g. buildKey(12, 105) gives "12,105".
     */
    private String buildKey(int id, int type) {
        return String.valueOf(id) + separator + type;
    }

    /**
     * Maps a membership type to the sync it needs; unlisted types leave the state untouched, and
     * an exception is logged with the info returned as is.
     */
    private FamilyMemberInfo updateMemberState(
        OfflineMessageBean<?> bean,
        FamilyMemberInfo fmi) {
        try {
            switch (bean.getType()) {
            case 101:
            case 103:
                // 101 and 103 need the full member list only when the user has no current family,
                // otherwise a single-member sync.
                if (UserSession.CurrentFamilyCache.getCurrentFamily() == null) {
                    fmi.setMemberState(stateMember);
                } else {
                    fmi.setMemberState(stateSpecial);
                }
                break;

            case 104:
            case 106:
                fmi.setMemberState(stateSpecial);
                break;

            case 150:
            case 2085:
                fmi.setMemberState(stateNormal);
                break;

            case 2080:
                fmi.setMemberState(stateMember);
                break;

            case 2081:
            case 2083:
                fmi.setMemberState(stateSpecial);
                break;

            default:
                break;
            }
        } catch (Exception ex) {
            Logger.logError(this, ex.getMessage());
        }

        return fmi;
    }

    /**
     * Takes user and family ids from the sender id, receiver id or content depending on type; a
     * Family payload yields only its ID, and any other payload leaves the info as constructed.
     */
    private FamilyMemberInfo toMemberInfo(OfflineMessageBean<?> bean) {
        FamilyMemberInfo fmi = new FamilyMemberInfo();

        if (OfflineMessageContent.class.isInstance(bean.getVal())) {
            OfflineMessageContent ofc =
                (OfflineMessageContent) bean.getVal();
            int msgType = bean.getType();
            int userId = 0;
            int familyId = 0;

            switch (msgType) {
            case 100:
                userId = bean.getSUID();
                familyId = ofc.getFamilyID();
                break;

            case 101:
                familyId = bean.getRID();
                break;

            case 102:
                userId = bean.getRID();
                familyId = ofc.getFamilyID();
                break;

            case 103:
            case 104:
                userId = bean.getSUID();
                familyId = bean.getRID();
                break;

            case 105:
                familyId = ofc.getFamilyID();
                userId = bean.getRID();
                break;

            case 106:
                userId = ofc.getUserID();
                familyId = bean.getRID();
                break;

            case 107:
                userId = bean.getSUID();
                break;

            case 108:
                userId = bean.getRID();
                break;

            case 109:
                userId = 0;
                break;

            // Unlisted types, including the 2080s, read both ids from the content.
            default:
                userId = ofc.getUserID();
                familyId = ofc.getFamilyID();
                break;
            }

            fmi.setUserId(userId);
            fmi.setFamilyID(familyId);
        } else if (Family.class.isInstance(bean.getVal())) {
            Family family = (Family) bean.getVal();
            fmi.setFamilyID(family.getID());
        }

        return fmi;
    }

    /**
     * Fetches one member and stores it via the save handler; failures are printed and ignored, so
     * later members still sync.
     */
    private void syncFamilyMember(FamilyMemberInfo fmi) {
        try {
            ResponseBean newMember =
                familyServer.getMemberInfo(fmi.getFamilyID(), fmi.getUserId());
            this.familyCallback.saveMemberInfo(newMember, fmi.getFamilyID(),
                fmi.getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the listed families, then derives at most one family tip by comparing currentId,
     * taken before the refresh, with the current family after saving.
     */
    private void notifyFamilyChange(String familyList, HashSet<String> hs, int familyTypeChanged, int currentId) {
        try {
            ResponseBean newFamilies =
                familyServer.getFamilyInfos(familyList);
            familyCallback.getMultiFamilyInfoSave(newFamilies);
            int tip = -1;
            
            // Separators around both sides in the last branch avoid partial matches: ",12,345,"
            // does not contain ",34,".
            if (currentId > 0 && UserSession.CurrentFamilyCache.getCurrentFamily() == null) {
                // Current family is no longer available
                if (familyTypeChanged == 105) {
                    // Be kicked out
                    tip = R.string.delete_by_host;
                } else if (familyTypeChanged == 109) {
                    // Family be dismissed
                    tip = R.string.family_dismiss;
                }
            } else if (currentId < 1 && UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
                // User join family
                tip = R.string.join_family;
            } else if (currentId > 0
                    && (separator + familyList + separator).contains(separator + currentId + separator)) {
                // Current family be updated
                tip = R.string.update_family_info;
            }

            if (tip > -1) {
                addMessage(R.string.family, tip, null);
            }

            // Other operation
            if (!hs.isEmpty()) {
                this.addMessage(R.string.life_range, 0, hs);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // The life-range tip is still emitted when the family refresh fails.
            if (!hs.isEmpty()) {
                this.addMessage(R.string.life_range, 0, hs);
            }
        }
    }

    /**
     * Fetches the members of all listed families in one call; errors are printed and dropped.
     */
    private void syncFamilyMembers(String members) {
        try {
            ResponseBean newMember =
                familyServer.getFamilyMembers(members);
            familyCallback.getMultiFamilyMemberSave(newMember);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * what carries the title string resource, arg1 the tip resource or 0, and obj the key set when
     * given.
     */
    private void addMessage(int tipKey, int tipValue, Object obj) {
        Message bm = new Message();
        bm.what = tipKey;
        bm.arg1 = tipValue;

        if (obj != null) {
            bm.obj = obj;
        }

        messages.add(bm);
    }
}
