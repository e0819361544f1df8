/*
 * Signs the user in and then opens Topics. If the "account" preference is set, it skips the form
 * and looks up the persisted session's user; otherwise it waits for the login button. Both paths
 * end the same way. They store the account flag, put the user into shared.Data, and register the
 * device for push messages under the username. They then load the profile photo into
 * shared.Data.img before starting Topics. Every failure restores the buttons and clears loading,
 * which back presses check.
 */
package com.ZalnoRio.Socially;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.crystal.crystalpreloaders.widgets.CrystalPreloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ActLogin extends Activity {
	private String name = null;
	private String password, imageUri;
	private TextView tvReset;
	private SharedPreferences usr;
	private Button btnLogin;
	private EditText etName, etPassword;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private CrystalPreloader load;
	/**
	 * True while a sign-in is in flight. It blocks the back button and is cleared on each failure
	 * path.
	 */
	private boolean loading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.laylogin);

		getActionBar().hide();

		etName = (EditText) findViewById(R.id.etName);
		etPassword = (EditText) findViewById(R.id.etPassword);
		load = (CrystalPreloader) findViewById(R.id.load);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		tvReset = (TextView) findViewById(R.id.tvReset);

		btnLogin.getBackground().setColorFilter(getResources().getColor(R.color.Green), PorterDuff.Mode.MULTIPLY);

		usr = PreferenceManager.getDefaultSharedPreferences(this);

		// account marks an earlier successful sign-in, and username is the name stored at that
		// time, which the automatic path reuses.
		boolean account = usr.getBoolean("account", false);
		name = usr.getString("username", null);

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, 1);
		List<String> channels = new ArrayList<String>();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader.getInstance().init(config);

		// Caching is off, so each sign-in fetches the current photo. A missing URI falls back to
		// pic_box.
		final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.pic_box)
			.cacheInMemory(false)
			.cacheOnDisk(false)
			.considerExifParams(true)
			.build();

		// Automatic sign-in hides the buttons and looks up the stored session's user instead of
		// asking for a password.
		if (account) {
			btnLogin.setVisibility(View.GONE);
			tvReset.setVisibility(View.GONE);
			loading = true;

			channels.add(name);

			// loggedInUser gives the object id of the persisted session, which the login call
			// below keeps by passing true.
			Backendless.Data.of(BackendlessUser.class).findById(Backendless.UserService.loggedInUser(), new AsyncCallback<BackendlessUser>() {
				@Override
				public void handleResponse(BackendlessUser backendlessUser) {

					SharedPreferences.Editor editor = usr.edit();
					editor.putBoolean("account", true);
					editor.apply();

					shared.Data.userID = name;
					shared.Data.user = backendlessUser;

					// Registers this device for push messages on a channel named after the user.
					// Topics opens only after this succeeds.
					Backendless.Messaging.registerDevice("YOUR_GCM_SENDER_ID", name, new AsyncCallback<Void> () {
						public void handleResponse( Void response ) {

							// The same profile-photo path the favorites list builds.
							imageUri = "https://api.backendless.com/" + getResources().getString(R.string.app_id)
								+ "/v1/files/profile_pictures/" + name + "_profile_photo.png";

							imageLoader.loadImage(imageUri, options, new SimpleImageLoadingListener(){
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

									shared.Data.img = loadedImage;

									Intent launchactivity = new Intent(ActLogin.this, Topics.class);
									startActivity(launchactivity);
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									// A failed photo load still proceeds to Topics, with
									// shared.Data.img set to null.
									onLoadingComplete(imageUri, view, null);
								}
							});
						}

						public void handleFault( BackendlessFault fault ) {
							Toast.makeText(getApplicationContext(), fault.getMessage(), Toast.LENGTH_LONG).show();
							btnLogin.setVisibility(View.VISIBLE);
							tvReset.setVisibility(View.VISIBLE);
							loading = false;
						}
					});
				}

				@Override
				public void handleFault(BackendlessFault backendlessFault) {

					// A failed lookup clears the account flag, so the next launch shows the manual
					// form.
					SharedPreferences.Editor editor = usr.edit();
					editor.putBoolean("account", false);
					editor.apply();

					Toast.makeText(getApplicationContext(), backendlessFault.getMessage(), Toast.LENGTH_LONG).show();

					btnLogin.setVisibility(View.VISIBLE);
					tvReset.setVisibility(View.VISIBLE);

					loading = false;
				}
			});
		}

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No local check is made on the typed values. A rejection shows the server's fault
				// message.
				name = etName.getText().toString();
				password = etPassword.getText().toString();

				channels.add(name);

				btnLogin.setVisibility(View.GONE);
				tvReset.setVisibility(View.GONE);

				loading = true;

				// The trailing true asks the service to persist the session, which the automatic
				// path relies on through loggedInUser().
				Backendless.UserService.login(name, password, new AsyncCallback<BackendlessUser>() {
					@Override
					public void handleResponse(BackendlessUser backendlessUser) {

						SharedPreferences.Editor editor = usr.edit();
						editor.putBoolean("account", true);
						editor.putString("username", name);
						// Only the username and the account flag are kept. Any stored password
						// entry is deleted.
						editor.remove("password");
						editor.apply();

						shared.Data.userID = name;
						shared.Data.user = backendlessUser;

						Backendless.Messaging.registerDevice("YOUR_GCM_SENDER_ID", name, new AsyncCallback<Void> () {
							public void handleResponse( Void response ) {

								imageUri = "https://api.backendless.com/" + getResources().getString(R.string.app_id)
									+ "/v1/files/profile_pictures/" + name + "_profile_photo.png";

								imageLoader.loadImage(imageUri, options, new SimpleImageLoadingListener(){
									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

										shared.Data.img = loadedImage;

										Intent launchactivity = new Intent(ActLogin.this, Topics.class);
										startActivity(launchactivity);
									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										onLoadingComplete(imageUri, view, null);
									}
								});
							}

							public void handleFault( BackendlessFault fault ) {
								Toast.makeText(getApplicationContext(), fault.getMessage(), Toast.LENGTH_LONG).show();
								btnLogin.setVisibility(View.VISIBLE);
								tvReset.setVisibility(View.VISIBLE);
								loading = false;
							}
						});
					}

					@Override
					public void handleFault(BackendlessFault backendlessFault) {

						SharedPreferences.Editor editor = usr.edit();
						editor.putBoolean("account", false);
						editor.apply();

						btnLogin.setVisibility(View.VISIBLE);
						tvReset.setVisibility(View.VISIBLE);

						loading = false;

						Toast.makeText(getApplicationContext(), backendlessFault.getMessage(), Toast.LENGTH_LONG).show();
					}
				}, true);
			}
		});

		tvReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				name = etName.getText().toString();

				// A password reset needs a non-blank username. The service then sends the reset
				// instructions by email, as the toast says.
				if (name.trim().length() > 0) {
					Backendless.UserService.restorePassword(name, new AsyncCallback<Void>() {
						@Override
						public void handleResponse(Void aVoid) {
							Toast.makeText(getApplicationContext(), "Please check your email for further instructions", Toast.LENGTH_LONG).show();
						}

						@Override
						public void handleFault(BackendlessFault backendlessFault) {
							Toast.makeText(getApplicationContext(), backendlessFault.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
				else {
					Toast.makeText(getApplicationContext(), "Please enter your username first", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a request is pending. Otherwise it clears the account flag and
		// opens the sign-up screen.
		if (!loading) {
			super.onBackPressed();

			SharedPreferences.Editor editor = usr.edit();
			editor.putBoolean("account", false);
			editor.apply();

			Intent launchactivity = new Intent(this, ActSignup.class);
			startActivity(launchactivity);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop removes this screen once another activity covers it, so going back
		// from Topics does not return here.
		finish();
	}
}
