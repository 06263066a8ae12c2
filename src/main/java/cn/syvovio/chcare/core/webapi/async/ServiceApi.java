package cn.syvovio.chcare.core.webapi.async;

/**
 * 由 ApiServerProvider 提供的接口对象。
 */
public interface ServiceApi {
}
