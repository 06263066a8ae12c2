/*
 * Declares an abstract base that adds nothing beyond ApiConstants and ServiceApi.
 */
package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;

public abstract class CoreAsyncApi extends ApiConstants implements ServiceApi {
}
