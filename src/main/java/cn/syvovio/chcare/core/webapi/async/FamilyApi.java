package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

/**
 * 家庭接口。
 */
public abstract class FamilyApi extends ApiConstants implements ServiceApi {

	public abstract <T> void loadFamilyAsync(int familyId, ResponseHandler<T> handler);
}
