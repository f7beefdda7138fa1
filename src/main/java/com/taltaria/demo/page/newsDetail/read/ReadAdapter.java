/*
 * Drives the read-aloud list for one news article: every row shows a sentence and its translation,
 * and only the focused row also shows the player, recorder, publish button and score. Row taps go
 * through switchSentence, which moves focus and tears down any running MediaPlayer or
 * MediaRecorder. The button listeners then play the original audio, record a take and send it for
 * evaluation, replay the take, or publish it. The shared fields free, isPause and mediaPlayerFlag
 * decide which actions are accepted and whether a paused player resumes. Recording paths, web
 * audio URLs, scores, word evaluations and the remaining attempt count are kept in
 * SharedPreferences under keys that start with newsId.
 */
package com.taltaria.demo.page.newsDetail.read;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.customToast.CustomToast;
import com.taltaria.demo.database.bean.entity.Sentence;
import com.taltaria.demo.database.bean.response.SentenceEvaluateResponse;
import com.taltaria.demo.database.userInfo.UserInfo;
import com.taltaria.demo.page.newsDetail.NewsDetailActivity;
import com.taltaria.demo.util.application.MyApplication;
import com.taltaria.demo.util.json.GsonUtil;
import com.taltaria.demo.util.network.OkHttpUtil;
import com.google.android.material.button.MaterialButton;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * One MediaPlayer, one MediaRecorder and one Timer serve the whole adapter, not one per row, so
 * each action works on the sentence at the position field and on the holder its listener captured.
 */
public class ReadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Caches the views of one sentence row. The listeners set in onCreateViewHolder capture this
     * holder, so their UI changes go to whichever row the holder is bound to at that moment.
     */
    private static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView enView;
        TextView cnView;
        TextView currentTime;
        TextView endTime;
        SeekBar seekBar;
        View optionBar;
        MaterialButton playOSTButton;
        MaterialButton pauseOSTButton;
        MaterialButton startRecordButton;
        MaterialButton stopRecordButton;
        MaterialButton playRecordButton;
        MaterialButton pauseRecordButton;
        MaterialButton uploadRecordButton;
        TextView scoreView;

        public MyViewHolder(View itemView) {
            super(itemView);
            enView = itemView.findViewById(R.id.read_en_text);
            cnView = itemView.findViewById(R.id.read_cn_text);
            currentTime = itemView.findViewById(R.id.current_time);
            endTime = itemView.findViewById(R.id.end_time);
            seekBar = itemView.findViewById(R.id.seek_bar);
            optionBar = itemView.findViewById(R.id.read_option_bar);
            playOSTButton = itemView.findViewById(R.id.read_play_ost_button);
            pauseOSTButton = itemView.findViewById(R.id.read_pause_ost_button);
            startRecordButton = itemView.findViewById(R.id.read_start_record_button);
            stopRecordButton = itemView.findViewById(R.id.read_stop_record_button);
            playRecordButton = itemView.findViewById(R.id.read_play_record_button);
            pauseRecordButton = itemView.findViewById(R.id.read_pause_record_button);
            uploadRecordButton = itemView.findViewById(R.id.read_upload_record_button);
            scoreView = itemView.findViewById(R.id.read_score_text);
        }

    }

    /**
     * One editor is created in the constructor and reused; every write path ends with apply(),
     * which saves asynchronously.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private NewsDetailActivity newsDetailActivity;

    private List<Sentence> sentenceList;
    private String newsId;

    private Timer timer;
    /**
     * Index of the focused sentence. It starts at 0, and the playback, recording, evaluation and
     * publish methods read it instead of taking an index argument.
     */
    private int position = 0;
    private MediaPlayer mediaPlayer;
    /**
     * True while the user drags the seek bar, so the timer task in updatePlayer does not move the
     * thumb under the finger.
     */
    private boolean isSeekBarChanging = false;
    /**
     * Set by both pause buttons. mediaPlayerContinue resumes the kept player only when this is set
     * and the requested source matches mediaPlayerFlag.
     */
    private boolean isPause = false;
    /**
     * Cleared only by startRecordAudio and restored when the evaluation request finishes, when a
     * stop fails, when a pause is pressed or when focus moves, so isFree blocks other actions
     * while a take is being recorded or evaluated.
     */
    private boolean free = true;
    private int mediaPlayerFlag = 1;  // 1 -> 原音  2 -> 录音

    private MediaRecorder mediaRecorder;
    /**
     * Path of the current take, built by createFileName before startRecordAudio and read again by
     * stopRecordAudio and evaluateSentence.
     */
    private String fileName;
    /**
     * Indexed by sentence position; a null entry means that sentence has no local take. A stored
     * array keeps the length it was saved with.
     */
    private String[] localWavList;
    private String[] webWavList;  // 网络导入的音频路径数组, webWavList + localWavList = wavList
    private String[] wavList;
    /**
     * Last score string, set by a successful evaluation and overwritten by releaseSentence from
     * the stored score.
     */
    private String score;
    /**
     * timesRemainder == -1 代表会员不限次数
     */
    private int timesRemainder;

    public ReadAdapter(NewsDetailActivity activity, SharedPreferences sharedPreferences, String newsId, List<Sentence> sentenceList) {
        this.newsDetailActivity = activity;

        this.sharedPreferences = sharedPreferences;
        this.editor = this.sharedPreferences.edit();

        this.newsId = newsId;
        this.sentenceList = sentenceList;

        // With nothing stored for this article the count starts at 3 attempts.
        this.timesRemainder = this.sharedPreferences.getInt(this.newsId + "_times", 3);  // 剩余次数
        // An active, unexpired membership replaces the stored count with -1 on every construction,
        // so the saved count is not used for members.
        if (UserInfo.vipStatus > 0 && !UserInfo.isExpire) {
            this.timesRemainder = -1;
        }

        // Each array is restored from its JSON in SharedPreferences; when no JSON is stored a
        // fresh array of the sentence count is made, with every entry null.
        this.localWavList = this.sharedPreferences.getString(this.newsId + "_localWavList", null) == null ? new String[sentenceList.size()] : GsonUtil.jsonToObject(this.sharedPreferences.getString(this.newsId + "_localWavList", null), String[].class);
        this.webWavList = this.sharedPreferences.getString(this.newsId + "_webWavList", null) == null ? new String[sentenceList.size()] : GsonUtil.jsonToObject(this.sharedPreferences.getString(this.newsId + "_webWavList", null), String[].class);
        this.wavList = new String[sentenceList.size()];
        // wavList is built here from the stored paths; a new recording also updates it in
        // stopRecordAudio, so playback reads the latest take.
        for (int i = 0; i < this.wavList.length; i++) {
            // 每个录音的显示额逻辑是：如果同时由网络和本地的导入，会优先显示本地导入的录音
            if (this.localWavList[i] != null) {
                this.wavList[i] = this.localWavList[i];
            } else {
                if (this.webWavList[i] != null) {
                    this.wavList[i] = this.webWavList[i];
                } else {
                    this.wavList[i] = null;
                }
            }
        }
    }


    // 获取网络导入的音频路径数组，webWavList + localWavList = wavList
    String[] getWebWavList() {
        // Returns the adapter's own array, not a copy, so changes made through it are seen by
        // onBindViewHolder and by destroy.
        return this.webWavList;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_news_detail_read_fragment_sentence, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        // The holder's adapter position is read at tap time inside switchSentence, so a recycled
        // holder still reports the row it currently shows.
        view.setOnClickListener(v -> switchSentence(viewHolder));

        viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The labels come from the player, not from progress. Both values are cut to whole
                // seconds by integer division, e.g. 75400 ms gives 75, shown as 01:15.
                if (mediaPlayer != null) {
                    int duration = mediaPlayer.getDuration() / 1000;
                    int currentTime = mediaPlayer.getCurrentPosition() / 1000;
                    viewHolder.currentTime.setText(calculateTime(currentTime));
                    viewHolder.endTime.setText(calculateTime(duration));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the timer task from writing progress while the thumb is being dragged.
                isSeekBarChanging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeekBarChanging = false;
                if (mediaPlayer != null) {
                    // Progress is in milliseconds because updatePlayer sets the bar's max to the
                    // player's duration, so it can be passed to seekTo directly.
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }
        });

        // 播放原声按钮的监听事件
        viewHolder.playOSTButton.setOnClickListener(v -> {
            // free is false only during recording and evaluation, so this check stops playback
            // from starting over a live recorder or a pending evaluation.
            if (!isFree()) {
                return;
            }
            // The buttons change first. A pause on the original audio resumes the kept player; any
            // other state, including a pause on the recording player, prepares a new player for
            // the original audio.
            button_OST_play(viewHolder);
            if (!mediaPlayerContinue(1)) {
                ostMediaPlayerPrepare(viewHolder);
            }
        });

        // 暂停
        viewHolder.pauseOSTButton.setOnClickListener(v -> {
            button_OST_pause(viewHolder);
            // mediaPlayerFlag records which source was paused, so only the matching play button
            // resumes instead of restarting.
            mediaPlayer.pause();
            mediaPlayerFlag = 1;
            isPause = true;
            free = true;   // 因为没有对此事件进行判断，所以这里必须确保有free==true
        });

        // 录制
        viewHolder.startRecordButton.setOnClickListener(v -> {
            if (!isFree()) {
                return;
            }
            // Clears the pause so a later play press prepares a new player rather than resuming
            // the old one.
            isPause = false;
            button_record_start(viewHolder);
            // With no attempts left the buttons revert and no file is created. A negative count
            // such as -1 is never 0, so it never blocks here.
            if (timesIsOver(viewHolder)) {
                return;
            }
            createFileName();
            startRecordAudio(viewHolder);
        });

        // 暂停录制
        viewHolder.stopRecordButton.setOnClickListener(v -> {
            // Stays disabled until the stop and its evaluation finish, so a second tap cannot stop
            // the recorder twice or send two evaluations.
            viewHolder.stopRecordButton.setClickable(false);
            // When the stop fails no evaluation runs, so the button and free have to be restored
            // here instead of in the network callbacks.
            if (!stopRecordAudio(viewHolder)) {
                viewHolder.stopRecordButton.setClickable(true);
                free = true;
                return;
            }
            CustomToast.renderCustomToast(MyApplication.getAppContext(), "录制完成，正在评测");
            evaluateSentence(viewHolder);
            // 注意这里viewHolder.stopRecordButton.setClickable(true)和free=true需要在网络请求完成后执行
        });

        // 上传录音
        viewHolder.uploadRecordButton.setOnClickListener(v -> {
            if (!isFree()) {
                return;
            }
            isPause = false;
            // Publishing sends the user's uid and username, so it is refused before any UI change
            // when nobody is logged in.
            if (!UserInfo.logState) {
                CustomToast.renderCustomToast(MyApplication.getAppContext(), "未登录时无法发布录音");
                return;
            }
            // Only the progress widgets are hidden here; the publish button itself is hidden by
            // button_release_over once the request ends.
            button_release_start(viewHolder);
            releaseSentence(viewHolder);
        });

        // 播放录制的音频
        viewHolder.playRecordButton.setOnClickListener(v -> {
            if (!isFree()) {
                return;
            }
            button_playRecord_play(viewHolder);
            // Flag 2 means the recording player: a pause on the recording resumes, any other state
            // prepares a new player from wavList.
            if (!mediaPlayerContinue(2)) {
                recordMediaPlayerPrepare(viewHolder);
            }
        });

        // 暂停播放
        viewHolder.pauseRecordButton.setOnClickListener(v -> {
            // Same as the original-audio pause but records flag 2, so only the play-recording
            // button resumes this player.
            button_playRecord_pause(viewHolder);
            mediaPlayer.pause();
            mediaPlayerFlag = 2;
            isPause = true;
            free = true;
        });

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Here position is the parameter being bound, which hides the field that holds the focused
        // index.
        Sentence sentence = sentenceList.get(position);
        MyViewHolder viewHolder = (MyViewHolder) holder;

        // Unfocused rows show both texts in the normal color and collapse the option bar, so only
        // one row shows controls.
        if (!sentence.getFocus()) {  // not focus
            viewHolder.enView.setText(sentence.getSentence());
            viewHolder.enView.setTextColor(MyApplication.getAppResources().getColor(R.color.normal));
            viewHolder.cnView.setText(sentence.getSentence_cn());
            viewHolder.cnView.setTextColor(MyApplication.getAppResources().getColor(R.color.normal));
            viewHolder.optionBar.setVisibility(View.GONE);

        } else {  // focus
            // When the words are not in memory they are read from the JSON evaluateSentence saved
            // under newsId_<position>evaluation, with no underscore before "evaluation". Parsed
            // words are cached on the sentence, so later binds skip the parse.
            if (sentence.getWords() == null) {
                String evaluationJson = sharedPreferences.getString(newsId + "_" + position + "evaluation", null);
                if (evaluationJson == null) {
                    viewHolder.enView.setText(sentence.getSentence());
                    // 原文的颜色
                    viewHolder.enView.setTextColor(MyApplication.getAppResources().getColor(R.color.accent));
                } else {
                    // The TypeToken carries the generic list type, so Gson builds
                    // SentenceEvaluateWord elements for the list.
                    sentence.setWords(
                            GsonUtil.jsonToObject(
                                    evaluationJson,
                                    new TypeToken<ArrayList<Sentence.SentenceEvaluateWord>>() {
                                    }.getType()
                            ));
                    renderSentenceEnByEvaluation(viewHolder.enView, sentence.getWords());
                }
            } else {
                // 原文的颜色 + 评测后的颜色
                renderSentenceEnByEvaluation(viewHolder.enView, sentence.getWords());
            }

            viewHolder.cnView.setText(sentence.getSentence_cn());
            // 译文的颜色
            viewHolder.cnView.setTextColor(MyApplication.getAppResources().getColor(R.color.accent));

            // Every focused bind puts the controls back into the idle layout: time and seek bar
            // hidden, play and record showing. A rebind after evaluation therefore also hides any
            // playback progress on the row.
            viewHolder.optionBar.setVisibility(View.VISIBLE);
            viewHolder.currentTime.setVisibility(View.GONE);
            viewHolder.endTime.setVisibility(View.GONE);
            viewHolder.seekBar.setMax(0);
            viewHolder.seekBar.setProgress(0);
            viewHolder.seekBar.setVisibility(View.GONE);
            viewHolder.playOSTButton.setVisibility(View.VISIBLE);
            viewHolder.pauseOSTButton.setVisibility(View.INVISIBLE);
            viewHolder.startRecordButton.setVisibility(View.VISIBLE);
            viewHolder.stopRecordButton.setVisibility(View.INVISIBLE);

            // The play-recording buttons are shown only when a local or web recording exists, and
            // hidden otherwise, so a recycled view does not keep a previous row's buttons.
            if (localWavList[position] != null || webWavList[position] != null) {
                viewHolder.playRecordButton.setVisibility(View.VISIBLE);
                viewHolder.pauseRecordButton.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.playRecordButton.setVisibility(View.INVISIBLE);
                viewHolder.pauseRecordButton.setVisibility(View.INVISIBLE);
            }

            if (UserInfo.logState && webWavList[position] != null) {  // 仅有网络导入的发布按钮才会显示出来
                // A successful evaluation stores the web URL, so the publish button appears when
                // notifyItemChanged rebinds the row.
                viewHolder.uploadRecordButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.uploadRecordButton.setVisibility(View.INVISIBLE);
            }
            viewHolder.scoreView.setVisibility(View.VISIBLE);
            // Score key is newsId_<position>_score; with no stored score the view gets null text
            // and shows nothing.
            String scoreString = sharedPreferences.getString(newsId + "_" + position + "_score", null);
            viewHolder.scoreView.setText(scoreString);
        }
    }

    @Override
    public int getItemCount() {
        return sentenceList.size();
    }


    /**
     * Tapping the focused row again does nothing, except at index 0. position starts at 0 and the
     * constructor sets no focus, so the first tap on row 0 can only focus it through this branch.
     */
    private void switchSentence(MyViewHolder myViewHolder) {
        if (position == myViewHolder.getAdapterPosition()) {
            if (position == 0) {
                setFocusSentence(position);
            }
            return;
        }

        // Playback and recording belong to the focused row. Both are released, free is forced
        // back to true and the pause state is cleared, before focus moves to another row, so
        // nothing keeps running against the old position and no released player is resumed.
        resetMediaPlayer();
        // Releasing here drops any take still being recorded without running stopRecordAudio, so
        // that take is not saved or evaluated.
        resetMediaRecord();
        this.free = true;
        this.isPause = false;

        // The old row is unfocused before the field changes; both rows get notifyItemChanged and
        // rebind with the new layout.
        setUnFocusSentence(position);
        setFocusSentence(this.position = myViewHolder.getAdapterPosition());
    }



    /**
     * Shows a toast and returns false while free is cleared, so the callers return without
     * changing the UI.
     */
    private boolean isFree() {
        if (!this.free) {
            CustomToast.renderCustomToast(MyApplication.getAppContext(), "请暂停或等待当前动作完成后再试");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Releases any previous player and timer, then loads the focused sentence's audio source and
     * prepares it asynchronously; playback starts only in the prepared callback.
     */
    private void ostMediaPlayerPrepare(MyViewHolder viewHolder) {
        this.resetMediaPlayer();
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.reset();
        try {
            // A source that cannot be set releases the new player, shows a toast and puts the
            // original-audio buttons back to their idle state.
            this.mediaPlayer.setDataSource(this.sentenceList.get(position).getAudioSrc());
        } catch (IOException e) {
            e.printStackTrace();
            resetMediaPlayer();
            CustomToast.renderCustomToast(MyApplication.getAppContext(), "播放原文时音频加载出错");
            button_OST_reset(viewHolder);
            return;
        }
        this.mediaPlayer.setLooping(false);
        this.mediaPlayer.prepareAsync();
        // updatePlayer runs before start so the seek bar range equals the duration before the
        // timer begins moving the thumb.
        this.mediaPlayer.setOnPreparedListener(mp -> {
            updatePlayer(viewHolder);
            this.mediaPlayer.start();
        });
        // On completion the player is released and the field cleared, so isPause being false makes
        // the next play press prepare from scratch.
        this.mediaPlayer.setOnCompletionListener(mp -> {
            this.resetMediaPlayer();
            button_OST_pause(viewHolder);
            this.free = true;
        });
    }


    /**
     * Same flow as ostMediaPlayerPrepare, but the source is wavList for the focused row and
     * failures reset the recording buttons.
     */
    private void recordMediaPlayerPrepare(MyViewHolder viewHolder) {
        resetMediaPlayer();
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.reset();
        try {
            // The local file when one exists, otherwise the web URL.
            this.mediaPlayer.setDataSource(wavList[position]);
        } catch (IOException e) {
            e.printStackTrace();
            this.resetMediaPlayer();
            CustomToast.renderCustomToast(MyApplication.getAppContext(), "播放录音时音频加载出错");
            button_playRecord_reset(viewHolder);
            return;
        }
        this.mediaPlayer.setLooping(false);
        this.mediaPlayer.prepareAsync();
        this.mediaPlayer.setOnPreparedListener(mp -> {
            updatePlayer(viewHolder);
            this.mediaPlayer.start();
        });
        // Completion releases the player and shows the paused layout, keeping the time labels
        // visible.
        this.mediaPlayer.setOnCompletionListener(mp -> {
            this.resetMediaPlayer();
            button_playRecord_pause(viewHolder);
            this.free = true;
        });
    }


    /**
     * Sets the seek bar range to the duration in milliseconds, fills both time labels, then starts
     * a timer that every 100 ms moves the thumb while the player is playing. The timer is
     * cancelled by resetMediaPlayer.
     */
    private void updatePlayer(MyViewHolder viewHolder) {
        viewHolder.seekBar.setMax(this.mediaPlayer.getDuration());
        viewHolder.currentTime.setText(this.calculateTime(this.mediaPlayer.getCurrentPosition() / 1000));
        viewHolder.endTime.setText(this.calculateTime(this.mediaPlayer.getDuration() / 1000));
        this.timer = new Timer();
        // The TimerTask runs on the timer's own thread, so it reads the player on the UI thread,
        // where resetMediaPlayer releases the player and clears the field.
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                newsDetailActivity.runOnUiThread(() -> {
                    // The null check covers ticks already queued when resetMediaPlayer clears the
                    // field; the drag flag keeps the thumb where the user holds it.
                    if (!isSeekBarChanging && mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            viewHolder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
                        }
                    }
                });
            }
        }, 0, 100);
    }


    /**
     * Resumes only when the last pause was on the same source. For example, pause the original
     * audio (flag 1) and press play-recording (flag 2): this returns false and clears isPause, and
     * the caller prepares the recording player.
     */
    private boolean mediaPlayerContinue(int flag) {
        if (this.isPause && flag == this.mediaPlayerFlag) {
            this.isPause = false;
            this.mediaPlayer.start();
            return true;
        } else {
            isPause = false;
            return false;
        }
    }

    /**
     * Only a count of exactly 0 blocks; the caller has already switched the buttons to recording,
     * so they are switched back here.
     */
    private boolean timesIsOver(MyViewHolder viewHolder) {
        if (this.timesRemainder == 0) {
            CustomToast.renderCustomToast(MyApplication.getAppContext(), MyApplication.getAppResources().getString(R.string.activity_news_detail_read_adapter_run_out_of_times));
            button_record_stop(viewHolder);
            return true;
        }
        return false;
    }

    /**
     * The name is the app's external files directory path followed by newsId, an underscore, the
     * position, then _uid when logged in, and .m4a. The same sentence always gets the same name,
     * so a new take replaces the file of the old one.
     */
    private void createFileName() {
        this.fileName = this.newsDetailActivity.getExternalFilesDir(null).getAbsolutePath() + this.newsId + "_" + this.position;
        if (UserInfo.logState) {
            this.fileName += "_" + UserInfo.uid;
        }
        this.fileName += ".m4a";
    }

    /**
     * Sends the recorded file with the sentence text and ids. The recordPosition local ties the
     * result to the row that was recorded even if focus moves while the request is pending.
     */
    private void evaluateSentence(MyViewHolder viewHolder) {
        // 录音所在的句子：评测结果记在这一句，即使等待时换了句子
        int recordPosition = position;
        HashMap<String, Object> params = new HashMap<>();
        params.put("file", new File(this.fileName));
        // IdIndex is the zero-based position, while releaseSentence sends idIndex as position + 1.
        params.put("IdIndex", position);  // 单句的id
        params.put("newsId", newsId);  // 文章的id
        params.put("paraId", 0);
        params.put("sentence", sentenceList.get(position).getSentence());
        params.put("type", "englishlistenandread");
        // Without a login the user id is sent as "0".
        params.put("userId", UserInfo.logState ? String.valueOf(UserInfo.uid) : "0");

        OkHttpUtil.post("https://ai.iyuba.cn/test/eval/", params, new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                // The body can be read only once, so it is parsed straight into the response
                // object.
                SentenceEvaluateResponse sentenceEvaluateResponse = GsonUtil.jsonToObject(
                        response.body().string(),
                        new TypeToken<SentenceEvaluateResponse>() {
                        }.getType()
                );
                // 出错的响应（错误状态、非JSON或没有data）与访问网络不成功一样处理
                if (sentenceEvaluateResponse == null || sentenceEvaluateResponse.getData() == null) {
                    // An unparsable or data-less response takes the failure path, so the user sees
                    // the same toast and the buttons and free are restored in one place.
                    onFailure(call, new IOException("evaluation response " + response.code()));
                    return;
                }
                // SentenceEvaluateResponse -> List<Sentence.SentenceEvaluateWord>
                List<Sentence.SentenceEvaluateWord> words = new ArrayList<>();
                // Copies each server word into the entity type that onBindViewHolder renders and
                // that is stored as JSON.
                for (SentenceEvaluateResponse.SentenceEvaluateData.SentenceEvaluateWord word : sentenceEvaluateResponse.getData().getWords()) {
                    Sentence.SentenceEvaluateWord newWord = new Sentence.SentenceEvaluateWord();
                    newWord.setContent(word.getContent());
                    newWord.setIndex(word.getIndex());
                    newWord.setScore(word.getScore());
                    words.add(newWord);
                }
                // recordPosition is the row recorded when the request was sent; switchSentence
                // does not wait for this request, so position may already be another row.
                sentenceList.get(recordPosition).setWords(words);  // 单句被评测的单词
                webWavList[recordPosition] = sentenceEvaluateResponse.getData().getURL();  // 此时录音Url
                // total_score arrives as a string; it is multiplied by 20 and rounded, e.g. 3.8
                // gives 76 and 4.97 gives 99.4, stored as "99".
                double totalScore = Double.parseDouble(sentenceEvaluateResponse.getData().getTotal_score());
                score = String.valueOf(Math.round(totalScore * 20));  // 单句评分
                // The count drops by one per successful evaluation; a failed request does not use
                // an attempt.
                timesRemainder--;

                // Score, web URL array, attempt count and word list are saved together under the
                // keys onBindViewHolder, releaseSentence and the constructor read.
                editor.putString(newsId + "_" + recordPosition + "_score", score);
                editor.putString(newsId + "_webWavList", GsonUtil.objectToJson(webWavList, String[].class));
                editor.putInt(newsId + "_times", timesRemainder);
                // Serialized as a raw ArrayList; reading it back relies on the TypeToken in
                // onBindViewHolder to restore the element type.
                editor.putString(newsId + "_" + recordPosition + "evaluation", GsonUtil.objectToJson(words, ArrayList.class));
                editor.apply();

                newsDetailActivity.runOnUiThread(() -> {
                    // notifyItemChanged must run on the UI thread; the rebind shows the colored
                    // words, the score and the publish button.
                    notifyItemChanged(recordPosition);
                });

                // Releases the lock set by startRecordAudio and re-enables the stop button that
                // was disabled on tap.
                free = true;
                viewHolder.stopRecordButton.setClickable(true);
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                newsDetailActivity.runOnUiThread(() -> {
                    CustomToast.renderCustomToast(MyApplication.getAppContext(), "网络连接异常，无法获取评测结果");
                    // The record buttons return to their idle state so the user can record again.
                    button_record_stop(viewHolder);
                });
                free = true;
                viewHolder.stopRecordButton.setClickable(true);
            }
        });
    }

    /**
     * Publishes the web recording URL of the focused sentence with its stored score. The publish
     * button is shown only when that entry in webWavList is set and the user is logged in.
     */
    private void releaseSentence(MyViewHolder viewHolder) {
        // The query string repeats the user id, article id and recording URL that the body also
        // sends.
        String url = "http://voa.iyuba.cn/voa/UnicomApi?" +
                "topic=englishlistenandread&" +
                "protocol=60002&userid=" + UserInfo.uid +
                "&voaid=" + this.newsId +
                "&content=" + webWavList[position];

        HashMap<String, Object> params = new HashMap<>();
        params.put("shuoshuotype", "2");
        params.put("format", "json");
        params.put("idIndex", position + 1);
        params.put("paraid", 0);
        // A sentence never evaluated is sent with score "0".
        this.score = sharedPreferences.getString(newsId + "_" + position + "_score", "0");  // 句子的评测分数
        params.put("score", score);
        params.put("platform", "android");
        params.put("username", UserInfo.username);
        params.put("protocol", "60002");
        params.put("content", webWavList[position]);
        params.put("userid", UserInfo.uid);
        params.put("voaid", newsId);

        CustomToast.renderCustomToast(MyApplication.getAppContext(), "正在上传录音，请稍候");
        OkHttpUtil.post(url, params, new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Success is judged from the HTTP status only; the body is not read, and closing
                // the response releases its connection.
                String hint = response.isSuccessful() ? "录音发布成功" : "录音发布失败";
                response.close();
                free = true;
                newsDetailActivity.runOnUiThread(() -> {
                    CustomToast.renderCustomToast(MyApplication.getAppContext(), hint);
                    button_release_over(viewHolder);
                });
            }
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                free = true;
                newsDetailActivity.runOnUiThread(() -> {
                    CustomToast.renderCustomToast(MyApplication.getAppContext(), "网络连接异常，发布单句失败");
                    button_release_over(viewHolder);
                });
            }
        });
    }


    // above are functional functions


    // below are ui functions
    private void button_OST_reset(MyViewHolder viewHolder) {
        // Every UI helper ignores a null holder, and each sets only the views it names, leaving
        // the rest as they were.
        if (viewHolder != null) {
            viewHolder.playOSTButton.setVisibility(View.VISIBLE);
            viewHolder.pauseOSTButton.setVisibility(View.INVISIBLE);
            viewHolder.currentTime.setVisibility(View.INVISIBLE);
            viewHolder.endTime.setVisibility(View.INVISIBLE);
            viewHolder.seekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Playing shows the pause button and the progress widgets.
     */
    private void button_OST_play(MyViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.playOSTButton.setVisibility(View.INVISIBLE);
            viewHolder.pauseOSTButton.setVisibility(View.VISIBLE);
            viewHolder.currentTime.setVisibility(View.VISIBLE);
            viewHolder.endTime.setVisibility(View.VISIBLE);
            viewHolder.seekBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Paused or finished: the play button returns and the progress widgets stay visible at the
     * last position.
     */
    private void button_OST_pause(MyViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.playOSTButton.setVisibility(View.VISIBLE);
            viewHolder.pauseOSTButton.setVisibility(View.INVISIBLE);
            viewHolder.currentTime.setVisibility(View.VISIBLE);
            viewHolder.endTime.setVisibility(View.VISIBLE);
            viewHolder.seekBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recording hides the progress widgets and the publish button and swaps start for stop.
     */
    private void button_record_start(MyViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.currentTime.setVisibility(View.GONE);
            viewHolder.endTime.setVisibility(View.GONE);
            viewHolder.seekBar.setVisibility(View.GONE);
            viewHolder.startRecordButton.setVisibility(View.INVISIBLE);
            viewHolder.stopRecordButton.setVisibility(View.VISIBLE);
            viewHolder.uploadRecordButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Back to idle recording state; the publish button stays hidden until a rebind shows it again.
     */
    private void button_record_stop(MyViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.currentTime.setVisibility(View.GONE);
            viewHolder.endTime.setVisibility(View.GONE);
            viewHolder.seekBar.setVisibility(View.GONE);
            viewHolder.startRecordButton.setVisibility(View.VISIBLE);
            viewHolder.stopRecordButton.setVisibility(View.INVISIBLE);
            viewHolder.uploadRecordButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Publishing leaves the buttons as they are and only hides the progress widgets.
     */
    private void button_release_start(MyViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.currentTime.setVisibility(View.GONE);
            viewHolder.endTime.setVisibility(View.GONE);
            viewHolder.seekBar.setVisibility(View.GONE);
        }
    }

    private void button_release_over(MyViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.currentTime.setVisibility(View.GONE);
            viewHolder.endTime.setVisibility(View.GONE);
            viewHolder.seekBar.setVisibility(View.GONE);
            viewHolder.uploadRecordButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Used when the recording's source cannot be set: back to play with the progress widgets
     * hidden.
     */
    private void button_playRecord_reset(MyViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.playRecordButton.setVisibility(View.VISIBLE);
            viewHolder.pauseRecordButton.setVisibility(View.INVISIBLE);
            viewHolder.currentTime.setVisibility(View.INVISIBLE);
            viewHolder.endTime.setVisibility(View.INVISIBLE);
            viewHolder.seekBar.setVisibility(View.INVISIBLE);
        }
    }

    private void button_playRecord_play(MyViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.playRecordButton.setVisibility(View.INVISIBLE);
            viewHolder.pauseRecordButton.setVisibility(View.VISIBLE);
            viewHolder.currentTime.setVisibility(View.VISIBLE);
            viewHolder.endTime.setVisibility(View.VISIBLE);
            viewHolder.seekBar.setVisibility(View.VISIBLE);
        }
    }

    private void button_playRecord_pause(MyViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.playRecordButton.setVisibility(View.VISIBLE);
            viewHolder.pauseRecordButton.setVisibility(View.INVISIBLE);
            viewHolder.currentTime.setVisibility(View.VISIBLE);
            viewHolder.endTime.setVisibility(View.VISIBLE);
            viewHolder.seekBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats whole seconds as mm:ss with zero padding: 7 gives 00:07, 75 gives 01:15, and 6005
     * gives 100:05 because minutes are not capped.
     */
    private String calculateTime(int time) {
        if (time >= 60) {
            int min = time / 60;
            int sec = time % 60;
            if (min < 10) {
                if (sec < 10) {
                    return "0" + min + ":0" + sec;
                } else {
                    return "0" + min + ":" + sec;
                }
            } else {
                if (sec < 10) {
                    return min + ":" + "0" + sec;
                } else {
                    return min + ":" + sec;
                }
            }
        } else if (time < 60) {
            if (time >= 0 && time < 10) {
                return "00:" + "0" + time;
            } else {
                return "00:" + time;
            }
        }
        // Unreachable, since every int is either at least 60 or below 60.
        return null;
    }

    /*
        根据评测的结果渲染一段句
     */
    private void renderSentenceEnByEvaluation(TextView sentenceTextView, List<Sentence.SentenceEvaluateWord> wordList) {
        // A transparent highlight keeps tapped text from showing a colored background.
        sentenceTextView.setHighlightColor(MyApplication.getAppResources().getColor(android.R.color.transparent));
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Sentence.SentenceEvaluateWord word : wordList) {
            // Each word's score string is parsed as a float: below 3 is red, e.g. "2.5", and 3 or
            // above is green. Every word is followed by a space, so the rendered text ends with
            // one.
            if (Float.parseFloat(word.getScore()) < 3) {  // 单词分数低于3分的融合红色
                builder.append(word.getContent() + " ", new ForegroundColorSpan(Color.RED), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {  // 其他融合绿色
                builder.append(word.getContent() + " ", new ForegroundColorSpan(Color.GREEN), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        sentenceTextView.setText(builder);
    }

    // above are UI functions

    private void setFocusSentence(int i) {
        // Focus is stored on the sentence so onBindViewHolder can show the option bar;
        // notifyItemChanged triggers the rebind.
        sentenceList.get(i).setFocus(true);
        notifyItemChanged(i);
    }

    private void setUnFocusSentence(int i) {
        sentenceList.get(i).setFocus(false);
        notifyItemChanged(i);
    }

    /**
     * Cancels the timer before releasing the player so no tick runs on it. The finally block
     * clears both fields even if reset or release throws, so later null checks never see a
     * released player.
     */
    private void resetMediaPlayer() {
        try {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            if (this.mediaPlayer != null) {
                this.mediaPlayer.reset();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            this.timer = null;
            this.mediaPlayer = null;
        }
    }

    /**
     * Same pattern for the recorder: the field is cleared in finally even when reset or release
     * throws.
     */
    private void resetMediaRecord() {
        try {
            if (this.mediaRecorder != null) {
                this.mediaRecorder.reset();
                this.mediaRecorder.release();
                this.mediaRecorder = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            this.mediaRecorder = null;
        }
    }

    /**
     * MediaRecorder needs this order: audio source, output format, encoder, output file, then
     * prepare and start. AMR-NB audio is written into an MPEG-4 container at fileName.
     */
    private void startRecordAudio(MyViewHolder viewHolder) {
        this.resetMediaRecord();
        this.mediaRecorder = new MediaRecorder();
        this.mediaRecorder.reset();
        this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        this.mediaRecorder.setOutputFile(this.fileName);
        try {
            this.mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            this.resetMediaRecord();
            CustomToast.renderCustomToast(MyApplication.getAppContext(), "MediaRecorder初始化出错");
            button_record_stop(viewHolder);
            return;
        }
        // free stays false until stopRecordAudio fails or the evaluation callbacks run.
        this.mediaRecorder.start();
        // 录音中：其他动作要等停止录音、评测完成后才能进行
        this.free = false;
    }

    /**
     * On a good stop the new file becomes the focused row's local path and its playback path, and
     * the local array is saved; true tells the caller to evaluate. On any exception the partial
     * file is deleted and false is returned.
     */
    private boolean stopRecordAudio(MyViewHolder viewHolder) {
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, such
            // as a stop right after start; the catch below handles it.
            this.mediaRecorder.stop();

            this.localWavList[position] = this.fileName;
            this.wavList[position] = this.fileName;

            editor.putString(newsId + "_localWavList", GsonUtil.objectToJson(localWavList, String[].class));
            editor.apply();

            this.resetMediaRecord();
            button_record_stop(viewHolder);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            CustomToast.renderCustomToast(MyApplication.getAppContext(), "MediaRecorder结束录音时出错");
            try {
                File recordFile = new File(this.fileName);
                if (recordFile.exists()) {
                    if (!recordFile.delete()) {
                        CustomToast.renderCustomToast(MyApplication.getAppContext(), "删除出错后的错误文件出错");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                CustomToast.renderCustomToast(MyApplication.getAppContext(), "读取出错后的错误文件出错");
            }
            this.resetMediaRecord();
            button_record_stop(viewHolder);
            return false;
        }
    }

    /**
     * Releases the player and recorder, unfocuses the current row, then saves both path arrays and
     * the attempt count so the next constructor restores them.
     */
    public void destroy() {
        this.resetMediaPlayer();
        this.resetMediaRecord();
        // getAdapterPosition can return -1 (no position), which must not be used as a list index.
        if (this.position != -1) {
            setUnFocusSentence(this.position);
        }

        editor.putString(newsId + "_localWavList", GsonUtil.objectToJson(localWavList, String[].class));
        editor.putString(newsId + "_webWavList", GsonUtil.objectToJson(webWavList, String[].class));
        editor.putInt(newsId + "_times", timesRemainder);
        editor.apply();
    }



}
