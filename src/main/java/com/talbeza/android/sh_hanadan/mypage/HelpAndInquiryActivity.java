/*
 * Menu screen that leads on to the help, inquiry, about-app and about-flower pages. onCreate wires
 * each button to startPage, which opens the target activity with an optional page address and
 * title. It also reports the screen to analytics once per creation.
 */
package com.talbeza.android.sh_hanadan.mypage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.preference.InquiryForm;
import com.talbeza.android.sh_hanadan.preference.SettingWebViewActivity;

/**
 * ヘルプやお問い合わせなどのページへの入口となる画面です。
 */
public class HelpAndInquiryActivity extends CustomActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_inquiry_layout);

        // 戻るボタン
        View closeButton = findViewById(R.id.back_button);
        // The back button only finishes this screen, returning to whichever screen started it.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ボタンがクリックされたらこの画面を終了する
                finish();
            }
        });

        // ヘルプページの起動
        View helpButton = findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help, about-app and about-flower buttons all open SettingWebViewActivity and
                // differ only in the address string resource and the title resource id they pass.
                startPage(HelpAndInquiryActivity.this, SettingWebViewActivity.class, getString(R.string.hanadan_help_url), R.string.mypage_help_label);
            }
        });

        // お問い合わせページの起動
        View inquiryButton= findViewById(R.id.inquiry_button);
        inquiryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inquiry form is given a null url and -1, so startPage adds neither data nor
                // a title for it.
                startPage(HelpAndInquiryActivity.this, InquiryForm.class, null, -1);
            }
        });

        View appButton = findViewById(R.id.about_app_button);
        appButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPage(HelpAndInquiryActivity.this, SettingWebViewActivity.class, getString(R.string.hanadan_about_app_url), R.string.mypage_about_app_label);
            }
        });


        View flowerButton = findViewById(R.id.about_flower_button);
        flowerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPage(HelpAndInquiryActivity.this, SettingWebViewActivity.class, getString(R.string.hanadan_about_flower_url), R.string.mypage_about_flower_label);
            }
        });

        // ヘルプ・お問い合わせtopの表示を送信
        AnalyticsConfig.action.trackScreen("help_top");
    }

    /**
     * Builds an explicit Intent for class c. A null url leaves the Intent without data. A titleId
     * of 0 or below, such as the -1 used for the inquiry form, leaves out the "title" extra;
     * otherwise the extra carries the resource id as an int, not the text.
     */
    public static void startPage(HelpAndInquiryActivity helpAndInquiryActivity, Class<?> c, String url, int titleId) {
        Intent intent = new Intent(helpAndInquiryActivity, c);
        if (url != null)
            intent.setData(Uri.parse(url));
        if (titleId > 0)
            intent.putExtra("title", titleId);
        helpAndInquiryActivity.startActivity(intent);
    }
}
