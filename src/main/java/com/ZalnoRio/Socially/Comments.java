/*
 * Shows one discussion topic with its comments and lets the user post, delete and report comments,
 * favorite or share the topic, and open profiles or chats. onCreate builds the views, then either
 * draws the header from values already held in Coms and lists Coms.comments, or, when
 * Coms.postObject is null, fetches the post by Coms.objectId and builds the header and list from
 * the result. The comments list, kept newest first, backs CommentAdapter; each change to it is
 * copied into the post's comment array before saving and undone on a server fault. Dialog choices
 * act through selectedComment, tempN and tempD, which the list's item click fills first.
 */
package com.ZalnoRio.Socially;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ZalnoRio.Socially.model.Posts;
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
import com.backendless.services.messaging.MessageStatus;
import com.crystal.crystalpreloaders.widgets.CrystalPreloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

public class Comments extends Activity
{
	/**
	 * Backs CommentAdapter and is kept newest first: loading sorts by creation date and reverses,
	 * and new comments are inserted at index 0.
	 */
	private ArrayList<com.ZalnoRio.Socially.model.Comments> comments;
	
	/**
	 * Header holding the topic; its height is added to the first row's top margin so the first
	 * comment starts below it.
	 */
	private RelativeLayout top;
	
	private TextView date, name, coms;
	
	private EmojiconTextView tvPost;
	
	private ImageView pic;
	
	private EmojiconEditText txt;
	
	private ProgressDialog progress;
	
	/**
	 * Picture and poster name of the comment row last clicked, read by dialog3, profile2 and
	 * chat2.
	 */
	private Drawable tempD;
	
	private String tempN;
	
	private CommentAdapter commentAdapter;
	
	private SharedPreferences usr;
	
	/**
	 * Taken from Coms.postObject when the activity is built; initPost replaces it with the fetched
	 * post when that was null.
	 */
	private Posts post = Coms.postObject;
	
	private CrystalPreloader loading;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	private ListView list;
	
	private AlertDialog myDialog;
	
	/**
	 * selectedComment is the row picked for reporting or deleting, and null makes report act on
	 * the topic; comment is the one postComment is saving, so its fault callbacks can take it out
	 * again.
	 */
	private com.ZalnoRio.Socially.model.Comments selectedComment, comment;
	
	/**
	 * 4dp converted to pixels in onCreate, the unit of the list card margins.
	 */
	private int px;

	/**
	 * contains holds the result of the duplicate search in add and is reset to false on each
	 * outcome, so the next call starts clean.
	 */
	private boolean load = false, contains = false;
	
	/**
	 * Menu labels; each array's index matches a case in dialog, dialog2, dialog3 and dialog4 in
	 * turn, so reordering labels means changing the matching switch.
	 */
	private String items[] = { "View profile", "Chat", "Add to favorites", "Share topic", "Report topic" },

		items2[] = { "View profile", "Share topic" },

		items3[] = { "View profile", "Chat", "Report comment" },

        items4[] = { "Delete comment" };
        
    /**
     * One object serves every notification; message adds headers to it, so a header such as the
     * ticker text keeps the value from the last call until it is overwritten.
     */
    private PublishOptions publishOptions;
    
    private DeliveryOptions deliveryOptions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments);
		getActionBar().hide();
		usr = PreferenceManager.getDefaultSharedPreferences(this);
		// The image loader is a singleton and is initialized here, before setNewUI or the adapter
		// call displayImage.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader.getInstance().init(config);
		publishOptions = new PublishOptions();
		// Notifications carry the current user as publisher and as the title header.
		publishOptions.setPublisherId(shared.Data.userID);
		publishOptions.putHeader("android-content-title", shared.Data.userID);
		deliveryOptions = new DeliveryOptions();
		deliveryOptions.setPushPolicy(PushPolicyEnum.ONLY);
        progress = new ProgressDialog(this);
		loading = (CrystalPreloader) findViewById(R.id.load);
		// For example, at a density of 2.0, 4dp gives px = 8.
		px = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,getApplicationContext().getResources().getDisplayMetrics()));
		// initUI must run first because setUI, setNewUI and the comment loaders write into the
		// views it looks up.
		initUI();
		// A null postObject means only an objectId is known, so the topic is fetched; otherwise
		// the header and comments come from values already in Coms and the spinner is hidden at
		// once.
		if (Coms.postObject == null)
		{
			initPost(Coms.objectId);
		} 
		else 
		{
			loading.setVisibility(View.GONE);
			setUI();
			getComments();
		}
	}
	
	/**
	 * Fetches the post whose objectId matches, and when at least one row comes back, uses the
	 * first to fill the header and the list.
	 */
	private void initPost(String objectId)
	{
		// Single quotes are doubled so an id containing one stays inside the quoted literal;
		// String.valueOf turns a null id into the text null.
		String whereClause = "objectId = '" + String.valueOf(objectId).replace("'", "''") + "'";
		BackendlessDataQuery dataQuery = new BackendlessDataQuery();
		dataQuery.setWhereClause( whereClause );
		
		Backendless.Persistence.of(Posts.class).find(dataQuery, new AsyncCallback<BackendlessCollection<Posts>>()
		{
			@Override
			public void handleResponse(BackendlessCollection<Posts> result)
			{
				if (result != null)
				{
					if (result.getData().size() > 0)
					{
						post = result.getData().get(0);
						// The rest of the screen reads the topic and its poster from Coms
						Coms.postObject = post;
						Coms.name = post.getPoster();
						setNewUI(post.getPoster(), post.getPost(), post.getCreated());
						getNewComments(post.getComment());
					} 
					else
					{
						toastAlert("This topic doesn't exist", 3);
					}
				}
			}

			@Override
			public void handleFault(BackendlessFault fault)
			{
				toastAlert("Error retrieving this topic, try again", 1);
				if (progress.isShowing())
				{
					progress.dismiss();
				}
			}
		});
	}
	
	/**
	 * Fills the header from fetched values, reversing the escaping postComment applies: ":slash:"
	 * goes back to a backslash, then unescapeJava turns sequences such as backslash-n back into a
	 * newline.
	 */
	private void setNewUI(final String poster, String topic, Date created)
	{
		loading.setVisibility(View.GONE);
		// An exception here is swallowed and the text goes on to unescapeJava unconverted.
		try {topic = topic.replaceAll(":slash:", "\\\\");} catch (Exception b) {}
		String message = StringEscapeUtils.unescapeJava(topic);
		// Profile pictures are fetched by poster name from a fixed path in the backend's file
		// store.
		String uri = "https://api.backendless.com/" + getResources().getString(R.string.app_id) + "/v1/files/profile_pictures/" + poster + "_profile_photo.png";
		imageLoader.displayImage(uri, pic);
		name.setText(poster);
		tvPost.setText(message);
		// Shows a relative time such as minutes ago, and past the one-day transition it shows the
		// date with the time.
		date.setText(DateUtils.getRelativeDateTimeString(Comments.this, created.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0));
		pic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The poster gets the short menu; anyone else gets the full one with chat,
				// favorite and report.
				if (poster.equals(shared.Data.userID))
				{
					dialog2();
				}
				else
				{
					dialog();
				}
			}
		});
		// Posts by the account named Socially get a gold name, all others white.
		if (poster.equals("Socially"))
		{
			name.setTextColor(getResources().getColor(R.color.specialGold));
		}
		else
		{
			name.setTextColor(getResources().getColor(R.color.white));
		}
	}
	
	private void initUI()
	{
		pic = (ImageView) findViewById(R.id.pic);
		tvPost = (EmojiconTextView) findViewById(R.id.tvPost);
		name = (TextView) findViewById(R.id.name);
		date = (TextView) findViewById(R.id.date);
		tvPost.setMovementMethod(new ScrollingMovementMethod());
		coms = (TextView) findViewById(R.id.coms);
        // This local shadows the post field only inside initUI.
        ImageView post = (ImageView) findViewById(R.id.btnPost);
		txt = (EmojiconEditText) findViewById(R.id.txt);
		post.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				postComment();
			}
		});
		top = (RelativeLayout) findViewById(R.id.top);
		// Swallows clicks so they don't reach the list beneath the header
        top.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });
		list = (ListView) findViewById(R.id.list);
	}
	
	/**
	 * Fills the header straight from values held in Coms; Coms.post is shown as it is, without the
	 * slash and escape reversal that setNewUI applies.
	 */
	private void setUI()
	{
		tvPost.setText(Coms.post);
		pic.setImageDrawable(Coms.pic);
		date.setText(Coms.date);
		name.setText(Coms.name);
		pic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (Coms.name.equals(shared.Data.userID))
				{
					dialog2();
				} 
				else 
				{
					dialog();
				}
			}
		});
		if (Coms.name.equals("Socially"))
		{
			name.setTextColor(getResources().getColor(R.color.specialGold));
		}
		else
		{
			name.setTextColor(getResources().getColor(R.color.white));
		}
	}

	/**
	 * The user's own name opens their profile screen; any other name is passed to OtherProfile
	 * through shared.Data together with the header picture.
	 */
	private void profile()
	{
		if (Coms.name.equals(shared.Data.userID))
		{
			 Intent intent = new Intent(Comments.this, ActProfile.class);
	         startActivity(intent);
		}
		else
		{
			shared.Data.friend = Coms.name;
	        shared.Data.pic = pic.getDrawable();
	        Intent intent = new Intent(Comments.this, OtherProfile.class);
            startActivity(intent);
		}
	}
	
	/**
	 * Same as the other-user branch of profile, but for the clicked comment's poster held in tempN
	 * and tempD.
	 */
	private void profile2()
	{
        shared.Data.friend = tempN;
        shared.Data.pic = tempD;
        Intent intent = new Intent(Comments.this, OtherProfile.class);
        startActivity(intent);	
	}
	
	/**
	 * The chat topic is the current user id, an underscore and the buddy, so user A opening a chat
	 * with B passes A_B.
	 */
	private void chat()
	{
		Const.buddy = Coms.name;
	    String topic = shared.Data.userID.concat("_").concat(Const.buddy);
	    Intent intent = new Intent(Comments.this, Chat.class);
	    intent.putExtra("topic", topic);
	    startActivity(intent);
	}
	
	/**
	 * Same as chat, but with the clicked comment's poster from tempN.
	 */
	private void chat2()
	{
		Const.buddy = tempN;
	    String topic = shared.Data.userID.concat("_").concat(Const.buddy);
	    Intent intent = new Intent(Comments.this, Chat.class);
	    intent.putExtra("topic", topic);
	    startActivity(intent);
	}
	
	/**
	 * Adds the topic to the user's favorites: it checks shared.Data.favs by objectId, appends
	 * locally, saves the user with the new list, then raises the post's favorite count, saves the
	 * post and notifies its poster.
	 */
	private void add()
	{
		progress = ProgressDialog.show(this, null, "Adding to favorites", true);
		// With an empty but non-null list the search is skipped and contains stays false.
		if (shared.Data.favs != null && shared.Data.favs.size() > 0)
		{
		    for (int i = 0 ; i < shared.Data.favs.size() ; i++)
		    {
			    if (shared.Data.favs.get(i).getObjectId().equals(Coms.postObject.getObjectId()))
			    {
			    	contains = true;
			    	break;
			    }
		    }
		}
		else if(shared.Data.favs == null)
	    {
		    shared.Data.favs = new ArrayList<Posts>();
	    }
		if (!contains)
		{
		    shared.Data.favs.add(Coms.postObject);
		    shared.Data.user.setProperty("favorites", shared.Data.favs);
		    Backendless.UserService.update(shared.Data.user, new AsyncCallback<BackendlessUser>()
		    {
				@Override
				public void handleResponse(BackendlessUser response)
				{
					// The count goes up by one either way, for example 0 becomes 1 and 4 becomes
					// 5.
					int fav = Coms.postObject.getFavs();
					if (fav == 0)
					{
						fav = 1;
					}
					else
					{
						fav++;
					}
					Coms.postObject.setFavs(fav);
					Backendless.Persistence.save(Coms.postObject, new AsyncCallback<Posts>()
					{
						@Override
						public void handleResponse(Posts response)
						{
							toastAlert("Topic added to favorites", 2);
							// The ticker text is set on the shared options just before message, so
							// the push is labelled as a favorite.
							publishOptions.putHeader("android-ticker-text", "Favorite");
							message(Coms.postObject.getPoster(), response.getObjectId());
							progress.dismiss();
							contains = false;
						}

						@Override
						public void handleFault(BackendlessFault fault)
						{
							// The local append is undone because the post save failed.
							shared.Data.favs.remove(Coms.postObject);
							toastAlert("Topic couldn't be added to favorites", 1);
							progress.dismiss();
							contains = false;
						}
					});										
				}

				@Override
				public void handleFault(BackendlessFault fault) 
				{
					// The user save failed, so the local append is undone and the post is not
					// touched.
					shared.Data.favs.remove(Coms.postObject);
					toastAlert("Topic couldn't be added to your favorites", 1);
					progress.dismiss();
					contains = false;
				}
		    });
		}
		else
		{
			contains = false;
			toastAlert("Topic is already in favorites", 1);
			progress.dismiss();
		}
	}
	
	/**
	 * Builds share text from the header name and the shown topic text and lets the user pick an
	 * app to send it.
	 */
	private void share()
	{
        String newText = Coms.name + " said: " + tvPost.getText().toString() + "\nFrom Socially: https://share.example/app";
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
	    sendIntent.putExtra(Intent.EXTRA_TEXT, newText);
	    sendIntent.setType("text/plain");
	    startActivity(Intent.createChooser(sendIntent, "Share topic..."));		
	}
	
	/**
	 * A null selectedComment reports the topic, otherwise the chosen comment. The item is flagged
	 * and stamped locally before saving, and the flag is cleared again on fault. Items already
	 * flagged are not saved again, and items by Socially point the user to feedback instead.
	 */
	private void report()
	{
		if (selectedComment == null)
		{
		    if (name.getText().toString().equals("Socially"))
		    {
                toastAlert("If there is something wrong with the topic we started, please report it from settings under feedback, thank you", 0);
		    }
		    else if (!post.getFlagged())
		    {
		        post.setFlagged(true);
		        post.setReportedOn(new Date(System.currentTimeMillis()));
		        progress = ProgressDialog.show(this, null, "Sending report", true);
		        Backendless.Persistence.save(post, new AsyncCallback<Posts>()
		        {
					@Override
					public void handleResponse(Posts response)
					{
                        toastAlert("Thank you for your report. Our support team will look into the issue", 0);
						progress.dismiss();
					}

					@Override
					public void handleFault(BackendlessFault fault)
					{
						post.setFlagged(false);
                        toastAlert("There was an error sending the report, try again", 1);
						progress.dismiss();
					}
		        });
		    }
		    else
		    {
                toastAlert("Someone already reported this topic, we're working on it", 3);
		    }
		}
		else
		{
			if (selectedComment.getPoster().equals("Socially"))
			{
                toastAlert("If there is something wrong with the comment we posted, please report it from settings under feedback, thank you", 0);
			}
			else if (!selectedComment.getFlagged())
			{
				selectedComment.setFlagged(true);
				selectedComment.setReportedOn(new Date(System.currentTimeMillis()));
				progress = ProgressDialog.show(this, null, "Sending report", true);
				Backendless.Persistence.save(selectedComment, new AsyncCallback<com.ZalnoRio.Socially.model.Comments>()
				{
					@Override
					public void handleResponse(com.ZalnoRio.Socially.model.Comments response)
					{
						toastAlert("Thank you for your report. Our support team will look into the issue", 0);
						// selectedComment is cleared on each comment outcome, so the next report
						// starts with no comment chosen.
						selectedComment = null;
						progress.dismiss();
					}

					@Override
					public void handleFault(BackendlessFault fault)
					{
						selectedComment.setFlagged(false);
						toastAlert("There was an error sending the report, try again", 1);
						selectedComment = null;
						progress.dismiss();
					}
				});
			}
			else
			{
				toastAlert("Someone already reported this comment, we're working on it", 3);
				selectedComment = null;
			}
		}
	}
	
	/**
	 * Asks for confirmation, then deletes selectedComment from the list, the post's comment array
	 * and the server.
	 */
	private void delete()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(Comments.this);
		dialog.setCancelable(false).setIcon(R.drawable.ic_delete_white_48dp).setTitle("Delete comment").setMessage("Are you sure you want to delete this comment?").setPositiveButton("Delete", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				progress = ProgressDialog.show(Comments.this, null, "Deleting comment", true);
				
				// The comment is removed locally and the post's array is rebuilt before the server
				// call. On fault the comment is put back at its old position.
				final int index = comments.indexOf(selectedComment);
				comments.remove(selectedComment);
				commentAdapter.notifyDataSetChanged();
				
				com.ZalnoRio.Socially.model.Comments temp[] = new com.ZalnoRio.Socially.model.Comments[comments.size()];
				
				temp = comments.toArray(temp);
				
				post.setComment(temp);

				// The removed comment is still held in selectedComment, which both the server
				// delete and the fault path use.
				Backendless.Persistence.of(com.ZalnoRio.Socially.model.Comments.class).remove(selectedComment, new AsyncCallback<Long>()
				{
					@Override
					public void handleResponse(Long response)
					{
						commentAdapter.notifyDataSetChanged();
						// The count label follows the list size, for example 5 comments before
						// deletion shows 4 comments after it.
						final String temp = String.valueOf(comments.size()) + " comments";
                        coms.setText(temp);
                        
						int i;
						
						// Cached copies of the same post in myPosts and favs get the new comment
						// array; only the first objectId match in each list is changed.
						for (i = 0 ; i < shared.Data.myPosts.size() ; i++)
						{
							if (shared.Data.myPosts.get(i).getObjectId().equals(post.getObjectId()))
							{
								shared.Data.myPosts.get(i).setComment(post.getComment());
								break;
							}
						}
						
						// favs may be null, which the loop condition checks before indexing.
						for (i = 0 ; shared.Data.favs != null && i < shared.Data.favs.size() ; i++)
						{
							if (shared.Data.favs.get(i).getObjectId().equals(post.getObjectId()))
							{
								shared.Data.favs.get(i).setComment(post.getComment());
								break;
							}
						}
						if (progress.isShowing())
						{
							progress.dismiss();
						}

						toastAlert("Comment deleted successfully", 2);
					}
					
					@Override
					public void handleFault(BackendlessFault fault)
					{
						toastAlert(fault.getMessage(), 1);
						
						// Reinserting at the saved index keeps the newest-first order.
						comments.add(index, selectedComment);
						commentAdapter.notifyDataSetChanged();
						
						com.ZalnoRio.Socially.model.Comments temp[] = new com.ZalnoRio.Socially.model.Comments[comments.size()];
						
						temp = comments.toArray(temp);
						
						post.setComment(temp);
						if (progress.isShowing())
						{
							progress.dismiss();
						}
					}
				});
			}
		}).setNegativeButton("No", null).show();
	}
	
	/**
	 * Full menu for a topic posted by someone else; the case numbers follow the items array.
	 */
	private void dialog()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
	    builder.setIcon(pic.getDrawable()).setTitle(Coms.name);
	    builder.setItems(items, new DialogInterface.OnClickListener()
	    {
	    	@Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	    		switch (which)
	    		{
	    		case 0:
	        		profile();
	        		break;
	        	case 1:
	        		chat();
	        		break;
	        	case 2:
	        		add();
	        		break;
	        	case 3:
	        		share();
	        		break;
	        	case 4:
	        		// Clearing selectedComment makes report act on the topic, not on a comment
	        		// picked earlier.
	        		selectedComment = null;
	        		report();
	        		break;
	        }
	     }
	    });
	    builder.setCancelable(true);
	    myDialog = builder.create();
	    myDialog.show();
	}
	
	/**
	 * Menu for the user's own topic, with only profile and share.
	 */
	private void dialog2()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
	    builder.setIcon(pic.getDrawable()).setTitle(Coms.name);
	    builder.setItems(items2, new DialogInterface.OnClickListener()
	    {
	    	@Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	    		switch (which)
	    		{
	    		case 0:
	    			profile();
	    			break;
	    		case 1:
	    			share();
	    			break;
	    		}
	        }
	    });
	    builder.setCancelable(true);
	     myDialog = builder.create();
	     myDialog.show();
	}
	
	/**
	 * Menu for another user's comment, titled with the row's name and picture; it relies on tempN,
	 * tempD and selectedComment set by the item click.
	 */
	private void dialog3()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
	    builder.setIcon(tempD).setTitle(tempN);
	    builder.setItems(items3, new DialogInterface.OnClickListener()
	    {
	    	@Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	    		switch (which)
	    		{
	    		case 0:
	    			profile2();
	        		break;
	    		case 1:
	    			chat2();
	        		break;
	    		case 2:
	    			report();
	        		break;
	    		}
	     }
	    });	    
	     builder.setCancelable(true);
	     myDialog = builder.create();
	     myDialog.show();
	}
	
	/**
	 * Menu for the user's own comment, offering only deletion of selectedComment.
	 */
	private void dialog4()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
	    builder.setItems(items4, new DialogInterface.OnClickListener()
	    {
	    	@Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	    		switch (which)
	    		{
	    		case 0:
	    			delete();
	        		break;
	    		}
	        }
	    });	    
	    builder.setCancelable(true);
	    myDialog = builder.create();
	    myDialog.show();
	}
	
	/**
	 * Posts the typed comment in two saves: first the comment, then the post with the whole list
	 * as its comment array. The comment appears at the top before either save and is taken out
	 * again if either save fails.
	 */
	private void postComment()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
		// Input that is only whitespace counts as empty.
		if (txt.getText().toString().trim().length() == 0)
		{
			toastAlert("You can't post an empty comment", 3);
		}
		else
		{
			load = false;
			// For example, a typed line break becomes a backslash and n under escapeJava and is
			// stored as ":slash:n"; the adapter reverses both steps when showing it.
			String text = txt.getText().toString();
			// Backslashes are stored as ":slash:" placeholders
            String message = StringEscapeUtils.escapeJava(text).replaceAll("\\\\", ":slash:");
			// The input box is cleared before the save starts.
			txt.setText(null);
			Date publishDate = new Date(System.currentTimeMillis());
			comment = new com.ZalnoRio.Socially.model.Comments(shared.Data.userID, message, publishDate);
			// Index 0 keeps the newest-first order the loaders set up.
			comments.add(0, comment);
			commentAdapter.notifyDataSetChanged();
			if (comments.size() == 0)
			{
				load = true;
			}
			progress = ProgressDialog.show(this, null, "Posting comment", true);
			Backendless.Persistence.save(comment, new AsyncCallback<com.ZalnoRio.Socially.model.Comments>()
			{
				@Override
				public void handleResponse(com.ZalnoRio.Socially.model.Comments response)
				{
					// The post's array is rebuilt from the full list, with the new comment first.
					com.ZalnoRio.Socially.model.Comments temp[] = new com.ZalnoRio.Socially.model.Comments[comments.size()];
					
					temp = comments.toArray(temp);
					
					post.setComment(temp);

					Backendless.Persistence.save(post, new AsyncCallback<Posts>()
					{
						@Override
						public void handleResponse(Posts response)
						{
							if (load)
							{
								commentAdapter = new CommentAdapter();
								list.setAdapter(commentAdapter);
							}
							else
							{
								// The refresh and the scroll to the new top row run later on the
								// list's message queue.
								list.post(new Runnable()
								{
									public void run()
									{
										commentAdapter.notifyDataSetChanged();
										list.smoothScrollToPosition(0);
									}
								});
							}
							final String temp = String.valueOf(comments.size()) + " comments";
							coms.setText(temp);
							// When someone else owns the topic, its poster gets a Comment push and
							// any favorite copy is updated; when the user owns it, their cached
							// post in myPosts is updated instead.
							if (!Coms.name.equals(shared.Data.userID))
							{
								publishOptions.putHeader("android-ticker-text", "Comment");
								message(response.getPoster(), response.getObjectId());
								for (int i = 0 ; shared.Data.favs != null && i < shared.Data.favs.size() ; i++)
								{
									if (shared.Data.favs.get(i).getObjectId().equals(post.getObjectId()))
									{
										shared.Data.favs.get(i).setComment(post.getComment());
										break;
									}
								}
							}
							else
							{
								for (int i = 0 ; i < shared.Data.myPosts.size() ; i++)
								{
									if (shared.Data.myPosts.get(i).getObjectId().equals(post.getObjectId()))
									{
										shared.Data.myPosts.get(i).setComment(post.getComment());
										break;
									}
								}
							}
							toastAlert("Comment posted successfully", 2);
							if (progress.isShowing())
							{
								progress.dismiss();
							}
						}
						
						@Override
						public void handleFault(BackendlessFault fault)
						{
							toastAlert(fault.getMessage(), 1);
							
							// The comment was stored but the post save failed, so the comment is
							// dropped from the list and the post's array is rebuilt without it.
							comments.remove(comment);
							commentAdapter.notifyDataSetChanged();
							
							com.ZalnoRio.Socially.model.Comments temp[] = new com.ZalnoRio.Socially.model.Comments[comments.size()];
							
							temp = comments.toArray(temp);
							
							post.setComment(temp);
							if (progress.isShowing())
							{
								progress.dismiss();
							}
						}
					});
				}
				
				@Override
				public void handleFault(BackendlessFault fault)
				{
					toastAlert(fault.getMessage(), 1);
					// The post's array was not changed yet, so only the list needs undoing.
					comments.remove(comment);
					commentAdapter.notifyDataSetChanged();
					if (progress.isShowing())
					{
						progress.dismiss();
					}	
				}
			});
		}
	}
	
    /**
     * Sends a push on the channel named after poster with an empty body, the id going in the
     * objectId header. Results and exceptions are ignored, so a failed push does not stop the
     * calling flow.
     */
    private void message(String poster, String objID)
    {
    	publishOptions.putHeader("android-content-text", "");
        publishOptions.putHeader("objectId", objID);
        try
        {
        	Backendless.Messaging.publish(poster, "", publishOptions, deliveryOptions, new BackendlessCallback<MessageStatus>()
        	{
        		@Override
        		public void handleResponse(MessageStatus messageStatus) {}

        		@Override
            	public void handleFault(BackendlessFault fault) {}
            });
        }
        catch(Exception e) {}
    }
	
	/**
	 * Copies the fetched array into comments, sets the count label, sorts by creation date
	 * ascending and reverses so the newest is at index 0, then attaches a new adapter. For
	 * example, comments created at 9:00, 11:00 and 10:00 end up ordered 11:00, 10:00, 9:00.
	 */
	private void getNewComments(com.ZalnoRio.Socially.model.Comments[] commentList)
	{
		comments = new ArrayList<com.ZalnoRio.Socially.model.Comments>(Arrays.asList(commentList));
		final String temp = String.valueOf(comments.size()) + " comments";
		coms.setText(temp);
		Collections.sort(comments, new Comparator<com.ZalnoRio.Socially.model.Comments>()
        {
            public int compare(com.ZalnoRio.Socially.model.Comments c1, com.ZalnoRio.Socially.model.Comments c2)
            {
                return (c1.getCreated().compareTo(c2.getCreated()));
            }
        });
        Collections.reverse(comments);
		commentAdapter = new CommentAdapter();
		list.setAdapter(commentAdapter);		
	}
	
	/**
	 * Same as getNewComments, but reads Coms.comments for the path where the topic was already
	 * held.
	 */
	private void getComments()
	{
		comments = new ArrayList<com.ZalnoRio.Socially.model.Comments>(Arrays.asList(Coms.comments));
		final String temp = String.valueOf(comments.size()) + " comments";
		coms.setText(temp);
		Collections.sort(comments, new Comparator<com.ZalnoRio.Socially.model.Comments>()
        {
            public int compare(com.ZalnoRio.Socially.model.Comments c1, com.ZalnoRio.Socially.model.Comments c2)
            {
                return (c1.getCreated().compareTo(c2.getCreated()));
            }
        });
        Collections.reverse(comments);
		commentAdapter = new CommentAdapter();
		list.setAdapter(commentAdapter);		
	}
	
	/**
	 * Shows a long custom toast whose background is picked by i from shared.Data.background; the
	 * calls in this class pass 0 to 3. It sits 225 pixels above the bottom.
	 */
	private void toastAlert(String message, int i)
	{
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_layout));
        layout.setBackground(getResources().getDrawable(shared.Data.background[i], getTheme()));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 225);
        toast.setView(layout);
        toast.show();		
	}
	
	/**
	 * The "app" preference is true while this screen is resumed. It is set back to false on pause.
	 */
	protected void onResume()
	{
		super.onResume();
		SharedPreferences.Editor editor  = usr.edit();
	    editor.putBoolean("app", true);
	    editor.apply();
	}
	
	protected void onPause()
	{
		super.onPause();
		SharedPreferences.Editor editor  = usr.edit();
		editor.putBoolean("app", false);
		editor.apply();
	}
	
	/**
	 * Caches a row's views plus the comment it shows, so the item click can read the poster,
	 * picture and comment from the view tag.
	 */
	class ViewHolder
	{
		TextView name, date;
		RelativeLayout card;
		ImageView pic;
		EmojiconTextView post;
		int position;
		com.ZalnoRio.Socially.model.Comments comment;
	}
	
	/**
	 * Serves the comments list, newest first, as comment_item rows and reuses row views through
	 * ViewHolder.
	 */
	private class CommentAdapter extends BaseAdapter
	{
		/**
		 * One holder field shared by getView and the click listener; the listener reloads it from
		 * the clicked view before using it.
		 */
		private ViewHolder holder;
		
		/**
		 * Rows with an empty picture URI show pic_box; pictures are cached in memory and on disk.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.pic_box).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

		CommentAdapter() {}

		@Override
		public int getCount()
		{
			return (comments.size());
		}

		@Override
		public com.ZalnoRio.Socially.model.Comments getItem(int pos)
		{
			return (comments.get(pos));
		}

		@Override
		public long getItemId(int position)
		{
			// The id is just the position.
			return (position);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.comment_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.tvName);
				holder.pic = (ImageView) convertView.findViewById(R.id.ivImg);
				holder.post = (EmojiconTextView) convertView.findViewById(R.id.tvPost);
				holder.date = (TextView) convertView.findViewById(R.id.tvTime);
				holder.card = (RelativeLayout) convertView.findViewById(R.id.post);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// The first card's top margin clears the header above the list; for example, with px =
			// 8 and a 200-pixel header it is 216. The last card gets a double bottom margin. A
			// list with a single comment takes only the first-row margins.
			if (pos == 0)
			{
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				int size = top.getHeight();
				params.setMargins(0, px*2 + size, 0, px);
				holder.card.setLayoutParams(params);				
			}
			else if(pos == getCount() - 1)
			{
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, px, 0, px*2);
				holder.card.setLayoutParams(params);				
			}
			else
			{
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, px, 0, px);
				holder.card.setLayoutParams(params);
			}
			holder.position = pos;
			holder.comment = getItem(holder.position);
			String userID = holder.comment.getPoster();
			holder.name.setText(userID);
			if (holder.name.getText().toString().equals("Socially"))
			{
				holder.name.setTextColor(getResources().getColor(R.color.specialGold));
			}
			else
			{
				holder.name.setTextColor(getResources().getColor(R.color.Prime));
			}
			holder.date.setText(DateUtils.getRelativeDateTimeString(Comments.this, holder.comment.getCreated().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0));
            String text = holder.comment.getComment();
            // Reverses the storage escaping the same way setNewUI does; an exception leaves the
            // text unconverted.
            try {text = text.replaceAll(":slash:", "\\\\");} catch (Exception b) {}
			String message = StringEscapeUtils.unescapeJava(text);
			holder.post.setText(message);
			String uri = "https://api.backendless.com/" + getResources().getString(R.string.app_id) + "/v1/files/profile_pictures/" + userID + "_profile_photo.png";
			imageLoader.displayImage(uri, holder.pic, options);
			// The listener is set on the whole list and finds the clicked row's data from that
			// row's tag, not from this pos.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick (AdapterView<?> parent, View view, int position, long id)
				{
					holder = (ViewHolder) view.getTag();
					tempN = holder.name.getText().toString();
					tempD = holder.pic.getDrawable();
					selectedComment = holder.comment;
					// Own comments open the delete menu; others open the profile, chat and report
					// menu.
					if (tempN.equals(shared.Data.userID))
				    {
						dialog4();
				    }
					else
					{
					    dialog3();
					} 					
				}
			});
			return (convertView);
		}
	}
}
