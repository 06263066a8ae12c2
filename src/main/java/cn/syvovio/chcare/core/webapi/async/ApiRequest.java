package cn.syvovio.chcare.core.webapi.async;

/**
 * 接口调用的标识。getMethodName() 是去掉 "WebApi_"、所属模块和 "_Service" 后的方法名，
 * 如 WebApi_Account_new_login_Service 为 new_login：ResponseHandler 据此找本地保存方法 new_loginSave。
 */
public enum ApiRequest {
	WebApi_Account_bindThirdLogin_Service,
	WebApi_Account_doRegister_Service,
	WebApi_Account_donateGoldCoin_Service,
	WebApi_Account_getBindThirdLogin_Service,
	WebApi_Account_isSignIn_Service,
	WebApi_Account_logout_Service,
	WebApi_Account_new_login_Service,
	WebApi_Account_registerStage1_Service,
	WebApi_Account_registerStage2_Service,
	WebApi_Account_registerStage3_Service,
	WebApi_Account_registerStage4_Service,
	WebApi_Account_registerStage5_Service,
	WebApi_Account_searchUserInfo_Service,
	WebApi_Account_searchUsers_Service,
	WebApi_Account_setNewPassword_Service,
	WebApi_Account_sms_login_Service,
	WebApi_Account_third_login_Service,
	WebApi_Account_unbindThirdLogin_Service,
	WebApi_Account_updateNewPassword_Service,
	WebApi_Account_updateUserInfo_Service,
	WebApi_Account_userTreasure_Service,
	WebApi_AppManager_DoMallHttpRequest_Service,
	WebApi_AppManager_DoSupport_Service,
	WebApi_AppManager_UploadFile_Service,
	WebApi_AppManager_putFeedback_Service,
	WebApi_getAppLastVersionInfo_putFeedback_Service,
	WebApi_PhotoWall_getFamilySelectPhotos_Service,
	WebApi_FPhone_deleteBindFPhone_Service,
	WebApi_FPhone_getAllBindFPhones_Service,
	WebApi_FPhone_getBindFPhoneAllPhoneNum_Service,
	WebApi_FPhone_getBindFPhoneFence_Service,
	WebApi_FPhone_getBindFPhonePositionMode_Service,
	WebApi_FPhone_getBindFPhonePosition_Service,
	WebApi_FPhone_unBindPhone_Service,
	WebApi_FPhone_updateBindFPhoneNickInfo_Service,
	WebApi_FPhone_updateBindFPhonePositionMode_Service,
	WebApi_FPhone_updateBindFPhone_Service,
	WebApi_Family_addFamilyDates_Service,
	WebApi_Family_changeUserFamilyMemberNickName_Service,
	WebApi_Family_deleteFamilyIcon_Service,
	WebApi_Family_DeleteFamilyDates_Service,
	WebApi_Family_getAllFamilyInfo_Service,
	WebApi_Family_getFamilyDates_Service,
	WebApi_Family_getFamilyMembers_Service,
	WebApi_Family_getMultiFamilyInfo_Service,
	WebApi_Family_invite_Service,
	WebApi_Family_join_Service,
	WebApi_Family_joinFamily_Service,
	WebApi_Family_modifyRelation_Service,
	WebApi_Family_removeUserByMaster_Service,
	WebApi_Family_saveFamily_Service,
	WebApi_Family_searchFamilies_Service,
	WebApi_Family_updateFamilyDates_Service,
	WebApi_Family_updateFamilyInfo_Service,
	WebApi_Location_getLocation_Service,
	WebApi_Location_uploadLocations_Service,
	WebApi_Location_getLocationList_Service,
	WebApi_Location_getHistoryLocations_Service,
	WebApi_FamilyDiary_addDiaryComment,
	WebApi_FamilyDiary_addPersonalDiary,
	WebApi_FamilyDiary_deletePersonalDiary,
	WebApi_FamilyDiary_getDiaryByID,
	WebApi_FamilyDiary_getDiaryComment,
	WebApi_FamilyDiary_getFamilyDiary,
	WebApi_FamilyDiary_getPersonalDiary;

	public String getMethodName() {
		String name = name().substring("WebApi_".length());
		name = name.substring(name.indexOf('_') + 1);
		return name.endsWith("_Service") ? name.substring(0, name.length() - "_Service".length()) : name;
	}
}
