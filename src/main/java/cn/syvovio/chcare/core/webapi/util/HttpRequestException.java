/*
 * Checked exception for a failed HTTP request that carries an ApiErrorInfo alongside its message.
 */
package cn.syvovio.chcare.core.webapi.util;

import cn.syvovio.chcare.core.webapi.async.ApiErrorInfo;

public class HttpRequestException extends Exception {

	private static final long serialVersionUID = 1L;
	private ApiErrorInfo error;
	public ApiErrorInfo getError() {
		return error;
	}
	
	public HttpRequestException(String msg, ApiErrorInfo error){
		super(msg);
		this.error = error;
	}
	
}
