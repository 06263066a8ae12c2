/*
 * Process-wide session cache kept in static fields of the nested class, with no locking. Members
 * live in two places: currentMembers is keyed by UUID, and familyMembers holds one list per family
 * id string. getMemberInfo checks the map first and then scans the family's list. clear() resets
 * every field, leaving an empty session with a fresh UserAppConfig.
 */
package com.syvovio.common.database.session;

import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.bean.UserAppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 当前会话：登录的用户、他的设置、他所在的家庭（以家庭ID的字符串为键）、
 * 各家庭的成员列表，以及按 UUID（家庭ID|用户ID）索引的全部成员。
 */
public class UserSession {

	public static class CurrentFamilyCache {
		private static User currentUser;
		private static Family currentFamily;
		private static UserAppConfig appConfig = new UserAppConfig();
		/**
		 * Linked, so iteration follows insertion order.
		 */
		private static final Map<String, Family> families = new LinkedHashMap<String, Family>();
		private static final Map<String, List<FamilyMemberInfo>> familyMembers = new HashMap<String, List<FamilyMemberInfo>>();
		/**
		 * Lookups build the key as familyId + "|" + userId, so member UUIDs must use that form to
		 * be found.
		 */
		private static final Map<String, FamilyMemberInfo> currentMembers = new HashMap<String, FamilyMemberInfo>();
		private static int cartCount;

		public static User getCurrentUser() {
			return currentUser;
		}

		public static void setCurrentUser(User user) {
			currentUser = user;
		}

		/**
		 * 当前家庭的创建者；不在成员中时为当前用户。
		 */
		public static User getOwner() {
			// Falls back to currentUser when no family is current, the creator has no member
			// entry, or that entry has no user info.
			FamilyMemberInfo owner = currentFamily == null ? null : getMemberInfo(currentFamily.getID(), currentFamily.getCreatorID());
			return owner == null || owner.getUserInfo() == null ? currentUser : owner.getUserInfo();
		}

		public static Family getCurrentFamily() {
			return currentFamily;
		}

		public static void setCurrentFamily(Family family) {
			currentFamily = family;
		}

		public static UserAppConfig getAppConfig() {
			return appConfig;
		}

		public static void setAppConfig(UserAppConfig config) {
			appConfig = config;
		}

		public static Map<String, Family> getFamilies() {
			return families;
		}

		public static Family getFamilyById(int familyId) {
			return families.get(String.valueOf(familyId));
		}

		public static void putFamily(int familyId, Family family) {
			families.put(String.valueOf(familyId), family);
		}

		/**
		 * 返回该家庭原先是否在会话中。
		 */
		public static boolean removeFamily(int familyId) {
			// Entries for this family in currentMembers stay in place.
			familyMembers.remove(String.valueOf(familyId));
			return families.remove(String.valueOf(familyId)) != null;
		}

		public static List<FamilyMemberInfo> getFamilyMembers(String familyId) {
			return familyMembers.get(familyId);
		}

		/**
		 * 当前家庭的成员，以 UUID 为键。
		 */
		public static Map<String, FamilyMemberInfo> getFamilyMembers() {
			// A new map on each call, holding only entries whose family id equals the current
			// family's; it is empty when no family is current.
			Map<String, FamilyMemberInfo> members = new LinkedHashMap<String, FamilyMemberInfo>();
			for (FamilyMemberInfo member : currentMembers.values()) {
				if (currentFamily != null && member.getFamilyID() == currentFamily.getID()) {
					members.put(member.getUUID(), member);
				}
			}
			return members;
		}

		public static void putFamilyMembers(int familyId, List<FamilyMemberInfo> members) {
			familyMembers.put(String.valueOf(familyId), members);
		}

		/**
		 * Returns the live map, so changes affect the session.
		 */
		public static Map<String, FamilyMemberInfo> getCurrentMembers() {
			return currentMembers;
		}

		public static void putCurrentMember(FamilyMemberInfo member) {
			currentMembers.put(member.getUUID(), member);
		}

		public static FamilyMemberInfo getMemberInfo(int familyId, int userId) {
			// Example: family 5 and user 42 look up "5|42". If that is absent, the loop scans
			// family "5"'s list for user 42 and stops at the first match.
			FamilyMemberInfo member = currentMembers.get(familyId + "|" + userId);
			// 其他家庭（生活圈）的成员在各家庭的成员列表里
			List<FamilyMemberInfo> members = familyMembers.get(String.valueOf(familyId));
			for (int i = 0; member == null && members != null && i < members.size(); i++) {
				if (members.get(i).getUserId() == userId) {
					member = members.get(i);
				}
			}
			return member;
		}

		/**
		 * 当前家庭中该用户（用户ID的字符串）的成员信息。
		 */
		public static FamilyMemberInfo getMemberInfo(String userId) {
			// Throws NumberFormatException when userId is not a decimal integer.
			return currentFamily == null ? null : getMemberInfo(currentFamily.getID(), Integer.parseInt(userId));
		}

		/**
		 * 从各家庭的成员中去掉该用户。
		 */
		public static void removeUser(int userId) {
			// Removing through the iterator keeps the loop valid while the map shrinks.
			for (Iterator<FamilyMemberInfo> it = currentMembers.values().iterator(); it.hasNext(); ) {
				if (it.next().getUserId() == userId) {
					it.remove();
				}
			}
			for (List<FamilyMemberInfo> members : familyMembers.values()) {
				// Iterates over a copy, so removing from the live list does not disturb the loop.
				for (FamilyMemberInfo member : new ArrayList<FamilyMemberInfo>(members)) {
					if (member.getUserId() == userId) {
						members.remove(member);
					}
				}
			}
		}

		/**
		 * 商城购物车里的商品件数：购物车页读到后写入，商品详情加入购物车时加一，商城页的角标读它。
		 */
		public static int getCartCount() {
			return cartCount;
		}

		public static void setCartCount(int count) {
			cartCount = count;
		}

		/**
		 * 清空会话（退出登录、重新登录前）。
		 */
		public static void clear() {
			currentUser = null;
			currentFamily = null;
			appConfig = new UserAppConfig();
			families.clear();
			familyMembers.clear();
			currentMembers.clear();
			cartCount = 0;
		}
	}
}
