/*
 * Implements the account calls by building each request URL from baseUrl, sending it through the
 * inherited GET/POST/PUT/DELETE helpers and parsing the JSON envelope. Most request bodies are
 * flat maps built by form and serialized with the shared Gson. The three login variants share
 * login, which retypes each entry of the returned Data map and stores the session token in
 * ApiConfig, so every later request carries it. logout clears the token again. Registration runs
 * as separate stage calls, and the caller passes the session and request IDs from one stage to the
 * next.
 */
package cn.syvovio.chcare.core.webapi;

import cn.syvovio.chcare.core.webapi.async.AccountAsyncApi;
import cn.syvovio.chcare.core.webapi.bean.CHCareFileInStream;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.RegisterVerifyCodeParam;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.Token;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.util.ApiConfig;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 账号接口的 HTTP 实现（路径在 Account/ 下）。登录的应答 Data 是一个表：UserInfo 为用户，
 * GetFamilyInfoList 为他的家庭，以各家庭ID为键的是该家庭的成员，Token 为会话令牌（存入 ApiConfig）。
 */
public class AccountHttpApi extends AccountAsyncApi {
	/**
	 * Parses Data as raw JSON elements so login can choose a target type for each key before
	 * converting it.
	 */
	private static final Type LOGIN = new TypeToken<ResponseBean<Map<String, JsonElement>>>() {
	}.getType();
	/**
	 * These are the target types for the family list and for every other unrecognised Data key in
	 * a login answer.
	 */
	private static final Type FAMILIES = new TypeToken<List<Family>>() {
	}.getType();
	private static final Type MEMBERS = new TypeToken<List<FamilyMemberInfo>>() {
	}.getType();

	@Override
	public ResponseBean newLogin(String account, String password) throws HttpRequestException {
		return login("Account/Login", form("UserName", account, "Password", password));
	}

	@Override
	public ResponseBean thirdLogin(String openId, int type) throws HttpRequestException {
		return login("Account/ThirdLogin", form("OpenId", openId, "Type", type));
	}

	@Override
	public ResponseBean smsLogin(String phone, String msgVerify) throws HttpRequestException {
		return login("Account/SmsLogin", form("UserName", phone, "VerifyCode", msgVerify));
	}

	/**
	 * Converts each Data entry by key: UserInfo to User, Token to Token, GetFamilyInfoList to a
	 * family list, and every other key to a member list. For Data
	 * {"UserInfo":{..},"Token":{..},"GetFamilyInfoList":[..],"17":[..]} the result map holds a
	 * User, a Token, a List<Family> and, under "17", a List<FamilyMemberInfo>. A missing Data
	 * leaves both the response and the stored token unchanged.
	 */
	private ResponseBean login(String path, Map<String, Object> body) throws HttpRequestException {
		ResponseBean response = parseResponse(httpPost(baseUrl + path, gson.toJson(body)), LOGIN);
		Map<String, JsonElement> answer = (Map<String, JsonElement>) response.getData();
		if (answer != null) {
			Map<String, Object> data = new HashMap<String, Object>();
			for (Map.Entry<String, JsonElement> entry : answer.entrySet()) {
				String key = entry.getKey();
				Type type = "UserInfo".equals(key) ? User.class : "Token".equals(key) ? Token.class
						: "GetFamilyInfoList".equals(key) ? FAMILIES : MEMBERS;
				data.put(key, gson.fromJson(entry.getValue(), type));
			}
			// The token is stored before returning, so the next request from any API object sends
			// the Token header. An answer without a Token keeps whatever token was already set.
			if (data.get("Token") != null) {
				ApiConfig.setAccessToken(((Token) data.get("Token")).getToken());
			}
			// Replaces the raw JsonElement map, so callers see typed values under the same keys.
			response.setData(data);
		}
		return response;
	}

	/**
	 * 取得注册会话，Data 为 {"sessionId": ...}。
	 */
	@Override
	public ResponseBean registerStage1() throws HttpRequestException {
		return parseResponseState(httpGet(baseUrl + "Account/Session"));
	}

	/**
	 * 手机号是否已注册，Data 为 Boolean。
	 */
	@Override
	public ResponseBean registerStage2(String phone, String sessionId) throws HttpRequestException {
		return parseResponseState(httpGet(baseUrl + "Account/Registered?phone=" + phone + "&sessionId=" + sessionId));
	}

	/**
	 * 请求短信验证码，Data 为 {"reqId": ...}。
	 */
	@Override
	public ResponseBean registerStage3(RegisterVerifyCodeParam registerParams) throws HttpRequestException {
		return parseResponseState(httpPost(baseUrl + "Account/VerifyCode", gson.toJson(registerParams)));
	}

	/**
	 * 图形验证码：应答是图片时 Data 为其内容，否则是 JSON 信封。
	 */
	@Override
	public ResponseBean registerStage4(String phone, String sessionId) throws HttpRequestException {
		// Reads raw bytes because the answer may be an image rather than JSON. The response
		// headers and content type are not consulted.
		byte[] answer = exchange("GET", baseUrl + "Account/GraphicCode?phone=" + phone + "&sessionId=" + sessionId, null, null);
		// A body starting with '{' is taken as the JSON envelope, for example one carrying an
		// error State. An empty body falls through and becomes an empty image.
		if (answer.length > 0 && answer[0] == '{') {
			return parseResponseState(new String(answer));
		}
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		image.write(answer, 0, answer.length);
		// Only Data is set on this response; State and the other envelope fields keep their
		// default values.
		ResponseBean<CHCareFileInStream> response = new ResponseBean<CHCareFileInStream>();
		response.setData(new CHCareFileInStream(image));
		return response;
	}

	/**
	 * 核对短信验证码。
	 */
	@Override
	public ResponseBean registerStage5(RegisterVerifyCodeParam verifyCodeParam) throws HttpRequestException {
		return parseResponseState(httpPost(baseUrl + "Account/VerifyCode/Check", gson.toJson(verifyCodeParam)));
	}

	@Override
	public ResponseBean doRegister(String phone, String password, String verifyCode) throws HttpRequestException {
		return parseResponseState(httpPost(baseUrl + "Account/Register",
				gson.toJson(form("UserName", phone, "Password", password, "VerifyCode", verifyCode))));
	}

	@Override
	public ResponseBean<?> isSignIn(int childId) throws HttpRequestException {
		return parseResponseState(httpGet(baseUrl + "Account/SignIn?id=" + childId));
	}

	/**
	 * Data 为已绑定的第三方账号类型（1 为 QQ，2 为微信）。
	 */
	@Override
	public ResponseBean<?> getBindThirdLogin() throws HttpRequestException {
		// Gson reads the JSON number array in Data into a byte[], one element per bound account
		// type.
		return parseResponse(httpGet(baseUrl + "Account/ThirdLogin"), new TypeToken<ResponseBean<byte[]>>() {
		}.getType());
	}

	@Override
	public ResponseBean<?> bindThirdLogin(String thirdLoginId, int type) throws HttpRequestException {
		return parseResponseState(httpPost(baseUrl + "Account/ThirdLogin/Bind", gson.toJson(form("OpenId", thirdLoginId, "Type", type))));
	}

	@Override
	public ResponseBean<?> unbindThirdLogin(int type) throws HttpRequestException {
		// httpDelete already parses the envelope, so nothing more is parsed here.
		return httpDelete(baseUrl + "Account/ThirdLogin?type=" + type, null);
	}

	@Override
	public ResponseBean searchUserInfo(String childId) throws HttpRequestException {
		return parseResponse(httpGet(baseUrl + "Account/UserInfo?id=" + childId), new TypeToken<ResponseBean<User>>() {
		}.getType());
	}

	@Override
	public ResponseBean updateUserInfo(User user) throws HttpRequestException {
		return parseResponseState(httpPut(baseUrl + "Account/UserInfo", gson.toJson(user)));
	}

	@Override
	public ResponseBean updateNewPassword(String account, String prePassword, String newPassword) throws HttpRequestException {
		return parseResponseState(httpPut(baseUrl + "Account/Password",
				gson.toJson(form("UserName", account, "PrePassword", prePassword, "Password", newPassword))));
	}

	/**
	 * 凭短信验证码重设密码。
	 */
	@Override
	public ResponseBean<?> setNewPassword(String account, String code, String password) throws HttpRequestException {
		return parseResponseState(httpPost(baseUrl + "Account/Password/Reset",
				gson.toJson(form("UserName", account, "VerifyCode", code, "Password", password))));
	}

	@Override
	public ResponseBean logout() throws HttpRequestException {
		// If the post throws, the exception propagates before the next line and the stored token
		// is kept.
		ResponseBean response = parseResponseState(httpPost(baseUrl + "Account/Logout", null));
		// Cleared whatever State the server returned, so later requests go out without the Token
		// header.
		ApiConfig.setAccessToken(null);
		return response;
	}

	@Override
	public ResponseBean donateGoldCoin(int familyId, int coinNumber) throws HttpRequestException {
		return parseResponseState(httpPost(baseUrl + "Account/GoldCoin/Donate", gson.toJson(form("FamilyID", familyId, "Number", coinNumber))));
	}

	@Override
	public ResponseBean userTreasure(int userId) throws HttpRequestException {
		return parseResponseState(httpGet(baseUrl + "Account/Treasure?id=" + userId));
	}

	@Override
	public ResponseBean searchUsers(String key, int page, int pageSize) throws HttpRequestException {
		try {
			// The key is URL-encoded because it is free text. page is sent unchanged as the skip
			// parameter.
			return parseResponse(httpGet(baseUrl + "Account/Users?key=" + URLEncoder.encode(key, "UTF-8") + "&skip=" + page + "&count=" + pageSize),
					new TypeToken<ResponseBean<List<User>>>() {
					}.getType());
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 support is required of every Java platform, so this only turns the checked
			// exception into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds a JSON body from alternating key/value arguments; for example, form("OpenId", id,
	 * "Type", 2) gives {OpenId: id, Type: 2}. Keys must be Strings and the argument count even, or
	 * the cast or the pairs[i + 1] read throws. A repeated key keeps its last value.
	 */
	private static Map<String, Object> form(Object... pairs) {
		Map<String, Object> form = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			form.put((String) pairs[i], pairs[i + 1]);
		}
		return form;
	}
}
