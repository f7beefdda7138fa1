/*
 * Reads the plan type, months and price from the launching intent and shows them under a custom
 * toolbar. The pay button sends a GET to the billing service, signed with the MD5 of the protocol
 * code, the uid and the sign key. The network callback runs off the UI thread: it parses the reply
 * there and posts its toasts to the UI thread. A "200" result closes the screen; a network error,
 * unreadable JSON or any other code only shows the failure toast.
 */
package com.taltaria.demo.page.confirmOrder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.customToast.CustomToast;
import com.taltaria.demo.database.userInfo.UserInfo;
import com.taltaria.demo.util.application.MyApplication;
import com.taltaria.demo.util.network.OkHttpUtil;
import com.taltaria.demo.util.string.MD5;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Shows the chosen plan (type 0: all, type 10: only), its months and price, and pays through the
 * billing service; nothing is granted here unless the service answers paid.
 */
public class ConfirmOrderActivity extends AppCompatActivity {
    /**
     * Picks the plan label: 10 shows the only-VIP text, and any other value, including the
     * missing-extra default 0, shows the all-VIP text.
     */
    private int type;
    private int month;
    private float price;

    /**
     * The extras go under the keys "type", "month" and "price", the same keys onCreate reads back.
     */
    public static void actionStart(Activity activity, int type, int month, float price) {
        Intent intent = new Intent(activity, ConfirmOrderActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("month", month);
        intent.putExtra("price", price);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);
        Intent intent = getIntent();
        // A missing extra falls back to 0, so a bare launch shows plan 0, 0 months and price 0.
        type = intent.getIntExtra("type", 0);
        month = intent.getIntExtra("month", 0);
        price = intent.getFloatExtra("price", 0f);
        // The listener is set once; pay reads the type, month and price fields at click time.
        findViewById(R.id.activity_confirm_order_pay_button).setOnClickListener(view -> pay());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // render runs on every resume and sets the toolbar and texts again from the same unchanged
        // fields.
        render();
    }

    private void render() {
        // 工具条
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // An empty built-in title leaves only the custom toolbar_title text visible.
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView title = findViewById(R.id.toolbar_title);
        // Fake bold draws the title bold without needing a bold typeface.
        title.setText(MyApplication.getAppResources().getString(R.string.activity_confirm_order_title));
        title.getPaint().setFakeBoldText(true);
        // 订单信息：会员类型、时长、价格
        ((TextView) findViewById(R.id.activity_confirm_order_plan)).setText(
                MyApplication.getAppResources().getString(type == 10 ? R.string.only_vip : R.string.all_vip));
        ((TextView) findViewById(R.id.activity_confirm_order_month)).setText(
                MyApplication.getAppResources().getString(R.string.activity_confirm_order_month, month));
        ((TextView) findViewById(R.id.activity_confirm_order_price)).setText(
                MyApplication.getAppResources().getString(R.string.activity_confirm_order_price, price));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen; returning true for every item marks all menu
        // selections as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * 向计费服务发起支付，只有回答 result 为 "200" 才算支付成功
     */
    private void pay() {
        // Only numbers go into the query, so no encoding is applied. A float price of 19.9f
        // appends as "19.9". For uid 42 the sign is the MD5 of "3000142" followed by the key.
        String payUrl = "http://api.service.example/v2/api.service?protocol=30001"
                + "&uid=" + UserInfo.uid + "&type=" + type + "&month=" + month + "&price=" + price
                + "&appid=YOUR_APP_ID&sign=" + MD5.stringToMD5("30001" + UserInfo.uid + "YOUR_SIGN_KEY")
                + "&format=json";
        OkHttpUtil.get(payUrl, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> CustomToast.renderCustomToast(ConfirmOrderActivity.this,
                        MyApplication.getAppResources().getString(R.string.activity_confirm_order_pay_fail)));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String result;
                try {
                    // optString gives "" when result is missing, and a parse failure also sets "",
                    // so both fall into the failure branch.
                    result = new JSONObject(response.body().string()).optString("result");
                } catch (JSONException e) {
                    result = "";
                }
                // Computed before the lambda so it can be captured. Only an exact "200" counts as
                // paid; "201" or "" do not.
                boolean paid = result.contentEquals("200");
                runOnUiThread(() -> {
                    if (paid) {
                        CustomToast.renderCustomToast(ConfirmOrderActivity.this,
                                MyApplication.getAppResources().getString(R.string.activity_confirm_order_pay_success));
                        // The screen closes only on success, so after a failure the user can press
                        // pay again.
                        finish();
                    } else {
                        // 未支付：提示并且不开通任何权益
                        CustomToast.renderCustomToast(ConfirmOrderActivity.this,
                                MyApplication.getAppResources().getString(R.string.activity_confirm_order_pay_fail));
                    }
                });
            }
        });
    }
}
