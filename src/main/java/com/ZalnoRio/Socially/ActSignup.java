/*
 * Account creation runs as a chain of server calls, each started from the previous call's success
 * callback. The form is checked, the user is registered, a default profile photo is uploaded under
 * a name built from the username, and the new user is logged in before the preferences are marked.
 * Every failure callback goes to refuse, which shows the hidden button again so the form can be
 * sent once more. The name and password fields carry the form's values into the later callbacks.
 */
package com.ZalnoRio.Socially;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ZalnoRio.Socially.model.Posts;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.files.BackendlessFile;

import java.util.ArrayList;

/**
 * The screen before login. It connects to Backendless, forwards a stored login to ActLogin, and
 * otherwise creates accounts: the user gets the properties the other screens read and a default
 * profile photo, which ActLogin waits for before it opens Topics, and stays logged in.
 */
public class ActSignup extends Activity {
	/**
	 * Default preferences shared with the other screens. Only the login success callback in
	 * stayLoggedIn writes the "account" flag and "username" here.
	 */
	private SharedPreferences usr;
	private Button btnSignup;
	private EditText etName, etEmail, etPassword;
	private String name, password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up before the stored-login check, so the service is ready even when this screen
		// hands on at once.
		Backendless.initApp(this, getResources().getString(R.string.app_id), "YOUR-SECRET-KEY", "v1");

		usr = PreferenceManager.getDefaultSharedPreferences(this);

		// Returning before setContentView means no layout is loaded on this path, and the widget
		// fields stay null.
		if (usr.getBoolean("account", false)) {
			login();
			return;
		}

		setContentView(R.layout.laysignup);
		getActionBar().hide();

		etName = (EditText) findViewById(R.id.etName);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etPassword = (EditText) findViewById(R.id.etPassword);
		btnSignup = (Button) findViewById(R.id.btnSignup);
		TextView tvLogin = (TextView) findViewById(R.id.tvLogin);

		btnSignup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				signup();
			}
		});

		tvLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		Intent launchactivity = new Intent(this, ActLogin.class);
		startActivity(launchactivity);
		// Finishing takes this screen off the back stack once ActLogin is started.
		finish();
	}

	private void signup() {
		name = etName.getText().toString().trim();
		String email = etEmail.getText().toString().trim();
		password = etPassword.getText().toString();

		// Name and email are trimmed. The password is trimmed only for this check and is sent as
		// typed: "  " is refused, while " ab " is registered with its spaces.
		if (name.length() == 0 || email.length() == 0 || password.trim().length() == 0) {
			Toast.makeText(getApplicationContext(), "Please fill in all the fields", Toast.LENGTH_LONG).show();
			return;
		}

		// Hidden so a second tap cannot start a second registration while the chain runs.
		btnSignup.setVisibility(View.GONE);

		BackendlessUser user = new BackendlessUser();
		user.setProperty("username", name);
		user.setEmail(email);
		user.setPassword(password);
		// Settings checks the old password against "pass"
		user.setProperty("pass", password);
		// Each relation starts as an empty list, so a new account begins with no favorites, posts,
		// buddies or followed users.
		user.setProperty("favorites", new ArrayList<Posts>());
		user.setProperty("posts", new ArrayList<Posts>());
		user.setProperty("buddies", new ArrayList<BackendlessUser>());
		user.setProperty("following", new ArrayList<BackendlessUser>());

		Backendless.UserService.register(user, new AsyncCallback<BackendlessUser>() {
			@Override
			public void handleResponse(BackendlessUser backendlessUser) {
				uploadPhoto();
			}

			@Override
			public void handleFault(BackendlessFault backendlessFault) {
				refuse(backendlessFault);
			}
		});
	}

	private void uploadPhoto() {
		Bitmap photo = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

		// For the name "ann" the file is "ann_profile_photo.png" in the "profile_pictures" folder.
		Backendless.Files.Android.upload(photo, Bitmap.CompressFormat.PNG, 100,
				name + "_profile_photo.png", "profile_pictures", true, new AsyncCallback<BackendlessFile>() {
			@Override
			public void handleResponse(BackendlessFile backendlessFile) {
				stayLoggedIn();
			}

			@Override
			public void handleFault(BackendlessFault backendlessFault) {
				refuse(backendlessFault);
			}
		});
	}

	/** Logs the new user in to stay logged in on this device, which ActLogin's stored login resumes. */
	private void stayLoggedIn() {
		Backendless.UserService.login(name, password, new AsyncCallback<BackendlessUser>() {
			@Override
			public void handleResponse(BackendlessUser backendlessUser) {
				// The flag is set only after the server login succeeds, so a failed login leaves
				// the next start on the sign-up form.
				SharedPreferences.Editor editor = usr.edit();
				editor.putBoolean("account", true);
				editor.putString("username", name);
				editor.apply();

				login();
			}

			@Override
			public void handleFault(BackendlessFault backendlessFault) {
				refuse(backendlessFault);
			}
		}, true);
	}

	private void refuse(BackendlessFault fault) {
		btnSignup.setVisibility(View.VISIBLE);
		// The fields keep their text, so the user can correct it and tap again. For a taken name
		// the message reads "User already exists".
		Toast.makeText(getApplicationContext(), fault.getMessage(), Toast.LENGTH_LONG).show();
	}
}
