/*
 * Declares blocking calls for bound family-phone numbers (listing, position, position mode,
 * fences, phone numbers, nickname, update, delete, unbind) and wraps each in an Async variant run
 * on taskRunner. Every Async method first records its arguments on the handler with setParams, on
 * the caller's thread. It then submits a HandleRunnable whose doWork makes the blocking call with
 * those same arguments and reports to the handler under the method's ApiRequest tag.
 * ResponseHandler later passes the recorded params by reflection to a local-data method named
 * after that tag when it falls back to stored data. Their number, order and types must therefore
 * match that method's parameters.
 */
package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.fphone.bean.FuncFamNumView;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public abstract class FPhoneApi extends ApiConstants implements ServiceApi {

	public abstract ResponseBean<?> getAllBindFPhones() throws HttpRequestException;

	public abstract ResponseBean<?> updateBindFPhone(FuncFamNumView bean) throws HttpRequestException;

	public abstract ResponseBean<?> getBindFPhonePosition(long fphoneId, int sn)  throws HttpRequestException;

	public abstract ResponseBean<?>  getBindFPhonePositionMode(long fphoneId) throws HttpRequestException;
	
	public abstract ResponseBean<?> getBindFPhoneFence(long fphoneId, Date startDate, Date endDate, int pageIndex, int size) throws HttpRequestException;
	
	public abstract ResponseBean<?> deleteBindFPhone(long fphoneId, int sn) throws HttpRequestException;
	
	public abstract ResponseBean<?> getBindFPhoneAllPhoneNum(long fphoneId)  throws HttpRequestException;
	
	public abstract ResponseBean<?> updateBindFPhonePositionMode(long fphoneId, int mode)  throws HttpRequestException;
	
	public abstract ResponseBean<?> updateBindFPhoneNick(long fphoneId, String nick)  throws HttpRequestException;

	public abstract ResponseBean<?> unBindPhone(long id) throws HttpRequestException;
	
	/**
	 * Shared task shape: doWork makes the call, execute forwards the bean or HttpRequestException
	 * to handler tagged with service, and call returns the bean, or null after an
	 * HttpRequestException.
	 */
	public abstract class HandleRunnable<T> implements Callable<ResponseBean<?>> {
		protected ResponseHandler<T> handler;
		protected ApiRequest service;
		
		public HandleRunnable(ResponseHandler<T> handler, ApiRequest service){
			this.handler = handler;
			this.service = service;
		}
		
		@Override
		public ResponseBean<?> call() throws Exception {
			return execute();
		}
		
		/**
		 * Only HttpRequestException reaches onError; other exceptions propagate out of call and
		 * are seen only through the Future.
		 */
		public ResponseBean<?> execute(){
			ResponseBean<?> respBean = null;
			try {
				respBean = doWork();
				handler.onResponse(respBean, service);
			} catch (HttpRequestException e) {
				handler.onError(e, service);
			}
			return respBean;
		}
		
		public abstract ResponseBean<?> doWork() throws HttpRequestException;
	}
	
	/**
	 * 获取当前用户的所有绑定亲情号码
	 * @param handler
	 * @return
	 */
	public <T> Future<ResponseBean<?>> getAllBindFPhonesAsync( final ResponseHandler<T> handler){
		// With no arguments setParams stores an empty array and still marks params as set, so a
		// zero-argument local method can be invoked on fallback.
		handler.setParams();
		return this.taskRunner.submit(new HandleRunnable<T>(handler, ApiRequest.WebApi_FPhone_getAllBindFPhones_Service) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return getAllBindFPhones();
			}
		});
	}
	/**
	 * 获取绑定亲情号码的定位信息
	 * @param fphoneId
	 * @param sn
	 * @param handler
	 * @return
	 */
	public <T> Future<ResponseBean<?>> getBindFPhonePositionAsync( final long fphoneId, final int sn, final ResponseHandler<T> handler){
		// setParams runs before submit, so the params are in place before the worker can report an
		// error and trigger the local-data path.
		handler.setParams(fphoneId, sn);
		return this.taskRunner.submit(new HandleRunnable<T>(handler, ApiRequest.WebApi_FPhone_getBindFPhonePosition_Service) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return getBindFPhonePosition(fphoneId, sn);
			}
		});
	}
	/**
	 * 获取绑定亲情号码的围栏信息
	 * @param fphoneId
	 * @param handler
	 * @return
	 */
	public <T> Future<ResponseBean<?>> getBindFPhoneFenceAsync(final long fphoneId, final Date startDate, final Date endDate, final int pageIndex, final int size, final ResponseHandler<T> handler){
		// Order here is fphoneId, startDate, endDate, pageIndex, size; a local method matched by
		// name receives them in exactly this order, with fphoneId boxed to Long.
		handler.setParams(fphoneId, startDate, endDate, pageIndex, size);
		return this.taskRunner.submit(new HandleRunnable<T>(handler, ApiRequest.WebApi_FPhone_getBindFPhoneFence_Service) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return getBindFPhoneFence(fphoneId, startDate, endDate, pageIndex, size);
			}
		});
	}
	/**
	 * 获取该亲情号码的所有手机号
	 * @param fphoneId
	 * @param handler
	 * @return
	 */
	public <T> Future<ResponseBean<?>> getBindFPhoneAllPhoneNumAsync(final long fphoneId, final ResponseHandler<T> handler){
		handler.setParams(fphoneId);
		return this.taskRunner.submit(new HandleRunnable<T>(handler, ApiRequest.WebApi_FPhone_getBindFPhoneAllPhoneNum_Service) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return getBindFPhoneAllPhoneNum(fphoneId);
			}
		});
	}
	/**
	 * 校对绑定亲情号码的信息
	 * @param bean
	 * @param handler
	 * @return
	 */
	public <T> Future<ResponseBean<?>> updateBindFPhoneAsync( final FuncFamNumView bean, final ResponseHandler<T> handler){
		// The bean itself becomes the single param, so a local fallback method receives the same
		// object the request sends.
		handler.setParams(bean);
		return this.taskRunner.submit(new HandleRunnable<T>(handler, ApiRequest.WebApi_FPhone_updateBindFPhone_Service) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return updateBindFPhone(bean);
			}
		});
	}
	/**
	 * 删除绑定关系
	 * @param fphoneId
	 * @param sn
	 * @param handler
	 * @return
	 */
	public <T> Future<ResponseBean<?>> deleteBindFPhoneAsync( final long fphoneId,  final int sn, final ResponseHandler<T> handler){
		// Passes the same (fphoneId, sn) pair as getBindFPhonePositionAsync but under a different
		// tag, so the handler's local method is chosen by the tag, not by the argument shape.
		handler.setParams(fphoneId, sn);
		return this.taskRunner.submit(new HandleRunnable<T>(handler, ApiRequest.WebApi_FPhone_deleteBindFPhone_Service) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return deleteBindFPhone(fphoneId, sn);
			}
		});
	}

	/**
	 * 获取亲情号码的定位策略
	 * @param fphoneId
	 * @param handler
	 * @return
	 */
	public <T> Future<ResponseBean<?>> getBindFPhonePositionModeAsync( final long fphoneId, final ResponseHandler<T> handler){
		handler.setParams(fphoneId);
		return this.taskRunner.submit(new HandleRunnable<T>(handler, ApiRequest.WebApi_FPhone_getBindFPhonePositionMode_Service) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return getBindFPhonePositionMode(fphoneId);
			}
		});
	}
	/**
	 * 更新亲情号码的定位策略
	 * @param fphoneId
	 * @param mode
	 * @param handler
	 * @return
	 */
	public <T> Future<ResponseBean<?>> updateBindFPhonePositionModeAsync( final long fphoneId, final int mode, final ResponseHandler<T> handler){
		// mode is boxed to Integer in params; a local method declared with an int parameter still
		// matches, since Method.invoke unboxes it.
		handler.setParams(fphoneId, mode);
		return this.taskRunner.submit(new HandleRunnable<T>(handler, ApiRequest.WebApi_FPhone_updateBindFPhonePositionMode_Service) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return updateBindFPhonePositionMode(fphoneId, mode);
			}
		});
	}
	/**
	 * 更新亲情号码的昵称
	 * @param fphoneId
	 * @param nick
	 * @param handler
	 * @return
	 */
	public <T> Future<ResponseBean<?>> updateBindFPhoneNickAsync( final long fphoneId, final String nick, final ResponseHandler<T> handler){
		handler.setParams(fphoneId, nick);
		// Tag is WebApi_FPhone_updateBindFPhoneNickInfo_Service, so a local or Save method for
		// this call is looked up under that tag's method name.
		return this.taskRunner.submit(new HandleRunnable<T>(handler, ApiRequest.WebApi_FPhone_updateBindFPhoneNickInfo_Service) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return updateBindFPhoneNick(fphoneId, nick);
			}
		});
	}

	/**
	 * Same pattern with id as the only param.
	 */
	public <T> Future<ResponseBean<?>> unBindPhoneAsync(final long id, final ResponseHandler<T> handler){
		handler.setParams(id);
		return this.taskRunner.submit(new HandleRunnable<T>(handler, ApiRequest.WebApi_FPhone_unBindPhone_Service) {
			@Override
			public ResponseBean<?> doWork() throws HttpRequestException {
				return unBindPhone(id);
			}
		});
	}


}
