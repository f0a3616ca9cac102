/*
 * Plain screen with the shared custom header, whose title comes from the "name" extra and whose
 * menu and search icons are hidden; the header's back area behaves like the system Back key.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SubActivity extends Activity implements View.OnClickListener {
	TextView tvTitle;
	LinearLayout llvBack;
	ImageView ivMenu, ivSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FEATURE_CUSTOM_TITLE has to be requested before setContentView, and setFeatureInt only
		// attaches the header layout after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_sub);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.common_header);
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(
				SubActivity.this));
		init();
	}

	/**
	 * initializing activity common component
	 * */
	private void init() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		// The caller supplies the header text through the "name" string extra.
		tvTitle.setText(getIntent().getStringExtra("name"));
		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		ivMenu.setVisibility(View.GONE);
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setVisibility(View.GONE);
		llvBack = (LinearLayout) findViewById(R.id.llvBack);
		llvBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back is the only view this listener is attached to, so it is the only case handled.
		case R.id.llvBack:
			onBackPressed();
			break;
		}
	}
}
