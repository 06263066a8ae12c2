package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * 商城收货地址（ApiEndpoints 按此类型解析返回数据）。
 */
public class MallReceiveAddress implements Serializable {
}
