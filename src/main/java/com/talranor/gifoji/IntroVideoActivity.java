/*
 * Plays a video bundled as a raw resource under a custom title bar, then shows a still frame and a
 * replay button once playback ends. init() must run before playback starts in onCreate: it builds
 * the resource URI, takes a frame near the start of the video as the end-card bitmap, wires the
 * views and opens a volume dialog when the music stream is at zero. The completion listener
 * reveals the frame and the replay button, and the replay button hides them again and restarts the
 * video. The dialog's seek bar writes its position straight to the music stream volume.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

public class IntroVideoActivity extends Activity implements View.OnClickListener {

    VideoView vvIntroVideo;

    LinearLayout llvBack;

    TextView tvTitle;

    ImageView ivMenu, ivSearch;

    Uri videoURI;

    AudioManager audio;

    AlertDialog dialog;

    Bitmap bitmap;

    ImageView ivIntroImage;

    Button btnReply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
        // the common_header layout to become the window's custom title.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_intro_video);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);
        init();
        // This replaces the process-wide default handler, so it covers uncaught exceptions on
        // every thread, not only this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
        try {
            vvIntroVideo.setVideoURI(videoURI);
            vvIntroVideo.requestFocus();
            vvIntroVideo.start();
            // The still image stays hidden during playback; only the completion listener makes it
            // visible.
            ivIntroImage.setVisibility(View.GONE);
            vvIntroVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    ivIntroImage.setImageBitmap(bitmap);
                    ivIntroImage.setVisibility(View.VISIBLE);
                    btnReply.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        // An android.resource URI is the package name followed by the raw resource id, so the same
        // URI serves both the frame grab and the VideoView.
        videoURI = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.gifoji);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this, videoURI);
        // getFrameAtTime takes microseconds, so 100000 is 0.1 s; OPTION_PREVIOUS_SYNC picks the
        // key frame at or before that time. The bitmap is kept in a field for the completion
        // listener.
        bitmap = retriever.getFrameAtTime(100000, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ivIntroImage = (ImageView) findViewById(R.id.ivIntroImage);
        // The image and the replay button both start hidden and only appear when playback
        // completes.
        ivIntroImage.setVisibility(View.GONE);

        btnReply = (Button) findViewById(R.id.btnReply);
        btnReply.setVisibility(View.GONE);

        vvIntroVideo = (VideoView) findViewById(R.id.vvIntroVideo);

        llvBack = (LinearLayout) findViewById(R.id.llvBack);

        ((TextView) findViewById(R.id.tvTitle)).setText("APP INTRO");

        llvBack.setOnClickListener(this);

        ivMenu = (ImageView) findViewById(R.id.ivMenu);
        ivMenu.setVisibility(View.GONE);

        ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivSearch.setVisibility(View.GONE);

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Hardware volume keys then adjust the music stream while this activity is in front, which
        // is the same stream the zero check and the dialog's seek bar use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The dialog opens from inside init(), but it does not hold back playback: onCreate still
        // starts the video right after init() returns.
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            openVolumeDialog();
        }

        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReply.setVisibility(View.GONE);
                ivIntroImage.setVisibility(View.GONE);
                vvIntroVideo.start();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Only the back area is handled here; the replay button has its own listener.
        switch (v.getId()) {
            case R.id.llvBack:
                onBackPressed();
                break;
        }
    }

    public void openVolumeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        View v = LayoutInflater.from(IntroVideoActivity.this).inflate(R.layout.seek_bar, null);

        builder.setView(v);
        builder.setTitle(" Gifoji ");
        builder.setMessage("Please unmute your audio");

        builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        SeekBar sbVolume = (SeekBar) v.findViewById(R.id.sbVolume);

        // The seek bar range matches the stream's own index range, so progress maps one to one
        // onto the volume. For example, with a max of 15, dragging to 7 sets volume index 7.
        sbVolume.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // The initial progress is set before the change listener is attached, so it does not write
        // the current volume back.
        sbVolume.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A flags value of 0 changes the volume without showing the system volume UI or
                // playing a sound.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        builder.create();

        dialog = builder.show();
        // The dialog cannot be cancelled by back or by an outside touch, so only the Dismiss
        // button closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The message view exists only after show(), which is why it is looked up on the shown
        // dialog to centre its text.
        TextView tv = (TextView) dialog.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
    }
}
