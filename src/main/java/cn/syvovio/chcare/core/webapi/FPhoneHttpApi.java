/*
 * Implements the feature-phone calls. Each method becomes one send, with a path under FPhone,
 * query parameters for IDs, and a Type that tells Gson how to read Data. Calls whose Data is not
 * used are parsed with the raw ResponseBean class. The position-mode update is the only call whose
 * Data is itself an envelope, which is read as a nested ResponseBean.
 */
package cn.syvovio.chcare.core.webapi;

import cn.syvovio.chcare.core.webapi.async.FPhoneApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.fphone.bean.FuncCurPosView;
import cn.syvovio.chcare.core.webapi.fphone.bean.FuncFamNumView;
import cn.syvovio.chcare.core.webapi.fphone.bean.FuncHistPosView;
import cn.syvovio.chcare.core.webapi.fphone.bean.FuncPhoneView;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 功能机接口的 HTTP 实现（路径在 FPhone 下，设备以 id 指明）。
 */
public class FPhoneHttpApi extends FPhoneApi {

	@Override
	public ResponseBean<?> getAllBindFPhones() throws HttpRequestException {
		return send("GET", "FPhone", null, new TypeToken<ResponseBean<ArrayList<FuncPhoneView>>>() {
		}.getType());
	}

	@Override
	public ResponseBean<?> updateBindFPhone(FuncFamNumView bean) throws HttpRequestException {
		// No ID goes into the query; the number view sent as the JSON body is the whole request.
		return send("PUT", "FPhone/Number", bean, ResponseBean.class);
	}

	@Override
	public ResponseBean<?> getBindFPhonePosition(long fphoneId, int sn) throws HttpRequestException {
		return send("GET", "FPhone/Position?id=" + fphoneId + "&sn=" + sn, null, new TypeToken<ResponseBean<FuncCurPosView>>() {
		}.getType());
	}

	@Override
	public ResponseBean<?> getBindFPhonePositionMode(long fphoneId) throws HttpRequestException {
		return send("GET", "FPhone/PositionMode?id=" + fphoneId, null, new TypeToken<ResponseBean<Integer>>() {
		}.getType());
	}

	@Override
	public ResponseBean<?> getBindFPhoneFence(long fphoneId, Date startDate, Date endDate, int pageIndex, int size) throws HttpRequestException {
		// A new formatter is made on each call because SimpleDateFormat instances must not be
		// shared between threads. Times use the default time zone and carry no zone suffix.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return send("GET", "FPhone/Fence?id=" + fphoneId + "&from=" + format.format(startDate) + "&to=" + format.format(endDate)
				+ "&page=" + pageIndex + "&size=" + size, null, new TypeToken<ResponseBean<ArrayList<FuncHistPosView>>>() {
				}.getType());
	}

	@Override
	public ResponseBean<?> deleteBindFPhone(long fphoneId, int sn) throws HttpRequestException {
		// sn is sent here under the name seq, while the position call sends it as sn.
		return send("DELETE", "FPhone/Number?id=" + fphoneId + "&seq=" + sn, null, ResponseBean.class);
	}

	@Override
	public ResponseBean<?> getBindFPhoneAllPhoneNum(long fphoneId) throws HttpRequestException {
		return send("GET", "FPhone/Numbers?id=" + fphoneId, null, new TypeToken<ResponseBean<ArrayList<FuncFamNumView>>>() {
		}.getType());
	}

	/** Data 是设备对新策略的应答（State 不小于 0 为接受）。 */
	@Override
	public ResponseBean<?> updateBindFPhonePositionMode(long fphoneId, int mode) throws HttpRequestException {
		// The outer envelope reports on the request itself; the inner ResponseBean in Data carries
		// the device's answer.
		return send("PUT", "FPhone/PositionMode?id=" + fphoneId + "&mode=" + mode, null, new TypeToken<ResponseBean<ResponseBean<Object>>>() {
		}.getType());
	}

	@Override
	public ResponseBean<?> updateBindFPhoneNick(long fphoneId, String nick) throws HttpRequestException {
		try {
			// The nick is URL-encoded because it may contain spaces or non-ASCII characters. UTF-8
			// encoding cannot be unsupported, so the catch only converts the checked exception.
			return send("PUT", "FPhone/Nick?id=" + fphoneId + "&nick=" + URLEncoder.encode(nick, "UTF-8"), null, ResponseBean.class);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public ResponseBean<?> unBindPhone(long id) throws HttpRequestException {
		return send("DELETE", "FPhone?id=" + id, null, ResponseBean.class);
	}
}
