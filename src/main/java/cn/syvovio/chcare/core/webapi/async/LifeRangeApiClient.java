/*
 * Declares the forum calls as abstract synchronous methods and wraps each in an asynchronous
 * method. Each wrapper submits a FamilyApi.Task to the inherited taskRunner and returns its
 * Future. Each task carries the handler and an ApiRequest tag, and its doWork makes the matching
 * synchronous call with the captured arguments on the worker thread. The favor, removeFavor and
 * addFavor wrappers first pass id and cid to handler.setParams; the others do not. Fixed paths are
 * built by appending to the inherited baseUrl, which getServerUrl also parses.
 */
package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.bean.BBSReplyView;
import cn.syvovio.chcare.core.webapi.bean.BBSSubReplyView;
import cn.syvovio.chcare.core.webapi.bean.BBSView;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Future;

/**
 * 论坛（生活圈）接口；BbsThreadApi 是它的 HTTP 实现（路径在 Thread/ 和 Recommend/ 下）。
 * 带 handler 的方法在 taskRunner 中调用同步方法，再把结果交给 handler。
 */
public abstract class LifeRangeApiClient extends ApiConstants implements ServiceApi {

	/**
	 * Synchronous call; getBBSCategories feeds its own four arguments into these parameters in the
	 * same order.
	 */
	public abstract ResponseBean<?> getThreadCategory(int startIndex, int endIndex, int count, long timestamp) throws HttpRequestException;

	public abstract ResponseBean<?> addReply(BBSReplyView replyView, String url) throws HttpRequestException;

	public abstract ResponseBean<?> addSubReply(BBSSubReplyView replyView, String url) throws HttpRequestException;

	/** 以 {ID, CID} POST 到 url（如收藏）。 */
	public abstract ResponseBean<?> postThreadOperation(int userId, int targetId, String url) throws HttpRequestException;

	/** DELETE url（带 id、cid 参数的完整地址，如取消收藏）。 */
	public abstract ResponseBean<?> deleteThreadItem(int id, int cid, String url) throws HttpRequestException;

	/** 删除帖子、回复或楼中楼（看哪个ID大于0）。 */
	public abstract ResponseBean<?> deleteThreadContent(BBSSubReplyView args) throws HttpRequestException;

	public abstract ResponseBean<?> createThread(BBSView arg) throws HttpRequestException;

	/**
	 * Parses baseUrl afresh on every call. A malformed value is rethrown as the unchecked
	 * IllegalStateException, so callers need no try block but get a runtime failure instead.
	 */
	public URL getServerUrl() {
		try {
			return new URL(baseUrl);
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the same URL as getServerUrl under a second name.
	 */
	public URL getBaseUrl() {
		return getServerUrl();
	}

	/** 取消收藏：DELETE 带 id、cid 参数的 url。 */
	public <T> Future<ResponseBean<?>> favor(final int id, final int cid, final String url, ResponseHandler<T> handler) {
		// Runs on the caller's thread before the task is submitted, so it always happens before
		// the task starts.
		handler.setParams(id, cid);
		return taskRunner.submit(new FamilyApi.Task<T>(handler, ApiRequest.WebApi_LifeRange_favor_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return deleteThreadItem(id, cid, url);
			}
		});
	}

	/** 收藏：把 {ID, CID} POST 到 url（如 Thread/Favor）。 */
	public <T> Future<ResponseBean<?>> removeFavor(final int id, final int cid, final String url, ResponseHandler<T> handler) {
		handler.setParams(id, cid);
		return taskRunner.submit(new FamilyApi.Task<T>(handler, ApiRequest.WebApi_LifeRange_removeFavor_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return postThreadOperation(id, cid, url);
			}
		});
	}

	/** 详情页的“已收藏”时再点：与 favor 相同，DELETE 带 id、cid 参数的 url。 */
	public <T> Future<ResponseBean<?>> addFavor(int id, int cid, String url, ResponseHandler<T> handler) {
		// Adds no work of its own: it delegates to favor, so it shares favor's ApiRequest tag and
		// its setParams call.
		return favor(id, cid, url, handler);
	}

	/** 论坛分类（发帖时选择），四个参数依次作 Thread/Category 的 startIndex、endIndex、count、timestamp。 */
	public <T> Future<ResponseBean<?>> getBBSCategories(final int industry, final int orderBy, final int size, final long areaId, ResponseHandler<T> handler) {
		// Unlike the favor wrappers, this passes nothing to handler.setParams.
		return taskRunner.submit(new FamilyApi.Task<T>(handler, ApiRequest.WebApi_LifeRange_getBBSCategories_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return getThreadCategory(industry, orderBy, size, areaId);
			}
		});
	}

	/** 回复到给定的地址（Thread/Reply 或 Recommend/Reply）。 */
	public <T> Future<ResponseBean<?>> postReply(final BBSReplyView reply, final String url, ResponseHandler<T> handler) {
		// Shares its ApiRequest tag with addReply(reply, handler) below; only the target url
		// differs.
		return taskRunner.submit(new FamilyApi.Task<T>(handler, ApiRequest.WebApi_LifeRange_addReply_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				// Inside the task this two-argument call resolves to the abstract
				// addReply(BBSReplyView, String), not to the async addReply(BBSReplyView,
				// ResponseHandler), because url is a String.
				return addReply(reply, url);
			}
		});
	}

	public <T> Future<ResponseBean<?>> addReply(final BBSReplyView reply, ResponseHandler<T> handler) {
		return taskRunner.submit(new FamilyApi.Task<T>(handler, ApiRequest.WebApi_LifeRange_addReply_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				// The path is appended directly with no separator added, so baseUrl must end with
				// one for Thread/Reply to land under it.
				return addReply(reply, baseUrl + "Thread/Reply");
			}
		});
	}

	public <T> Future<ResponseBean<?>> addSubReply(final BBSSubReplyView reply, ResponseHandler<T> handler) {
		// Delegates to replySub with the fixed Thread/Reply/Sub path, so both entry points share
		// one task shape and the addSubReply tag.
		return replySub(reply, baseUrl + "Thread/Reply/Sub", handler);
	}

	public <T> Future<ResponseBean<?>> replySub(final BBSSubReplyView reply, final String url, ResponseHandler<T> handler) {
		return taskRunner.submit(new FamilyApi.Task<T>(handler, ApiRequest.WebApi_LifeRange_addSubReply_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return addSubReply(reply, url);
			}
		});
	}

	public <T> Future<ResponseBean<?>> deleteReply(final BBSSubReplyView reply, ResponseHandler<T> handler) {
		// Replies and sub-replies are deleted the same way: this forwards to deleteSubReply, and
		// deleteThreadContent picks the target from the IDs set on reply.
		return deleteSubReply(reply, handler);
	}

	public <T> Future<ResponseBean<?>> deleteSubReply(final BBSSubReplyView reply, ResponseHandler<T> handler) {
		// Both deleteReply and deleteSubReply end here, so both carry the deleteReply tag.
		return taskRunner.submit(new FamilyApi.Task<T>(handler, ApiRequest.WebApi_LifeRange_deleteReply_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return deleteThreadContent(reply);
			}
		});
	}

	/**
	 * The whole BBSView goes to createThread, and nothing is passed to the handler first.
	 */
	public <T> Future<ResponseBean<?>> publishBBS(final BBSView bbs, ResponseHandler<T> handler) {
		return taskRunner.submit(new FamilyApi.Task<T>(handler, ApiRequest.WebApi_LifeRange_publishBBS_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return createThread(bbs);
			}
		});
	}
}
