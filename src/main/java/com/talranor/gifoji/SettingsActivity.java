/*
 * Shows settings with a toggle stored through MySharedPreferences and a row that opens language
 * selection. The toggle starts from the stored screen state, and each change writes the new value
 * and sets GifojiUtils.isTestingChanged to true. The shared header is reused with its menu and
 * search icons hidden and its back row active.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

public class SettingsActivity extends Activity implements OnClickListener {
	LinearLayout llvLanguage, llvBack;
	ImageView ivMenu, ivSearch;
	TextView tvTitle;
	ToggleButton tbUserScreens;
	TextView tvSwitchStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_settings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));

		init();
	}

	private void init() {
		llvLanguage = (LinearLayout) findViewById(R.id.llvLanguage);
		tvSwitchStatus = (TextView) findViewById(R.id.tvSwitchStatus);
		// The status label keeps its layout text unless the stored enable text is non-blank. If it
		// is shown, it is shown untrimmed.
		if (!TextUtils.isEmpty(MySharedPreferences.getEnableText(getApplicationContext()).trim()))
			tvSwitchStatus.setText(MySharedPreferences.getEnableText(getApplicationContext()));
		tbUserScreens = (ToggleButton) findViewById(R.id.tbUserScreens);
		// The stored state is applied before the listener is attached, so this initial setChecked
		// neither writes back nor sets the changed flag.
		tbUserScreens.setChecked(MySharedPreferences.getScreenState(this));
		tbUserScreens.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MySharedPreferences.setScreenState(SettingsActivity.this, isChecked);
				GifojiUtils.isTestingChanged = true;
			}
		});
		llvBack = (LinearLayout) findViewById(R.id.llvBack);
		((TextView) findViewById(R.id.tvTitle)).setText("SETTINGS");
		llvLanguage.setOnClickListener(this);
		llvBack.setOnClickListener(this);
		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		ivMenu.setVisibility(View.GONE);
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llvLanguage:
			Intent languageScreen = new Intent(this, LanguageActivity.class);
			// Passes "settings" as true to the language screen. This activity then finishes, so it
			// is not left underneath.
			languageScreen.putExtra("settings", true);
			startActivity(languageScreen);
			finish();
			break;
		case R.id.llvBack:
			onBackPressed();
			break;
		default:
			break;
		}
	}
}
