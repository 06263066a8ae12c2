package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.AppManagerHttpApi;

import java.util.EnumMap;

/**
 * 按服务类型提供接口对象，每种类型一个。
 */
public class ApiServerProvider {

	public enum ServerType {
		CHCARE_ACCOUNT_SERVER, CHCARE_CHCAREAPPMANAGERAPI_SERVER, CHCARE_FAMILY_SERVER
	}

	public static class ApiClientFactory {
		private static final ApiClientFactory instance = new ApiClientFactory();
		private final EnumMap<ServerType, ServiceApi> servers = new EnumMap<ServerType, ServiceApi>(ServerType.class);

		public static ApiClientFactory getInstance() {
			return instance;
		}

		/**
		 * 没有实现的类型为 null。
		 */
		public synchronized ServiceApi getServer(ServerType type) {
			if (!servers.containsKey(type)) {
				servers.put(type, type == ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER ? new AppManagerHttpApi() : null);
			}
			return servers.get(type);
		}
	}
}
