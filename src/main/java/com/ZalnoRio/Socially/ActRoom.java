/*
 * Lists the user's conversation partners from shared.Data.buddies, sorted by username, each with a
 * profile picture loaded from a Backendless file URL. Tapping a row stores its name in Const.buddy
 * and opens Chat. Long-pressing stores the row's name, drawable and user object in tempS, tempD
 * and toRemove, which the options dialog then hands to profile() or delete(). Deleting removes the
 * user from the shared list at once, saves the list to the backend, and adds it back if the update
 * fails. Resume and pause toggle the "app" preference flag.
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

public class ActRoom extends CustomActivity
{
	
	public BackendlessUser user;
	public BackendlessUser toRemove;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private UserAdapter adp;
	private ListView list;
	private SharedPreferences usr;
	private ProgressDialog progress;
	private ArrayList<BackendlessUser> buddies;
	private Drawable tempD;
	private String tempS;
	/**
	 * The order of these entries must match the switch cases 0 and 1 in dialog().
	 */
	private String[] items = {"View profile", "Delete conversation"};
	
	@Override
	public boolean onNavigateUp()
	{
		// Up navigation only finishes this activity, returning to whatever screen is below it in
		// the back stack.
		finish();
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layroom);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).build();
		// The singleton loader must be configured before loadUserList creates the adapter, because
		// getView calls displayImage on it.
		ImageLoader.getInstance().init(config);
		
		user = shared.Data.user;
		
		list = (ListView) findViewById(R.id.list);
		progress = new ProgressDialog(this);
		// Clears the flag that ActMain reads on resume to decide whether its note view is visible.
		shared.Data.note = false;
		usr = PreferenceManager.getDefaultSharedPreferences(this);
		loadUserList();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		SharedPreferences.Editor edit = usr.edit();
		// "app" is true while this screen is resumed.
		edit.putBoolean("app", true);
		edit.apply();
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		SharedPreferences.Editor edit = usr.edit();
		edit.putBoolean("app", false);
		edit.apply();
	}

	private void loadUserList()
	{
		// The adapter is created only for a non-null, non-empty list. Otherwise the ListView keeps
		// no adapter and shows no rows.
		if (shared.Data.buddies != null && shared.Data.buddies.size() > 0)
		{
			try
			{
				// buddies refers to the same list as shared.Data.buddies. The sort reorders the
				// shared list itself, and later removals in delete() show up in the adapter.
				buddies = shared.Data.buddies;
				Collections.sort(buddies, new Comparator<BackendlessUser>()
				{
					@Override
					public int compare(BackendlessUser u1, BackendlessUser u2)
					{
						// String.compareTo is case-sensitive, so "Zed" sorts before "amy". Any
						// exception here, such as a missing username, is swallowed and leaves the
						// list without an adapter.
						return u1.getProperty("username").toString()
								.compareTo(u2.getProperty("username").toString());
					}
				});
				adp = new UserAdapter();
				list.setAdapter(adp);
			}
			catch (Exception e)
			{
				
			}
		}
		
	}
	
	private void delete()
	{
		final String temp = "<font color=#454545>This will only delete your copy of the conversation and can be retrieved later by " +
				"starting chat with <font color=#0094ff>" + tempS + "</font> <font color=#454545>again.<br><br>Are you sure you want to " +
				"delete this conversation?</font>";
		
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_delete_white_48dp)
				.setCancelable(false).setTitle("Confirm deletion")
				.setMessage(Html.fromHtml(temp))
				.setPositiveButton("Delete", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							// Removing from the shared list also removes the row from the
							// adapter's data, so the row disappears before the backend answers. A
							// fixed-size list throws, and the list stays unchanged.
							shared.Data.buddies.remove(toRemove);
						}
						catch (UnsupportedOperationException e)
						{
							
						}
						adp.notifyDataSetChanged();
						
						// The whole updated list is written as the user's buddies property, which
						// the update call below sends to the backend.
						user.setProperty("buddies", shared.Data.buddies);
						progress = ProgressDialog.show(ActRoom.this, null, "Deleting conversation", true);
						
						Backendless.UserService.update(user,
								new AsyncCallback<BackendlessUser>()
						{
							
							@Override
							public void handleResponse(BackendlessUser response)
							{
								toastAlert("Conversation removed", 2);
								progress.dismiss();
							}
							
							@Override
							public void handleFault(BackendlessFault fault)
							{
								toastAlert("Error removing conversation", 1);
								progress.dismiss();
								try
								{
									// On failure the user is appended at the end, not at its old
									// position, so the row shows last until the list is sorted
									// again.
									shared.Data.buddies.add(toRemove);
								}
								catch (UnsupportedOperationException e)
								{
									
								}
								adp.notifyDataSetChanged();
							}
						});
					}
				}).setNegativeButton("No", null).show();
		
	}
	
	private void profile()
	{
		// The selected name and picture are passed to OtherProfile through static shared.Data
		// fields, not intent extras.
		shared.Data.friend = tempS;
		shared.Data.pic = tempD;
		Intent intent = new Intent(this, OtherProfile.class);
		startActivity(intent);
	}
	
	private void dialog()
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		
		// Icon and title come from the long-pressed row stored in tempD and tempS.
		builder.setIcon(tempD).setTitle(tempS);
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
				switch (which)
				{
					case 0:
						profile();
						break;
					case 1:
						delete();
						break;
				}
				
			}
		});
		builder.setCancelable(true);
		AlertDialog myDialog = builder.create();
		myDialog.show();
		
	}
	
	private class UserAdapter extends BaseAdapter
	{
		
		UserAdapter()
		{
			
		}
		
		class ViewHolder
		{
			TextView name;
			TextView alert;
			ImageView pic;
			int position;
			BackendlessUser buddy;
			RelativeLayout back;
		}
		
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.pic_box).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
		
		/**
		 * One holder field is shared by all rows and reassigned on every getView call. The click
		 * listeners re-read it from the tapped view's tag rather than trusting its last value.
		 */
		private ViewHolder holder;
		
		@Override
		public int getCount()
		{
			return buddies.size();
		}
		
		@Override
		public BackendlessUser getItem(int pos)
		{
			return buddies.get(pos);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(final int pos, View v, ViewGroup parent)
		{
			
			// A new row view is inflated only when there is no recycled one. A recycled view
			// brings its ViewHolder back through its tag.
			if (v == null)
			{
				
				v = getLayoutInflater().inflate(R.layout.chat_item, null);
				
				holder = new ViewHolder();
				
				holder.name = (TextView) v.findViewById(R.id.name);
				holder.alert = (TextView) v.findViewById(R.id.alert);
				holder.pic = (ImageView) v.findViewById(R.id.friend);
				holder.back = (RelativeLayout) v.findViewById(R.id.back);
				
				v.setTag(holder);
				
			}
			else
			{
				
				holder = (ViewHolder) v.getTag();
			}
			
			holder.position = pos;
			
			String userID = buddies.get(pos).getProperty("username")
					.toString();
			
			holder.name.setText(userID);
			
			// position and buddy are refreshed on every bind, so a recycled view always refers to
			// the row it now shows.
			holder.buddy = getItem(holder.position);
			
			// Built from the app_id string resource and the username. For user "amy" the URL ends
			// in "/v1/files/profile_pictures/amy_profile_photo.png". A missing image falls back to
			// pic_box through the options.
			final String uri = "https://api.backendless.com/"
					+ getResources().getString(R.string.app_id)
					+ "/v1/files/profile_pictures/" + userID
					+ "_profile_photo.png";
			
			imageLoader.displayImage(uri, holder.pic, options);
			
			// Setting the listeners on every getView replaces the previous ones, so only the
			// latest pair is active. Both identify the row from the clicked view's tag.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					holder = (ViewHolder) view.getTag();
					Const.buddy = holder.name.getText().toString();
					Intent intent = new Intent(ActRoom.this, Chat.class);
					startActivity(intent);
					
				}
			});
			
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					holder = (ViewHolder) view.getTag();
					tempS = holder.name.getText().toString();
					tempD = holder.pic.getDrawable();
					toRemove = holder.buddy;
					
					dialog();
					return true;
				}
			});
			
			return v;
		}
	}
	
	private void toastAlert(String msg, int grd)
	{
		LayoutInflater inflater = getLayoutInflater();
		   View layout = inflater.inflate(R.layout.toast_layout,
		         (ViewGroup) findViewById(R.id.toast_layout));
		   // grd indexes shared.Data.background to pick the toast background. delete() passes 2 on
		   // success and 1 on error.
		   layout.setBackground(getResources().getDrawable(shared.Data.background[grd], getTheme()));
		   TextView text = (TextView) layout.findViewById(R.id.text);
		   text.setText(msg);
		   Toast toast = new Toast(getApplicationContext());
		   toast.setDuration(Toast.LENGTH_LONG);
		   // Shown near the bottom, raised 200 pixels from the edge.
		   toast.setGravity(Gravity.BOTTOM, 0, 200);
		   toast.setView(layout);
		   toast.show();
	}
	
}
