/*
 * Plays a bundled intro video full-screen and then lets the user replay it or continue into the
 * app. init grabs a poster frame from the clip, wires the Replay and Skip labels, and opens a
 * volume dialog when the music stream is muted. onResume (re)loads and starts the video each time
 * the activity resumes, and a completion listener shows the poster and changes the Skip label.
 * Skip records the video flag that SplashActivity reads and goes to LanguageActivity when online
 * or MainActivity when offline; a receiver toggles the no-internet hint until onDestroy.
 */
package com.talranor.gifoji;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.talranor.gifoji.util.MySharedPreferences;
import com.talranor.gifoji.util.NetworkUtil;

/**
 * Intro video shown before entering the app
 */

public class VideoActivity extends Activity {
	Uri VideoUri;
	VideoView vvVideo;
	ImageView ivVideo;
	TextView tvTitle, tvReplay, tvSkip;
	/**
	 * Poster frame taken once in init and shown in ivVideo when playback completes.
	 */
	Bitmap bitmap;

	int currentPosition;
	LinearLayout llvBack;
	ImageView ivMenu, ivSearch;
	AudioManager audio;
	BroadcastReceiver brInternetReceiver;
	IntentFilter infInternetFilter;

	TextView tvInternetHInt;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_videoactivity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.common_header);
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(
				VideoActivity.this));
		// init must run before checkNetwork and registerReceiver, since it sets up the hint view
		// and the filter they use.
		init();
		checkNetwork();
		brInternetReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The boolean "internet" extra decides whether the hint is hidden (true) or shown
				// (false).
				showInternetAlert(intent.getExtras().getBoolean("internet"));
			}
		};
		registerReceiver(brInternetReceiver, infInternetFilter);
	}

	/**
	 * Show / Hide Internet alert
	 * 
	 * @param connected
	 * */
	private void showInternetAlert(Boolean connected) {
		if (connected) {
			tvInternetHInt.setVisibility(View.GONE);
		} else {
			tvInternetHInt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Check internet network status
	 */
	private void checkNetwork() {
		int status = NetworkUtil.getConnectivityStatus(VideoActivity.this);
		// Both WIFI and MOBILE hide the hint; every other status shows it.
		if (status == NetworkUtil.TYPE_WIFI) {
			showInternetAlert(true);
		} else if (status == NetworkUtil.TYPE_MOBILE) {
			showInternetAlert(true);
		} else {
			showInternetAlert(false);
		}
	}

	/**
	 * initializing activity common component
	 * 
	 * */
	private void init() {
		infInternetFilter = new IntentFilter();
		tvInternetHInt = (TextView) findViewById(R.id.tvInternetHInt);
		infInternetFilter.addAction("com.talranor.gifoji.ACTION_INTERNET");
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("Gifoji is Fun");
		llvBack = (LinearLayout) findViewById(R.id.llvBack);
		llvBack.setVisibility(View.GONE);
		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		ivMenu.setVisibility(View.GONE);
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setVisibility(View.GONE);
		// Points at the raw "splash" resource, so the video plays from the APK with no network
		// access.
		VideoUri = Uri.parse("android.resource://" + getPackageName() + "/"
				+ R.raw.splash);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(this, VideoUri);
		// 100000 microseconds is 0.1 s, and the frame taken is the sync frame at or before that time.
		// This frame becomes the poster shown when playback ends.
		bitmap = retriever.getFrameAtTime(100000, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
		try {
			// Frees the retriever's native resources once the poster frame has been read; any
			// failure is only printed.
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		vvVideo = (VideoView) findViewById(R.id.vvVideo);
		ivVideo = (ImageView) findViewById(R.id.ivVideo);
		ivVideo.setVisibility(View.GONE);
		tvReplay = (TextView) findViewById(R.id.tvReplay);
		tvSkip = (TextView) findViewById(R.id.tvSkip);
		audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		// While this screen is in front, the hardware volume keys adjust the music stream the
		// video plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The dialog opens only when the music volume is exactly 0; any nonzero level skips it.
		if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
			openVolumeDialog();
		}
		tvReplay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Replay hides the poster and resets the label from the completion text back to
				// the skip text.
				ivVideo.setVisibility(View.GONE);
				tvSkip.setText(Html.fromHtml("<u>"
						+ getResources().getString(R.string.video_skip)
						+ "</u>"));
				// During playback Replay rewinds to the start; after completion it calls start,
				// which plays the clip from the beginning again.
				if (vvVideo.isPlaying()) {
					vvVideo.seekTo(0);
				} else {
					vvVideo.start();
				}
			}
		});
		tvSkip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting the video flag before leaving means SplashActivity's routing no longer
				// sends a user with an email to SplashActivity1.
				vvVideo.stopPlayback();
				MySharedPreferences.setVideoStatus(getApplicationContext(),
						true);
				// Online users continue to LanguageActivity and offline users to MainActivity;
				// either way this screen is finished.
				if (NetworkUtil.getConnectivityStatus(VideoActivity.this) != NetworkUtil.TYPE_NOT_CONNECTED) {
					startActivity(new Intent(VideoActivity.this,
							LanguageActivity.class));
					finish();
				} else {
					startActivity(new Intent(VideoActivity.this,
							MainActivity.class));
					finish();
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Running this in onResume restarts the clip from the beginning every time the
			// activity comes back to the foreground.
			vvVideo.setVideoURI(VideoUri);
			vvVideo.requestFocus();
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// Fixes the surface buffer at the full display size from Display.getSize, which needs
			// API 13 (hence the TargetApi annotation).
			vvVideo.getHolder().setFixedSize(size.x, size.y);
			vvVideo.start();
			ivVideo.setVisibility(View.GONE);
			// On completion the last screen stays covered by the poster frame, and the label
			// changes from skip to the go-to-app text.
			vvVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					ivVideo.setImageBitmap(bitmap);
					ivVideo.setVisibility(View.VISIBLE);
					tvSkip.setText(Html.fromHtml("<u>"
							+ getResources().getString(R.string.goto_app)
							+ "</u>"));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player before the receiver registered in onCreate is removed.
		vvVideo.stopPlayback();
		unregisterReceiver(brInternetReceiver);
	}

	/**
	 * Open volume unmute dialog
	 */
	public void openVolumeDialog() {
		// custom dialog
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				VideoActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		LayoutInflater inflater = LayoutInflater.from(VideoActivity.this);
		View dialogView = inflater.inflate(R.layout.seek_bar, null);
		alertDialogBuilder.setView(dialogView);
		alertDialogBuilder.setTitle(" Gifoji ");
		alertDialogBuilder.setMessage("Please unmute your audio");
		alertDialogBuilder.setNegativeButton("Dismiss",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		SeekBar sbVolume = (SeekBar) dialogView.findViewById(R.id.sbVolume);
		// The seek bar covers the stream's full range, so each step is one volume step; it starts
		// at the current level, which is 0 because the dialog opens only when muted.
		sbVolume.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		sbVolume.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Each change, whether from the user or not, sets the music volume directly; flags
				// 0 means the system shows no volume UI and plays no sound.
				audio.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, 0);

			}
		});
		alertDialogBuilder.create();
		AlertDialog alert1 = alertDialogBuilder.show();
		// Back and outside taps cannot close the dialog, so the Dismiss button is the only way
		// out.
		alert1.setCancelable(false);
		alert1.setCanceledOnTouchOutside(false);
		// The message view exists only after show(), which is why it is looked up on the shown
		// dialog to centre its text.
		TextView message = (TextView) alert1.findViewById(android.R.id.message);
		message.setGravity(Gravity.CENTER);
	}

}
