/*
 * Shows the users in shared.Data.followers as a list sorted by username, each row with the name
 * and a profile picture loaded from the network. onCreate sets up the image loader and view
 * references, then loadUserList sorts the shared list in place and attaches UserAdapter. Tapping a
 * row copies its name, picture and user into tempS, tempD and toRemove. dialog then offers a
 * profile or chat action, which passes those values on through shared.Data or Const and starts the
 * next activity.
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
import com.backendless.BackendlessUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Followers extends CustomActivity
{
	private UserAdapter adp;
	private ListView list;
	private ProgressDialog progress;
	private ArrayList<BackendlessUser> followers;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The index in this array is the which value that dialog switches on: 0 opens the profile, 1
	 * the chat.
	 */
	private String[] items = {"View profile", "Chat"};
	public BackendlessUser user;
	/**
	 * toRemove, tempS and tempD hold the user, name and picture of the last tapped row; the item
	 * click listener sets all three before calling dialog.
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
		
		// This runs only here, so the list shows shared.Data.followers as it was when the screen
		// was created.
		loadUserList();
	}

	protected void onResume()
	{
		super.onResume();
		// The "app" flag becomes true on resume and false on pause.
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
	 * Nothing is attached when shared.Data.followers is null or empty. Because followers refers to
	 * the shared list, sorting reorders shared.Data.followers itself, e.g. bo, al, cy becomes al,
	 * bo, cy. String.compareTo is case sensitive, so capitalised names come first.
	 */
	private void loadUserList()
	{
		if (shared.Data.followers != null)
		{
			if (shared.Data.followers.size() > 0)
			{
				try
				{
					followers = shared.Data.followers;
					Collections.sort(followers, new Comparator<BackendlessUser>() 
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

	/**
	 * OtherProfile is started after the tapped name and picture are stored in shared.Data.
	 */
	private void profile()
	{
		shared.Data.friend = tempS;
		shared.Data.pic = tempD;
		Intent intent = new Intent(this, OtherProfile.class);
		startActivity(intent); 
	}

	private void chat()
	{
		// Chat is given the tapped name only through the static Const.buddy, so it must be set
		// before startActivity.
		Const.buddy = tempS;
		Intent intent = new Intent(this, Chat.class);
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
				}
			}
		});
		builder.setCancelable(true);
		AlertDialog myDialog = builder.create();
		myDialog.show();
	}

	/**
	 * Shows a long custom toast 200 pixels above the bottom; i must be a valid index into
	 * shared.Data.background, which supplies the background drawable.
	 */
	private void toastAlert(String message, int i)
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout));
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
		 * Rows with an empty picture URI show pic_box; loaded images are cached in memory and on
		 * disk and oriented by their EXIF data.
		 */
		private DisplayImageOptions options= new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.pic_box)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();

		/**
		 * Kept in each row's tag so recycled rows skip findViewById; buddy is the user shown in
		 * that row.
		 */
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
			return followers.size();
		}

		public BackendlessUser getItem(int pos) 
		{
			return followers.get(pos);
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
			String userID = followers.get(pos).getProperty("username").toString();
			holder.name.setText(userID); 
			holder.buddy = getItem(holder.position);

			// The picture path comes from the username under the app_id folder, e.g. user sam maps
			// to profile_pictures/sam_profile_photo.png.
			String uri = "https://api.backendless.com/"+ getResources().getString(R.string.app_id) +"/v1/files/profile_pictures/"+userID+"_profile_photo.png";
			imageLoader.displayImage(uri, holder.pic, options);

			// Each getView call replaces the list's single click listener; all copies act alike
			// because they read the holder from the clicked view's tag, not from pos.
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
