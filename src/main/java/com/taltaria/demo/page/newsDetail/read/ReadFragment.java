/*
 * Lets the user evaluate a news item's sentences, merge their evaluated recordings into one audio
 * file through a server request, play that file, and publish it. ReadAdapter shows the sentences
 * and exposes the recording list, webWavList, that compound reads. The per-sentence scores come
 * from a SharedPreferences file chosen at construction by login state. The merged audio path,
 * compoundWav, is loaded in the constructor, set by compound, and read by release, updatePlayer
 * and play. onDestroy writes it back. compound also stores the summed score, which release later
 * sends. Playback uses one MediaPlayer, plus a Timer that moves the seek bar; resetMediaPlayer
 * tears both down.
 */
package com.taltaria.demo.page.newsDetail.read;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.customToast.CustomToast;
import com.taltaria.demo.database.bean.entity.Sentence;
import com.taltaria.demo.database.userInfo.UserInfo;
import com.taltaria.demo.page.newsDetail.NewsDetailActivity;
import com.taltaria.demo.util.application.MyApplication;
import com.taltaria.demo.util.network.OkHttpUtil;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadFragment extends Fragment {
    private NewsDetailActivity newsDetailActivity = null;

    private String newsId;

    private SharedPreferences sharedPreferences;

    private List<Sentence> sentenceList;

    private View mView;

    private RecyclerView recyclerView;

    /**
     * This is null whenever no audio is loaded. It is created by updatePlayer or play and cleared
     * by resetMediaPlayer, including when playback completes.
     */
    MediaPlayer mediaPlayer;

    private Timer timer;

    private ReadAdapter adapter;

    /**
     * While the user drags the seek bar, this is true, and the timer task stops writing progress
     * so it does not fight the drag.
     */
    boolean isSeekBarChanging = false;

    /**
     * This is set by pause and cleared by play, which then resumes the existing player instead of
     * building a new one.
     */
    private boolean isPausing;

    private TextView currentTime, endTime;

    private MaterialButton compoundButton, releaseButton;

    SeekBar seekBar;

    private MaterialButton playButton, pauseButton;

    /**
     * compoundWav holds the merged audio path returned by the server, which is appended to a fixed
     * base address for playback. Null means nothing has been merged for this news item.
     */
    private String compoundWav;

    /**
     * compound fills both: the number of evaluated sentences and the sum of their stored scores.
     */
    private int sentenceCount, score;

    public ReadFragment(NewsDetailActivity newsDetailActivity, String newsId, List<Sentence> sentenceList) {
        // 初始化SharedPreferences变量
        if (!UserInfo.logState) sharedPreferences = MyApplication.getAppContext().getSharedPreferences("audioRecord", Context.MODE_PRIVATE);
        else sharedPreferences = MyApplication.getAppContext().getSharedPreferences("audioRecord_" + UserInfo.uid, Context.MODE_PRIVATE);

        this.newsDetailActivity = newsDetailActivity;
        this.newsId = newsId;
        this.sentenceList = sentenceList;
        // 获取合成的音频
        compoundWav = sharedPreferences.getString(newsId + "_compoundWav", null);
    }

    // 系统重建碎片时使用的无参构造
    public ReadFragment() {
        // With a null sentence list, render shows the no-data hint and never creates an adapter.
        this(null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_news_detail_read_fragment, container, false);
        // 初始化UI组件
        bindView();
        return mView;
    }

    // 初始化UI组件
    private void bindView() {
        recyclerView = mView.findViewById(R.id.activity_news_detail_read_fragment_recyclerview);

        compoundButton = mView.findViewById(R.id.activity_news_detail_read_fragment_compose);
        compoundButton.setOnClickListener(view -> compound());

        releaseButton = mView.findViewById(R.id.activity_news_detail_read_fragment_release);
        releaseButton.setOnClickListener(view -> release());

        seekBar = mView.findViewById(R.id.activity_news_detail_read_fragment_seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mediaPlayer != null) {
                    // Times are shown in whole seconds, so the player's millisecond values are
                    // divided by 1000. For example, 125000 ms becomes 125 and is shown as "02:05".
                    int duration = mediaPlayer.getDuration() / 1000;
                    int currentPosition = mediaPlayer.getCurrentPosition() / 1000;
                    currentTime.setText(calculateTime(currentPosition));
                    endTime.setText(calculateTime(duration));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeekBarChanging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeekBarChanging = false;
                // 播放完成后播放器已释放
                if (mediaPlayer != null) {
                    // The seek bar's max is set to the duration in milliseconds, so its progress
                    // can be passed to seekTo unchanged.
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }
        });
        currentTime = mView.findViewById(R.id.activity_news_detail_read_fragment_current_time);
        endTime = mView.findViewById(R.id.activity_news_detail_read_fragment_end_time);
        playButton = mView.findViewById(R.id.activity_news_detail_read_fragment_play);
        playButton.setOnClickListener(view -> play());
        pauseButton = mView.findViewById(R.id.activity_news_detail_read_fragment_pause);
        pauseButton.setOnClickListener(view -> pause());
    }

    @Override
    public void onResume() {
        super.onResume();
        // 渲染UI
        render();
    }

    // 渲染UI
    private void render() {
        // 判断数据是否为空
        if (this.sentenceList == null || this.sentenceList.size() == 0) {
            TextView textView = mView.findViewById(R.id.activity_news_detail_read_fragment_nothing_hint);
            textView.setVisibility(View.VISIBLE);
            textView.setText("加载异常或暂无数据");
            // 终止渲染
            return;
        }

        // 渲染RecyclerView
        renderRecyclerView();

        // 渲染其他
        renderOthers();
    }

    // 渲染RecyclerView
    private void renderRecyclerView() {
        // 线性布局管理器（纵向）
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // 设置布局管理器
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter gets the same preference file and newsId, so the score keys compound reads
        // share the newsId prefix.
        adapter = new ReadAdapter(newsDetailActivity, sharedPreferences, newsId, sentenceList);
        recyclerView.setAdapter(adapter);
    }

    // 渲染其他
    private void renderOthers() {
        // 判断合成的音频是否存在
        if (compoundWav == null) {
            // 隐藏播放器的UI
            currentTime.setVisibility(View.INVISIBLE);
            endTime.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
        }
        // 存在则更新合成的音频的播放器
        else updatePlayer();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy releases the adapter's resources and the player before saving state.
        if (adapter != null) adapter.destroy();
        resetMediaPlayer();

        // 保存合成的音频
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // If compoundWav is null, SharedPreferences treats putString with a null value as removing
        // the key.
        editor.putString(newsId + "_compoundWav", compoundWav);
        editor.apply();
    }

    private void compound() {
        // 音频配音字符串
        StringBuilder wavSet = new StringBuilder();
        // 分数清零
        score = 0;
        sentenceCount = 0;
        // 遍历自评列表（没有句子时没有adapter）
        for (int i = 0; adapter != null && i < adapter.getWebWavList().length; i++) {
            // 如果该句子存在自评
            if (adapter.getWebWavList()[i] != null) {
                // 累加句子数量
                sentenceCount ++;
                // 拼接句子音频用于合并
                wavSet.append(adapter.getWebWavList()[i]).append(",");
                // 累加分数
                score += Integer.parseInt(sharedPreferences.getString(this.newsId + "_" + i + "_score", "0"));
            }
        }

        // 如果自评的句子数小于2
        if (sentenceCount < 2) {
            CustomToast.renderCustomToast(MyApplication.getAppContext(), "请至少评测两句后再合成");
            // 终止合成
            return;
        }

        // Toast提示
        CustomToast.renderCustomToast(MyApplication.getAppContext(), "正在合成");
        // 发送网络请求
        OkHttpUtil.get("https://ai.iyuba.cn/test/merge?audios=" + wavSet + "&type=englishlistenandread", new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                // Toast提示
                newsDetailActivity.runOnUiThread(() -> CustomToast.renderCustomToast(MyApplication.getAppContext(), "网络连接异常，无法合成"));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // 获取响应数据
                String responseData = response.body().string();
                // 解析错误的话为null，否则为JSONObject对象
                JSONObject jsonObject = null;
                try {
                    // 解析数据
                    jsonObject = new JSONObject(responseData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 如果音频合成成功
                if (jsonObject != null && jsonObject.optString("result").contentEquals("1")) {
                    compoundWav = jsonObject.optString("URL");
                    // 保存合成的音频与它的分数（页面可能已经销毁）
                    sharedPreferences.edit().putString(newsId + "_compoundWav", compoundWav).putInt(newsId + "_compoundScore", score).apply();

                    newsDetailActivity.runOnUiThread(() -> {
                        // Toast提示
                        CustomToast.renderCustomToast(MyApplication.getAppContext(), "合成成功");
                        // 更新播放器（页面已销毁则不再创建播放器）
                        if (isAdded()) updatePlayer();
                    });
                } else newsDetailActivity.runOnUiThread(() -> CustomToast.renderCustomToast(MyApplication.getAppContext(), "合成失败"));
            }
        });
    }


    private void release() {
        // 发布需要用户名与合成的音频
        if (!UserInfo.logState) {
            CustomToast.renderCustomToast(MyApplication.getAppContext(), "未登录时无法发布录音");
            return;
        }
        // compoundWav comes from the constructor's saved value or from a successful compound in
        // this session.
        if (compoundWav == null) {
            CustomToast.renderCustomToast(MyApplication.getAppContext(), "请先合成后再发布");
            return;
        }
        // Toast提示
        CustomToast.renderCustomToast(MyApplication.getAppContext(), "正在上传，请稍后");
        // The query string repeats the user id, news id and audio path that are also sent in the
        // post parameters.
        String url = "http://voa.iyuba.cn/voa/UnicomApi?topic=englishlistenandread&protocol=60002&userid=" + UserInfo.uid + "&voaid=" + this.newsId + "&content=" + this.compoundWav;
        // 构建请求参数
        HashMap<String, Object> params = new HashMap<>();
        // 朗读发布类型
        params.put("shuoshuotype", "4");
        // 返回的数据格式
        params.put("format", "json");
        // 固定值0
        params.put("idIndex", 0);
        // 固定值0
        params.put("paraid", 0);
        // 朗读分数：合成时保存的分数
        params.put("score", String.valueOf(sharedPreferences.getInt(newsId + "_compoundScore", 0)));
        // 固定值android
        params.put("platform", "android");
        // 用户名
        params.put("username", UserInfo.username);
        // 常规赋值60002
        params.put("protocol", "60002");
        // 合成的音频
        params.put("content", compoundWav);
        // 用户id
        params.put("userid", UserInfo.uid);
        // 新闻编号
        params.put("voaid", newsId);

        OkHttpUtil.post(url, params, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                newsDetailActivity.runOnUiThread(() -> CustomToast.renderCustomToast(MyApplication.getAppContext(), "网络连接异常"));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // 读取响应数据
                response.body().string();
                String hint = response.isSuccessful() ? "录音发布成功" : "录音发布失败";

                newsDetailActivity.runOnUiThread(() -> CustomToast.renderCustomToast(MyApplication.getAppContext(), hint));
            }
        });
    }

    /**
     * Calling this when nothing exists is harmless, since each null check skips its block. The
     * finally block nulls both fields even if reset or release throws.
     */
    private void resetMediaPlayer() {
        try {
            if (timer != null) {
                // Cancelling the timer first stops its task from posting further reads of a player
                // that is about to be released.
                timer.cancel();
                timer = null;
            }

            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            timer = null;
            mediaPlayer = null;
        }
    }

    private String calculateTime(int time) {
        String second;
        int minute;

        // Inputs of 60 or more become minutes:seconds with the seconds padded to two digits, for
        // example 605 gives "10:05" and 65 gives "01:05". Smaller inputs get a "00:" prefix, for
        // example 5 gives "00:05" and 42 gives "00:42".
        if (time >= 60) {
            minute = time / 60;
            second = String.valueOf(time % 60);
            if (second.length() < 2) {
                second = "0" + second;
            }
            if (minute < 10) {
                return "0" + minute + ":" + second;
            } else {
                return minute + ":" + second;
            }
        } else if (time < 60) {
            if (time >= 0 && time < 10) {
                return "00:" + "0" + time;
            } else {
                return "00:" + time;
            }
        }
        return null;
    }

    /**
     * updatePlayer prepares the merged audio without starting it, only so the seek bar and times
     * show the duration. The pause button stays hidden until play runs.
     */
    private void updatePlayer() {
        // 显示播放器UI
        currentTime.setVisibility(View.VISIBLE);
        endTime.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);

        try {
            // Any earlier player and timer are released before a new player is created.
            resetMediaPlayer();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            mediaPlayer.setDataSource("http://userspeech.iyuba.cn/voa/" + compoundWav);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(player -> {
                seekBar.setMax(mediaPlayer.getDuration());
                currentTime.setText(calculateTime(mediaPlayer.getCurrentPosition() / 1000));
                endTime.setText(calculateTime(mediaPlayer.getDuration() / 1000));
            });
        } catch (Exception e) {
            e.printStackTrace();
            CustomToast.renderCustomToast(MyApplication.getAppContext(), "网络连接异常，无法加载合成的音频");

            // 重置播放器、UI
            resetMediaPlayer();
            // 隐藏播放器的UI
            currentTime.setVisibility(View.INVISIBLE);
            endTime.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
        }
    }

    // 播放音频
    private void play() {
        // 开始播放UI处理
        currentTime.setVisibility(View.VISIBLE);
        endTime.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.VISIBLE);

        // 获得暂停状态继续播放
        if (isPausing) {
            isPausing = false;
            // Resuming reuses the paused player and keeps its timer, so the seek bar continues
            // from where it stopped.
            mediaPlayer.start();
            // 终止继续执行
            return;
        }

        try {
            // 重置媒体播放器
            resetMediaPlayer();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            mediaPlayer.setDataSource("http://userspeech.iyuba.cn/voa/" + compoundWav);
            // 不循环播放
            mediaPlayer.setLooping(false);
            // 准备开始播放
            mediaPlayer.prepareAsync();
            // 准备播放监听
            mediaPlayer.setOnPreparedListener(player -> {
                // 音频准备完毕
                seekBar.setMax(mediaPlayer.getDuration());
                currentTime.setText(calculateTime(mediaPlayer.getCurrentPosition() / 1000));
                endTime.setText(calculateTime(mediaPlayer.getDuration() / 1000));
                // 创建一个定时器来追踪音频播放进度
                timer = new Timer();
                // 安排定时器任务来更新seek条
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // 在主线程读播放器：播放完成时主线程会释放并置空播放器
                        newsDetailActivity.runOnUiThread(() -> {
                            // 如果播放器已释放、正在拖动或未在播放则直接返回
                            if (mediaPlayer == null || isSeekBarChanging || !mediaPlayer.isPlaying()) return;
                            seekBar.setProgress(mediaPlayer.getCurrentPosition());
                        });
                    }
                }, 0, 50);
                // 开始播放
                mediaPlayer.start();
            });
            // 播放完成监听
            mediaPlayer.setOnCompletionListener(player -> {
                // 释放媒体播放器
                resetMediaPlayer();
                // 播放按钮显示，暂停隐藏
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
            });
        }catch (Exception e) {
            e.printStackTrace();
            CustomToast.renderCustomToast(MyApplication.getAppContext(), MyApplication.getAppResources().getString(R.string.app_network_connection_error));

            // 重置播放器、UI
            resetMediaPlayer();
            // 隐藏播放器的UI
            currentTime.setVisibility(View.INVISIBLE);
            endTime.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
        }
    }

    // 暂停播放
    private void pause() {
        // pause relies on a player existing; the pause button is only made visible by play.
        mediaPlayer.pause();
        isPausing = true;
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
    }
}
