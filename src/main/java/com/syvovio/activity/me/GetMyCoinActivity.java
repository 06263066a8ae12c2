/*
 * Shows a reward-claim screen and asks the account API to grant coins. onInit sets the claim
 * button from the sign_state extra and records a get_coin stats event with coin 0. Pressing the
 * button runs requestCoin, whose callback reads the response state to tell a new grant, an earlier
 * grant and a failure apart. A grant adds 50 experience to the cached user, stores it, locks the
 * button, shows the coin dialog and records coin 50. coinGotten carries the outcome back to the
 * caller through onBackPressed.
 */
package com.syvovio.activity.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.syvovio.chcare.core.webapi.async.AccountAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.channel.StatsHelper;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

import java.util.HashMap;
import java.util.Map;

public class GetMyCoinActivity extends DataLoadingActivity implements View.OnClickListener {

    @ViewInject(id = R.id.btn_back)
    private Button mBackBtn;
    @ViewInject(id = R.id.getCoinBtn)
    private Button mGetCoinBtn;

    /**
     * Set only by a state-0 response; it becomes the coin_has_change result extra.
     */
    private boolean coinGotten = false;
    private User user;
    // 是否已经领取小纽币
    private int signState;
    private CoinDialog coinDialog;

    private final String TAG = "GetMyCoinActivity";

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        initViews();
        // A missing extra reads as 0 and enables the button; 3 disables it, and any other value
        // leaves the button as the layout defines it.
        signState = getIntent().getIntExtra("sign_state", 0);
        Logger.logInfo(TAG, "mSignState=[" + signState + "]");
        if (signState == 0) {
            setGetCoinButtonState(true);
        } else if (signState == 3) {
            setGetCoinButtonState(false);
        }
        // 统计模块：没有领取获得赠币为 0
        Map<String, Object> eventMap = new HashMap<String, Object>();
        eventMap.put("coin", 0);
        StatsHelper.trackEvent(this, "get_coin", eventMap);
    }

    /**
     * Caches the current user, which may be null, and builds coinDialog once; the request callback
     * later uses both.
     */
    private void initViews() {
        mBackBtn.setOnClickListener(this);
        mGetCoinBtn.setOnClickListener(this);
        user = UserSession.CurrentFamilyCache.getCurrentUser();
        coinDialog = new CoinDialog(this, R.style.GetCoinDialog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.getCoinBtn:
                requestCoin();
                break;
            default:
                break;
        }
    }

    private void requestCoin() {
        AccountAsyncApi api = (AccountAsyncApi) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_ACCOUNT_SERVER);
        showLoadingDialog();
        api.userTreasureAsync(0, new ResponseHandler() {

            @Override
            public Object parseResponse(ResponseBean resp, ApiRequest request) {
                return saveResult(resp, request);
            }

            public String saveResult(ResponseBean<?> rb, ApiRequest request) {
                // A null response or a negative state means failure. State 0 is a new grant and 1
                // an earlier one. Any other non-negative state changes nothing and only closes the
                // loading dialog, which is dismissed on every path.
                if (rb != null && rb.getState() >= 0) {
                    if (rb.getState() == 0) {
                        // 增加经验值
                        addCoinExp();
                        coinGotten = true;
                        // 不可再次领取
                        setGetCoinButtonState(false);
                        // 领取成功
                        coinDialog.show();
                        // 统计模块：领取50小纽币
                        Map<String, Object> eventMap = new HashMap<String, Object>();
                        eventMap.put("coin", 50);
                        StatsHelper.trackEvent(GetMyCoinActivity.this, "get_coin", eventMap);

                    } else if (rb.getState() == 1) {
                        // 已经领取
                        setGetCoinButtonState(false);
                        showToast(getResources().getString(R.string.has_got_coin));
                        // 统计模块：无法单日多次领取
                        Map<String, Object> eventMap = new HashMap<String, Object>();
                        // Stats record coin -1 for this case, against 0 on opening and 50 on a
                        // grant; a failure records no event.
                        eventMap.put("coin", -1);
                        StatsHelper.trackEvent(GetMyCoinActivity.this, "get_coin", eventMap);
                    }
                } else {
                    showToast(getResources().getString(R.string.got_coin_failed));
                }
                dismissLoadingDialog();
                return null;
            }
        });
    }

    /**
     * true enables the button with the claim text and normal styling; false disables it with the
     * claimed text and grey styling, so no further request can be started from the button.
     */
    private void setGetCoinButtonState(boolean isClickAble) {
        if (isClickAble) {
            mGetCoinBtn.setText(R.string.getcoin);
            mGetCoinBtn.setTextColor(getResources().getColor(R.color.title_back));
            mGetCoinBtn.setEnabled(true);
            mGetCoinBtn.setBackgroundResource(R.drawable.small_btn_selector);
        } else {
            mGetCoinBtn.setEnabled(false);
            mGetCoinBtn.setText(R.string.hasgetcoin);
            mGetCoinBtn.setTextColor(getResources().getColor(R.color.txt_item_gray));
            mGetCoinBtn.setBackgroundResource(R.drawable.small_white_btn_null);
        }
    }


    /**
     * 增加50经验值
     */
    private void addCoinExp() {
        if (user != null) {
            // Example: an exp of 120.0 becomes 170.0 and is written back through the database
            // manager, so the stored user matches the cached one.
            double currentExp = user.getExp();
            user.setExp(currentExp + 50);
            getDbManager().update(user);
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Both the back button and the system back key end here. The result is always RESULT_OK,
        // with coin_has_change true only after a grant in this screen, and finish is called
        // directly instead of super.onBackPressed.
        Intent intent = new Intent();
        // 值是否有改变
        intent.putExtra("coin_has_change", coinGotten);
        super.setResult(RESULT_OK, intent);
        finish();
    }
}
