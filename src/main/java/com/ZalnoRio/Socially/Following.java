/*
 * Lists the users in shared.Data.following sorted by username and lets the user view a profile,
 * open a chat or unfollow. loadUserList runs on every onResume, so the list is rebuilt each time
 * the screen comes back. A row tap stores that row's name, picture and user in tempS, tempD and
 * toRemove; dialog then routes to profile, chat or delete, all of which read those fields. delete
 * removes the user locally first, saves the changed list through Backendless.UserService.update,
 * and re-adds the user if that update fails.
 */
package com.ZalnoRio.Socially;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ZalnoRio.Socially.custom.CustomActivity;
import com.ZalnoRio.Socially.utils.Const;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Following extends CustomActivity
{
	private UserAdapter adp;
	private ListView list;
	private ProgressDialog progress;
	private ArrayList<BackendlessUser> following;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Indices match the switch in dialog: 0 profile, 1 chat, 2 unfollow.
	 */
	private String[] items = {"View profile", "Chat", "Unfollow"};
	public BackendlessUser user;
	/**
	 * toRemove, tempS and tempD are set from the tapped row before dialog runs, and profile, chat
	 * and delete read them later, including inside delete's server callbacks.
	 */
	public BackendlessUser toRemove;
	private String tempS;
	private Drawable tempD;
	private SharedPreferences usr;

	public boolean onNavigateUp()
	{
		finish();
		return true;
	}

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followings);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader.getInstance().init(config);

		user = shared.Data.user;
		list = (ListView)findViewById(R.id.list);
		progress = new ProgressDialog(this);
		usr = PreferenceManager.getDefaultSharedPreferences(this);
	}

	protected void onResume()
	{
		super.onResume();
		// Reloading on each resume re-sorts the list and rebuilds the adapter, picking up changes
		// made to shared.Data.following while another screen was in front.
		loadUserList();
		SharedPreferences.Editor editor = usr.edit();
		editor.putBoolean("app", true);
		editor.apply();
	}

	protected void onPause()
	{
		super.onPause();
		SharedPreferences.Editor editor = usr.edit();
		editor.putBoolean("app", false);
		editor.apply();
	}

	/**
	 * Skips setting an adapter when the shared list is null or empty; otherwise the sort reorders
	 * shared.Data.following itself by case-sensitive username.
	 */
	private void loadUserList()
	{
		if (shared.Data.following != null)
		{
			if (shared.Data.following.size() > 0)
			{
				try
				{
					following = shared.Data.following;
					Collections.sort(following, new Comparator<BackendlessUser>() 
							{
						public int compare(BackendlessUser u1, BackendlessUser u2)
						{
							return u1.getProperty("username").toString().compareTo(u2.getProperty("username").toString());
						}
							});
					adp = new UserAdapter();
					list.setAdapter(adp);
				}
				catch (Exception e)
				{}
			}
		}
	}

	private void delete()
	{
		// the user name is escaped before it goes into the HTML message
		String safeName = TextUtils.htmlEncode(tempS);
		// The message is grey text with the name in blue, rendered through Html.fromHtml below.
		String message = "<font color=#454545>You will no longer receive notifications when <font color=#0094ff>"+ safeName +"</font> "
				+ "<font color=#454545>starts a new topic." +
				"<br><br>Are you sure you want to unfollow <font color=#0094ff>"+ safeName +"<font color=#454545>?</font>";
		// The dialog is not cancelable, so the user must choose Unfollow or No, and No does
		// nothing.
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_delete_white_48dp).setCancelable(false).setTitle("Confirm unfollow")
		.setMessage(Html.fromHtml(message))
		.setPositiveButton("Unfollow", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				try
				{
					// The following field is this same list object, so the row leaves the adapter
					// at once, before the server is updated. A list that throws
					// UnsupportedOperationException stays as it was.
					shared.Data.following.remove(toRemove);
				}
				catch (UnsupportedOperationException e)
				{}
				adp.notifyDataSetChanged();

				// The whole local list becomes the user's following property, so the server copy
				// is replaced by it.
				user.setProperty("following", shared.Data.following);

				// The indeterminate progress dialog stays up until either callback dismisses it.
				progress = ProgressDialog.show(Following.this, null, "Unfollowing", true);
				Backendless.UserService.update(user, new AsyncCallback<BackendlessUser>()
						{
					public void handleResponse(BackendlessUser response)
					{
						// Background index 2 marks success here and 1 marks the error below, both
						// looked up in shared.Data.background.
						toastAlert("You are no longer following "+ tempS, 2);
						progress.dismiss();
					}

					public void handleFault(BackendlessFault fault)
					{
						toastAlert("Error unfollowing "+ tempS +", try again later", 1);
						progress.dismiss();

						try
						{
							// The rollback appends the user at the end rather than at its old
							// place; sorted order comes back on the next loadUserList.
							shared.Data.following.add(toRemove);
						}
						catch (UnsupportedOperationException e)
						{}
						adp.notifyDataSetChanged();
					}
						});							

			}
		})
		.setNegativeButton("No", null).show();
	}

	private void chat()
	{
		// Chat gets the tapped name only through the static Const.buddy.
		Const.buddy = tempS;
		Intent intent = new Intent(this, Chat.class);
		startActivity(intent);
	}

	private void profile()
	{
		// The tapped name and picture are handed on through shared.Data before OtherProfile
		// starts.
		shared.Data.friend = tempS;
		shared.Data.pic = tempD;
		Intent intent = new Intent(this, OtherProfile.class);
		startActivity(intent); 
	}

	private void dialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		builder.setIcon(tempD).setTitle(tempS);  
		builder.setItems(items,new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				switch(which)
				{
				case 0:
					profile();
					break;

				case 1:
					chat();
					break;

				case 2:
					delete();
					break;
				}
			}
		});
		builder.setCancelable(true);
		AlertDialog myDialog = builder.create();
		myDialog.show();
	}

	private void toastAlert(String message, int i)
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout));
		// i must be a valid index into shared.Data.background.
		layout.setBackground(getResources().getDrawable(shared.Data.background[i], getTheme()));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 200);
		toast.setView(layout);
		toast.show();
	}

	private class UserAdapter extends BaseAdapter 
	{
		private ViewHolder holder;
		/**
		 * Empty picture URIs show pic_box; images are cached in memory and on disk and oriented by
		 * their EXIF data.
		 */
		private DisplayImageOptions options= new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.pic_box)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();

		class ViewHolder
		{
			TextView name, alert;
			ImageView pic;
			RelativeLayout back;
			BackendlessUser buddy;
			int position;
		}

		public int getCount() 
		{
			return following.size();
		}

		public BackendlessUser getItem(int pos) 
		{
			return following.get(pos);
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(final int pos, View v, ViewGroup parent) 
		{
			if(v==null)
			{
				v=getLayoutInflater().inflate(R.layout.follow_item, null);
				holder=new ViewHolder();
				holder.name=(TextView) v.findViewById(R.id.name);
				holder.alert=(TextView) v.findViewById(R.id.alert);
				holder.pic = (ImageView) v.findViewById(R.id.friend);
				holder.back = (RelativeLayout) v.findViewById(R.id.back);
				v.setTag(holder);
			}
			else
				holder=(ViewHolder)v.getTag();

			holder.position = pos;
			String userID = following.get(pos).getProperty("username").toString();
			holder.name.setText(userID); 
			holder.buddy = getItem(holder.position);

			// The picture path is derived from the username, e.g. user sam maps to
			// profile_pictures/sam_profile_photo.png under the app_id folder.
			String uri = "https://api.backendless.com/"+ getResources().getString(R.string.app_id) +"/v1/files/profile_pictures/"+userID+"_profile_photo.png";
			imageLoader.displayImage(uri, holder.pic, options);

			// This listener is replaced on every getView call; each copy reads the holder from the
			// clicked view's tag, so the chosen user never depends on pos.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					holder = (ViewHolder) view.getTag();
					tempS = holder.name.getText().toString();
					tempD = holder.pic.getDrawable();
					toRemove = holder.buddy;
					dialog();
				} 
			});
			return v;
		}
		
	}
}
