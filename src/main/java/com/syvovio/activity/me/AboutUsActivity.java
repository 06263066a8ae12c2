/*
 * Shows the about screen. onInit runs the base initialisation and then showVersionInfo, which
 * wires the header back button to this activity's onClick, sets the title and writes the version
 * text into the version view. onClick closes the screen when the header back button is tapped.
 */
package com.syvovio.activity.me;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.channel.ChannelUtil;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

/**
 * 关于我们
 */
public class AboutUsActivity extends DataLoadingActivity implements View.OnClickListener {
    @ViewInject(value = R.id.title_layt)
    private ActivityHeaderLayout titleLayout;
    @ViewInject(value = R.id.content)
    private TextView mContentTxt; // 关于我们内容文本框

    @ViewInject(value = R.id.version_code)
    private TextView mVersionTxt; // 版本号文本框

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        // Called only after the base onInit has returned, because it uses the header and version
        // view fields straight away.
        showVersionInfo();
    }

    /**
     * 显示版本号
     */
    private void showVersionInfo() {
        // 设置点击左上角的返回按钮
        titleLayout.getmBtnBack().setOnClickListener(this);
        titleLayout.getmTitleView().setText(R.string.about_us);

        // Starting text for the version view; the block below may append extra lines to it before
        // it is set on the view.
        String versionStr = "2.2.18.8422";

        // 仅在预发布或开发渠道下显示更多版本信息
        if ("preRel".equals("common") || "dev".equals("common")) {
            String buildTime = null;
            try {
                // 读取AndroidManifest中meta-data的数据
                Bundle metaData = getPackageManager().getApplicationInfo(
                        getPackageName(), PackageManager.GET_META_DATA).metaData;
                String versionNumStr = metaData.getString("VER_MISC");
                if (versionNumStr != null) {
                    versionStr += versionNumStr;
                }
                buildTime = metaData.getString("BUILD_TIME");
            } catch (PackageManager.NameNotFoundException nullE) {
            }

            versionStr += ("\n installChannel=" + ChannelUtil.getInstallChannel(this, "common"));
            versionStr += ("\n curChannel=" + ChannelUtil.getChannel(this, "common"));
            versionStr += "\n codeChannel=common/release";

            if (!TextUtils.isEmpty(buildTime)) {
                versionStr += ("\n buildTime=" + buildTime);
            }
        }

        // 在版本显示文本框中显示版本号
        mVersionTxt.setText(versionStr);
    }

    // OnClick
    @Override
    public void onClick(View v) {
        // Only the header back button is given this listener here, so its id is the only case
        // handled; any other id does nothing.
        switch (v.getId()) {
            case R.id.header_btnback:
                AboutUsActivity.this.finish();
                break;
        }
    }

}
