/*
 * Plays one video, whose location comes in the FILE_PATH intent extra, through an ExoPlayer bound
 * to the layout's PlayerView, with the skip and seek buttons hidden. Values containing "static"
 * are joined to UrlRequest.DOMAIN and also get a download button; any other value is played as
 * given and the button is hidden. The player is made in onCreate, paused in onPause, and released
 * on back or on destroy.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import ru.elbedex.www.elbedex.utils.SaveFileToDownloads;
import ru.elbedex.www.elbedex.net.UrlRequest;

/**
 * Класс для работы с просмотром видео
 */
public class VideoViewActivity extends AppCompatActivity {

    /**
     * Intent extra key for either a server path or a full URL.
     */
    public static final String FILE_PATH = "fp";
    private Player mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so that the dark theme applies when the layout is inflated.
        setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_view);

        PlayerView playerView = findViewById(R.id.video);
        mPlayer = new SimpleExoPlayer.Builder(getApplicationContext()).build();
        playerView.setPlayer(mPlayer);

        playerView.setShowFastForwardButton(false);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowRewindButton(false);

        setTitle(getString(R.string.title_view_video));

        View button = findViewById(R.id.btn_download);

        String p = getIntent().getStringExtra(FILE_PATH);

        // A path such as "/static/v.mp4" is played from UrlRequest.DOMAIN followed by that path.
        if (p.contains("static")) {
            String url = UrlRequest.DOMAIN + p;
            videoPlayUrl(url);

            button.setOnClickListener(v -> {
                // The download saves the same full URL that is being played.
                SaveFileToDownloads.save(VideoViewActivity.this, url);
            });

        } else {
            button.setVisibility(View.GONE);
            videoPlayUrl(p);
        }

    }

    private void videoPlayUrl(String url) {
        // A null URL leaves the player idle.
        if (url != null) {
            MediaItem mediaItem = MediaItem.fromUri(url);
            mPlayer.setMediaItem(mediaItem);
            mPlayer.prepare();
            mPlayer.play();
        }
    }

    @Override
    public void onBackPressed() {
        // Back releases the player at once; onPause merely pauses it, and onDestroy releases it
        // when the activity goes without back.
        mPlayer.release();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released after super.onDestroy; this also runs when onBackPressed has already released
        // the player.
        mPlayer.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlayer.pause();
    }
}
