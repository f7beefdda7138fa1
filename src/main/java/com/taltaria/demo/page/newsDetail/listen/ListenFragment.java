/*
 * Plays a news item's sentences one after another through one MediaPlayer and highlights the
 * sentence being played in a list drawn by ListenAdapter. The position field is the index of the
 * current sentence: playNextSentence loads its audio, the prepared callback highlights it and
 * starts it at the chosen speed, and the completion callback clears the highlight, advances the
 * index and calls playNextSentence again until the list ends. The play, pause, speed and row-click
 * handlers all feed into that same chain. Highlighting sets each Sentence's focus flag and
 * notifies the adapter, so the adapter must exist before any focus call.
 */
package com.taltaria.demo.page.newsDetail.listen;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.customToast.CustomToast;
import com.taltaria.demo.database.bean.entity.Sentence;
import com.taltaria.demo.database.userInfo.UserInfo;
import com.taltaria.demo.page.newsDetail.NewsDetailActivity;
import com.taltaria.demo.util.application.MyApplication;
import com.taltaria.demo.util.dialog.LoginDialogUtil;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class ListenFragment extends Fragment implements Serializable {

    private MaterialButton translateButton;
    private FloatingActionButton playAudioButton;
    private FloatingActionButton pauseAudioButton;
    private MaterialButton switchSpeedButton;
    private View mView;
    private RecyclerView recyclerView;
    private ListenAdapter adapter;
    /**
     * The activity passed to the constructor; held per instance, so it goes with this fragment.
     */
    private NewsDetailActivity newsDetailActivity;
    /**
     * Null when the fragment is built with the no-argument constructor; render and onDestroy check
     * for that.
     */
    private final List<Sentence> sentenceList;
    /**
     * One player serves the whole fragment and is released in onDestroy, after which it cannot be
     * used again.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Index of the sentence to play; kept across pause, resume and speed changes, and reset to 0
     * after the last sentence.
     */
    private int position = 0;
    /**
     * Playback rate applied when a sentence starts; the speed button cycles it through 0.5, 0.75,
     * 1.0, 1.25 and 1.5.
     */
    private float speed = 1.0f;

    public ListenFragment(NewsDetailActivity newsDetailActivity, List<Sentence> sentenceList) {
        this.newsDetailActivity = newsDetailActivity;
        this.sentenceList = sentenceList;
    }

    // Used when the system recreates the fragment.
    public ListenFragment() {
        this(null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_news_detail_listen_fragment, container, false);
        bindView();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the adapter is rebuilt and the current position highlighted
        // again each time the fragment returns.
        render();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sound while the fragment is not in front; the play and pause buttons are left
        // as they were.
        mediaPlayer.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the focus flag of the current sentence so the Sentence objects passed in by the
        // caller do not keep a highlight after this fragment is gone.
        if (sentenceList != null && sentenceList.size() != 0) {
            setUnFocusSentence(position);
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        mediaPlayer.stop();
        mediaPlayer.release();
    }

    private void bindView() {
        recyclerView = mView.findViewById(R.id.activity_news_detail_listen_fragment_recyclerview);

        translateButton = mView.findViewById(R.id.activity_news_detail_listen_fragment_translate_button);
        translateButton.setOnClickListener(v -> {
            // Setting the same adapter again makes the list recreate and rebind every row, which
            // is what lets the flipped flag show.
            adapter.translate();
            recyclerView.setAdapter(adapter);
        });

        playAudioButton = mView.findViewById(R.id.activity_news_detail_listen_fragment_play_button);
        playAudioButton.setOnClickListener(v -> {
            // Without a network connection the buttons stay as they are and only a toast is shown.
            if (!MyApplication.isNetworkConnected(getActivity())) {
                getActivity().runOnUiThread(() -> CustomToast.renderCustomToast(getActivity(), MyApplication.getAppResources().getString(R.string.network_connection_error)));
                return;
            }
            playAudioButton.setVisibility(View.GONE);
            pauseAudioButton.setVisibility(View.VISIBLE);
            // Plays from the current position; after a pause this restarts the current sentence
            // from its beginning, because playNextSentence resets the player.
            playNextSentence();
        });

        pauseAudioButton = mView.findViewById(R.id.activity_news_detail_listen_fragment_pause_button);
        pauseAudioButton.setOnClickListener(v -> {
            pauseAudioButton.setVisibility(View.GONE);
            playAudioButton.setVisibility(View.VISIBLE);
            mediaPlayer.pause();
        });

        switchSpeedButton = mView.findViewById(R.id.activity_news_detail_listen_fragment_switch_speed_button);
        switchSpeedButton.setOnClickListener(v -> {
            // Changing speed needs a logged-in user whose vipStatus is non-zero and not expired;
            // otherwise a login dialog or a hint toast is shown and speed is unchanged.
            if (!UserInfo.logState) {
                LoginDialogUtil.createLoginDialog(newsDetailActivity);
            } else {
                if (UserInfo.vipStatus == 0 || UserInfo.isExpire) {
                    CustomToast.renderCustomToast(newsDetailActivity, MyApplication.getAppResources().getString(R.string.activity_news_detail_listen_fragment_switch_speed_error_hint_2));
                } else {
                    // Each press moves one step up the cycle and wraps from 1.5 back to 0.5; e.g.
                    // 1.0 becomes 1.25 and the label ends in x1.25. Exact float comparison works
                    // because speed is only ever assigned these literals.
                    if (speed == 0.5f) {
                        speed = 0.75f;
                        switchSpeedButton.setText(MyApplication.getAppResources().getString(R.string.activity_news_list_listen_fragment_speed) + " x0.75");
                    } else if (speed == 0.75f) {
                        speed = 1f;
                        switchSpeedButton.setText(MyApplication.getAppResources().getString(R.string.activity_news_list_listen_fragment_speed) + " x1.0");
                    } else if (speed == 1.0f) {
                        speed = 1.25f;
                        switchSpeedButton.setText(MyApplication.getAppResources().getString(R.string.activity_news_list_listen_fragment_speed) + " x1.25");
                    } else if (speed == 1.25f) {
                        speed = 1.5f;
                        switchSpeedButton.setText(MyApplication.getAppResources().getString(R.string.activity_news_list_listen_fragment_speed) + " x1.5");
                    } else if (speed == 1.5f) {
                        speed = 0.5f;
                        switchSpeedButton.setText(MyApplication.getAppResources().getString(R.string.activity_news_list_listen_fragment_speed) + " x0.5");
                    }
                    // Playback pauses on every change; the new rate takes effect when play is
                    // pressed and setPlaySpeed runs in the next prepared callback.
                    pauseAudioButton.setVisibility(View.GONE);
                    playAudioButton.setVisibility(View.VISIBLE);
                    mediaPlayer.pause();
                }
            }
        });
    }

    private void render() {
        // With no sentences a hint replaces the list and all four buttons are hidden, so none of
        // the handlers that index the list can be pressed.
        if (sentenceList == null || sentenceList.size() == 0) {
            TextView nothingHint = mView.findViewById(R.id.activity_news_detail_read_fragment_nothing_hint);
            nothingHint.setVisibility(View.VISIBLE);
            nothingHint.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_listen_fragment_load_error_hint));
            translateButton.setVisibility(View.GONE);
            playAudioButton.setVisibility(View.GONE);
            pauseAudioButton.setVisibility(View.GONE);
            switchSpeedButton.setVisibility(View.GONE);
        } else {
            renderRecyclerView();
            // Float concatenation gives labels such as x1.0 or x0.75, matching the texts the speed
            // button sets.
            switchSpeedButton.setText(MyApplication.getAppResources().getString(R.string.activity_news_list_listen_fragment_speed) + " x" + speed);
        }
    }

    private void renderRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Clears any focus left in the Sentence objects so that after the adapter is rebuilt only
        // the current position is highlighted.
        for (Sentence sentence : sentenceList) {
            sentence.setFocus(false);
        }
        adapter = new ListenAdapter(this, sentenceList);
        recyclerView.setAdapter(adapter);
        setFocusSentence(position);
    }

    void onClickSentence(int position) {
        // Clears the highlight of the sentence that was current before the tap.
        setUnFocusSentence(this.position);
        // If audio was playing it is paused before the tapped sentence is loaded; if not, the
        // button pair is switched to the playing state here.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            playAudioButton.setVisibility(View.GONE);
            pauseAudioButton.setVisibility(View.VISIBLE);
        }
        this.position = position;
        playNextSentence();
    }

    private void playNextSentence() {
        // Past the last sentence the chain stops, the index wraps to 0 and the first sentence is
        // highlighted, so the next play starts at the top; with three sentences, finishing index 2
        // moves position to 3 and lands here.
        if (position >= sentenceList.size()) {
            playAudioButton.setVisibility(View.VISIBLE);
            pauseAudioButton.setVisibility(View.GONE);
            position = 0;
            setFocusSentence(position);
        } else {
            try {
                // reset returns the player to its idle state so a new data source can be set,
                // whatever state the previous sentence left it in.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(sentenceList.get(position).getAudioSrc());
                mediaPlayer.setLooping(false);
                // Preparation is asynchronous; both listeners below run later and read the
                // position field at that time, not its value now.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(mediaPlayer -> {
                    setFocusSentence(position);
                    setPlaySpeed();
                    mediaPlayer.start();
                });
                mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                    // Post-increment clears the highlight of the finished sentence and then moves
                    // on; e.g. finishing index 1 unfocuses row 1 and plays index 2.
                    setUnFocusSentence(position++);
                    playNextSentence();
                });
            } catch (IOException exception) {
                exception.printStackTrace();
                // Loading the audio failed: stop the chain, show play again and tell the user.
                playAudioButton.setVisibility(View.VISIBLE);
                pauseAudioButton.setVisibility(View.GONE);
                CustomToast.renderCustomToast(MyApplication.getAppContext(), MyApplication.getAppResources().getString(R.string.network_connection_error));
            }
        }
    }

    private void setPlaySpeed() {
        // Reads the player's current parameters and changes only the speed, so other playback
        // settings stay as they were.
        PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
        playbackParams.setSpeed(speed);
        mediaPlayer.setPlaybackParams(playbackParams);
    }

    private void setFocusSentence(int position) {
        // Both focus helpers expect a valid index and an adapter already created by
        // renderRecyclerView; they redraw only that one row.
        sentenceList.get(position).setFocus(true);
        adapter.notifyItemChanged(position);
    }

    private void setUnFocusSentence(int position) {
        sentenceList.get(position).setFocus(false);
        adapter.notifyItemChanged(position);
    }

}
