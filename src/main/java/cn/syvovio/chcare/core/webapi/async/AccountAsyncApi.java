/*
 * Wraps each blocking account request in an asynchronous form. Every xxxAsync method first gives
 * its arguments to the handler through setParams on the caller's thread. It then submits a
 * Callable to the inherited taskRunner and returns that Future at once. On the worker, the
 * Callable calls the matching abstract blocking method, which a subclass implements, and reports
 * the outcome to the same handler through onResponse or onError, tagged with an ApiRequest
 * constant that names the call. The handler is therefore touched from both threads: setParams
 * before submit, and the callbacks afterwards on whichever thread runs the task.
 */
package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.bean.RegisterVerifyCodeParam;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Subclasses supply the blocking methods, each declared to throw HttpRequestException; this class
 * only schedules them and routes their results. taskRunner is inherited, and it must be non-null
 * before any xxxAsync method runs, or the submit call throws NullPointerException on the caller's
 * thread.
 */
public abstract class AccountAsyncApi extends ApiConstants implements ServiceApi {
    /**
     * 新的登录接口
     *
     * @param account
     * @param password
     */
    public <T> Future<ResponseBean> newLoginAsync(final String account, final String password, ResponseHandler<T> handler) {
        // setParams runs before submit, so the handler already holds account and password before
        // the task can reach onResponse or onError.
        handler.setParams(account, password);
        // The returned Future carries the same ResponseBean that onResponse received, or null
        // after an HttpRequestException, so a caller can read the result from either the Future or
        // the handler.
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                // call() only delegates to request(), which is public on the anonymous class but
                // cannot be reached from outside it.
                return request();
            }

            public ResponseBean request() {
                // responseBean starts as null, and that null is what the task returns when
                // newLogin throws before assigning it.
                ResponseBean responseBean = null;
                try {
                    responseBean = newLogin(account, password);
                    // onResponse runs only when newLogin returns normally; if newLogin returns
                    // null, that null is passed to the handler unchanged.
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_new_login_Service);
                } catch (HttpRequestException e) {
                    // Catching here keeps the HttpRequestException from leaving call(), so the
                    // task returns null. For example, a failed newLogin gives onError(e,
                    // WebApi_Account_new_login_Service) and then a null result; any other
                    // exception skips both callbacks and leaves call() itself.
                    handler.onError(e, ApiRequest.WebApi_Account_new_login_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Runs on the task thread when reached through newLoginAsync; only an HttpRequestException
     * thrown from here is routed to the handler's onError.
     */
    public abstract ResponseBean newLogin(String account, String password) throws HttpRequestException;

    /**
     * 第三方登录
     *
     * @param openId
     * @param type
     */
    public <T> Future<ResponseBean> thirdLoginAsync(final String openId, final int type, ResponseHandler<T> handler) {
        // openId and type are recorded in the same order in which thirdLogin later receives them.
        handler.setParams(openId, type);
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            public ResponseBean request() {
                ResponseBean responseBean = null;
                try {
                    // openId and type are final captures, so the task sends exactly the values
                    // passed to thirdLoginAsync.
                    responseBean = thirdLogin(openId, type);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_third_login_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_third_login_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by thirdLoginAsync; the int type is passed through unchanged.
     */
    public abstract ResponseBean thirdLogin(String openId, int type) throws HttpRequestException;

    /**
     * 短信登录
     *
     * @param phone
     * @param msgVerify
     */
    public <T> Future<ResponseBean> smsLoginAsync(final String phone, final String msgVerify, ResponseHandler<T> handler) {
        // phone and msgVerify go to setParams in the same order that smsLogin takes them.
        handler.setParams(phone, msgVerify);
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            public ResponseBean request() {
                ResponseBean responseBean = null;
                try {
                    responseBean = smsLogin(phone, msgVerify);
                    // The ApiRequest constant differs for each method, which lets a handler shared
                    // across calls tell this SMS login result apart from the other logins.
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_sms_login_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_sms_login_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form called on the task thread by smsLoginAsync.
     */
    public abstract ResponseBean smsLogin(String phone, String msgVerify) throws HttpRequestException;

    /**
     * There are no arguments to record, so setParams is called on the handler with none. It still
     * happens before submit.
     */
    public <T> Future<ResponseBean> registerStage1Async(final ResponseHandler<T> handler) {
        handler.setParams();
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            public ResponseBean request() {
                ResponseBean responseBean = null;
                try {
                    // registerStage1 takes no input, so the request is built entirely by the
                    // subclass implementation.
                    responseBean = registerStage1();
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_registerStage1_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_registerStage1_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by registerStage1Async; it takes no arguments.
     */
    public abstract ResponseBean registerStage1() throws HttpRequestException;

    public <T> Future<ResponseBean> registerStage2Async(final String account, final String verifyCode, ResponseHandler<T> handler) {
        // account becomes the phone parameter of registerStage2, and verifyCode becomes its code
        // parameter.
        handler.setParams(account, verifyCode);
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            public ResponseBean request() {
                ResponseBean responseBean = null;
                try {
                    responseBean = registerStage2(account, verifyCode);
                    // Reached only when registerStage2 returned without throwing.
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_registerStage2_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_registerStage2_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by registerStage2Async.
     */
    public abstract ResponseBean registerStage2(String phone, String code) throws HttpRequestException;

    public <T> Future<ResponseBean> registerStage3Async(final RegisterVerifyCodeParam registerParams, ResponseHandler<T> handler) {
        // The same registerParams reference is given both to setParams and to registerStage3, with
        // no copy made here.
        handler.setParams(registerParams);
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            public ResponseBean request() {
                ResponseBean responseBean = null;
                try {
                    // Runs when the task executes, not when registerStage3Async is called.
                    responseBean = registerStage3(registerParams);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_registerStage3_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_registerStage3_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by registerStage3Async.
     */
    public abstract ResponseBean registerStage3(RegisterVerifyCodeParam registerParams) throws HttpRequestException;

    public <T> Future<ResponseBean> registerStage4Async(final String phone, final String verifyCode, ResponseHandler<T> handler) {
        // phone and verifyCode are recorded in the order registerStage4 receives them as phone and
        // code.
        handler.setParams(phone, verifyCode);
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            public ResponseBean request() {
                ResponseBean responseBean = null;
                try {
                    // This step's result and any HttpRequestException both go to the handler
                    // tagged WebApi_Account_registerStage4_Service.
                    responseBean = registerStage4(phone, verifyCode);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_registerStage4_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_registerStage4_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by registerStage4Async.
     */
    public abstract ResponseBean registerStage4(String phone, String code) throws HttpRequestException;

    public <T> Future<ResponseBean> registerStage5Async(final RegisterVerifyCodeParam verifyCodeParam, ResponseHandler<T> handler) {
        // verifyCodeParam is the single recorded parameter, and the same object is passed to
        // registerStage5.
        handler.setParams(verifyCodeParam);
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            public ResponseBean request() {
                ResponseBean responseBean = null;
                try {
                    responseBean = registerStage5(verifyCodeParam);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_registerStage5_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_registerStage5_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by registerStage5Async.
     */
    public abstract ResponseBean registerStage5(RegisterVerifyCodeParam verifyCodeParam) throws HttpRequestException;

    /**
     * 提交注册信息
     *
     * @param phone
     * @param password
     * @param notificationId
     */
    public <T> Future<ResponseBean> doRegisterAsync(final String phone, final String password, final String notificationId, ResponseHandler<T> handler) {
        // The three strings are recorded as phone, password, notificationId, which matches the
        // argument order of doRegister.
        handler.setParams(phone, password, notificationId);
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            public ResponseBean request() {
                ResponseBean responseBean = null;
                try {
                    responseBean = doRegister(phone, password, notificationId);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_doRegister_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_doRegister_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by doRegisterAsync.
     */
    public abstract ResponseBean doRegister(String phone, String password, String notificationId) throws HttpRequestException;

    /**
     * 检测是否已签到
     *
     * @param childId
     */
    public <T> Future<ResponseBean<?>> isSignInAsync(final int childId, ResponseHandler<T> handler) {
        // The int childId is the only recorded parameter.
        handler.setParams(childId);
        return taskRunner.submit(new Callable<ResponseBean<?>>() {
            @Override
            public ResponseBean<?> call() throws Exception {
                return request();
            }

            public ResponseBean<?> request() {
                // The local is a raw ResponseBean while request() returns ResponseBean<?>, so
                // isSignIn's result passes through without a cast.
                ResponseBean responseBean = null;
                try {
                    responseBean = isSignIn(childId);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_isSignIn_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_isSignIn_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by isSignInAsync.
     */
    public abstract ResponseBean<?> isSignIn(int childId) throws HttpRequestException;

    public <T> Future<ResponseBean<?>> getBindThirdLoginAsync(ResponseHandler<T> handler) {
        // Like registerStage1Async, this has no arguments, so setParams is called with none
        // before submit.
        handler.setParams();
        return taskRunner.submit(new Callable<ResponseBean<?>>() {
            @Override
            public ResponseBean<?> call() throws Exception {
                return request();
            }

            public ResponseBean<?> request() {
                ResponseBean responseBean = null;
                try {
                    // getBindThirdLogin takes no arguments, so the request is built entirely by
                    // the subclass implementation.
                    responseBean = getBindThirdLogin();
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_getBindThirdLogin_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_getBindThirdLogin_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by getBindThirdLoginAsync.
     */
    public abstract ResponseBean<?> getBindThirdLogin() throws HttpRequestException;

    /**
     * 绑定第三方登录
     *
     * @param thirdLoginId
     * @param type
     */
    public <T> Future<ResponseBean<?>> bindThirdLoginAsync(final String thirdLoginId, final int type, ResponseHandler<T> handler) {
        // thirdLoginId and type are recorded in the order bindThirdLogin takes them.
        handler.setParams(thirdLoginId, type);
        return taskRunner.submit(new Callable<ResponseBean<?>>() {
            @Override
            public ResponseBean<?> call() throws Exception {
                return request();
            }

            public ResponseBean<?> request() {
                ResponseBean responseBean = null;
                try {
                    // Binding and unbinding report under different ApiRequest constants, so one
                    // handler can use both.
                    responseBean = bindThirdLogin(thirdLoginId, type);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_bindThirdLogin_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_bindThirdLogin_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by bindThirdLoginAsync.
     */
    public abstract ResponseBean<?> bindThirdLogin(String thirdLoginId, int type) throws HttpRequestException;

    /**
     * 解除绑定第三方登录
     *
     * @param type
     */
    public <T> Future<ResponseBean<?>> unbindThirdLoginAsync(final int type, ResponseHandler<T> handler) {
        // Only type is recorded, since unbinding takes no id.
        handler.setParams(type);
        return taskRunner.submit(new Callable<ResponseBean<?>>() {
            @Override
            public ResponseBean<?> call() throws Exception {
                return request();
            }

            public ResponseBean<?> request() {
                ResponseBean responseBean = null;
                try {
                    // A null responseBean reaches the Future only on the HttpRequestException
                    // path, or if unbindThirdLogin itself returns null.
                    responseBean = unbindThirdLogin(type);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_unbindThirdLogin_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_unbindThirdLogin_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by unbindThirdLoginAsync.
     */
    public abstract ResponseBean<?> unbindThirdLogin(int type) throws HttpRequestException;

    /**
     * 获取用户信息
     *
     * @param childId
     */
    public <T> Future<ResponseBean> searchUserInfoAsync(final String childId, ResponseHandler<T> handler) {
        // childId is a String here, while isSignInAsync and userTreasureAsync take an int.
        handler.setParams(childId);
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            public ResponseBean request() {
                ResponseBean responseBean = null;
                try {
                    // The String childId is passed to searchUserInfo unchanged.
                    responseBean = searchUserInfo(childId);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_searchUserInfo_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_searchUserInfo_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by searchUserInfoAsync.
     */
    public abstract ResponseBean searchUserInfo(String childId) throws HttpRequestException;

    /**
     * 修改用户资料
     *
     * @param user
     */
    public <T> Future<ResponseBean> updateUserInfoAsync(final User user, ResponseHandler<T> handler) {
        // The User reference is recorded as is and is read later by updateUserInfo on the task
        // thread.
        handler.setParams(user);
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            public ResponseBean request() {
                ResponseBean responseBean = null;
                try {
                    responseBean = updateUserInfo(user);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_updateUserInfo_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_updateUserInfo_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by updateUserInfoAsync.
     */
    public abstract ResponseBean updateUserInfo(User user) throws HttpRequestException;

    /**
     * 修改密码
     *
     * @param account
     * @param prePassword
     * @param newPassword
     */
    public <T> Future<ResponseBean> updateNewPasswordAsync(final String account, final String prePassword, final String newPassword, ResponseHandler<T> handler) {
        // account, prePassword and newPassword are recorded in the order updateNewPassword takes
        // them.
        handler.setParams(account, prePassword, newPassword);
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            public ResponseBean request() {
                ResponseBean responseBean = null;
                try {
                    // Reports under WebApi_Account_updateNewPassword_Service, which is a different
                    // tag from setNewPasswordAsync.
                    responseBean = updateNewPassword(account, prePassword, newPassword);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_updateNewPassword_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_updateNewPassword_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by updateNewPasswordAsync.
     */
    public abstract ResponseBean updateNewPassword(String account, String prePassword, String newPassword) throws HttpRequestException;

    /**
     * 设置新密码
     *
     * @param account
     * @param code
     * @param password
     */
    public <T> Future<ResponseBean<?>> setNewPasswordAsync(final String account, final String code, final String password, ResponseHandler<T> handler) {
        // account, code and password are recorded in the order setNewPassword takes them.
        handler.setParams(account, code, password);
        return taskRunner.submit(new Callable<ResponseBean<?>>() {
            @Override
            public ResponseBean<?> call() throws Exception {
                return request();
            }

            public ResponseBean<?> request() {
                ResponseBean responseBean = null;
                try {
                    responseBean = setNewPassword(account, code, password);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_setNewPassword_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_setNewPassword_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by setNewPasswordAsync.
     */
    public abstract ResponseBean<?> setNewPassword(String account, String code, String password) throws HttpRequestException;

    /**
     * 登出
     */
    public <T> Future<ResponseBean> logoutAsync(ResponseHandler<T> handler) {
        // logout takes no arguments, so the handler is reached only through onResponse or onError.
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            public ResponseBean request() {
                ResponseBean responseBean = null;
                try {
                    responseBean = logout();
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_logout_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_logout_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by logoutAsync.
     */
    public abstract ResponseBean logout() throws HttpRequestException;

    /**
     * 赠送金币
     *
     * @param userId
     * @param coinNumber
     */
    public <T> Future<ResponseBean> donateGoldCoinAsync(final int userId, final int coinNumber, ResponseHandler<T> handler) {
        // userId and coinNumber are recorded in the order donateGoldCoin takes them.
        handler.setParams(userId, coinNumber);
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            public ResponseBean request() {
                ResponseBean responseBean = null;
                try {
                    // Both ints are passed through as given; no range check happens here.
                    responseBean = donateGoldCoin(userId, coinNumber);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_donateGoldCoin_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_donateGoldCoin_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by donateGoldCoinAsync.
     */
    public abstract ResponseBean donateGoldCoin(int userId, int coinNumber) throws HttpRequestException;

    public <T> Future<ResponseBean> userTreasureAsync(final int childId, ResponseHandler<T> handler) {
        // childId is recorded here, then passed to userTreasure, whose parameter is named userId.
        handler.setParams(childId);
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            // This request() declares throws Exception, as call() already does; only
            // HttpRequestException is caught, so other exceptions still leave call().
            public ResponseBean request() throws Exception {
                ResponseBean responseBean = null;
                try {
                    responseBean = userTreasure(childId);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_userTreasure_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_userTreasure_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by userTreasureAsync.
     */
    public abstract ResponseBean userTreasure(int userId) throws HttpRequestException;

    /**
     * 搜索用户
     *
     * @param key
     * @param page
     * @param pageSize
     */
    public <T> Future<ResponseBean> searchUsersAsync(final String key, final int page,
                                                     final int pageSize, ResponseHandler<T> handler) {
        // key, page and pageSize are recorded in the order searchUsers takes them.
        handler.setParams(key, page, pageSize);
        return taskRunner.submit(new Callable<ResponseBean>() {
            @Override
            public ResponseBean call() throws Exception {
                return request();
            }

            public ResponseBean request() {
                ResponseBean responseBean = null;
                try {
                    // page and pageSize go through unchanged, so their meaning and valid range are
                    // set by searchUsers.
                    responseBean = searchUsers(key, page, pageSize);
                    handler.onResponse(responseBean, ApiRequest.WebApi_Account_searchUsers_Service);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_Account_searchUsers_Service);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by searchUsersAsync.
     */
    public abstract ResponseBean searchUsers(String key, int page, int pageSize) throws HttpRequestException;
}
