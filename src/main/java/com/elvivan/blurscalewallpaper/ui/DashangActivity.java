/*
 * A screen offering donation options, the version number and links to the agreement and
 * recommended-app screens, all wired as click listeners in onCreate. One listener opens a payment
 * app through a URI scheme carrying an encoded QR URL. Another toggles an info text and a QR image
 * together, and tapping that image launches another app by package name with a scanner-shortcut
 * extra. Launch failures are caught and reported with a toast.
 */
package com.elvivan.blurscalewallpaper.ui;

import app.base.util.common.StatusBarUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.ToastUtils;

import com.elvivan.blurscalewallpaper.R;

import java.net.URLEncoder;
import java.util.Objects;

public class DashangActivity extends AppCompatActivity {
    /**
     * Shown and hidden together with wechatQrImage by the toggle listener below.
     */
    public TextView donateInfoText;
    public ImageView wechatQrImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashang);
        StatusBarUtils.setTransparentLight();

        //微信支付宝打赏
        findViewById(R.id.img_alipay_dashang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开支付宝付款码
                try {
                    // The QR URL is percent-encoded as UTF-8 before being appended as a query
                    // value; the fixed suffix added after it is already encoded.
                    String url = "alipayqr://platformapi/startapp?saId=10000007&clientVersion=3.7.0.0718&qrcode="
                            + URLEncoder.encode(" https://qr.alipay.com/YOUR_PAYMENT_CODE", "utf-8");
                    // The appended timestamp makes the URI differ on every tap.
                    String fullUrl = url + "%3F_s%3Dweb-other&_t=" + System.currentTimeMillis();
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(fullUrl)));
                } catch (Exception e) {
                    ToastUtils.showShort("未安装支付宝");
                }
            }
        });

        donateInfoText = findViewById(R.id.txt_wechat_dashang_info);
        wechatQrImage = findViewById(R.id.img_wechat_dashang_qr);
        findViewById(R.id.img_wechat_dashang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle checks only the text's visibility; both views are always given the
                // same state here, so they stay in step.
                if (donateInfoText.getVisibility() == View.GONE) {
                    donateInfoText.setVisibility(View.VISIBLE);
                    wechatQrImage.setVisibility(View.VISIBLE);
                } else {
                    donateInfoText.setVisibility(View.GONE);
                    wechatQrImage.setVisibility(View.GONE);
                }
            }
        });

        wechatQrImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开微信扫一扫
                try {
                    // getLaunchIntentForPackage returns null when the package is not installed;
                    // requireNonNull turns that into an exception caught below.
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                    //未安装微信时抛出异常
                    Objects.requireNonNull(launchIntent);
                    // Boolean extra passed under this key to the launched app.
                    launchIntent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
                    startActivity(launchIntent);
                } catch (Exception e) {
                    ToastUtils.showShort("未安装微信");
                }
            }
        });

        findViewById(R.id.img_settings_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the default back handling, which finishes this activity unless
                // overridden.
                onBackPressed();
            }
        });

        TextView versionText = findViewById(R.id.txt_dashang_version);
        // The version shown is a fixed string, not read from package info.
        versionText.setText(String.format("版本号：%s", "2.5.1"));

        //软件服务协议
        findViewById(R.id.txt_dashang_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DashangActivity.this, PrivacyAgreementActivity.class));
            }
        });
        //安利APP模块
        findViewById(R.id.txt_dashang_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DashangActivity.this, RecommendAppActivity.class));
            }
        });
    }
}
