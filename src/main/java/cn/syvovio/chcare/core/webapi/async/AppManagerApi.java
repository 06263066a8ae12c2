/*
 * Declares the blocking app-management calls (version info, support, file and stream upload,
 * feedback, mall requests) and pairs each with an Async variant that submits a Callable to
 * taskRunner and returns its Future. Each task runs the blocking call on the runner's thread. It
 * then passes the result to the caller's ResponseHandler through onResponse, or the
 * HttpRequestException through onError or handleError. Each report is tagged with an ApiRequest
 * value that tells the handler which call finished. The Future yields the response bean, or null
 * when the request threw HttpRequestException.
 */
package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.bean.AppSupportView;
import cn.syvovio.chcare.core.webapi.bean.FeedbackBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public abstract class AppManagerApi extends ApiConstants implements ServiceApi {

	public abstract ResponseBean<?> getAppVersionInfo(int mall, int phoneType, int appId)throws HttpRequestException;

	public abstract ResponseBean<?> getAppLastVersionInfo() throws HttpRequestException;

	/**
	 * 上传支持
	 *
	 * @param bean
	 * @return
	 * @throws HttpRequestException
	 */
	public abstract ResponseBean<?> doSupport(AppSupportView bean) throws HttpRequestException;

	/**
	 * 上传文件
	 *
	 * @param url
	 * @param name
	 * @return
	 * @throws HttpRequestException
	 */
	public abstract ResponseBean<?> uploadFile(String url, String name, boolean isPrivate) throws HttpRequestException;

	/**
	 * 从输入流上传文件文件
	 * @param in
	 * @param name
	 * @return
	 * @throws HttpRequestException
	 */
	public abstract ResponseBean<?> uploadStream(InputStream in, String name) throws HttpRequestException;
	/**
	 * 反馈
	 * @param bean
	 * @return
	 * @throws HttpRequestException
	 */
	public abstract ResponseBean<?> putFeedback(FeedbackBean bean) throws HttpRequestException;

	public abstract ResponseBean<?> doMallHttpRequest(ApiEndpoints.ApiEndpoint endpoint, Object body,
													  Map<String, Object> params) throws HttpRequestException;

	/**
	 * Template for tasks whose handler tag is given per task: subclasses supply doWork, and
	 * execute reports its outcome to handler under service.
	 */
	public abstract class HandleRunnable<T> implements Callable<ResponseBean<?>> {
		protected ResponseHandler<T> handler;
		protected ApiRequest service;

		public HandleRunnable(ResponseHandler<T> handler, ApiRequest service) {
			this.handler = handler;
			this.service = service;
		}

		@Override
		public ResponseBean<?> call() throws Exception {
			return execute();
		}

		/**
		 * Only HttpRequestException is caught; any other exception from doWork or from the handler
		 * escapes call() and surfaces from Future.get instead of reaching the handler. onResponse
		 * is reached whenever doWork returns, so respBean may still be null there.
		 */
		public ResponseBean<?> execute() {
			ResponseBean<?> respBean = null;
			try {
				respBean = doWork();
				handler.onResponse(respBean, service);
			} catch (HttpRequestException e) {
				handler.onError(e, service);
			}
			// Null when doWork threw, so Future.get cannot tell a failed request from a call that
			// returned null.
			return respBean;
		}

		public abstract ResponseBean<?> doWork()  throws HttpRequestException;
	}

	/**
	 * Same flow as HandleRunnable but without a per-task tag: every result or error is reported
	 * under WebApi_getAppLastVersionInfo_putFeedback_Service, which both version-info async
	 * methods below rely on.
	 */
	public abstract class GetAppHandleRunnable<T> implements Callable<ResponseBean<?>> {
		protected ResponseHandler<T> handler;

		public GetAppHandleRunnable(ResponseHandler<T> handler) {
			this.handler = handler;
		}

		@Override
		public ResponseBean<?> call() throws Exception {
			return execute();
		}

		public ResponseBean<?> execute() {
			ResponseBean<?> respBean = null;
			try {
				respBean = doWork();
				handler.onResponse(respBean, ApiRequest.WebApi_getAppLastVersionInfo_putFeedback_Service);
			} catch (HttpRequestException e) {
				handler.onError(e, ApiRequest.WebApi_getAppLastVersionInfo_putFeedback_Service);
			}
			return respBean;
		}

		public abstract ResponseBean<?> doWork()  throws HttpRequestException;
	}

	/**
	 * Unlike FPhoneApi, none of these async methods call handler.setParams, so the handler's
	 * paramsSet stays as the caller left it.
	 */
	public<T> Future<ResponseBean<?>> getAppVersionInfoAsync(final int mall, final int phoneType, final int appId, final ResponseHandler<T> handler){
		return this.taskRunner.submit(new GetAppHandleRunnable<T>(handler) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return getAppVersionInfo(mall, phoneType, appId);
			}
		});
	}

	public<T> Future<ResponseBean<?>> getAppVersionInfoLatestAsync(final ResponseHandler<T> handler){
		return this.taskRunner.submit(new GetAppHandleRunnable<T>(handler) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return getAppLastVersionInfo();
			}
		});
	}

	public <T> Future<ResponseBean<?>> putFeedbackAsync(final FeedbackBean bean,  final ResponseHandler<T> handler){
		return this.taskRunner.submit(new HandleRunnable<T>(handler, ApiRequest.WebApi_AppManager_putFeedback_Service) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return putFeedback(bean);
			}
		});
	}

	/**
	 * Inline Callable with the same report-then-return flow as HandleRunnable, tagged
	 * WebApi_AppManager_UploadFile_Service; uploadStreamAsync shares this tag, so a handler cannot
	 * tell the two uploads apart by service.
	 */
	public <T> Future<ResponseBean<?>> uploadFileAsync(final String url, final String name, final boolean isPrivate, final ResponseHandler<T> handler){
		return this.taskRunner.submit(new Callable<ResponseBean<?>>() {

			@Override
			public ResponseBean<?> call() throws Exception {
				return execute();
			}

			private ResponseBean<?> execute(){
				ResponseBean<?> respBean = null;
				try {
					respBean = uploadFile(url, name, isPrivate);
					handler.onResponse(respBean, ApiRequest.WebApi_AppManager_UploadFile_Service);
				} catch (HttpRequestException e) {
					handler.onError(e, ApiRequest.WebApi_AppManager_UploadFile_Service);
				}
				return respBean;
			}
		});
	}


	public <T> Future<ResponseBean<?>> uploadStreamAsync(final InputStream in, final String name, final ResponseHandler<T> handler){
		return this.taskRunner.submit(new HandleRunnable<T>(handler, ApiRequest.WebApi_AppManager_UploadFile_Service) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return uploadStream(in, name);
			}
		});
	}

	public <T> Future<ResponseBean<?>> doSupportAsync(final AppSupportView bean,  final ResponseHandler<T> handler){
		return this.taskRunner.submit(new HandleRunnable<T>(handler, ApiRequest.WebApi_AppManager_DoSupport_Service) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return doSupport(bean);
			}
		});
	}
	/**
	 * Errors go to handleError with the endpoint rather than onError, so the handler also logs the
	 * endpoint URL before the usual error handling.
	 */
	public <T> Future<ResponseBean<?>> doMallHttpRequestAsync(final ApiEndpoints.ApiEndpoint endpoint, final Object body,
															   final Map<String, Object> params,  final ResponseHandler<T> handler){
		return this.taskRunner.submit(new Callable<ResponseBean<?>>() {
			@Override
			public ResponseBean<?> call() throws Exception {
				return execute();
			}

			private ResponseBean<?> execute(){
				ResponseBean<?> respBean = null;
				try {
					respBean = doMallHttpRequest(endpoint, body, params);
					handler.onResponse(respBean, ApiRequest.WebApi_AppManager_DoMallHttpRequest_Service);
				} catch (HttpRequestException e) {
					handler.handleError(e, ApiRequest.WebApi_AppManager_DoMallHttpRequest_Service, endpoint);
				}
				return respBean;
			}
		});
	}
}
