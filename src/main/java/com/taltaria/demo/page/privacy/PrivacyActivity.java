/*
 * Shows the app's privacy agreement as a web page inside a WebView under a toolbar with a custom
 * title and an up arrow. The view is bound once in onCreate. The toolbar and page are set up again
 * on every onResume. Tapping the up arrow closes the screen.
 */
package com.taltaria.demo.page.privacy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.taltaria.demo.R;
import com.taltaria.demo.database.constant.Constant;
import com.taltaria.demo.util.application.MyApplication;

public class PrivacyActivity extends AppCompatActivity {

    //view
    private WebView webView;

    /**
     * Opens this screen on top of the given activity without passing any extras.
     */
    public static void actionStart(Activity starter) {
        Intent intent = new Intent(starter, PrivacyActivity.class);
        starter.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        bindView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen reloads the page and sets up the
        // toolbar again.
        render();
    }

    /**
     * 初始化页面的控件view引用
     */
    private void bindView() {
        webView = findViewById(R.id.activity_privacy_web_view);
    }

    /**
     * 渲染页面
     */
    private void render() {
        renderToolbar();

        // Uri.encode escapes the app name so spaces or non-ASCII characters in it stay within the
        // apptype query value.
        String protocolUrl = "https://ai.demo-provider.example/api/protocol.jsp?apptype=" + Uri.encode(Constant.APP_NAME);
        // A plain WebViewClient keeps links clicked inside the page loading in this WebView
        // instead of handing them to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(protocolUrl);
    }

    /**
     * 渲染标题和返回键的工具条
     */
    private void renderToolbar() {
        //工具条设置
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("");  //先移除标题，再显示自定义的标题
        TextView titleTextView = findViewById(R.id.toolbar_title);
        titleTextView.setText(MyApplication.getAppResources().getString(R.string.privacy));
        // Thickens the title by drawing it bolder rather than by switching to a bold typeface.
        titleTextView.getPaint().setFakeBoldText(true);

        //返回键的显示与设置
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * 重写用户点击了返回按钮的方法
     *
     * @param item 被点击item
     * @return true
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so this activity reports all menu selections as handled,
        // not only the up arrow.
        return true;
    }
}
