/*
 * Lists the reasons a request can fail, each with a numeric code; the single constant has code
 * -100.
 */
package cn.syvovio.chcare.core.webapi.async;

/**
 * 请求失败的原因。
 */
public enum ApiErrorInfo {
	/**
	 * 请求没能完成（连接失败、HTTP 错误或返回无法解析）。
	 */
	CHCAREWEBAPI_REQUEST_ERROR(-100);

	private final int code;

	ApiErrorInfo(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
