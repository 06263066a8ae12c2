/*
 * Implements the family calls declared in FamilyApi, each as one send to a path under Family or
 * FamilyDate. Reads use query parameters (fid, uid, ids) and one of the Type constants to read
 * Data. Writes send either the passed view object or a key/value map built by form as the JSON
 * body. Calls whose Data is not needed are parsed with the raw ResponseBean class, so their Data
 * stays in Gson's generic form.
 */
package cn.syvovio.chcare.core.webapi;

import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyDateView;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 家庭接口的 HTTP 实现（路径在 Family/ 和 FamilyDate 下）。
 */
public class FamilyHttpApi extends FamilyApi {
	/**
	 * These are the Data types per call: one family, a family list, a member list, members keyed
	 * by family ID, family dates, and the Integer ID of a new date.
	 */
	private static final Type FAMILY = new TypeToken<ResponseBean<Family>>() {
	}.getType();
	private static final Type FAMILIES = new TypeToken<ResponseBean<List<Family>>>() {
	}.getType();
	private static final Type MEMBERS = new TypeToken<ResponseBean<List<FamilyMemberInfo>>>() {
	}.getType();
	private static final Type MEMBER_MAP = new TypeToken<ResponseBean<Map<String, List<FamilyMemberInfo>>>>() {
	}.getType();
	private static final Type DATES = new TypeToken<ResponseBean<List<FamilyDateView>>>() {
	}.getType();
	private static final Type ID = new TypeToken<ResponseBean<Integer>>() {
	}.getType();

	@Override
	public ResponseBean<?> saveFamily(Family family) throws HttpRequestException {
		return send("POST", "Family", family, FAMILY);
	}

	@Override
	public ResponseBean<?> getFamilyInfo() throws HttpRequestException {
		return send("GET", "Family", null, FAMILIES);
	}

	@Override
	public ResponseBean<?> getFamilyMembers(int familyId) throws HttpRequestException {
		return send("GET", "Family/Members?fid=" + familyId, null, MEMBERS);
	}

	@Override
	public ResponseBean<?> searchFamilies(String key, int skip, int count) throws HttpRequestException {
		try {
			// The key is URL-encoded because it is free text; skip and count page through the
			// results.
			return send("GET", "Family/Search?key=" + URLEncoder.encode(key, "UTF-8") + "&skip=" + skip + "&count=" + count, null, FAMILIES);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public ResponseBean<?> join(int familyId, String relation, String remark) throws HttpRequestException {
		// Sent as the JSON body {FamilyID, Relation, Remark}. The key order in the body follows
		// HashMap iteration and is not fixed.
		return send("POST", "Family/Join", form("FamilyID", familyId, "Relation", relation, "Remark", remark), ResponseBean.class);
	}

	@Override
	public ResponseBean<?> invite(int familyId, byte type, String userName, String remark, String relation) throws HttpRequestException {
		// type is a byte, and Gson writes it as a JSON number.
		return send("POST", "Family/Invite", form("FamilyID", familyId, "Type", type, "UserName", userName, "Remark", remark,
				"Relation", relation), ResponseBean.class);
	}

	@Override
	public ResponseBean<?> joinFamily(int familyId, int userId, String memberName, boolean agree, String relation) throws HttpRequestException {
		// Agree is sent as a JSON boolean.
		return send("POST", "Family/Join/Answer", form("FamilyID", familyId, "UserId", userId, "MemberName", memberName, "Agree", agree,
				"Relation", relation), ResponseBean.class);
	}

	@Override
	public ResponseBean<?> quitFamily(int userId, int familyId) throws HttpRequestException {
		// The parameters arrive as userId then familyId, but both go in as named keys, so their
		// order in the body does not matter.
		return send("POST", "Family/Quit", form("FamilyID", familyId, "UserId", userId), ResponseBean.class);
	}

	@Override
	public ResponseBean<?> deletePhoto(int familyId) throws HttpRequestException {
		return send("DELETE", "Family/Photo?fid=" + familyId, null, ResponseBean.class);
	}

	@Override
	public ResponseBean<?> updateFamilyInfo(Family family) throws HttpRequestException {
		return send("PUT", "Family", family, ResponseBean.class);
	}

	@Override
	public ResponseBean<?> removeMember(int userId, int familyId) throws HttpRequestException {
		return send("DELETE", "Family/Member?fid=" + familyId + "&uid=" + userId, null, ResponseBean.class);
	}

	@Override
	public ResponseBean<?> updateMemberRemark(int familyId, int userId, String memberName) throws HttpRequestException {
		return send("PUT", "Family/Member", form("FamilyID", familyId, "UserId", userId, "MemberName", memberName), ResponseBean.class);
	}

	@Override
	public ResponseBean<?> modifyRelation(int familyId, int userId, String relation) throws HttpRequestException {
		return send("PUT", "Family/Member/Relation", form("FamilyID", familyId, "UserId", userId, "Relation", relation), ResponseBean.class);
	}

	@Override
	public ResponseBean<?> getFamilyInfos(String familyIds) throws HttpRequestException {
		// familyIds goes into the query unchanged, for example "3,7". loadFamilyAsync passes a
		// single ID such as "3".
		return send("GET", "Family/Multi?ids=" + familyIds, null, FAMILIES);
	}

	@Override
	public ResponseBean<?> getFamilyMembers(String familyIds) throws HttpRequestException {
		// MEMBER_MAP reads Data as a map from family ID strings to member lists.
		return send("GET", "Family/Members/Multi?ids=" + familyIds, null, MEMBER_MAP);
	}

	@Override
	public ResponseBean<?> getMemberInfo(int familyId, int userId) throws HttpRequestException {
		// Data is read as a list, not a single member, so an absent member comes back as an empty
		// list.
		return send("GET", "Family/Member?fid=" + familyId + "&uid=" + userId, null, MEMBERS);
	}

	@Override
	public ResponseBean<?> getFamilyDates(int familyId) throws HttpRequestException {
		return send("GET", "FamilyDate?fid=" + familyId, null, DATES);
	}

	@Override
	public ResponseBean<?> addFamilyDate(FamilyDateView view) throws HttpRequestException {
		// ID reads the Integer that is returned for the new date.
		return send("POST", "FamilyDate", view, ID);
	}

	@Override
	public ResponseBean<?> updateFamilyDate(FamilyDateView view) throws HttpRequestException {
		return send("PUT", "FamilyDate", view, ResponseBean.class);
	}

	@Override
	public ResponseBean<?> deleteFamilyDate(int id) throws HttpRequestException {
		return send("DELETE", "FamilyDate?id=" + id, null, ResponseBean.class);
	}

	/**
	 * Takes alternating String keys and values. An odd count makes pairs[i + 1] throw
	 * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
	 */
	private static Map<String, Object> form(Object... pairs) {
		Map<String, Object> form = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			form.put((String) pairs[i], pairs[i + 1]);
		}
		return form;
	}
}
