/*
 * Shows another user's profile: their picture over a blurred header, their topics, post, follower
 * and following counts, and follow and chat controls. onCreate wires the views and starts
 * loadPosts, which fetches the topics and then looks up the user record; follow() works only once
 * that record is in otherUser, and the following count and follower query start only when it
 * arrives. Tapping a topic copies its details into the temp fields and opens a menu whose actions
 * (discuss, favorite, share, report) read those fields. State is shared through shared.Data,
 * mainly the signed-in user, the viewed name, the following list and favorites.
 */
package com.ZalnoRio.Socially;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ZalnoRio.Socially.model.Posts;
import com.ZalnoRio.Socially.utils.BlurBuilder;
import com.ZalnoRio.Socially.utils.Coms;
import com.ZalnoRio.Socially.utils.Const;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.async.callback.BackendlessCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.messaging.DeliveryOptions;
import com.backendless.messaging.PublishOptions;
import com.backendless.messaging.PushPolicyEnum;
import com.backendless.persistence.BackendlessDataQuery;
import com.backendless.persistence.QueryOptions;
import com.backendless.services.messaging.MessageStatus;
import com.crystal.crystalpreloaders.widgets.CrystalPreloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class OtherProfile extends Activity {
	
	/**
	 * The signed-in user, taken from shared.Data; follow, unfollow and favorite changes are set on
	 * it and saved with UserService.update.
	 */
	private BackendlessUser user;
	private SharedPreferences usr;
	
	/**
	 * The viewed user's record, filled by the lookup inside loadPosts; it stays null until that
	 * lookup succeeds and is set back to null after an unfollow.
	 */
	private BackendlessUser otherUser = null;
	private List<BackendlessUser> followers;
	private TextView followerNum;
	private ArrayList<BackendlessUser> followings;
	private TextView followingNum;
	
	private Button followButt;
	/**
	 * The entry of shared.Data.following whose username matches the viewed name, found by
	 * isFollowing and removed on unfollow.
	 */
	private BackendlessUser toRemove;
	
	private LinearLayout labels;
	private LinearLayout numbers;
	private LinearLayout loading;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	private ImageView ivProfile;
	private final float DIM = 0.75f;
	private final float SCALE = 1.5f;
	
	private CrystalPreloader load ;
	
	private List<Posts> posts;
	private PostAdapter postAdapter;
	private ListView postList;
	/**
	 * tempPost, comments and the temp fields below describe the last tapped topic; onItemClick
	 * sets them all before dialog(), and every menu action reads them.
	 */
	Posts tempPost;
	
	private com.ZalnoRio.Socially.model.Comments[] comments;
	
	private Drawable tempD;
	private String tempS;
	private String tempDate;
	private String shareText;
	/**
	 * Menu labels; their order must match the case numbers in dialog().
	 */
	private String[] items = {"View discussion", "Add to favorites",
    		"Share topic", "Report topic"};
	private AlertDialog myDialog;
	
	/**
	 * One instance is used by every push sent from message(); the ticker header is overwritten
	 * before each send, so it carries the value set last.
	 */
	private PublishOptions publishOptions;
	private DeliveryOptions deliveryOptions;
	
	/**
	 * Set by add() when the topic is already a favorite and reset to false on each exit path, so
	 * it starts false on the next call.
	 */
	private boolean contains = false;
	
	private RelativeLayout top;
	
	/**
	 * Holds 4 dp converted to pixels in onCreate; the row margins in getView are multiples of it.
	 */
	private int px;
	
	private ProgressDialog progress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.otherprofile);
		getActionBar().hide();
		
		usr = PreferenceManager.getDefaultSharedPreferences(this);
		
		user = shared.Data.user;
		
		// The shared ImageLoader must be initialized before displayImage is called; this runs on
		// each creation of the activity.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(OtherProfile.this).build();
		ImageLoader.getInstance().init(config);
		ivProfile = (ImageView) findViewById(R.id.ivProfile);
		
		//Shows the other user's name and picture
		TextView name = (TextView) findViewById(R.id.name);
		
		// Images are cached in memory and on disk; an empty URI shows the fallback drawable
		// instead.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.toast)
		.cacheInMemory(true).cacheOnDisk(true)
		.considerExifParams(true).build();
		
		ImageView ivProfileP = (ImageView) findViewById(R.id.ivProfileP);
		Bitmap icon = BitmapFactory.decodeResource(getResources(),
				R.drawable.blue_pink);
		Bitmap blurredBitmap = BlurBuilder.blur( this, icon );
		ivProfileP.setImageBitmap(blurredBitmap);
		ivProfileP.setScaleType(ImageView.ScaleType.CENTER_CROP);
		initUI();
		// The URL is built from the app id and the viewed name, so each name maps to one file
		// under profile_pictures.
		String uri = "https://api.backendless.com/" + getResources().
				getString(R.string.app_id) + "/v1/files/profile_pictures/"
				+ shared.Data.friend + "_profile_photo.png";
		
		imageLoader.displayImage(uri, ivProfile, options);
		
		name.setText(shared.Data.friend);
		// The special account name gets gold text; every other name gets white.
		if(shared.Data.friend.equals("Socially")) {
			name.setTextColor(getResources().getColor(R.color.specialGold));
		} else if(!shared.Data.friend.equals("Socially")) {
			name.setTextColor(getResources().getColor(R.color.white));
		}
		// Tapping the small picture copies its current drawable into this full-size view; tapping
		// the full-size view hides it again.
		final ImageView big = (ImageView) findViewById(R.id.big);

		// Example: on a screen with density 2.0, 4 dp becomes px = 8.
		px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				4, getApplicationContext().getResources().getDisplayMetrics());
		
		big.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		ivProfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				big.setImageDrawable(ivProfile.getDrawable());
				big.setVisibility(View.VISIBLE);
			}
		});
		
		big.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				big.setVisibility(View.GONE);
			}
		});
		
		ImageView btnChat = (ImageView) findViewById(R.id.btnChat);
		btnChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The topic joins the user id and the viewed name with an underscore, e.g. "me"
				// and "pal" give "me_pal"; Const.buddy is set first so Chat can read the buddy
				// name.
				Const.buddy = shared.Data.friend;
				String topic = shared.Data.userID.concat("_").concat(Const.buddy);
				Intent intent = new Intent(OtherProfile.this, Chat.class);
				intent.putExtra("topic", topic);
				startActivity(intent);
			}
		});
		
		// Publisher id and content-title header are both the signed-in user's id, so each push
		// sent from this screen names its sender.
		publishOptions = new PublishOptions();
		publishOptions.setPublisherId(shared.Data.userID);
		publishOptions.putHeader("android-content-title", shared.Data.userID);
		
		deliveryOptions = new DeliveryOptions();
	    // With the ONLY push policy, messages are delivered as push notifications.
	    deliveryOptions.setPushPolicy(PushPolicyEnum.ONLY);
		
	    // A first dialog so progress is not null; each network action replaces it with
	    // ProgressDialog.show.
	    progress =  new ProgressDialog(OtherProfile.this);
		posts = new ArrayList<Posts>();
		postList = (ListView) findViewById(R.id.postList);
		
		// loadPosts also starts the user lookup, so follower and following data arrive after the
		// posts.
		loadPosts();
		
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		top = (RelativeLayout) findViewById(R.id.top);
		
		// Toggles the header block; onBackPressed shows it again when it is hidden.
		Button topicButt = (Button) findViewById(R.id.topicButt);
		topicButt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(top.getVisibility() == View.VISIBLE) {
					top.setVisibility(View.GONE);
				} else {
					top.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Looks up the views used by the counts and the follow button, then sets the button from the
	 * local following list; the fields must be set here before any callback uses them.
	 */
	private void initUI() {
		load = (CrystalPreloader) findViewById(R.id.load);
		loading = (LinearLayout) findViewById(R.id.loading);
		labels = (LinearLayout) findViewById(R.id.labels);
		numbers = (LinearLayout) findViewById(R.id.numbers);
		followButt = (Button) findViewById(R.id.follow);
		followerNum = (TextView) findViewById(R.id.followerNum);
		followingNum = (TextView) findViewById(R.id.followingNum);
		
		isFollowing();
	}
	
	/**
	 * Compares each entry's "username" property with the viewed name; on a match the button shows
	 * Unfollow and the entry is kept in toRemove, otherwise Follow with toRemove null. On an empty
	 * list the loop doesn't run and found stays false. It runs again after every follow or
	 * unfollow result, so the button follows the local list, including after a rollback.
	 */
	private void isFollowing() {
		boolean found = false;
		
		for(int i = 0; i < shared.Data.following.size(); i++) {
			if(shared.Data.following.get(i).getProperty("username")
					.equals(shared.Data.friend)) {
				found = true;
				toRemove = shared.Data.following.get(i);
				break;
			}
			found = false;
			toRemove = null;
		}
		
		if(found) {
			followButt.setText("Unfollow");
			// MULTIPLY tints the existing background with the color rather than replacing it.
			followButt.getBackground().setColorFilter(getResources()
					.getColor(R.color.PrimeBright), PorterDuff.Mode.MULTIPLY);
			followButt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					unFollow();
				}
			});
		} else {
			followButt.setText("Follow");
			followButt.getBackground().setColorFilter(getResources()
					.getColor(R.color.GreenBright), PorterDuff.Mode.MULTIPLY);
			followButt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					follow();
				}
			});
		}
	}
	
	private void unFollow() {
		// The text is HTML so the name can be colored; Html.fromHtml turns it into styled text for
		// the dialog.
		String message = "<font color=#454545>You will no longer receive "
    			+ "notifications when <font color=#0094ff>"
    			+ shared.Data.friend + "</font> <font color=#454545>starts a new "
    			+ "topic.<br><br>Are you sure you want to unfollow <font "
    			+ "color=#0094ff>" + shared.Data.friend + "<font color=#454545>?</font>";
    	
    	new AlertDialog.Builder(this)
        .setIcon(R.drawable.ic_delete_white_48dp)
        .setCancelable(false)
        .setTitle("Confirm unfollow")
        .setMessage(Html.fromHtml(message))
        .setPositiveButton("Unfollow", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// The entry is removed locally before the server call; if the list refuses
            	// removal, the exception is swallowed and the list is saved as it is.
            	try {
            		shared.Data.following.remove(toRemove);
            	} catch (UnsupportedOperationException e) {
            		
            	}
            	// Saving the "following" property on the user is what performs the unfollow on the
            	// server.
            	user.setProperty("following", shared.Data.following);
            	progress = ProgressDialog.show(OtherProfile.this, null, "Unfollowing", true);
            	Backendless.UserService.update(user, new AsyncCallback<BackendlessUser>() {

					@Override
					public void handleResponse(
							BackendlessUser response) {
						toastAlert("You are no longer following " +
								shared.Data.friend, 2);
						// Until otherUser is loaded again, follow() takes its error branch.
						otherUser = null;
						// The follower count is adjusted locally rather than reloaded, e.g. "7"
						// becomes "6"; a label that isn't a number counts as 0.
						int myNum = 0;
						try {
							myNum = Integer.parseInt(followerNum.getText().toString());
						} catch(NumberFormatException e) {}
						myNum--;
						followerNum.setText(String.valueOf(myNum));
						isFollowing();
						progress.dismiss();
					}

					@Override
					public void handleFault(BackendlessFault fault) {
						toastAlert("Error unfollowing " + shared.Data.friend +
								", try again later", 1);
						progress.dismiss();
						try {
							// Rollback: the removed entry is put back so the local list matches
							// the server and isFollowing restores the Unfollow button.
							shared.Data.following.add(toRemove);
		            	} catch (UnsupportedOperationException e) {
		            		
		            	}
						isFollowing();
					}
				});
            }})
         .setNegativeButton("No", null).show();
    
	}
	
	private void follow() {
		String message = "<font color=#454545>You will receive "
    			+ "notifications when <font color=#0094ff>"
    			+ shared.Data.friend + "</font> <font color=#454545>starts a new "
    			+ "topic.<br><br>Are you sure you want to follow <font "
    			+ "color=#0094ff>" + shared.Data.friend + "<font color=#454545>?</font>";
    	
    	new AlertDialog.Builder(this)
        .setIcon(R.drawable.ic_person_add_white_48dp)
        .setCancelable(false)
        .setTitle("Follow")
        .setMessage(Html.fromHtml(message))
        .setPositiveButton("Follow", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// otherUser is only set once the lookup in loadPosts returns; before that there is
            	// no record to add, so the error toast is shown.
            	if(otherUser != null) {
            		try {
                		shared.Data.following.add(otherUser);
                	} catch (UnsupportedOperationException e) {
                		
                	}
                	user.setProperty("following", shared.Data.following);
                	progress = ProgressDialog.show(OtherProfile.this, null, "Following", true);
                	Backendless.UserService.update(user, new AsyncCallback<BackendlessUser>() {
    
    					@Override
    					public void handleResponse(
    							BackendlessUser response) {
    						toastAlert("You are now following " +
    								shared.Data.friend, 2);
    						int myNum = 0;
    						try {
    							myNum = Integer.parseInt(followerNum.getText().toString());
    						} catch(NumberFormatException e) {}
    						// Same local adjustment as in unFollow, e.g. "7" becomes "8".
    						myNum++;
    						followerNum.setText(String.valueOf(myNum));
    						isFollowing();
    						// A push with the "Follower" ticker and the viewed user's object id
    						// goes to the channel named after that user.
    						publishOptions.putHeader(
    			        			"android-ticker-text", "Follower");
    			        	message(shared.Data.friend, otherUser.getObjectId());
    						progress.dismiss();
    					}
    
    					@Override
    					public void handleFault(BackendlessFault fault) {
    						toastAlert("Error following " + shared.Data.friend +
    								", try again later", 1);
    						progress.dismiss();
    						try {
    							// Rollback removes the added record so the button returns to
    							// Follow.
    							shared.Data.following.remove(otherUser);
    		            	} catch (UnsupportedOperationException e) {
    		            		
    		            	}
    						isFollowing();
    					}
    				});
            	} else {
            		toastAlert("Error following " + shared.Data.friend +
							", try again later", 1);
            	}
            }})
         .setNegativeButton("No", null).show();
    
	}
	
	/**
	 * Reads the viewed user's "following" property, an array of user records, into followings and
	 * shows its size. It only runs while followings is null or empty, so a filled list is not
	 * rebuilt. The cast to BackendlessUser[] sits inside the try, so an array of another type ends
	 * in the error toast.
	 */
	private void getFollowingNum() {
		if(followings == null || followings.size() == 0) {
			Object[] objects = (Object[]) otherUser.getProperty("following");
			if(objects.length > 0) {
				try {
					followings = new ArrayList<BackendlessUser>(
							Arrays.asList((BackendlessUser[]) objects));
					followingNum.setText(String.valueOf(followings.size()));
				} catch(Exception e) {
					toastAlert("Error retrieving followings of " +
							shared.Data.friend, 1);
				}
			} else {
				try {
					followings = new ArrayList<BackendlessUser>();
					followingNum.setText("0");
				} catch(Exception e) {
					toastAlert("Error retrieving followings of " +
							shared.Data.friend, 1);
				}
			}
		}
	}
	
	/**
	 * Finds users whose "following" relation holds the viewed user's object id, that is the
	 * followers, up to 100 in one page. Both the success and the failure path hide the loading
	 * view and show the labels and numbers; on failure the count shows 0, and a null result
	 * changes nothing.
	 */
	private void loadFollowers() {
		String whereClause = "following.objectId = '" +
				otherUser.getObjectId() + "'";
		BackendlessDataQuery dataQuery = new BackendlessDataQuery();
		QueryOptions queryOptions = new QueryOptions();
		queryOptions.setPageSize(100);
        dataQuery.setQueryOptions(queryOptions);
		dataQuery.setWhereClause( whereClause );
		Backendless.Persistence.of(BackendlessUser.class).find(dataQuery, new AsyncCallback<BackendlessCollection<BackendlessUser>>(){

			@Override
				public void handleResponse( BackendlessCollection<BackendlessUser> result )
				{
					if(result != null) {
						followers = new ArrayList<BackendlessUser>(result.getData());
						if(followers.size() > 0) {
							loading.setVisibility(View.GONE);
							labels.setVisibility(View.VISIBLE);
							numbers.setVisibility(View.VISIBLE);
							followerNum.setText(String.valueOf(followers.size()));
						
						} else {
							loading.setVisibility(View.GONE);
							labels.setVisibility(View.VISIBLE);
							numbers.setVisibility(View.VISIBLE);
							followerNum.setText("0");
						}
					}
				}
				@Override
				public void handleFault( BackendlessFault fault )
				{
					toastAlert("Error retrieving followers", 1);
					loading.setVisibility(View.GONE);
					labels.setVisibility(View.VISIBLE);
					numbers.setVisibility(View.VISIBLE);
					followerNum.setText("0");
				}
		});
	}
	
	/**
	 * Fetches up to 100 topics by the viewed name, newest first. The adapter is set even when the
	 * result is empty, with an extra toast in that case. Only a non-null result goes on to look up
	 * the user record by username, the step that fills otherUser, hides the preloader, shows the
	 * follow button and starts the following and follower counts; if the topic query fails, that
	 * lookup is never made.
	 */
	private void loadPosts() {
		// Quotes in the name are doubled so they stay inside the string literal
		String whereClause = "poster = '" + shared.Data.friend.replace("'", "''") + "'";
		BackendlessDataQuery dataQuery = new BackendlessDataQuery();
		QueryOptions queryOptions = new QueryOptions();
		queryOptions.addSortByOption( "created desc" );
		queryOptions.setPageSize(100);
        dataQuery.setQueryOptions(queryOptions);
		dataQuery.setWhereClause( whereClause );
		Backendless.Persistence.of(Posts.class).find(dataQuery, new AsyncCallback<BackendlessCollection<Posts>>(){

			@Override
				public void handleResponse( BackendlessCollection<Posts> result )
				{
					if(result != null) {
						posts = result.getData();
						if(posts.size() > 0) {
							postAdapter = new PostAdapter();
							postList.setAdapter(postAdapter);
						} else {
							postAdapter = new PostAdapter();
							postList.setAdapter(postAdapter);
							toastAlert(shared.Data.friend + " didn't start any " +
									"topics yet", 3);
						}
						
						String whereClause = "username = '" + shared.Data.friend.replace("'", "''") + "'";
						BackendlessDataQuery dataQuery = new BackendlessDataQuery();
						dataQuery.setWhereClause( whereClause );
						Backendless.Persistence.of(BackendlessUser.class).
						find(dataQuery, new AsyncCallback<BackendlessCollection<BackendlessUser>>(){

							@Override
								public void handleResponse( BackendlessCollection<BackendlessUser> result )
								{
									if(result != null) {
										// The first record returned is taken as the viewed user.
										otherUser = result.getData().get(0);
										load.setVisibility(View.GONE);
										followButt.setVisibility(View.VISIBLE);
										getFollowingNum();
										loadFollowers();
									}
								}
								@Override
								public void handleFault( BackendlessFault fault )
								{
									toastAlert("Error retrieving user, try to " +
											"go back and come here again", 1);
									load.setVisibility(View.GONE);
								}
						});
						// This result is the topic query's, so the post count is set right away
						// without waiting for the user lookup.
						TextView postNum = (TextView) findViewById(R.id.postNum);
						postNum.setText(String.valueOf(result.getData().size()));
					}
				}
				@Override
				public void handleFault( BackendlessFault fault )
				{
					toastAlert("Error retrieving topics, try to refresh", 1);
					TextView postNum = (TextView) findViewById(R.id.postNum);
					postNum.setText("0");
				}
		});
	}
	
	/**
	 * Serves rows from the posts field; loadPosts creates a new adapter each time it replaces
	 * posts.
	 */
	private class PostAdapter extends BaseAdapter{
		
		/**
		 * One holder field is shared by all rows: getView points it at the row being bound, and
		 * the click listener points it at the tapped row.
		 */
		private ViewHolder holder ;
				
		@Override
		public int getCount() {
			return posts.size();
		}
		
		@Override
		public Posts getItem(int pos) {
			return posts.get(pos);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
				
		@SuppressWarnings("deprecation")
		@SuppressLint({ "InflateParams", "NewApi" })
		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			
			// A row is inflated and its views cached in a holder tag only when the list offers no
			// recycled view.
			if(v == null) {
				v = getLayoutInflater().inflate(R.layout.profile_item, null);
				holder = new ViewHolder();
				holder.title = (EmojiconTextView) v.findViewById(R.id.title);
				holder.date = (TextView) v.findViewById(R.id.date);
				holder.favorites = (TextView) v.findViewById(R.id.favorites);
				holder.post = (RelativeLayout) v.findViewById(R.id.post);
				holder.coms = (TextView) v.findViewById(R.id.coms);				
				
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			// The first row gets a double top margin and the last a large bottom margin; with px =
			// 8 the first row's margins are 10, 16, 10, 8 and the last row's 10, 8, 10, 112. A
			// one-item list takes only the first branch.
			if (pos == 0) {
				RelativeLayout.LayoutParams params =new 
						RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		    	params.setMargins(px+2, 2*px, px+2, px);
		    	holder.post.setLayoutParams(params);
		    } else if (pos == getCount()-1) {
		    	RelativeLayout.LayoutParams params =new 
						RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		    	params.setMargins(px+2, px, px+2, 12*px+2*px);
		    	holder.post.setLayoutParams(params);
		    } else {
		    	RelativeLayout.LayoutParams params =new 
						RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		    	params.setMargins(px+2, px, px+2, px);
		    	holder.post.setLayoutParams(params);
		    }
			
			// Holds the post at this position, the same object the posts list holds.
			holder.position = pos;
			holder.p = getItem(holder.position);
			
			String temp = String.valueOf(holder.p.getFavs()) + " favorites";
			holder.favorites.setText(temp);
			
			// The comment array is kept on the holder so the click handler can pass it on without
			// another query; its length gives the count text.
			holder.comments = holder.p.getComment();
			
			temp = String.valueOf(holder.comments.length) + " comments";
			holder.coms.setText(temp);
			
			// Relative time text at second resolution, switching to an absolute date for items
			// older than a day.
			holder.date.setText( DateUtils.getRelativeDateTimeString( OtherProfile.this , holder.p.getCreated().getTime() , DateUtils.SECOND_IN_MILLIS , DateUtils.DAY_IN_MILLIS , 0 ) );
			
			// Each ":slash:" becomes one backslash (the replacement string is an escaped backslash
			// for replaceAll), then unescapeJava turns escape sequences into characters, e.g.
			// "a:slash:nb" becomes "a\nb" and then a line break between a and b.
			String text = holder.p.getPost();
			try {
				if(text.contains(":slash:")) {
					text = text.replaceAll(":slash:", "\\\\");
				}
			} catch(Exception e) {				
			}
			String message = StringEscapeUtils.unescapeJava(text);
			
			holder.title.setText(message);
			
			// Each getView call replaces the list's listener; the listener reads the tapped row's
			// holder from its tag, so it doesn't depend on which row was bound last.
			postList.setOnItemClickListener( new AdapterView.OnItemClickListener(){
				
				@Override
				public void onItemClick( AdapterView<?> parent , View view , int position , long id )
				{
					holder = (ViewHolder) view.getTag();
					
					tempS = shared.Data.friend;
					tempD = ivProfile.getDrawable();
					shareText = holder.title.getText().toString();
					tempDate = holder.date.getText().toString();
					tempPost = holder.p;
					comments = holder.comments;
					
					dialog();
				}
			});
			return v;
		}
		
		/**
		 * Caches a row's views plus the post shown and its comments, so a click can rebuild the
		 * menu context from the view alone.
		 */
		class ViewHolder {
			EmojiconTextView title;
			TextView date;
			TextView favorites;
			TextView coms;
			RelativeLayout post;
			int position;
			Posts p;
			com.ZalnoRio.Socially.model.Comments[] comments;
		}
		
	}
	
	/**
	 * Hands the tapped topic to Comments through static fields on Coms rather than intent extras,
	 * so they must be set before startActivity.
	 */
	private void discuss() {
		Coms.date = tempDate;
		Coms.pic = ivProfile.getDrawable();
		Coms.name = tempS;
		Coms.post = shareText;
		Coms.postObject = tempPost;
		Coms.comments = comments;
		Intent intent = new Intent(this, Comments.class);
		startActivity(intent);		
	}
	
	/**
	 * Adds the tapped topic to the signed-in user's favorites, then raises its favorite count, as
	 * two saves in order: the user update, then the post save. A failure at either step removes
	 * the topic from the local favorites. Own topics are refused by comparing the poster name with
	 * the user id.
	 */
	private void add() {
		if(tempS.equals(shared.Data.userID)) {
			toastAlert("You can't favorite your own topics", 1);
		} else {
			progress = ProgressDialog.show(OtherProfile.this, null,
					"Adding to favorites", true);
			
			// Duplicates are found by object id; a null list is replaced by an empty one so the
			// add below works.
			if(shared.Data.favs != null && shared.Data.favs.size() > 0) {
				for(int i = 0; i < shared.Data.favs.size(); i++) {
					if(shared.Data.favs.get(i).getObjectId().equals
							(tempPost.getObjectId())) {
						contains = true;
						break;
					}
				}
			} else if(shared.Data.favs == null) {
				shared.Data.favs = new ArrayList<>();
			}
			if(!contains) {
				shared.Data.favs.add(tempPost);
				user.setProperty("favorites", shared.Data.favs);		
				Backendless.UserService.update(user, new AsyncCallback<BackendlessUser>() {
	
					@Override
					public void handleResponse(BackendlessUser response) {
						
						int fav = tempPost.getFavs();
						
						// Both branches add one, e.g. 0 becomes 1 and 4 becomes 5.
						if(fav == 0) {
							fav = 1;
						} else {
							fav++;
						}
						
						tempPost.setFavs(fav);
						Backendless.Persistence.save(tempPost, new AsyncCallback<Posts>() {
							@Override
							public void handleResponse(Posts response) {
								toastAlert("Topic added to favorites", 2);
								publishOptions.putHeader("android-ticker-text", "Favorite");
								message(shared.Data.friend, response.getObjectId());
								// tempPost is the object the adapter shows, so redrawing shows the
								// new count.
								postAdapter.notifyDataSetChanged();
								progress.dismiss();
								contains = false;
							}
	
							@Override
							public void handleFault(BackendlessFault fault) {
								shared.Data.favs.remove(tempPost);
								toastAlert("Topic couldn't be added to favorites", 1);
								progress.dismiss();
								contains = false;
							}
						});
					}
	
					@Override
					public void handleFault(BackendlessFault fault) {
						shared.Data.favs.remove(tempPost);
						toastAlert("Topic couldn't be added to your favorites", 1);
						progress.dismiss();
						contains = false;
					}
				});
			} else {
				contains = false;
				toastAlert("Topic is already in favorites", 1);
				progress.dismiss();
			}
		}
	}
	
    /**
     * Publishes a push with an empty body to the channel named by poster; the objectId header
     * carries the related object. Both callbacks ignore the result and any exception from publish
     * is swallowed, so the caller never waits on delivery.
     */
    private void message(String poster, String objID) {
    	
    	publishOptions.putHeader("android-content-text", "");
		publishOptions.putHeader("objectId", objID);
		try {
		Backendless.Messaging.publish(poster, "", publishOptions, deliveryOptions, new BackendlessCallback<MessageStatus>() {
		    @Override
		    public void handleResponse( MessageStatus messageStatus ) {
		    }
		    
		    @Override
		    public void handleFault(BackendlessFault fault) {
		    }
		});
		} catch(Exception e) {}
    }
	
	/**
	 * Builds plain text from the poster name and topic with a footer line and opens the system
	 * chooser for ACTION_SEND.
	 */
	private void share() {
		String newText = tempS +
				" said: " + shareText + "\nFrom Socially: https://goo.gl/Of85DO";
    	
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, newText);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share topic..."));
	}
	
	/**
	 * Topics by the special account are not flagged; a toast points to feedback instead. Otherwise
	 * an unflagged post is flagged with the current time and saved, and a post already flagged is
	 * not saved again. On failure the flag is cleared locally so a later report can retry.
	 */
	private void report() {
		if(tempS.equals("Socially")) {
    		toastAlert("If there is something wrong with the topic " +
    				"that we started please report it from settings " +
    				"under feedback, thank you", 0);
    	} else {
    		if(tempPost.getFlagged() == false) {
    			tempPost.setFlagged(true);
    			tempPost.setReportedOn(new Date(System.currentTimeMillis()));
    			progress =  ProgressDialog.show(OtherProfile.this, null,
    					"Sending report", true);
    			Backendless.Persistence.save(tempPost, new AsyncCallback<Posts>() {

					@Override
					public void handleResponse(Posts response) {
						toastAlert("Thank you for your report. Our support " +
								"team will look into the issue", 0);
						progress.dismiss();
					}

					@Override
					public void handleFault(BackendlessFault fault) {
						tempPost.setFlagged(false);
						toastAlert("There was an error sending the report, " +
								"try again", 1);
						progress.dismiss();
					}
				});
    		} else {
    			toastAlert("Someone already reported this topic, we're working " +
    			"on it", 3);
    		}
    	}
	}
	
	private void dialog() {
	    // Menu for the tapped topic, titled with the poster name and picture from the temp fields.
	    AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper( OtherProfile.this, R.style.AlertDialogCustom)) ;
	    builder.setIcon(tempD).setTitle(tempS);
	    
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	    	       @SuppressWarnings("deprecation")
				public void onClick(DialogInterface dialog, int which) {
	               // The 'which' argument contains the index position
	               // of the selected item
	    		   switch(which) {
	    		   case 0:
	    			   discuss();
	    			   break;
	    		   case 1:
	    			   add();
	    			   break;
	    		   case 2:
	    			   share();
	    			   break;
	    		   case 3:
	    			   report();
	    			   break;
	    		   }
	           }
	    });
	    builder.setCancelable(true);
	    myDialog = builder.create() ; 
	    myDialog.show();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // The "app" flag is true from resume until this activity is paused.
	    SharedPreferences.Editor editor = usr.edit();
	    editor.putBoolean("app", true);
	    editor.apply();
	}
	
	@Override
	public void onBackPressed() {
		if(top.getVisibility() == View.GONE) {
			top.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clears the flag set in onResume.
		SharedPreferences.Editor editor = usr.edit();
		editor.putBoolean("app", false);
	    editor.apply();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
    
	@SuppressWarnings("deprecation")
	private void toastAlert(String message, int index) {
		
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout,
		                               (ViewGroup) findViewById(R.id.toast_layout));
		layout.setBackground(getResources().getDrawable(
				shared.Data.background[index], getTheme()));
		
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);
		
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 225);
		toast.setView(layout);
		toast.show();
	}
}
