package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * 商城支付凭据（ApiEndpoints 按此类型解析返回数据）。
 */
public class MallCharge implements Serializable {
}
