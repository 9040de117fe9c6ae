/*
 * Shows the upgrade Bugly reports, with its title, version and feature text. The start button
 * begins the download, shows a toast and closes the screen, and the cancel button only closes it.
 */
package com.zalbevo.security;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

/**
 * Bugly 发现新版本时打开：显示版本信息，由用户开始下载
 */
public class UpgradeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();
        // With no upgrade pending, the screen closes before any layout is set, so the views below
        // are only touched when there is info to show.
        if (upgradeInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_upgrade);
        ((TextView) findViewById(R.id.tv_upgrade_title)).setText(upgradeInfo.title);
        ((TextView) findViewById(R.id.tv_upgrade_version)).setText("新版本：" + upgradeInfo.versionName);
        ((TextView) findViewById(R.id.tv_upgrade_feature)).setText(upgradeInfo.newFeature);
        findViewById(R.id.btn_upgrade_start).setOnClickListener(v -> {
            Beta.startDownload();
            Toast.makeText(this, "开始下载新版本", Toast.LENGTH_SHORT).show();
            finish();
        });
        findViewById(R.id.btn_upgrade_cancel).setOnClickListener(v -> finish());
    }
}
