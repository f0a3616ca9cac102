/*
 * Collects a name, a category and a description and hands them to an email app as a feedback
 * message. init fills the name from the current Parse user and fills the category spinner from
 * arrCategories; choosing an item stores its label in strCategory. submit runs from the button or
 * the GO key, checks that the name and description are not blank, and then calls Mailcompose to
 * send an ACTION_SEND intent through a chooser. Mailcompose sets blnMailComposed, which makes the
 * next onResume clear the description.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.talranor.gifoji.util.GifojiUtils;
import com.parse.ParseUser;

import java.io.File;

public class ContactUsActivity extends Activity implements OnClickListener {

	EditText etName, etDescription;
	String strCategory, strDescription;
	Button btnSubmit;
	private ArrayAdapter<String> mSpinneradapter;
	LinearLayout llvBack;
	ImageView ivMenu, ivSearch;
	TextView tvTitle;
	String strDevicemodel, strReturnedDeviceModel;
	Spinner spnCategory;
	SpinnerAdapter adpSpinner;
	private String[] arrCategories;
	boolean blnMailComposed;

	public ContactUsActivity() {
		// "Bug Report" must match the string Mailcompose compares against exactly, because that
		// category attaches the log file.
		this.arrCategories = new String[] { "Feature Request", "Suggestion",
				"Customer Service Request", "Bug Report" };
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_feedback);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.common_header);

		init();

		// The parameter is not used; the listener goes on the field that init found, so this call
		// must come after init.
		submitGoAction(etDescription);
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
	}

	private void init() {

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("CONTACT US");
		llvBack = (LinearLayout) findViewById(R.id.llvBack);
		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		ivMenu.setVisibility(View.GONE);
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setVisibility(View.GONE);

		// The device name is read once here and later written into the mail body.
		strReturnedDeviceModel = GifojiUtils.getDeviceName();

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		llvBack.setOnClickListener(this);
		etName = (EditText) findViewById(R.id.etName);
		GifojiUtils.setErrorAction(etName, null);

		ParseUser user = ParseUser.getCurrentUser();

		if (user != null) {
			etName.setText(user.getString("firstName") + " "
					+ user.getString("lastName"));
		}

		etDescription = (EditText) findViewById(R.id.etDescription);
		GifojiUtils.setErrorAction(etDescription, null);

		spnCategory = (Spinner) findViewById(R.id.spnCategory);

		adpSpinner = new SpinnerAdapter(this, R.layout.category, arrCategories,
				ContactUsActivity.this);
		spnCategory.setAdapter(adpSpinner);

		// strCategory gets a value only when onItemSelected runs. It reads the label from the
		// selected row's tvCategory view.
		spnCategory.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View spinnerview,
					int position, long arg3) {

				TextView text = (TextView) spinnerview
						.findViewById(R.id.tvCategory);
				strCategory = text.getText().toString();

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	private void submitGoAction(EditText etDescription) {
		this.etDescription
				.setOnEditorActionListener(new OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Masking keeps only the action bits, so GO still matches when flags are
						// combined into actionId.
						switch (actionId & EditorInfo.IME_MASK_ACTION) {
						case EditorInfo.IME_ACTION_GO:
							submit();

							break;

						default:
							break;
						}
						return true;
					}
				});

	}

	private void submit() {
		GifojiUtils.hideSoftKeyboard(ContactUsActivity.this);
		strDescription = etDescription.getText().toString().trim();
		String strName = etName.getText().toString().trim();
		// Fields are checked in order, name first and then description. Only the first blank field
		// is focused and highlighted, and no mail is composed.
		if (GifojiUtils.isEmpty(strName)) {
			etName.requestFocus();
			etName.setBackgroundResource(R.drawable.et_highlightbackground);
		} else if (GifojiUtils.isEmpty(strDescription)) {
			etDescription.requestFocus();
			etDescription.setBackgroundResource(R.drawable.et_highlightbackground);
		} else {
			Mailcompose();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit:
			submit();
			break;
		case R.id.llvBack:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	public void Mailcompose() {
		final Intent mailComposeIntent = new Intent(Intent.ACTION_SEND);
		String[] recipients = new String[] { "support@mail.example" };
		mailComposeIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				recipients);
		mailComposeIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Gifoji Feedback");

		Uri uri;
		// Bug reports carry the log file as an attachment
		if (strCategory.equals("Bug Report")) {
			// The file is looked up by name at the root of external storage. Its URI is attached
			// whether or not the file exists.
			final File filePath = new File(Environment
					.getExternalStorageDirectory(), "Gifoji_Log.txt");
			uri = Uri.fromFile(filePath);
			mailComposeIntent.setType("message/rfc822");
			mailComposeIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}

		String strName = "Name : " + etName.getText().toString();
		String strCategoryName = "Category : " + strCategory;
		String DeviceModel = "Device Model : " + strReturnedDeviceModel;
		String strmsgDescription = "Description : " + strDescription;
		// The body has four labelled lines joined by newlines: name, category, device model and
		// description.
		mailComposeIntent.putExtra(android.content.Intent.EXTRA_TEXT, strName
				+ "\n" + strCategoryName + "\n" + DeviceModel + "\n"
				+ strmsgDescription);
		// This type is set for every category, so the chooser lists apps that handle mail
		// messages.
		mailComposeIntent.setType("message/rfc822");

		// blnMailComposed is set as soon as the chooser starts, so the next onResume clears the
		// description even if no mail was sent.
		startActivity(Intent.createChooser(mailComposeIntent,
				"Choose an Email client"));
		blnMailComposed = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The description is cleared on the return from the mail chooser only.
		if (blnMailComposed) {
			blnMailComposed = false;
			etDescription.setText("");
		}
	}

	/**
	 * The same category layout is inflated for both the closed spinner and its dropdown, with the
	 * label placed in tvCategory, which onItemSelected reads back.
	 */
	class SpinnerAdapter extends ArrayAdapter<String> {
		Context ctx;

		String[] spinnerValues;
		Activity act;
		int resorceid;

		public SpinnerAdapter(Context ctx, int txtViewResourceId,
				String[] objects, Activity act) {
			super(ctx, txtViewResourceId, objects);
			this.ctx = ctx;
			this.act = act;
			this.spinnerValues = objects;
			this.resorceid = txtViewResourceId;

		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int pos, View cnvtView, ViewGroup prnt) {
			return getCustomView(pos, cnvtView, prnt);
		}

		public View getCustomView(int position, View convertView,
				ViewGroup parent) {
			// A new view is inflated on every call; convertView is not reused.
			LayoutInflater inflater = act.getLayoutInflater();
			// Passing parent with attachToRoot false applies the parent's layout params without
			// adding the view to it.
			View mySpinnerView = inflater.inflate(R.layout.category, parent,
					false);
			TextView val = (TextView) mySpinnerView
					.findViewById(R.id.tvCategory);
			val.setText(spinnerValues[position]);
			return mySpinnerView;
		}

	}
}
