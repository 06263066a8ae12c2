package com.syvovio.common.settings;

/**
 * 应用设置。
 */
public interface Settings {
}
