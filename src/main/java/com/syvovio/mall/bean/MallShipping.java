package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * 商城物流信息（ApiEndpoints 按此类型解析返回数据）。
 */
public class MallShipping implements Serializable {
}
