package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.bean.BBSSubReplyView;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import java.net.URL;

/**
 * 论坛（生活圈）接口；BbsThreadApi 是它的 HTTP 实现。
 */
public abstract class LifeRangeApiClient extends ApiConstants implements ServiceApi {

	public abstract URL getBaseUrl();

	public abstract <T> void favor(int id, int cid, String url, ResponseHandler<T> handler);

	public abstract <T> void deleteSubReply(BBSSubReplyView reply, ResponseHandler<T> handler);

	public abstract <T> void replySub(BBSSubReplyView reply, String url, ResponseHandler<T> handler);
}
