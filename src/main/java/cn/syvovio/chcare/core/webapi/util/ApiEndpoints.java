/*
 * Catalogues the mall web API as one enum, each constant bundling a relative path, an HTTP verb, a
 * requiresAuth flag and the java.lang.reflect.Type its response body maps to. Most types come from
 * Gson's anonymous TypeToken subclass, which keeps generic arguments such as
 * ResponseBean<List<MallGoodsInfo>> available at runtime despite erasure. Constants are grouped by
 * feature, and one path often serves several operations told apart only by verb, as
 * Mall2/ShippingAddr does for add, list, detail, delete and update. Fields are set by the
 * constructor and can be changed later through public setters.
 */
package cn.syvovio.chcare.core.webapi.util;

import cn.syvovio.chcare.core.webapi.bean.ResponseBean;

import com.syvovio.mall.bean.MallAreaBean;
import com.syvovio.mall.bean.MallCart;
import com.syvovio.mall.bean.MallCharge;
import com.syvovio.mall.bean.MallGoodsInfo;
import com.syvovio.mall.bean.MallOrder;
import com.syvovio.mall.bean.MallOrderSimple;
import com.syvovio.mall.bean.MallReceiveAddress;
import com.syvovio.mall.bean.MallSettleView;
import com.syvovio.mall.bean.MallShipping;
import com.syvovio.mall.bean.MallTicketOwner;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Outer holder only; all content lives in the nested ApiEndpoint enum.
 */
public class ApiEndpoints {
	/**
	 * Path and verb alone do not identify a constant: QUERY_RECEIVE_ADDRESS_LIST and
	 * QUERY_RECEICE_ADDRESS_DETAIL are both GET Mall2/ShippingAddr and differ only in requiresAuth
	 * and response type. QUERY_TICKET_OWNER_INFO is the one constant whose type is a bare class,
	 * MallTicketOwner.class, rather than a ResponseBean token.
	 */
	public enum ApiEndpoint {
		// 收货地址相关=======================================================================================
		// 新增收货地址
		ADD_RECEIVE_ADDRESS("Mall2/ShippingAddr", HttpRequest.HttpMethod.POST, true, new TypeToken<ResponseBean<Integer>>() {
		}.getType()),
		//查询收货地址列表
		QUERY_RECEIVE_ADDRESS_LIST("Mall2/ShippingAddr", HttpRequest.HttpMethod.GET, false, new TypeToken<ResponseBean<List<MallReceiveAddress>>>() {
		}.getType()),
		//查询收货地址详情
		QUERY_RECEICE_ADDRESS_DETAIL("Mall2/ShippingAddr", HttpRequest.HttpMethod.GET, true, new TypeToken<ResponseBean<MallReceiveAddress>>() {
			}.getType()),
		// 删除收货地址
		DELETE_RECEIVE_ADDRESS("Mall2/ShippingAddr", HttpRequest.HttpMethod.DELETE, true, new TypeToken<ResponseBean<Integer>>() {
		}.getType()),
		//更新收货地址
		UPDATE_RECEICE_ADDRESS("Mall2/ShippingAddr", HttpRequest.HttpMethod.PUT, true, new TypeToken<ResponseBean<Integer>>() {
		}.getType()),
		
		//地址数据相关===========================================================================
		//查询省级行政区域
		QUERY_PROVINCE_LIST("Area/Province", HttpRequest.HttpMethod.GET, false, new TypeToken<ResponseBean<MallAreaBean>>() {
		}.getType()),
		//查询市级行政区域
		QUERY_CITY_LIST("Area/City", HttpRequest.HttpMethod.GET, false, new TypeToken<ResponseBean<MallAreaBean>>() {
		}.getType()),
		// 查询区县级行政区域
		QUERY_AREA_LIST("Area/District", HttpRequest.HttpMethod.GET, false, new TypeToken<ResponseBean<MallAreaBean>>() {
		}.getType()),
		//下单相关===========================================================================
		//提交订单
		ADD_ORDER("Mall2/Order", HttpRequest.HttpMethod.POST, false, new TypeToken<ResponseBean<List<MallOrderSimple>>>() {
		}.getType()),
		//删除订单
		DELETE_ORDER("Mall2/Order", HttpRequest.HttpMethod.DELETE, true, new TypeToken<ResponseBean<Integer>>() {
		}.getType()),
		
		// 商品已收货
		DONE_ORDER("Mall2/Order/Done", HttpRequest.HttpMethod.PUT, true, new TypeToken<ResponseBean<Integer>>() {
		}.getType()),
		// 订单取消
		CANCEL_ORDER("Mall2/Order/Cancel", HttpRequest.HttpMethod.DELETE, true, new TypeToken<ResponseBean<Integer>>() {
		}.getType()),
		// 获取订单列表
		QUERY_ORDERS("Mall2/Order", HttpRequest.HttpMethod.GET, true, new TypeToken<ResponseBean<MallOrder[]>>() {
		}.getType()),
		// 获取退货订单列表
		QUERY_REFUND_ORDERS("Mall2/RefundOrder", HttpRequest.HttpMethod.GET, true, new TypeToken<ResponseBean<MallOrder[]>>() {
		}.getType()),
		// 获取退货订单详情
		QUERY_REFUND_DETAIL("Mall2/RefundOrder/Detail", HttpRequest.HttpMethod.GET, true, new TypeToken<ResponseBean<MallOrder>>() {
		}.getType()),
		
		// 商品信息相关================================================================================
			// 商品详情
		QUERY_PRODUCT_DETAIL("Mall2/Goods/Detail", HttpRequest.HttpMethod.GET, true, new TypeToken<ResponseBean<MallGoodsInfo>>() {
		}.getType()),
		//获取商品列表
		QUERY_PRODUCT_LIST("Mall2/Goods", HttpRequest.HttpMethod.GET, false, new TypeToken<ResponseBean<List<MallGoodsInfo>>>() {
		}.getType()),
		//获取订单数量
		QUERY_ORDERS_COUNT("Mall2/Order/Count", HttpRequest.HttpMethod.GET, true, new TypeToken<ResponseBean<Map<Byte, Integer>>>() {
		}.getType()),
		// 获取订单详情
		QUERY_ORDER_DETAIL("Mall2/Order/Detail", HttpRequest.HttpMethod.GET, true, new TypeToken<ResponseBean<MallOrder>>() {
		}.getType()),
		//查询快递详情
		QUERY_ORDER_DELIVERY("Mall2/Order/Shipping", HttpRequest.HttpMethod.GET, true, new TypeToken<ResponseBean<MallShipping>>() {
			}.getType()),
		//商品退货
		ORDER_REFUND("Mall2/Order/Refund", HttpRequest.HttpMethod.POST, true, new TypeToken<ResponseBean<Integer>>() {
		}.getType()),		
		// 取消退货
		CANCEL_ORDER_REFUND("Mall2/Order/Refund", HttpRequest.HttpMethod.DELETE, true, new TypeToken<ResponseBean<Integer>>() {
		}.getType()),		
		// 获取商品结算信息
		SETTLE_GOODS("Mall2/Order/Settle", HttpRequest.HttpMethod.POST, true, new TypeToken<ResponseBean<Map<Integer, MallSettleView>>>() {
			}.getType()),
		// 收藏相关==========================================================================

		// 获取所有收藏
		COLLECT_GET_LIST("Mall2/GoodsFavor", HttpRequest.HttpMethod.GET, true, new TypeToken<ResponseBean<List<?>>>() {
		}.getType()),
		// 删除收藏
		COLLECT_DELETE("Mall2/GoodsFavor", HttpRequest.HttpMethod.DELETE, true, new TypeToken<ResponseBean<String>>() {
		}.getType()),
		// 添加收藏
		COLLECT_ADD("Mall2/GoodsFavor", HttpRequest.HttpMethod.POST, true, new TypeToken<ResponseBean<String>>() {
		}.getType()),
		// 购物车相关=============================================================================
		/**
		 * 添加购物车
		 */
		OPERATE_SHOPPNG_CAR("Mall2/Cart", HttpRequest.HttpMethod.POST, true, new TypeToken<ResponseBean<MallCart>>() {
		}.getType()),
		/**
		 * 删除(移除购物车商品)
		 */
		DELETE_SHOPPNG_CAR("Mall2/Cart", HttpRequest.HttpMethod.DELETE, true, new TypeToken<ResponseBean<MallCart>>() {
		}.getType()),
		/**
		 * 编辑(修改购物车商品)
		 */
		MODIFY_SHOPPNG_CAR("Mall2/Cart", HttpRequest.HttpMethod.PUT, true, new TypeToken<ResponseBean<MallCart>>() {
		}.getType()),
		/**
		 * 查询购物车商品列表
		 */
		QUERY_SHOPPING_CAR("Mall2/Cart", HttpRequest.HttpMethod.GET, true, new TypeToken<ResponseBean<MallCart>>() {
		}.getType()),
		//==========================================================================
		/**
		 * 查询商品购买数量
		 */
		QUERY_BUY_LIMIT("Mall2/Goods/BuyNum", HttpRequest.HttpMethod.GET, true, new TypeToken<ResponseBean<Integer>>() {
		}.getType()),
		// 门票==============================================================================
		// 门票：联系人添加
		ADD_TICKET_OWNER("Mall2/Ticket/Contact", HttpRequest.HttpMethod.POST, true, new TypeToken<ResponseBean<Integer>>() {
			}.getType()),
		// 门票：联系人删除
		DELETE_TICKET_OWNER("Mall2/Ticket/Contact", HttpRequest.HttpMethod.DELETE, true, new TypeToken<ResponseBean<Integer>>() {
			}.getType()),
		// 门票：联系人修改
		UPDATE_TICKET_OWNER("Mall2/Ticket/Contact", HttpRequest.HttpMethod.PUT, true, new TypeToken<ResponseBean<Integer>>() {
			}.getType()),
		// 门票：联系人列表
		QUERY_TICKET_OWNERS("Mall2/Ticket/Contact", HttpRequest.HttpMethod.GET, false, new TypeToken<ResponseBean<List<MallTicketOwner>>>() {
			}.getType()),
		// 门票：联系人信息
		QUERY_TICKET_OWNER_INFO("Mall2/Ticket/Contact", HttpRequest.HttpMethod.GET, true, MallTicketOwner.class),
		// 支付相关================================================================================
			// 获取支付凭证
		QUERY_PING_CHARGE("Mall2/Order/Charge", HttpRequest.HttpMethod.POST, false, new TypeToken<ResponseBean<List<MallCharge>>>() {
		}.getType()),
			// 添加订单支付成功
		POST_PAY_SUCCESS("Mall2/Order/Charge/success", HttpRequest.HttpMethod.PUT, true, new TypeToken<ResponseBean<String>>() {
		}.getType()),
		
		/**
		 * Last constant: its semicolon closes the list, so a new endpoint goes before it or takes
		 * over the semicolon. Its payload type is ResponseBean<Float>.
		 */
		REFUND_AMOUNT("Mall2/Order/RefundAmount", HttpRequest.HttpMethod.GET, true, new TypeToken<ResponseBean<Float>>() {
			}.getType());

		/**
		 * Relative path with no scheme, host or leading slash, e.g. Mall2/Order/Detail.
		 */
		private String url;
		/**
		 * HTTP verb; the only field separating operations that share a path.
		 */
		private HttpRequest.HttpMethod method;
		/**
		 * True for most endpoints; false only for the address list, the three area lookups, order
		 * submit, product list, ticket owner list and charge query.
		 */
		private boolean requiresAuth;
		/**
		 * Target type for reading the body: a TypeToken-derived Type for generic wrappers, or a
		 * plain Class, which also implements Type.
		 */
		private Type responseType;

		/**
		 * Enum constructors are implicitly private and run once per constant when the enum class
		 * initialises; each argument goes through its setter.
		 */
		private ApiEndpoint(String url, HttpRequest.HttpMethod method, boolean requiresAuth, Type responseType) {
			this.setUrl(url);
			this.setMethod(method);
			this.setRequiresAuth(requiresAuth);
			this.setResponseType(responseType);
		}

		public String getUrl() {
			return url;
		}

		/**
		 * Constants are single shared instances, so this changes the path for every later use of
		 * the constant in the process.
		 */
		public void setUrl(String url) {
			this.url = url;
		}

		public HttpRequest.HttpMethod getMethod() {
			return method;
		}

		/**
		 * Same shared-instance effect as setUrl: the new verb applies to all users of the
		 * constant.
		 */
		public void setMethod(HttpRequest.HttpMethod method) {
			this.method = method;
		}

		/**
		 * Only writer of requiresAuth after construction; the change is program-wide.
		 */
		public void setRequiresAuth(boolean requiresAuth) {
			this.requiresAuth = requiresAuth;
		}

		/**
		 * Returns the stored Type unchanged, e.g. the parameterised ResponseBean<Map<Integer,
		 * MallSettleView>> for SETTLE_GOODS.
		 */
		public Type getResponseType() {
			return responseType;
		}

		/**
		 * A plain Class passed here carries no type parameters, so generic arguments a TypeToken
		 * held are lost.
		 */
		public void setResponseType(Type responseType) {
			this.responseType = responseType;
		}
	}
}
