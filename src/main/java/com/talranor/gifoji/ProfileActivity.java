/*
 * Shows the signed-in Parse user's profile and lets them edit their first and last name and
 * profile picture. onCreate fills the fields from the current user and fetches the stored picture
 * in the background. Tapping the picture runs a gallery or camera pick and then a crop; the
 * cropped bitmap is kept as bytes until Save. Saving checks the names, uploads any new picture as
 * a ParseFile before saving the user, and then reloads the fields. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, toggles a no-connection hint, and a
 * separate link requests a password reset email.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranor.gifoji.util.CircularImageView;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.NetworkUtil;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

public class ProfileActivity extends Activity implements View.OnClickListener {
	
	EditText etFirstName,etLastName,etEmail;
	Button btnSave;
	CircularImageView ivProfilePic;
	TextView tvChangePassword;
	/**
	 * JPEG bytes of the cropped, scaled picture; they are uploaded on Save only while
	 * isImageselcted is true.
	 */
	byte[] picBytes;
	TextView tvTitle,tvRemove;
	ImageView ivSearch,ivMenu;
	ParseUser user;
	LinearLayout llvBack;
	ProgressDialog progressDialog;
	/**
	 * True from a successful crop result until a save succeeds or the user removes the picture; it
	 * tells Save and Remove whether the picture is only local.
	 */
	boolean isImageselcted = false;
	/**
	 * Random suffix for the camera output file name, set when the camera is launched and read
	 * again in onActivityResult to rebuild the same path, so it must not change between the two.
	 */
	int index;
	IntentFilter infInternetFilter;
	TextView tvInternetHInt;
	BroadcastReceiver brInternetReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_profile);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.common_header);
		// init must run first because it creates infInternetFilter and the views that the receiver
		// and the rest of onCreate use.
		init();
		// Sets the initial hint state, since the receiver only reacts to later broadcasts.
		checkNetwork();
		brInternetReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showInternetAlert(intent.getExtras().getBoolean("internet"));	
			}
		};
		registerReceiver(brInternetReceiver, infInternetFilter);
		user = ParseUser.getCurrentUser();
		// The change-password link is hidden when the user record contains authData and shown
		// otherwise.
		if(user.containsKey("authData")){
			tvChangePassword.setVisibility(View.GONE);	
		}else{
			tvChangePassword.setVisibility(View.VISIBLE);
		}
		String firstName = user.getString("firstName");
		String lastName = user.getString("lastName");
			if(firstName != null){
				etFirstName.setText(firstName);
			}
			if(lastName != null){
				etLastName.setText(lastName);
			}
			if(user.getEmail() != null){
				etEmail.setText(user.getEmail());	
			}
		// The stored picture is fetched from the server rather than read from the cached current
		// user; on error or no picture, a placeholder is shown and Remove is hidden.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
	    query.getInBackground(user.getObjectId(), new GetCallback<ParseObject>() {

	      @Override
	      public void done(ParseObject parseObject, ParseException e) {
	    	  if (e == null) Log.e("pic is ", "" +parseObject.get("profile_pic"));
	        if (e == null && parseObject.get("profile_pic") != null) {
	        	applyBackground((ParseFile)parseObject.get("profile_pic"),tvRemove);
	        } else {
	        	Log.e("file empty", "yes");
	        	ivProfilePic.setImageResource(R.drawable.empty_profile);
	       		 tvRemove.setVisibility(View.GONE);
	        }
	      }
	    });
	}
	
	private void showInternetAlert(Boolean connected){
		if(connected){
			tvInternetHInt.setVisibility(View.GONE);	
		}else{
			tvInternetHInt.setVisibility(View.VISIBLE);	
		}
	}
	
	private void checkNetwork(){
		int status = NetworkUtil.getConnectivityStatus(this);
		if(status == NetworkUtil.TYPE_WIFI || status == NetworkUtil.TYPE_MOBILE){
			showInternetAlert(true);
		}else{
			showInternetAlert(false);	
		}
	}
	
	/**
	 * Downloads the file bytes, decodes them, scales them to the fixed view width and shows them;
	 * Remove is made visible only after a successful download.
	 */
	private void applyBackground(ParseFile file,final TextView tvRemove){
		file.getDataInBackground(new GetDataCallback() {
			
			@Override
			public void done(byte[] data, ParseException e) {
				if(e == null){
					ivProfilePic.setImageBitmap(getScaledBitamp(BitmapFactory.decodeByteArray(data, 0, data.length)));
					tvRemove.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	private void UpdateAction(EditText etLastName){
		this.etLastName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				// Masking keeps only the action bits of actionId, so only the GO key saves;
				// returning true consumes every editor action on this field.
				switch(actionId & EditorInfo.IME_MASK_ACTION) {
				case EditorInfo.IME_ACTION_GO:
					updateUserDetails();
					break;
				}
				return true;
			}
		});
	}
	/**
	 * Looks up the views, wires click listeners to this activity, and builds the reusable
	 * non-cancelable spinner used by saving.
	 */
	private void init(){
		infInternetFilter = new IntentFilter();
		tvInternetHInt = (TextView) findViewById(R.id.tvInternetHInt);
		// The receiver registered in onCreate only hears this custom action; its "internet"
		// boolean extra drives showInternetAlert.
		infInternetFilter.addAction("com.talranor.gifoji.ACTION_INTERNET");
		tvTitle=(TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("PROFILE");
		ivSearch=(ImageView)findViewById(R.id.ivSearch);
		ivMenu=(ImageView)findViewById(R.id.ivMenu);
		ivSearch.setVisibility(View.GONE);
		ivMenu.setVisibility(View.GONE);
		ivProfilePic = (CircularImageView) findViewById(R.id.ivProfilePic); 
		etFirstName = (EditText)findViewById(R.id.etProfileFirstName);
		GifojiUtils.setErrorAction(etFirstName,null);
		
		etLastName = (EditText)findViewById(R.id.etProfileLastName);
		GifojiUtils.setErrorAction(etLastName,null);
		etEmail = (EditText)findViewById(R.id.etProfileEmail);
		btnSave = (Button)findViewById(R.id.btnSaveProfile);
		btnSave.setOnClickListener(this);
		tvChangePassword = (TextView)findViewById(R.id.tvChangePassword);
		tvChangePassword.setOnClickListener(this);
		llvBack=(LinearLayout)findViewById(R.id.llvBack);
		llvBack.setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setProgress(0);
		ivProfilePic.setOnClickListener(this);
		tvRemove = (TextView)findViewById(R.id.tvRemove);
		tvRemove.setOnClickListener(this);
		UpdateAction(etLastName);
	}
	
private	void ImagePickerMethod() {
		try {
			CharSequence[] items = { "Gallery", "Take Photo",
					"Cancel" };
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle("Photo");
			// Dialog item positions map to request codes: item 0 starts the gallery pick (code 0)
			// and item 1 the camera (code 1), both handled in onActivityResult.
			builder1.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(photoPickerIntent, 0);
					} else if (item == 1) {
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes its full image to external storage under
						// img<index>.jpg, so the result arrives as a file rather than in the
						// intent.
						index = new Random().nextInt(10000);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
				                .getExternalStorageDirectory()+File.separator+"img"+index+".jpg")));
						startActivityForResult(cameraIntent, 1);	
					} else if (item == 2) {
						dialog.cancel();
					}
				}
			});
			AlertDialog alert1 = builder1.create();
			alert1.show();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

public byte[] getBytesFromBitmap(Bitmap bitmap) {
	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	return stream.toByteArray();
}

/**
 * Scales to a fixed width of 155 pixels and keeps the aspect ratio: a 310x620 bitmap becomes 155
 * by floor(620*0.5)=310, and a 280x280 crop becomes 155x155.
 */
public Bitmap getScaledBitamp(Bitmap bmp){
	 int bmWidth = bmp.getWidth();
	 int bmHeight = bmp.getHeight();
		
		int ivWidth = 155;
		int new_width = ivWidth;
		int new_height = (int) Math.floor((double) bmHeight *( (double) new_width / (double) bmWidth));
	return Bitmap.createScaledBitmap(bmp, new_width, new_height, true);
	 }

// Request codes: 0 gallery pick, 1 camera capture, 2 crop result
@Override
protected void onActivityResult(int requestCode, int resultCode,
		Intent imageReturnedIntent) {
	super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

	switch (requestCode) {
	case 0:
		if (resultCode == RESULT_OK) {
			
			try{
			// The chosen content URI is turned into a file path by reading the MediaStore DATA
			// column of its first row, because performCrop builds a file URI from a path.
			Uri selectedImage = imageReturnedIntent.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			String filepath = cursor.getString(columnIndex);
			cursor.close();
			performCrop(filepath);
			}catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		break;
	case 1:
		if (resultCode == RESULT_OK) {
			
			try
			{
				// Rebuilds the exact path passed as EXTRA_OUTPUT, using the index chosen when the
				// camera was launched.
				File f = new File(Environment.getExternalStorageDirectory()+File.separator+"img"+index+".jpg");
				performCrop(f.getAbsolutePath());
			}catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		break;
	case 2:
		try
		{
			if (resultCode == RESULT_OK)
			{
				// Because performCrop asks for return-data, the cropped bitmap arrives as the
				// "data" parcelable in the extras.
				Bundle extras = imageReturnedIntent.getExtras();
	            if (extras != null) 
	            {
	            	isImageselcted = true;
	                Bitmap photo = extras.getParcelable("data");
	                // The same scaled bitmap is both shown and kept as JPEG bytes; nothing is
	                // uploaded until Save.
	                picBytes = getBytesFromBitmap(getScaledBitamp(photo));
	                ivProfilePic.setImageBitmap(getScaledBitamp(photo));
	                tvRemove.setVisibility(View.VISIBLE);
	            }
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
			
	}
}

private void performCrop(String picPath)
{
	try 
	{
		// Requests a square 1:1 crop at 280x280 with the bitmap returned in the result; code 2
		// routes the result back to onActivityResult, and devices without a crop handler get a
		// dialog instead.
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		File f = new File(picPath);
		Uri contentUri = Uri.fromFile(f);
		cropIntent.setDataAndType(contentUri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("outputX", 280);
		cropIntent.putExtra("outputY", 280);
		cropIntent.putExtra("return-data", true);
		startActivityForResult(cropIntent, 2);
	}
	catch(ActivityNotFoundException anfe)
	{
		GifojiUtils.showOkDialog(this, "Gifoji", "Your device doesn't support the crop action");
	}
}

@Override
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.ivProfilePic:
		ImagePickerMethod();
		break;
	case R.id.tvRemove:
		AlertDialog alertDialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT)
        .setTitle("Gifoji")
        .setMessage("Are you sure you want to delete photo?")
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	// A picture that was only picked locally is just cleared here: the flag goes
            	// false, so the stale picBytes are ignored by the next save.
            	if(isImageselcted){
            		ivProfilePic.setImageResource(R.drawable.empty_profile);
            		 tvRemove.setVisibility(View.GONE);
            		 isImageselcted = false;
            	}else{
            		// A picture already stored on the server needs a connection; the user row is
            		// fetched first and the profile_pic field is removed from the fetched object.
            		if(NetworkUtil.getConnectivityStatus(ProfileActivity.this) != NetworkUtil.TYPE_NOT_CONNECTED){
            			final ParseUser user = ParseUser.getCurrentUser();
            			ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
	       			    query.getInBackground(user.getObjectId(), new GetCallback<ParseObject>() {

		       			  public void done(ParseObject parseObject, ParseException e) {
		       				  if (e != null) {
		       					  GifojiUtils.showOkDialog(ProfileActivity.this, "Gifoji", e.getMessage());
		       					  return;
		       				  }
		       				  parseObject.remove("profile_pic");
		       			      user.saveInBackground();
		       				ivProfilePic.setImageResource(R.drawable.empty_profile);
			       		 tvRemove.setVisibility(View.GONE);
		       			  }
	       			    });
            		}else{
            			GifojiUtils.showInternetAlert(ProfileActivity.this);	
            		}
            		}
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        })
        .show();
		 // The message view exists only after show(), so centering has to come after the dialog is
		 // displayed.
		 TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		 textView.setGravity(Gravity.CENTER);
		break;
	case R.id.btnSaveProfile:
		updateUserDetails();
		break;
	case R.id.tvChangePassword:
		resetPassword();
		break;
	case R.id.llvBack:
			onBackPressed();	
		break;
	default:
		break;
	}
}

/**
 * The first name is checked before the last name, so only the first empty field is focused and
 * highlighted. The spinner is shown before the connection check and is dismissed either in the
 * offline branch or in update's callback.
 */
private void updateUserDetails(){
	GifojiUtils.hideSoftKeyboard(this);
	final String strFirstName = etFirstName.getText().toString().trim();
	final String strLastName = etLastName.getText().toString().trim();
	if(GifojiUtils.isEmpty(strFirstName)){
		etFirstName.requestFocus();
		etFirstName.setBackgroundResource(R.drawable.et_highlightbackground);	
	}else if(GifojiUtils.isEmpty(strLastName)){
		 etLastName.requestFocus();
		 etLastName.setBackgroundResource(R.drawable.et_highlightbackground);	
	}else{
		progressDialog.show();
		if(NetworkUtil.getConnectivityStatus(this) != NetworkUtil.TYPE_NOT_CONNECTED){
			user.put("firstName",strFirstName);
			user.put("lastName", strLastName);
			// The new file is saved before the user so that profile_pic points to an uploaded
			// file; update then runs from the file's save callback.
			if(isImageselcted){
				final ParseFile img_file = new ParseFile("pic.png", picBytes);
				img_file.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						user.put("profile_pic",img_file);
						update(user);
					}
				});
			}else{
				update(user);
			}
		}else{
			progressDialog.dismiss();
			GifojiUtils.showInternetAlert(ProfileActivity.this);	
		}
	}
	
}
/**
 * On success it clears isImageselcted, reloads the name fields from the current user, and
 * downloads the stored picture again through applyBackground. On failure it shows the server's
 * error message; the spinner is dismissed in both cases.
 */
private void update(ParseUser user){
	user.saveInBackground(new SaveCallback() {
		
		@Override
		public void done(ParseException e) {
			if(e == null){
				progressDialog.dismiss();
				GifojiUtils.showOkDialog(ProfileActivity.this,"Gifoji","Profile updated successfully");
				isImageselcted = false;
				ParseUser updateUser = ParseUser.getCurrentUser();
				etFirstName.setText(updateUser.getString("firstName"));
				etLastName.setText(updateUser.getString("lastName"));
				ParseFile update_file = (ParseFile)updateUser.get("profile_pic");
				if(update_file != null){
					applyBackground(update_file, tvRemove);	
				}	
			}else{
				progressDialog.dismiss();
				GifojiUtils.showOkDialog(ProfileActivity.this,"Gifoji",e.getMessage());
			}
		}
	});
}

public void resetPassword() {
	// The link stays disabled until the callback runs, so repeated taps cannot send several reset
	// requests at once.
	tvChangePassword.setEnabled(false);
  ParseUser.requestPasswordResetInBackground(user.getEmail(),
      new RequestPasswordResetCallback() {
        public void done(ParseException e) {
          if (e == null) {
            GifojiUtils.showOkDialog(ProfileActivity.this, "Gifoji", "Link sent to your mail.");
          } else {
            GifojiUtils.showOkDialog(ProfileActivity.this, "Gifoji",e.getMessage());
          }
          tvChangePassword.setEnabled(true);
        }
      });
}

@Override
protected void onDestroy() {
	super.onDestroy();
	// Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
	unregisterReceiver(brInternetReceiver);
}
}
