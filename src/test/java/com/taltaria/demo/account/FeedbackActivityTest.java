/*
 * Tests FeedbackActivity's submit flow against the backend stub. A valid form is posted, shows a
 * success toast and closes. Invalid fields show errors and send nothing. A failing backend shows a
 * toast and the page stays open. setUp resets the stub and the toast history, then starts the page
 * through actionStart from a bare host activity and opens the Intent it fired. The fill and error
 * helpers come from LoginActivityTest.
 */
package com.taltaria.demo.account;

import static com.taltaria.demo.account.LoginActivityTest.error;
import static com.taltaria.demo.account.LoginActivityTest.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltaria.demo.Jobs;
import com.taltaria.demo.R;
import com.taltaria.demo.page.feedback.FeedbackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private FeedbackActivity feedback;

    @Before
    public void setUp() {
        Jobs.backend();
        ShadowToast.reset();
        // actionStart only fires an Intent; openStarted then builds FeedbackActivity from that
        // Intent.
        FeedbackActivity.actionStart(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        feedback = Jobs.openStarted(FeedbackActivity.class);
    }

    private void submit(String content, String email) {
        fill(feedback, R.id.activity_feedback_content_edit_text, content);
        fill(feedback, R.id.activity_feedback_email_edit_text, email);
        feedback.findViewById(R.id.activity_feedback_submit_button).performClick();
    }

    // 作业 8：发送反馈、提示、关闭；电话链接拨号
    @Test
    public void sendsFeedbackAndDials() {
        submit("听力很好用 & 谢谢", "me@mail.cn");
        Jobs.waitFor("feedback closes", feedback::isFinishing);
        // Jobs.backend() logged everyone out, so the stub expects uid "0" alongside the email and
        // the content exactly as typed.
        assertEquals(Map.of("uid", "0", "email", "me@mail.cn", "content", "听力很好用 & 谢谢"),
                BackendStub.feedback().get(0));
        assertEquals("反馈成功，感谢您的支持", ShadowToast.getTextOfLatestToast());

        TextView phone = feedback.findViewById(R.id.activity_feedback_phone);
        ((Spanned) phone.getText()).getSpans(0, phone.length(), ClickableSpan.class)[0].onClick(phone);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100123", dial.getDataString());
    }

    // 字段检查：内容为空、超过 300 字，邮箱格式；不合格时不发送
    @Test
    public void fieldChecks() {
        submit("", "me@mail");
        assertEquals("反馈内容不能为空", error(feedback, R.id.activity_feedback_content_input_layout));
        assertEquals("邮箱格式不正确", error(feedback, R.id.activity_feedback_email_input_layout));
        // 301 characters is one over the limit; the 300-character send later succeeds, so 300 is
        // the inclusive maximum.
        submit("好".repeat(301), "me@mail.cn");
        assertEquals("反馈内容不能超过300字", error(feedback, R.id.activity_feedback_content_input_layout));
        // 服务器出错：提示失败，页面不关闭
        BackendStub.setFailing(true);
        submit("好", "me@mail.cn");
        // Any toast ends the wait, because setUp reset the toast history and nothing earlier in
        // this test showed one.
        Jobs.waitFor("提示", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络连接异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        BackendStub.setFailing(false);
        submit("好".repeat(300), "me@mail.cn");
        Jobs.waitFor("feedback closes", feedback::isFinishing);
        // Exactly one record means the rejected forms and the failed send stored nothing in the
        // stub.
        assertEquals(1, BackendStub.feedback().size());
        assertEquals(300, BackendStub.feedback().get(0).get("content").length());
    }
}
