/*
 * Lists the user's favorite posts, taken from shared.Data.favs and sorted oldest first. Tapping a
 * row copies that row's name, avatar, text, date, post and comments into activity fields, then
 * opens an options dialog. Each option reads those fields: discussion, profile and chat pass them
 * on through static fields on Coms, shared.Data and Const before starting the next screen. Removal
 * first drops the post locally and saves the user's favorites to the backend. It then lowers the
 * post's favorite count and saves the post, and puts the post back locally if either request
 * fails.
 */
package com.ZalnoRio.Socially;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ZalnoRio.Socially.model.Posts;
import com.ZalnoRio.Socially.utils.Coms;
import com.ZalnoRio.Socially.utils.Const;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringEscapeUtils;

public class ActLikes extends Activity{
	private SharedPreferences usr;
	private BackendlessUser user;
	private AlertDialog myDialog;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ListView list;
	private PostAdapter postAdapter;
	private ArrayList<Posts> posts;
	/**
	 * tempS, tempD, tempDate, shareText, post and comments hold the last tapped row's poster name,
	 * avatar, date text, post text, post object and comments, and every dialog action reads them.
	 */
	private String tempS, tempDate, shareText;
	private Drawable tempD;
	private ProgressDialog progress;
	private Posts post;
	private com.ZalnoRio.Socially.model.Comments[] comments;
	
	/**
	 * Menu labels for dialog(). Their positions 0 to 4 are the cases in its switch, so reorder the
	 * two together.
	 */
	private String[] items = {
    		"View discussion",
    		"View profile",
    		"Chat",
    		"Remove from favorites",
			"Share topic",
    	};

	public boolean onNavigateUp() {
		finish();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.laylikes);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The signed-in user set by the login screen. remove() writes the updated favorites list
		// back through it.
		user = shared.Data.user;
		
		usr = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The global image loader must be initialised before the adapter's first displayImage
		// call.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader.getInstance().init(config);
		
		initUI();
		
		progress = new ProgressDialog(this);
		
		loadFavs();
	}
	
	private void initUI() {
		list = (ListView) findViewById(R.id.list);
	}
	
	/**
	 * Hands the tapped post to the comments screen through static fields on Coms rather than
	 * intent extras, so they must all be set before startActivity.
	 */
	private void discuss() {
		Coms.date = tempDate;
		Coms.pic = tempD;
		Coms.name = tempS;
		Coms.post = shareText;
		Coms.postObject = post;
		Coms.comments = comments;
		Intent intent = new Intent(this, Comments.class);
		startActivity(intent);
	}
	
	private void profile() {
		// The profile screen reads the friend's name and avatar from shared.Data.
		shared.Data.friend = tempS;
		shared.Data.pic = tempD;
		Intent intent = new Intent(this, OtherProfile.class);
		startActivity(intent);
	}
	
	private void chat() {
		Const.buddy = tempS;
		// The chat topic joins the current user and the buddy with an underscore. For example,
		// user "a" and buddy "b" give "a_b".
		String topic = shared.Data.userID.concat("_")
				.concat(Const.buddy);
		Intent intent = new Intent(this, Chat.class);
		intent.putExtra("topic", topic);
		startActivity(intent);
	}
	
	private void remove() {
		new AlertDialog.Builder(ActLikes.this).setCancelable(false)
                .setTitle("Remove from favorites")
                .setMessage("Are you sure you want to remove this topic from favorites?")
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The post is removed and the list refreshed before any server call, so
                        // the row disappears at once. The fault handlers add it back.
                        shared.Data.favs.remove(post);
                        postAdapter.notifyDataSetChanged();
                        // Puts the shortened favorites list onto the user object that update()
                        // then sends.
                        user.setProperty("favorites", shared.Data.favs);
                        
                        progress = ProgressDialog.show(ActLikes.this, null, "Removing from favorites", true);
                        
                        Backendless.UserService.update(user, new AsyncCallback<BackendlessUser>() {
                			@Override
                			public void handleResponse(BackendlessUser user) {
                				// Once the user record is saved, the post's favorite counter is
                				// lowered but kept at zero or above: 3 becomes 2, and 0 stays 0.
                				int fav = post.getFavs();
                				if (fav > 0){fav--;}
                				post.setFavs(fav);
                				
                		        // Saving the counter is a second, separate request with its own
                		        // success and fault toasts.
                		        Backendless.Persistence.save(post, new AsyncCallback<Posts>() {
                		        	@Override
                		        	public void handleResponse(Posts p) {
                		        		toastAlert("Topic removed from favorites", 2);
                		        		progress.dismiss();
					        		}
                		        
                		        	@Override
                		        	public void handleFault(BackendlessFault fault) {
                		        		shared.Data.favs.add(post);
                		        		postAdapter.notifyDataSetChanged();
                		        		toastAlert("Topic couldn't be removed from favorites", 1);
                		        		progress.dismiss();
					        		} 
                		        });
                		        
                		        progress.dismiss();
                			}
                			
                			@Override
                			public void handleFault(BackendlessFault fault) {
                				// On a failed user update the post is appended to the end of the
                				// local list, not returned to its sorted place.
                				shared.Data.favs.add(post);
                				postAdapter.notifyDataSetChanged();
                		        toastAlert("Topic couldn't be removed from favorites", 1);
                		        progress.dismiss();
                			}
                        });
                    }
                })
                .setNegativeButton("No", null)
                .show();
	}
	
	private void share() {
		// Builds plain text of the form "<poster> said: <post>" followed by a line crediting the
		// app, then lets the user choose which app to send it to.
		String newText = tempS + " said: " + shareText + "\nFrom " + "Socially" +": https://share.example/app";
		Intent sendIntent = new Intent();
    	sendIntent.setAction(Intent.ACTION_SEND);
    	sendIntent.putExtra(Intent.EXTRA_TEXT, newText);
    	sendIntent.setType("text/plain");
    	startActivity(Intent.createChooser(sendIntent, "Share topic..."));
	}
	
	private void dialog() {
		// The themed wrapper applies the custom alert style. The icon and title are the tapped
		// row's avatar and poster name.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActLikes.this, R.style.AlertDialogCustom));
    	builder.setIcon(tempD).setTitle(tempS);
		builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
            	switch(which){
            		case 0:
            			discuss();
            			break;
            		case 1:
            			profile();
            			break;
            		case 2:
            			chat();
            			break;
            		case 3:
            			remove();
            			break;
            		case 4:
            			share();
            			break;
            		default:
            			break;
            	}
            }
        });
		builder.setCancelable(true);
		myDialog = builder.create();
		myDialog.show();
	}
	
	private void loadFavs() {
		
		// With no favorites nothing is bound, the list stays empty and postAdapter stays null.
		if (shared.Data.favs != null && shared.Data.favs.size() > 0) {
			try {
				// posts is the same list object as shared.Data.favs. Sorting here therefore
				// reorders the shared list, and removals in remove() show up in this adapter.
				posts = shared.Data.favs;
				
			  	Collections.sort(posts, new Comparator<Posts>() {
	                @Override
					public int compare(Posts first, Posts second) {
						// Orders by creation date, oldest post first.
						return first.getCreated().compareTo(second.getCreated());
					}
			  	});
			  	
				postAdapter = new PostAdapter();
				
				list.setAdapter(postAdapter);
				
			}catch (Exception e){
				// Any failure while sorting or binding is shown as a toast with background index
				// 1, the one used for other failures.
				toastAlert(e.getMessage(), 1);
			}
		}
	}
	
	private class PostAdapter extends BaseAdapter {
		/**
		 * One holder field shared by all rows. It is reassigned on each bind and each click, so it
		 * points at the row touched most recently.
		 */
		ViewHolder holder;
		
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
		 	.showImageForEmptyUri(R.drawable.pic_box)
		    .cacheInMemory(true)
		    .cacheOnDisk(true)
		    .considerExifParams(true)
		    .build();

		/**
		 * Caches a row's views plus the post and comments bound to it. The holder is stored as the
		 * row view's tag so a click can recover them.
		 */
		class ViewHolder {
			
			TextView name;
			EmojiconTextView post;
			TextView date;
			TextView favorites;
			TextView socially;
			TextView coms;
			ImageView pic;
			ImageView image;
			Posts p;
			int position;
			com.ZalnoRio.Socially.model.Comments[] comments;
		}

		@Override
		public int getCount() {return posts.size();}

		@Override
		public Posts getItem(int pos) {return posts.get(pos);}

		@Override
		public long getItemId(int position) {return position;}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			// New rows are inflated and their views looked up once. Recycled rows reuse the holder
			// kept in their tag.
			if (v == null){
				v = getLayoutInflater().inflate(R.layout.post_cards, null);
				holder = new ViewHolder();
				
				holder.name = (TextView) v.findViewById(R.id.user);
				holder.pic = (ImageView) v.findViewById(R.id.pic);
				holder.image = (ImageView) v.findViewById(R.id.image);
				holder.post = (EmojiconTextView) v.findViewById(R.id.title);
				holder.date = (TextView) v.findViewById(R.id.date);
				holder.favorites = (TextView) v.findViewById(R.id.favorites);
				holder.socially = (TextView) v.findViewById(R.id.official);
				holder.coms = (TextView) v.findViewById(R.id.coms);
				
				holder.post.setTypeface(Typeface.SANS_SERIF);
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				v.setTag(holder);
			}else{
				holder = (ViewHolder) v.getTag();
			}
			
			holder.position = pos;
			holder.p = getItem(holder.position);
			
			String userID = holder.p.getPoster();
			
			holder.name.setText(userID);

			String temp = String.valueOf(holder.p.getFavs()) + " favorites";
			holder.favorites.setText(temp);
			
			holder.comments = holder.p.getComment();
			temp = String.valueOf(holder.comments.length) + " comments";
			holder.coms.setText(temp);

			// The official badge shows only for posts by "Socially". Setting GONE otherwise
			// matters because recycled rows keep the visibility they last had.
			if (userID.equals("Socially")) {
				holder.socially.setVisibility(View.VISIBLE);
			}else{
				holder.socially.setVisibility(View.GONE);
			}

			// Times within the last day show as a relative span, older ones as a date, with the
			// clock time appended.
			holder.date.setText(DateUtils.getRelativeDateTimeString(ActLikes.this, 
					holder.p.getCreated().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0));
			
			String text = holder.p.getPost();

			// stored posts encode backslashes as ":slash:"
			try {
				// In replaceAll's replacement string the four-backslash literal means one
				// backslash. So "a:slash:nb" becomes a, backslash, n, b, which unescapeJava then
				// turns into "a" and "b" on two lines.
				text = text.replaceAll(":slash:", "\\\\");
			}catch (Exception e){}
            String message = StringEscapeUtils.unescapeJava(text);
            holder.post.setText(message);
			
			// The list-wide click listener is set again on each bind. It reads the tapped row's
			// holder from the view tag, so it does not depend on which row was bound last.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					holder = (ViewHolder) view.getTag();
					
					tempS = holder.name.getText().toString();
					tempD = holder.pic.getDrawable();
					shareText = holder.post.getText().toString();
					tempDate = holder.date.getText().toString();
					post = holder.p;
					comments = holder.comments;
					
					dialog();
				}
			});
			
			// Avatars are fetched by poster name using the <name>_profile_photo.png path that the
			// login screen also builds. An empty URI falls back to pic_box.
			String uri = "https://api.backendless.com/" + getResources().getString(R.string.app_id)
					+ "/v1/files/profile_pictures/" + userID + "_profile_photo.png";
			
			imageLoader.displayImage(uri, holder.pic, options);

			return v;
		}
	}
	
	/**
	 * Shows a long toast with the custom layout near the bottom of the screen. backgroundIndex
	 * selects the drawable from shared.Data.background: callers pass 1 for failures and 2 for
	 * success.
	 */
	private void toastAlert(String message, int backgroundIndex) {

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout));
		layout.setBackground(getResources().getDrawable(shared.Data.background[backgroundIndex], getTheme()));
		TextView text = (TextView) layout.findViewById(R.id.text);

		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 100);
		toast.setView(layout);
		toast.show();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The same "app" flag the other screens keep: true while this screen is resumed, false
		// after onPause.
		SharedPreferences.Editor editor = usr.edit();
        editor.putBoolean("app", true);
        editor.apply();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = usr.edit();
        editor.putBoolean("app", false);
        editor.apply();
	}
}
