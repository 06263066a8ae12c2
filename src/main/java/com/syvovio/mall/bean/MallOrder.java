package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * 商城订单（ApiEndpoints 按此类型解析返回数据）。
 */
public class MallOrder implements Serializable {
}
