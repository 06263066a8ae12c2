/*
 * Serves only as a namespace for the HttpMethod enum of four request methods.
 */
package cn.syvovio.chcare.core.webapi.util;

/**
 * HTTP 请求的方法。
 */
public class HttpRequest {

	public enum HttpMethod {
		GET, POST, PUT, DELETE
	}
}
