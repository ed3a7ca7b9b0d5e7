/*
 * Plays one video full-screen from the path or URL passed in the "path" intent extra, with
 * standard media controls. A spinner covers the wait until the first frame is drawn, and the
 * screen closes itself when playback ends.
 */
package net.zalranor.mahoor.Activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.AppController;

public class VideoPlayActivity extends AppActivity {

    private VideoView videoView;
    private MediaController mediaController;
    ProgressBar spinnerView;

    private final MediaPlayer.OnInfoListener onInfoToPlayStateListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                // video started; hide the spinner.
                spinnerView.setVisibility(View.GONE);
            }
            // Returns false to report the event as not handled by this listener.
            return false;
        }
    };

    ImageView videoPlayImageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.currentActivity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_play);

        String path = getIntent().getStringExtra("path");

        videoView = findViewById(R.id.videoView);
        spinnerView = findViewById(R.id.my_spinner);
        // Both the rendering-start info event and VideoView.setOnInfoListener need API 17, so
        // older devices skip the spinner and the listener together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            spinnerView.setVisibility(View.VISIBLE);
            videoView.setOnInfoListener(onInfoToPlayStateListener);
        }

        mediaController = new MediaController(VideoPlayActivity.this);
        mediaController.setAnchorView(videoView);

        // getStringExtra returns null when "path" is missing, and Uri.parse does not accept null,
        // so callers must always supply it.
        Uri videoURL = Uri.parse(path);

        videoView.setMediaController(mediaController);
        videoView.setVideoURI(videoURL);

        // seekTo takes milliseconds, so playback is asked to begin 1 ms in.
        videoView.seekTo(1);
        videoView.start();

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                finish();
            }
        });

        // Tapping the play overlay starts playback and hides the overlay, and this class never
        // makes it visible again.
        videoPlayImageView = findViewById(R.id.videoPlayImageView);
        videoPlayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.start();
                videoPlayImageView.setVisibility(View.GONE);
            }
        });
    }
}
