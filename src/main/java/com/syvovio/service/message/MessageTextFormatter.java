/*
 * Builds display text for offline messages: a sender name, a group title and an avatar URL. Each
 * public method reads the message's router type and numeric type code. getGroupTitle hands family
 * and circle messages to getFamilyNotice, and getAvatarUrl maps the code to a user id through
 * getUserId. The Resources taken from the constructor's Context supply the localized prefixes.
 */
package com.syvovio.service.message;

import android.content.Context;
import android.content.res.Resources;

import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageContent;
import cn.syvovio.chcare.message.MessageType;

import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;

public class MessageTextFormatter {

	private Resources resources;

	public MessageTextFormatter(Context context) {
		this.resources = context.getResources();
	}

	public String getSenderName(OfflineMessageBean<?> msg) {
		String senderName = "";
		String msgType = msg.getRouterType();
		if (MessageType.FAMILY_MEMBER_SERVICE_ROUTER.getValue().equals(msgType) 
				|| MessageType.CIRCLE_SERVICE_ROUTER.getValue().equals(msgType)) {
			// For these two router types the payload is cast to OfflineMessageContent, and any
			// other payload class throws ClassCastException here.
			OfflineMessageContent content = (OfflineMessageContent) msg.getVal();
			int msgCode = msg.getType();
			// Codes 109 and 2084 take the family name; getFamilyNotice turns these same codes into
			// the dismissal string. Every other code takes the nickname.
			if (msgCode == 109 || msgCode == 2084) {
				senderName = content.getFamilyName();
			} else {
				senderName = content.getNickName();
			}
		} else if (MessageType.FAMILY_DIARY_SERVICE_ROUTER.getValue().equals(msgType) 
				&& msg.getType() == 222) {
			// Diary messages with code 222 look the sender up in the current family cache by id.
			// If no member is found, the numeric id itself is shown, e.g. 57 gives "57".
			FamilyMemberInfo member = UserSession.CurrentFamilyCache.getMemberInfo(String.valueOf(msg.getSUID()));
			senderName = (member != null ? member.getMemberName() : String.valueOf(msg.getSUID()));
		}

		// Any other router type, or a diary message with another code, yields an empty string.
		return senderName;
	}

	public String getGroupTitle(OfflineMessageBean<?> msg) {
		String title = "";
		String msgType = msg.getRouterType();
		if (MessageType.FAMILY_MEMBER_SERVICE_ROUTER.getValue().equals(msgType) 
				|| MessageType.CIRCLE_SERVICE_ROUTER.getValue().equals(msgType)) {
			title = getFamilyNotice(msg);
		}
		return title;
	}

	public String getAvatarUrl(OfflineMessageBean<?> msg) {
		int userId = getUserId(msg);
        // A user id of 0 means no avatar, so null is returned instead of a URL.
        return userId != 0 ? BitmapUtils.buildUrl("userAvatar?", userId, false) : null;
	}

	/**
	 * Appends the family name to a localized prefix chosen by code. Codes 2080 to 2084 share text
	 * with 103 to 106 and 109, e.g. 2083 and 104 both give has_quit plus the name. Codes 109 and
	 * 2084 append nothing, and unlisted codes give an empty string.
	 */
	private String getFamilyNotice(OfflineMessageBean<?> msg) {
		String notice = "";
		OfflineMessageContent content = (OfflineMessageContent) msg.getVal();
		String familyName = content.getFamilyName();
		int msgCode = msg.getType();

		switch (msgCode) {
		case 100:
			notice = resources.getString(R.string.apply_join) + familyName;
			break;
		case 101:
			notice = resources.getString(R.string.joined) + familyName;
			break;
		case 102:
			notice = resources.getString(R.string.invite_you_join) + familyName;
			break;
		case 103:
		case 2080:
			notice = resources.getString(R.string.joined) + familyName;
			break;
		case 104:
		case 2083:
			notice = resources.getString(R.string.has_quit) + familyName;
			break;
		case 105:
		case 2082:
			notice = resources.getString(R.string.you_has_been_deleted) + familyName;
			break;
		case 106:
		case 2081:
			notice = resources.getString(R.string.has_been_deleted) + familyName;
			break;
		case 107:
			notice = resources.getString(R.string.reject_join) + familyName;
			break;
		case 108:
			notice = resources.getString(R.string.reject_you_join) + familyName;
			break;
		case 109:
		case 2084:
			notice = resources.getString(R.string.family_has_been_dismissed);
			break;
		}
		return notice;
	}

	/**
	 * Codes 101 and 106 take the user id from the payload, and 105 takes the logged-in user's id.
	 * The other listed codes take the sender id. All others, including 109 and 2080 to 2084,
	 * return 0, which getAvatarUrl treats as no avatar.
	 */
	private int getUserId(OfflineMessageBean<?> msg) {
		int userId = 0;
		int msgCode = msg.getType();

		switch (msgCode) {
		case 100:
			userId = msg.getSUID();
			break;
		case 101:
			userId = ((OfflineMessageContent) msg.getVal()).getUserID();
			break;
		case 102:
			userId = msg.getSUID();
			break;
		case 103:
			userId = msg.getSUID();
			break;
		case 104:
			userId = msg.getSUID();
			break;
		case 105:
			userId = UserSession.CurrentFamilyCache.getCurrentUser().getID();
			break;
		case 106:
			userId = ((OfflineMessageContent) msg.getVal()).getUserID();
			break;
		case 107:
			userId = msg.getSUID();
			break;
		case 108:
			userId = msg.getSUID();
			break;
		case 222:
			userId = msg.getSUID();
			break;
		}
		return userId;
	}
}
