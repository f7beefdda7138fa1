/*
 * Exercises the news detail screen under Robolectric against the backend stub: the listen list and
 * its playback, the speak tab's recording, scoring, composing and publishing, the ranking list,
 * and PDF export from the menu. Most tests reach the screen through open(), which seeds a News row
 * in LitePal, launches the detail from a host activity and waits for the listen list. Steps then
 * click a view and advance the main looper a fixed time so timed media and posted work run. A
 * SpeedPlayer shadow and a create listener record each media player, so assertions look at the
 * newest one. Login, VIP and credit state live on the stub and are set before the step that checks
 * them.
 */
package com.taltaria.demo.newsDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.taltaria.demo.Jobs;
import com.taltaria.demo.R;
import com.taltaria.demo.database.bean.entity.News;
import com.taltaria.demo.database.bean.entity.Sentence;
import com.taltaria.demo.page.newsDetail.NewsDetailActivity;
import com.taltaria.demo.page.newsDetail.listen.ListenFragment;
import com.taltaria.demo.page.newsDetail.rank.RankFragment;
import com.taltaria.demo.page.newsDetail.read.ReadFragment;
import com.taltaria.demo.util.json.GsonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStub;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The tall screen lets each list lay out enough rows that row() can fetch holders by position
 * without scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp", shadows = NewsDetailActivityTest.SpeedPlayer.class)
public class NewsDetailActivityTest {
    /**
     * Recycler view IDs for the listen, speak and ranking tabs; list() waits on one of them to
     * know that tab's content has bound.
     */
    private static final int LISTEN = R.id.activity_news_detail_listen_fragment_recyclerview;
    private static final int READ = R.id.activity_news_detail_read_fragment_recyclerview;
    private static final int RANK = R.id.activity_news_detail_rank_fragment_recyclerview;
    /**
     * Filled in creation order by the create listener registered in setUp, so last() is the most
     * recently created player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    // 设备的部分：播放器记住播放参数（Robolectric 的播放器不回答）
    @Implements(MediaPlayer.class)
    public static class SpeedPlayer extends ShadowMediaPlayer {
        /**
         * Holds whatever setPlaybackParams last received, so a test can read the speed the app
         * applied.
         */
        PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams p) {
            params = p;
        }
    }

    @Before
    public void setUp() {
        Jobs.backend();
        // 设备的部分：每个音源 1 秒，10 毫秒准备好；录音权限
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Granted up front so recording is not held up by a runtime permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    // ---- 9 新闻详情 ----

    @Test
    public void detailStoresSentencesTabsAndFallsBackOffline() {
        NewsDetailActivity a = open("1026");
        RecyclerView rv = list(a, LISTEN);
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("The data will be shared with schools around the world.", text(row(rv, 3), R.id.listen_en_text));
        List<Sentence> stored = sentences("1026");
        assertEquals(4, stored.size());
        assertEquals("A team of scientists sent small robots to the bottom of the sea.", stored.get(0).getSentence());
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        // The three tab titles are joined with spaces so one assertion checks all of them in
        // order.
        assertEquals("LISTEN SPEAK RANKING", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
        tab(a, 1);
        assertTrue(fragment(a) instanceof ReadFragment);
        // 离开再回来仍是 SPEAK
        Jobs.comeBack(a);
        // The 50 ms idle lets resume-time work run before the shown fragment is checked.
        idle(50);
        assertTrue(fragment(a) instanceof ReadFragment);
        tab(a, 2);
        assertTrue(fragment(a) instanceof RankFragment);
        tab(a, 0);
        assertTrue(fragment(a) instanceof ListenFragment);

        // 断网：提示并用存下的句子
        BackendStub.setOffline(true);
        NewsDetailActivity offline = open("1026");
        assertEquals("网络连接异常，尝试使用缓存加载", ShadowToast.getTextOfLatestToast());
        assertEquals(4, list(offline, LISTEN).getAdapter().getItemCount());
        assertEquals("一组科学家把小型机器人送到了海底。", text(row(list(offline, LISTEN), 0), R.id.listen_cn_text));
        // 出错的响应：同样用存下的句子
        BackendStub.setOffline(false);
        // Offline is cleared before failing is set, so this open exercises only the error-response
        // path.
        BackendStub.setFailing(true);
        assertEquals(4, list(open("1026"), LISTEN).getAdapter().getItemCount());
    }

    // 离开页面后，它的碎片不再留住它
    @Test
    public void leftDetailIsNotKeptByItsFragments() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NewsDetailActivity.actionStart(host, "News 1026", "109", "1026");
        // Building the controller here from the intent Jobs.started returns gives the test the
        // lifecycle calls and a reference it can later drop.
        ActivityController<NewsDetailActivity> c = Robolectric.buildActivity(NewsDetailActivity.class, Jobs.started(NewsDetailActivity.class)).setup();
        WeakReference<NewsDetailActivity> left = new WeakReference<>(c.get());
        // Visiting all three tabs and waiting on each list makes every fragment attach and bind
        // before destroy.
        list(c.get(), LISTEN);
        tab(c.get(), 1);
        list(c.get(), READ);
        tab(c.get(), 2);
        list(c.get(), RANK);
        c.pause().stop().destroy();
        // Drops the test's only strong reference so the weak reference can clear.
        c = null;
        idle(1000);
        // Up to ten gc-then-idle rounds, stopping early once the screen is collected, because a
        // single System.gc() is only a request.
        for (int i = 0; i < 10 && left.get() != null; i++) {
            System.gc();
            idle(10);
        }
        assertTrue(left.get() == null);
    }

    // ---- 10 听 ----

    @Test
    public void listenPlaysInOrderHighlightsAndTranslates() {
        NewsDetailActivity a = open("1026");
        List<Sentence> s = sentences("1026");
        RecyclerView rv = list(a, LISTEN);
        assertEquals("一组科学家把小型机器人送到了海底。", text(row(rv, 0), R.id.listen_cn_text));
        click(a, R.id.activity_news_detail_listen_fragment_translate_button);
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.listen_cn_text).getVisibility());
        click(a, R.id.activity_news_detail_listen_fragment_translate_button);
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.listen_cn_text).getVisibility());

        // Play swaps the button pair: pause must become visible, and the newest player must be
        // started on sentence 0's audio with row 0 highlighted.
        click(a, R.id.activity_news_detail_listen_fragment_play_button);
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_news_detail_listen_fragment_pause_button).getVisibility());
        assertPlaying(s.get(0).getAudioSrc());
        assertTrue(focused(rv, 0));
        // 放完一句接着下一句
        idle(1000);
        assertPlaying(s.get(1).getAudioSrc());
        assertTrue(focused(rv, 1) && !focused(rv, 0));
        click(a, R.id.activity_news_detail_listen_fragment_pause_button);
        assertEquals(ShadowMediaPlayer.State.PAUSED, last().getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_news_detail_listen_fragment_play_button).getVisibility());
        // 点句子播放它；最后一句放完回到第一句
        focus(rv, 3);
        assertPlaying(s.get(3).getAudioSrc());
        assertTrue(focused(rv, 3) && !focused(rv, 1));
        // Row 3 is the last, so when it completes the play button returns and the highlight wraps
        // to row 0.
        idle(1000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_news_detail_listen_fragment_play_button).getVisibility());
        assertTrue(focused(rv, 0) && !focused(rv, 3));
    }

    @Test
    public void speedNeedsLoginAndVip() {
        NewsDetailActivity a = open("1026");
        list(a, LISTEN);
        int speed = R.id.activity_news_detail_listen_fragment_switch_speed_button;
        click(a, speed);
        assertLoginDialog();
        login(false);
        click(a, speed);
        assertEquals("开通VIP后才能调节语速", ShadowToast.getTextOfLatestToast());
        // text() takes a View, hence the decor view; the label must stay at x1.0 after the
        // refusal.
        assertEquals("语速 x1.0", text(a.getWindow().getDecorView(), speed));
        login(true);
        click(a, speed);
        // With VIP, one click steps the label from x1.0 to x1.25, and the player started
        // afterwards must carry speed 1.25 through the SpeedPlayer shadow.
        assertEquals("语速 x1.25", text(a.getWindow().getDecorView(), speed));
        click(a, R.id.activity_news_detail_listen_fragment_play_button);
        idle(50);
        assertEquals(1.25f, ((SpeedPlayer) last()).params.getSpeed(), 0);
    }

    // ---- 11 说 ----

    @Test
    public void speakScoresPublishesComposesAndPlays() throws Exception {
        // A non-VIP login permits recording and publishing but keeps the try counter, so record()
        // waits for it to drop from its default of 3.
        login(false);
        NewsDetailActivity a = open("1025");
        List<Sentence> s = sentences("1025");
        tab(a, 1);
        RecyclerView rv = list(a, READ);
        focus(rv, 0);
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.read_option_bar).getVisibility());
        // 原声
        clickRow(rv, 0, R.id.read_play_ost_button);
        assertPlaying(s.get(0).getAudioSrc());
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.read_pause_ost_button).getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.read_play_ost_button).getVisibility());

        // 录音、评测：分数 = round(total_score x 20)，单词按分数着色
        byte[] take0 = "first take of the first sentence".repeat(40).getBytes(StandardCharsets.UTF_8);
        record(a, rv, "1025", 0, take0, 2);
        JsonObject eval = evaluate(take0, s.get(0).getSentence());
        // For example, a total_score of 4.25 gives round(85.0) = 85 in the score text.
        long score0 = Math.round(eval.get("total_score").getAsDouble() * 20);
        assertEquals(String.valueOf(score0), text(row(rv, 0), R.id.read_score_text));
        Spanned en = (Spanned) ((TextView) row(rv, 0).findViewById(R.id.read_en_text)).getText();
        ForegroundColorSpan[] spans = en.getSpans(0, en.length(), ForegroundColorSpan.class);
        JsonArray words = eval.getAsJsonArray("words");
        assertEquals(words.size(), spans.length);
        // Spans are matched to words by index, so one span per word in order is required; a word
        // score below 3 means red and anything else green, so 2.9 is red and 3.0 is green.
        for (int i = 0; i < spans.length; i++) {
            double w = words.get(i).getAsJsonObject().get("score").getAsDouble();
            assertEquals(w < 3 ? Color.RED : Color.GREEN, spans[i].getForegroundColor());
        }
        // 播放刚录的音
        clickRow(rv, 0, R.id.read_play_record_button);
        assertPlaying(recording(a, "1025", 0).getAbsolutePath());
        // 发布单句，排行里有它
        clickRow(rv, 0, R.id.read_upload_record_button);
        Jobs.waitFor("published", () -> "录音发布成功".equals(ShadowToast.getTextOfLatestToast()));
        // After one sentence is published, reader must top the ranking with 1 sentence and total
        // score0.
        assertRanked(a, 1, score0);

        // 重新进入 SPEAK：第二句评测后合成，播放并发布合成的录音
        tab(a, 1);
        rv = list(a, READ);
        focus(rv, 1);
        byte[] take1 = "second sentence take".repeat(50).getBytes(StandardCharsets.UTF_8);
        // The counter record() reads is keyed by news id, not sentence, so this second evaluation
        // in 1025 leaves 1.
        record(a, rv, "1025", 1, take1, 1);
        long score1 = Math.round(evaluate(take1, s.get(1).getSentence()).get("total_score").getAsDouble() * 20);
        // Sentences 0 and 1 are now both evaluated, meeting compose's two-sentence minimum.
        click(a, R.id.activity_news_detail_read_fragment_compose);
        Jobs.waitFor("merged", () -> "合成成功".equals(ShadowToast.getTextOfLatestToast()));
        click(a, R.id.activity_news_detail_read_fragment_play);
        idle(50);
        assertEquals(ShadowMediaPlayer.State.STARTED, last().getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_news_detail_read_fragment_pause).getVisibility());
        // 放完后拖动进度条
        idle(1000);
        SeekBar bar = a.findViewById(R.id.activity_news_detail_read_fragment_seek_bar);
        // Calls the seek bar's stop-tracking callback directly, as a finished drag would, at
        // whatever progress playback left.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Reset so the wait below cannot be met by the earlier publish toast, which had the same
        // text.
        ShadowToast.reset();
        click(a, R.id.activity_news_detail_read_fragment_release);
        Jobs.waitFor("published", () -> "录音发布成功".equals(ShadowToast.getTextOfLatestToast()));
        // The composed upload counts both sentences, so reader's totals become 2 and score0 +
        // score1.
        assertRanked(a, 2, score0 + score1);
    }

    @Test
    public void speakGivesThreeTriesWithoutVipAndComposeNeedsTwo() throws Exception {
        login(false);
        NewsDetailActivity a = open("1026");
        tab(a, 1);
        RecyclerView rv = list(a, READ);
        focus(rv, 0);
        // 暂停原声后换一句再放原声
        clickRow(rv, 0, R.id.read_play_ost_button);
        clickRow(rv, 0, R.id.read_pause_ost_button);
        focus(rv, 1);
        // Row 1's original must start even though row 0's original was paused rather than
        // finished.
        clickRow(rv, 1, R.id.read_play_ost_button);
        assertPlaying(sentences("1026").get(1).getAudioSrc());
        focus(rv, 0);
        click(a, R.id.activity_news_detail_read_fragment_compose);
        assertEquals("请至少评测两句后再合成", ShadowToast.getTextOfLatestToast());
        byte[] take = "a take".repeat(100).getBytes(StandardCharsets.UTF_8);
        // 录音中不能放原声（录音继续，record 里再按开始也被拒）
        clickRow(rv, 0, R.id.read_start_record_button);
        clickRow(rv, 0, R.id.read_play_ost_button);
        assertEquals("请暂停或等待当前动作完成后再试", ShadowToast.getTextOfLatestToast());
        // Recording is already running here, so record() writes the file and its stop ends this
        // same recording; the counter still drops to 2.
        record(a, rv, "1026", 0, take, 2);
        ShadowToast.reset();
        click(a, R.id.activity_news_detail_read_fragment_compose);
        // One evaluation is still short of the two compose requires.
        assertEquals("请至少评测两句后再合成", ShadowToast.getTextOfLatestToast());
        // 评测出错：提示，之后能再录
        BackendStub.setFailing(true);
        clickRow(rv, 0, R.id.read_start_record_button);
        clickRow(rv, 0, R.id.read_stop_record_button);
        // showedToast matches any toast since the last reset, not just the latest, so a later
        // toast cannot hide this one.
        Jobs.waitFor("error", () -> ShadowToast.showedToast("网络连接异常，无法获取评测结果"));
        BackendStub.setFailing(false);
        // Reaching 1 shows the failed evaluation did not use up a try.
        record(a, rv, "1026", 0, take, 1);
        // 评测未回时换到第二句：结果记在第一句，第二句没有回放
        clickRow(rv, 0, R.id.read_start_record_button);
        // The file is written by hand instead of through record(), so stop and the row 1 click can
        // run back to back before the evaluation answers.
        Files.write(recording(a, "1026", 0).toPath(), take);
        // Row 1 is fetched before stopping because row() idles 50 ms, and no idle may fall between
        // the stop click and the row click.
        View row1 = row(rv, 1);
        row(rv, 0).findViewById(R.id.read_stop_record_button).performClick();
        row1.performClick();
        SharedPreferences sp = a.getSharedPreferences("audioRecord_1001", Context.MODE_PRIVATE);
        // The counter reaching 0 marks the third evaluation as done; it is credited to sentence 0,
        // so row 1's score stays empty.
        Jobs.waitFor("evaluation", () -> sp.getInt("1026_times", 3) == 0);
        assertEquals("", text(row(rv, 1), R.id.read_score_text));
        // 第三句没有录音：换来的旧行不留回放按钮
        idle(500);
        focus(rv, 2);
        // Row 2 was never recorded, so its play-recording button must stay invisible even when its
        // holder was reused from a row that showed it.
        assertEquals(View.INVISIBLE, row(rv, 2).findViewById(R.id.read_play_record_button).getVisibility());
        focus(rv, 0);
        // 第四次：提示次数用完，不开始录音
        clickRow(rv, 0, R.id.read_start_record_button);
        assertEquals("非VIP用户每句只能评测三次", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.read_start_record_button).getVisibility());
        assertEquals(View.INVISIBLE, row(rv, 0).findViewById(R.id.read_stop_record_button).getVisibility());

        // VIP 不限次数
        login(true);
        NewsDetailActivity vip = open("1026");
        tab(vip, 1);
        rv = list(vip, READ);
        focus(rv, 0);
        record(vip, rv, "1026", 0, take, -2);
    }

    @Test
    public void speakWithoutSentencesOrMergeNeitherComposesNorPublishes() {
        // 没有句子的新闻
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Skips open(), which waits for a first listen row; this id is expected to have no
        // sentences.
        NewsDetailActivity.actionStart(host, "none", "109", "9999");
        NewsDetailActivity a = Jobs.openStarted(NewsDetailActivity.class);
        tab(a, 1);
        // Waits for the speak tab's compose button instead of a list row, for the same reason.
        Jobs.waitFor("speak", () -> a.findViewById(R.id.activity_news_detail_read_fragment_compose) != null);
        click(a, R.id.activity_news_detail_read_fragment_compose);
        assertEquals("请至少评测两句后再合成", ShadowToast.getTextOfLatestToast());
        // Release checks login before merge state: logged out gives the login message, logged in
        // gives the compose-first message.
        click(a, R.id.activity_news_detail_read_fragment_release);
        assertEquals("未登录时无法发布录音", ShadowToast.getTextOfLatestToast());
        login(false);
        click(a, R.id.activity_news_detail_read_fragment_release);
        assertEquals("请先合成后再发布", ShadowToast.getTextOfLatestToast());
    }

    // ---- 12 排行 ----

    @Test
    public void rankShowsTopThreeAboveTheRest() {
        NewsDetailActivity a = open("1026");
        tab(a, 2);
        RecyclerView rv = list(a, RANK);
        // Two items: one header row for the top three and one row for fourth place.
        assertEquals(2, rv.getAdapter().getItemCount());
        View top = row(rv, 0);
        assertEquals("lily tom mike", text(top, R.id.activity_news_detail_rank_fragment_top_user_1st_username) + " "
                + text(top, R.id.activity_news_detail_rank_fragment_top_user_2nd_username) + " "
                + text(top, R.id.activity_news_detail_rank_fragment_top_user_3rd_username));
        // Three sentences averaging 85 give the 255 total (3 × 85).
        assertEquals("朗读：3句 平均：85分 总分：255分", text(top, R.id.activity_news_detail_rank_fragment_top_user_1st_count) + " "
                + text(top, R.id.activity_news_detail_rank_fragment_top_user_1st_average_score) + " "
                + text(top, R.id.activity_news_detail_rank_fragment_top_user_1st_total_score));
        assertEquals(View.GONE, top.findViewById(R.id.activity_news_detail_rank_fragment_top_user_nobody_hint).getVisibility());
        View fourth = row(rv, 1);
        assertEquals("4 anna 总分：95", text(fourth, R.id.activity_news_detail_rank_fragment_normal_user_rank) + " "
                + text(fourth, R.id.activity_news_detail_rank_fragment_normal_user_username) + " "
                + text(fourth, R.id.activity_news_detail_rank_fragment_normal_user_count_total_score));
    }

    @Test
    public void rankShowsNobodyHintWhenEmptyOrOffline() {
        NewsDetailActivity a = open("1025");
        tab(a, 2);
        assertNobody(list(a, RANK));
        BackendStub.setOffline(true);
        // Switching to tab 0 and back makes the ranking load again under the new network state.
        tab(a, 0);
        tab(a, 2);
        Jobs.waitFor("toast", () -> ShadowToast.showedToast("网络连接异常，请稍后重试"));
        assertNobody(list(a, RANK));
        // 出错的响应：同样提示
        BackendStub.setOffline(false);
        BackendStub.setFailing(true);
        ShadowToast.reset();
        tab(a, 0);
        tab(a, 2);
        Jobs.waitFor("toast", () -> ShadowToast.showedToast("网络连接异常，请稍后重试"));
        assertNobody(list(a, RANK));
    }

    // ---- 13 PDF ----

    @Test
    public void pdfCopiesAddressAndTakesTwentyCredits() {
        // 20 credits is exactly the export cost named in the dialog, so a successful export leaves
        // 0.
        BackendStub.setCredits("reader", 20);
        login(false);
        NewsDetailActivity a = open("1026");
        shadowOf(a).clickMenuItem(R.id.download_pdf);
        AlertDialog d = dialog();
        assertEquals("非VIP用户导出PDF需消耗20积分，请选择导出内容", text(d.getWindow().getDecorView(), android.R.id.message));
        press(d, DialogInterface.BUTTON_POSITIVE);
        Jobs.waitFor("clip", () -> clipboard().hasPrimaryClip());
        // Passing clip() as the failure message shows the actual address; only the suffix is
        // checked, which names the news id and the positive button's English file.
        assertTrue(clip(), clip().endsWith("/pdf/1026_en.pdf"));
        Jobs.waitFor("credits", () -> BackendStub.credits("reader") == 0);
    }

    @Test
    public void pdfNeedsLoginAndVipOrTwentyCredits() throws Exception {
        NewsDetailActivity a = open("1026");
        shadowOf(a).clickMenuItem(R.id.download_pdf);
        assertLoginDialog();
        // 过期的 VIP 与 19 积分：不够
        BackendStub.grantVip("reader", System.currentTimeMillis() / 1000 - 60);
        BackendStub.setCredits("reader", 19);
        login(false);
        shadowOf(a).clickMenuItem(R.id.download_pdf);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("积分不足，无法导出PDF", ShadowToast.getTextOfLatestToast());
        assertFalse(clipboard().hasPrimaryClip());
        // VIP：免费导出，积分不扣
        BackendStub.setCredits("reader", 20);
        login(true);
        shadowOf(a).clickMenuItem(R.id.download_pdf);
        AlertDialog d = dialog();
        assertEquals("VIP用户可免费导出PDF，请选择导出内容", text(d.getWindow().getDecorView(), android.R.id.message));
        press(d, DialogInterface.BUTTON_NEGATIVE);
        Jobs.waitFor("clip", () -> clipboard().hasPrimaryClip() && ShadowToast.showedToast("PDF下载地址已复制至剪贴板，请前往浏览器下载"));
        assertTrue(clip(), clip().endsWith("/pdf/1026_zh.pdf"));
        // Gives any deduction time to reach the stub before the unchanged 20 is checked.
        Thread.sleep(300);
        assertEquals(20, BackendStub.credits("reader"));
        // 断网：提示，进度条消失
        BackendStub.setOffline(true);
        shadowOf(a).clickMenuItem(R.id.download_pdf);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Jobs.waitFor("toast", () -> ShadowToast.showedToast("网络连接异常，请稍后重试"));
        assertEquals(View.GONE, a.findViewById(R.id.activity_news_detail_progress_bar).getVisibility());
    }

    // ---- 帮助 ----

    // 像新闻列表那样存下新闻行，从宿主页面打开详情，等句子显示
    private static NewsDetailActivity open(String id) {
        // Saves the News row only if it is missing, so repeated opens of one id reuse it; the
        // screen stores fetched sentences on that row, which sentences() reads.
        if (LitePal.where("NewsId = ?", id).find(News.class).isEmpty()) {
            News news = new News();
            news.setNewsId(id);
            news.setTitle("News " + id);
            news.setNewsFrom("109");
            news.save();
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NewsDetailActivity.actionStart(host, "News " + id, "109", id);
        NewsDetailActivity a = Jobs.openStarted(NewsDetailActivity.class);
        list(a, LISTEN);
        return a;
    }

    private static void login(boolean vip) {
        if (vip) {
            // Expiry is epoch seconds one day (86400 s) past now.
            BackendStub.grantVip("reader", System.currentTimeMillis() / 1000 + 86400);
        }
        Jobs.logIn(null, "reader", "reader123");
    }

    private static List<Sentence> sentences(String id) {
        // Reads the first matching row's stored sentence JSON; this throws if no row was saved for
        // the id.
        String json = LitePal.where("NewsId = ?", id).find(News.class).get(0).getSentenceListString();
        return GsonUtil.jsonToObject(json, new TypeToken<ArrayList<Sentence>>() {}.getType());
    }

    // 录一次：开始、写录音文件、停止，等评测后剩余次数变为 left
    private static void record(Activity a, RecyclerView rv, String id, int i, byte[] take, int left) throws Exception {
        clickRow(rv, i, R.id.read_start_record_button);
        // Writing between start and stop means the file exists with known bytes when stop is
        // clicked.
        Files.write(recording(a, id, i).toPath(), take);
        clickRow(rv, i, R.id.read_stop_record_button);
        SharedPreferences sp = a.getSharedPreferences("audioRecord_1001", Context.MODE_PRIVATE);
        Jobs.waitFor("evaluation", () -> sp.getInt(id + "_times", 3) == left);
        // 回调线程存下结果后才放开按钮
        Thread.sleep(100);
        idle(500);
    }

    private static File recording(Activity a, String id, int i) {
        // Appends "<id>_<i>_1001.m4a" directly to the external files path; for id 1025 and i 0,
        // the name part is 1025_0_1001.m4a.
        return new File(a.getExternalFilesDir(null).getAbsolutePath() + id + "_" + i + "_1001.m4a");
    }

    // 同一段录音直接问后端的评测结果
    private static JsonObject evaluate(byte[] take, String sentence) throws Exception {
        // Posts the same sentence and bytes as a multipart form to the backend's test evaluation
        // endpoint and returns its data object.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("sentence", sentence)
                .addFormDataPart("file", "t.m4a", RequestBody.create(take, null)).build();
        String url = "http://" + System.getProperty("backend.address", "127.0.0.1") + "/test/eval/";
        String json = new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute().body().string();
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data");
    }

    private static RecyclerView list(Activity a, int id) {
        // Ready only when the view, its adapter and a holder for position 0 all exist, so a list
        // that never gets a row keeps the wait going.
        Jobs.waitFor("list", () -> {
            RecyclerView rv = a.findViewById(id);
            return rv != null && rv.getAdapter() != null && rv.findViewHolderForAdapterPosition(0) != null;
        });
        return a.findViewById(id);
    }

    private static View row(RecyclerView rv, int i) {
        // Idling first lets pending layout place holders; an unlaid position still yields a null
        // holder and throws.
        idle(50);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static void focus(RecyclerView rv, int i) {
        row(rv, i).performClick();
        idle(50);
    }

    // 排行第一是 reader，句数与总分
    private static void assertRanked(NewsDetailActivity a, int count, long total) {
        tab(a, 2);
        View top = row(list(a, RANK), 0);
        assertEquals("reader 朗读：" + count + "句 总分：" + total + "分", text(top, R.id.activity_news_detail_rank_fragment_top_user_1st_username)
                + " " + text(top, R.id.activity_news_detail_rank_fragment_top_user_1st_count) + " "
                + text(top, R.id.activity_news_detail_rank_fragment_top_user_1st_total_score));
    }

    private static void clickRow(RecyclerView rv, int i, int id) {
        row(rv, i).findViewById(id).performClick();
        idle(50);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(50);
    }

    private static void tab(NewsDetailActivity a, int i) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(i).select();
        idle(50);
    }

    private static Object fragment(NewsDetailActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.activity_news_detail_frame_layout);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean focused(RecyclerView rv, int i) {
        // A row counts as highlighted when its English text color equals the accent color.
        int accent = RuntimeEnvironment.getApplication().getColor(R.color.accent);
        return ((TextView) row(rv, i).findViewById(R.id.listen_en_text)).getCurrentTextColor() == accent;
    }

    private ShadowMediaPlayer last() {
        // Throws if no player has been created yet in this test.
        return players.get(players.size() - 1);
    }

    private void assertPlaying(String source) {
        idle(50);
        // DataSource.toDataSource wraps the path the way a string data source is recorded, so
        // equality compares like with like.
        assertEquals(DataSource.toDataSource(source), last().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, last().getState());
    }

    private static void assertNobody(RecyclerView rv) {
        // Exactly one item, the header row alone.
        assertEquals(1, rv.getAdapter().getItemCount());
        View top = row(rv, 0);
        assertEquals("暂无排名，快来朗读吧", text(top, R.id.activity_news_detail_rank_fragment_top_user_nobody_hint));
        assertEquals(View.VISIBLE, top.findViewById(R.id.activity_news_detail_rank_fragment_top_user_nobody_hint).getVisibility());
        assertEquals(View.GONE, top.findViewById(R.id.activity_news_detail_rank_fragment_top_user_1st).getVisibility());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertLoginDialog() {
        // The login dialog is recognized by its positive button label, and the negative button
        // then closes it.
        assertEquals("去登录", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle(50);
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static String clip() {
        return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, running tasks due in that span; this is how the
        // 1000 ms media completions fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
