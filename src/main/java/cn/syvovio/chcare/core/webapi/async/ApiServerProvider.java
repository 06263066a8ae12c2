/*
 * Maps each service type to its implementation class and creates API objects from that class by
 * reflection. Callers get a fresh instance on each getServer call through the shared
 * ApiClientFactory singleton.
 */
package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.AccountHttpApi;
import cn.syvovio.chcare.core.webapi.AppManagerHttpApi;
import cn.syvovio.chcare.core.webapi.BbsThreadApi;
import cn.syvovio.chcare.core.webapi.DiaryApi;
import cn.syvovio.chcare.core.webapi.FPhoneHttpApi;
import cn.syvovio.chcare.core.webapi.FamilyHttpApi;
import cn.syvovio.chcare.core.webapi.LocationHttpApi;
import cn.syvovio.chcare.core.webapi.OfflineMessageHttpApi;
import cn.syvovio.chcare.core.webapi.PhotoWallApi;

/**
 * 按服务类型提供接口对象。
 */
public class ApiServerProvider {

	/**
	 * 服务类型及其 HTTP 实现类；实现类为 null 的类型还没有实现。
	 */
	public enum ServerType {
		CHCARE_ACCOUNT_SERVER(AccountHttpApi.class),
		CHCARE_CHCAREAPPMANAGERAPI_SERVER(AppManagerHttpApi.class),
		CHCARE_FAMILY_SERVER(FamilyHttpApi.class),
		CHCARE_FAMILYDIARY_SERVER(DiaryApi.class),
		CHCARE_LIFERANGE_SERVER(BbsThreadApi.class),
		CHCARE_PHOTOWALL_SERVER(PhotoWallApi.class),
		CHCARE_FUNCPHONE_SERVER(FPhoneHttpApi.class),
		CHCARE_LOCATION_SERVER(LocationHttpApi.class),
		CHCARE_OFFLINEMESSAGE_SERVER(OfflineMessageHttpApi.class);

		/**
		 * The class needs an accessible no-argument constructor, since getServer creates instances
		 * with newInstance.
		 */
		private final Class<? extends ServiceApi> implementation;

		ServerType(Class<? extends ServiceApi> implementation) {
			this.implementation = implementation;
		}
	}

	public static class ApiClientFactory {
		private static final ApiClientFactory instance = new ApiClientFactory();

		public static ApiClientFactory getInstance() {
			return instance;
		}

		/**
		 * 每次新建一个实现类的对象，它取当时的服务器地址；没有实现的类型为 null。
		 */
		public ServiceApi getServer(ServerType type) {
			try {
				// Reflection failures, including an exception thrown by the constructor, are
				// rethrown as IllegalStateException.
				return type.implementation == null ? null : type.implementation.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
