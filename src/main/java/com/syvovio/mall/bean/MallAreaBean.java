package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * 商城行政区域（ApiEndpoints 按此类型解析返回数据）。
 */
public class MallAreaBean implements Serializable {
}
