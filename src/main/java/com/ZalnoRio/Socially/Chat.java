/*
 * Runs a one-to-one chat screen between the signed-in user and the buddy named in Const.buddy,
 * backed by Backendless. onResume loads up to 100 stored Conversation rows into convList, and
 * ChatAdapter renders them. A messaging subscription on the user's own channel passes later
 * messages through onReceiveMessage and loadNewMessages, which skip any message already held,
 * matched by objectId. sendMessage shows a new message at once, saves it, and only then publishes
 * it on the buddy's channel. Tapping a bubble opens an action dialog for profile, copy, details,
 * report or delete, and each of these paths refreshes or rebuilds the shared convList and adp.
 */
package com.ZalnoRio.Socially;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ZalnoRio.Socially.custom.CustomActivity;
import com.ZalnoRio.Socially.model.Conversation;
import com.ZalnoRio.Socially.model.DefaultCallback;
import com.ZalnoRio.Socially.utils.Const;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.Subscription;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.async.callback.BackendlessCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.messaging.DeliveryOptions;
import com.backendless.messaging.Message;
import com.backendless.messaging.PublishOptions;
import com.backendless.messaging.PushPolicyEnum;
import com.backendless.messaging.SubscriptionOptions;
import com.backendless.persistence.BackendlessDataQuery;
import com.backendless.persistence.QueryOptions;
import com.backendless.services.messaging.MessageStatus;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class Chat extends CustomActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener
{

	/**
	 * One dialog shared by loading, reporting and deleting; each flow replaces or dismisses it.
	 */
	private ProgressDialog progress;

	/**
	 * sender and rec are overwritten by loadNewMessages for each incoming message; message holds
	 * the escaped text of the last send.
	 */
	private String channelName, sender="me", rec="you", topic, buddy, message;

	/**
	 * These flags belong to this Chat screen and start afresh with each one.
	 */
	private boolean load=false, showing=false, first=true, exists=false;
	private ListView list;
	private BackendlessUser user, bud;
	private EmojiconEditText txt;
	private LinearLayout ll;
	private List<Conversation> convList;
	private Conversation conversation, conTemp;
	private DeliveryOptions deliveryOptions=new DeliveryOptions();
	private PublishOptions publishOptions;
	private Runnable run;
	private ChatAdapter adp;
	private FrameLayout emojicons;
	/**
	 * Created once per screen so setEmojiconFragment can show and hide the same instance after the
	 * first replace.
	 */
	private EmojiconsFragment emojiconsFragment=EmojiconsFragment.newInstance(false);
	private SubscriptionOptions subscriptionOptions;
	private AlertDialog myDialog;
	private Subscription subscription;
	private SharedPreferences usr;
	/**
	 * Menu labels for messages from the buddy; dialog maps the tapped index to an action, so their
	 * order matters.
	 */
	private String items[]={"View profile", "Copy text", "View details", "Report message"};
	/**
	 * Labels for the user's own messages, mapped by index in dialog2.
	 */
	private String items2[]={"Copy text", "View details", "Delete message"};
	
	@Override
	public boolean onNavigateUp()
	{
		// Up closes this screen and returns to whatever started it.
		finish();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	    topic=getIntent().getStringExtra("topic");
	    // The chat partner comes from a static field, not the intent, so it has to be set before
	    // this screen starts.
	    buddy = Const.buddy;
	    user=shared.Data.user;
	    channelName=shared.Data.userID;
	    
	    // These headers go with every publish from this screen; rec is what the receiving
	    // subscription selector matches, and sendMessage adds the text and objectId headers per
	    // message.
	    publishOptions = new PublishOptions();
		publishOptions.setPublisherId(shared.Data.userID);
		publishOptions.putHeader( "android-ticker-text", "Chat" );
		publishOptions.putHeader( "android-content-title", shared.Data.userID );
		publishOptions.putHeader("rec", buddy);
		
		// Only messages whose rec header equals this user's id reach this subscription, e.g. a
		// buddy publishing with rec set to this user's id.
		String selector = "rec='"+shared.Data.userID+"'";
		subscriptionOptions = new SubscriptionOptions();
		subscriptionOptions.setSelector(selector);
		progress=new ProgressDialog(this);
		convList=new ArrayList<Conversation>();
		list=(ListView)findViewById(R.id.list);
		// Keeps the newest rows in view as items are appended.
		list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		list.setStackFromBottom(true);
		emojicons=(FrameLayout)findViewById(R.id.emojicons);
		ll=(LinearLayout)findViewById(R.id.ll);
		txt=(EmojiconEditText)findViewById(R.id.txt);
		txt.setTypeface(Typeface.SANS_SERIF);
		actionBar.setTitle(buddy);
		usr=PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	@Override
	public void onEmojiconClicked(Emojicon e)
	{
		EmojiconsFragment.input(txt, e);
	}
	
	@Override
	public void onEmojiconBackspaceClicked(View v)
	{
		EmojiconsFragment.backspace(txt);
	}
	
	private void setEmojiconFragment()
	{
		// Unpins the LinearLayout ll from the parent bottom and hides the soft keyboard so the
		// emoji panel takes its place; onBackPressed, onClick and sendMessage add the bottom rule
		// back.
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)ll.getLayoutParams();
		lp1.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		ll.setLayoutParams(lp1);
		InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
	    showing = true;
	    // The fragment is attached with replace only once. After that it is just shown or hidden.
	    if (first)
	    {
			emojicons.setVisibility(View.VISIBLE);
			getSupportFragmentManager().beginTransaction().replace(R.id.emojicons, emojiconsFragment).commit();
			first =false;
	    }
	    else
	    {
			emojicons.setVisibility(View.VISIBLE);
			getSupportFragmentManager().beginTransaction().show(emojiconsFragment).commit();
	    }
	}
	
	@Override
	public void onBackPressed()
	{
		// A Back press with the emoji panel open only closes the panel and re-pins the layout; the
		// next one leaves the screen.
		if (showing)
		{
			RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)ll.getLayoutParams();
			lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			ll.setLayoutParams(lp1);
			emojicons.setVisibility(View.GONE);
			getSupportFragmentManager().beginTransaction().hide(emojiconsFragment).commit();
			showing=false;
		}
		else
		{
		  super.onBackPressed();
		  first=true;
		  showing=false;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The full conversation is fetched again on every resume, replacing convList.
		loadConversationList();
		SharedPreferences.Editor s=usr.edit();
		// "app" is true while this screen is resumed and becomes false when it is paused.
		s.putBoolean("app", true);
		s.apply();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		SharedPreferences.Editor s=usr.edit();
		s.putBoolean("app", false);
		s.apply();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (subscription!=null)
		{
			// Stops message polling for this screen; subscription stays null if the subscribe
			// request never returned.
			subscription.cancelSubscription();
		}
	}
  
	private void onReceiveMessage( final List<Message> messages )
	{
	   // Each polled message goes through the same duplicate check.
	   for (Message msg:messages)
	   {
		  loadNewMessages(msg);
	   }
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		if (v.getId()==R.id.btnSend)
		{
			// Closes the panel but leaves the layout unpinned; sendMessage re-adds the bottom rule
			// itself.
			if (showing)
			{
				emojicons.setVisibility(View.GONE);
				getSupportFragmentManager().beginTransaction().hide(emojiconsFragment).commit();
				showing=false;
			}
			sendMessage();
		}
		// The face button toggles the emoji panel.
		if (v.getId()==R.id.face)
		{
			if (showing)
			{
				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)ll.getLayoutParams();
				lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				ll.setLayoutParams(lp1);
				emojicons.setVisibility(View.GONE);
				getSupportFragmentManager().beginTransaction().hide(emojiconsFragment).commit();
				showing=false;
			}
			else
			{
				setEmojiconFragment();
			}
		}
	}
	
	private void sendMessage()
	{
		// Re-pinned before the empty check, so even a blank send restores the layout.
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)ll.getLayoutParams();
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		ll.setLayoutParams(lp1);
	    // Whitespace-only text is not sent and the field keeps its content.
	    if (txt.getText().toString().trim().length()==0)
	    {
	    	return;
	    }
	    else
	    {
			load=false;
			String msg=txt.getText().toString();
			// The text is stored escaped: escapeJava turns a newline into a backslash plus n and
			// characters outside printable ASCII, such as emoji, into backslash-u sequences, then
			// each backslash becomes :slash:. A line break between a and b is thus stored as
			// a:slash:nb; ChatAdapter.getView reverses both steps.
			message=StringEscapeUtils.escapeJava(msg);
			message=message.replaceAll("\\\\", ":slash:");
			txt.setText(null);
			// A fresh DeliveryOptions per send; the ALSO push policy delivers the message as a
			// push notification as well as to subscribers.
			deliveryOptions=new DeliveryOptions();
       		Date d = new Date(System.currentTimeMillis());
		    deliveryOptions.setPushPolicy(PushPolicyEnum.ALSO);
			// Status 2 shows the single check icon until the save succeeds. After that
			// handleResponse sets it to 1 (double check), and handleFault to 3 (error icon).
			final Conversation conversation=new Conversation(shared.Data.userID, message, buddy, d, 2);
			convList.add(conversation);
			// If no adapter exists yet, notifyDataSetChanged throws, and load makes the save
			// callback build one.
			try{adp.notifyDataSetChanged();}catch (Exception ex){load=true;}
			if (convList.size()==0)
			{
				load=true;
			}
			// The save runs first so the publish can carry the new objectId; publishing happens
			// only after a successful save.
			Backendless.Persistence.save(conversation, new AsyncCallback<Conversation>(){

				@Override
				public void handleResponse(Conversation response)
				{
				  conversation.setStatus(1);
				  // The push notification body is this message's escaped text. The saved objectId
				  // travels as a header so loadNewMessages can recognise a message already held in
				  // convList and skip it.
				  publishOptions.putHeader( "android-content-text", conversation.getMessage() );
				  publishOptions.putHeader("objectId", response.getObjectId());
				  if (load)
				  {
					 adp=new ChatAdapter();
					 list.setAdapter(adp);
				  }
				  else
				  {
					 adp.notifyDataSetChanged();
				  }
				  // Published on the channel named after the buddy, with the rec header set to the
				  // buddy.
				  Backendless.Messaging.publish(buddy, conversation.getMessage(), publishOptions, deliveryOptions, new BackendlessCallback<MessageStatus>() {
				      @Override
				      public void handleResponse( MessageStatus messageStatus )
				      {
				      }

				      @Override
				      public void handleFault( BackendlessFault fault )
				      {
				        toastAlert(fault.getMessage(), 1);
				      }
				 });
	
				}

				@Override
				public void handleFault(BackendlessFault f)
				{
				  // The row stays in convList with status 3 so its error icon is drawn.
				  conversation.setStatus(3);
				  if (adp!=null) adp.notifyDataSetChanged();
				  toastAlert(f.getMessage(), 1);
				}
			});
	    }
	}

	private void loadConversationList()
	{
	   // A dialog already showing is kept, so a quick second resume does not stack another one.
	   if (!progress.isShowing())
	   {
		  progress=ProgressDialog.show(this, null, "Retrieving conversation", true);
	   }
	   // AND binds tighter than OR, so this matches both directions of the pair: user to buddy, or
	   // buddy to user.
	   String whereClause = "sender = '"+escape(shared.Data.userID)+"' AND receiver = '"+escape(buddy)+"' OR sender = '"+escape(buddy)+"' AND receiver = '"+escape(shared.Data.userID)+"'";
	   BackendlessDataQuery dataQuery = new BackendlessDataQuery();
	   QueryOptions queryOptions = new QueryOptions();
	   // Newest first with 100 per page keeps the latest 100 rows, and handleResponse reverses
	   // them so the oldest is at the top. With 150 stored rows, the earliest 50 are not shown.
	   queryOptions.addSortByOption("created desc");
	   queryOptions.setPageSize(100);
	   dataQuery.setWhereClause( whereClause );
	   dataQuery.setQueryOptions( queryOptions );
	   Backendless.Persistence.of(Conversation.class).find(dataQuery, new AsyncCallback<BackendlessCollection<Conversation>>() {

		@Override
		public void handleResponse(BackendlessCollection<Conversation> response)
		{
	
			if (response != null)
			{
			  convList = response.getData();
			  if (convList.size()>0)
			  {
				  Collections.reverse(convList);
				  for (int i=0; i<convList.size(); i++)
				  {
					// Every row read back from storage was saved, so each gets status 1, the
					// double check.
					convList.get(i).setStatus(1);
				  }
				  adp = new ChatAdapter();
				  list.setAdapter(adp);
				  // Both branches here and handleFault call add, which is where the progress
				  // dialog is dismissed.
				  add();
			  }
			  else
			  {
				  toastAlert("Start the conversation with a new message", 0);
				  add();
			  }
			}

		}

		@Override
		public void handleFault(BackendlessFault f)
		{
			toastAlert( "Error retrieving conversation\nError code: "+f.getCode(), 1);
			add();
		}
		   
	   });
	   // Subscribing is started right away and does not wait for the find request to return. The
	   // subscription lasts until onDestroy, so a later resume does not make another.
	   if (subscription==null) subscribe();
	}

	// Doubles single quotes so a value can't break out of a where clause literal
	private static String escape(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	private void add()
	{
		// Scans the cached buddies by username and stops at the first match.
		for (int i=0; i<shared.Data.buddies.size(); i++)
		{
			if (shared.Data.buddies.get(i).getProperty("username").toString().equals(buddy))
			{
				exists = true;
				break;
			} else {
				exists = false;
			}
		}
		if (!exists)
		{
		   // When the buddy isn't listed yet, their user record is fetched, appended and saved on
		   // the current user's buddies property.
		   String whereClause = "username = '"+escape(buddy)+"'";
		   BackendlessDataQuery dataQuery = new BackendlessDataQuery();
		   dataQuery.setWhereClause( whereClause );
		   Backendless.Persistence.of(BackendlessUser.class).find(dataQuery,new AsyncCallback<BackendlessCollection<BackendlessUser>>(){
	     
				@Override
				public void handleResponse(BackendlessCollection<BackendlessUser> response)
				{
					// Takes the first user returned for this username.
					bud=response.getData().get(0);
					try
					{
						shared.Data.buddies.add(bud);
					} 
					catch (Exception e){}
					// The whole buddies list is written back as the user's buddies property.
					user.setProperty("buddies", shared.Data.buddies);
				    Backendless.UserService.update(user, new AsyncCallback<BackendlessUser>(){

						@Override
						public void handleResponse(BackendlessUser response)
						{
							progress.dismiss();
						}

						@Override
						public void handleFault(BackendlessFault f)
						{
							toastAlert("Error adding "+buddy+" to chat list\nError code: "+f.getCode(), 1);
							progress.dismiss();
						}
				    	
				    });
				}
		
				@Override
				public void handleFault(BackendlessFault f)
				{
					toastAlert("Error adding "+buddy+" to chat list\nError code: "+f.getCode(), 1);
					if (progress.isShowing())
					{
						progress.dismiss();
					}
				}
		   });
		}
		else
		{
		   // Already listed, so there is nothing to save.
		   progress.dismiss();
		}
	}

    private void subscribe()
    {
		// Polls the user's own channel every 1000 ms with the rec selector; each batch goes to
		// onReceiveMessage.
		Backendless.Messaging.subscribe(channelName, new AsyncCallback<List<Message>>() {

			@Override
			public void handleResponse( List<Message> response )
			{
				onReceiveMessage( response );
			}

			@Override
			public void handleFault( BackendlessFault fault )
			{
				toastAlert(fault.getMessage(), 1);
			}
			
		}, subscriptionOptions, 1000, new DefaultCallback<Subscription>(this, "Retrieving subscription" )
		{
			
			@Override
			public void handleResponse(Subscription response)
			{
				super.handleResponse(response);
				// Kept so onDestroy can cancel it and loadConversationList does not subscribe
				// again.
				subscription=response;
			}
			
		}
	  );
	}
    
    private void loadNewMessages( Message message )
    {
	    boolean exists = false;
		// Direction follows the publisher: messages this user published are shown as sent to the
		// buddy, and all others as received from the buddy.
		if (message.getPublisherId().equals(shared.Data.userID)){
			sender=shared.Data.userID;
			rec=buddy;
		}else{
			sender=buddy;
			rec=shared.Data.userID;
		}
		// The objectId header added by sendMessage ties a published message to its saved row.
		String objID = message.getHeaders().get("objectId");
		// The timestamp comes from the message, and status 1 because it already reached the
		// channel.
		conversation=new Conversation(sender, message.getData().toString(), rec, new Date(message.getTimestamp()), 1);
		conversation.setObjectId(objID);
		if (convList.size()!=0)
		{
			for (int i=0; i<convList.size(); i++)
			{
				try
				{
					// A row whose objectId is null throws here; the catch skips it, so it counts
					// as no match.
					if (convList.get(i).getObjectId().equals(objID))
					{
						exists = true;
						break;
					} 
					else 
					{
						exists = false;
					}
				} 
				catch (NullPointerException e){}
			}
			if (!exists)
			{
				convList.add(conversation);
				// A sent message can fill the list before the conversation query has built the
				// adapter.
				if (adp==null)
				{
					adp = new ChatAdapter();
					list.setAdapter(adp);
				}
				else adp.notifyDataSetChanged();
			}
		}
		else
		{
			// With an empty list there is nothing to compare, so the message is added and a new
			// adapter is built.
			convList.add(conversation);
			adp = new ChatAdapter();
			list.setAdapter(adp);
		}
	}
    
    private void profile(String sender)
    {
    	// Own messages open the user's profile; any other sender opens the buddy's profile through
    	// shared.Data.friend.
    	if (sender.equals(shared.Data.userID))
    	{
    		Intent i=new Intent(this, ActProfile.class);
    		startActivity(i);
    	}
    	else
    	{
    		shared.Data.friend=buddy;
    		shared.Data.pic=null;
    		Intent i=new Intent(this, OtherProfile.class);
    		startActivity(i);
    	}
    }
    
    private void copy(String txt)
    {
    	ClipData clip=ClipData.newPlainText("Socially Topic", txt);
    	ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
    	clipboard.setPrimaryClip(clip);
    	toastAlert("Copied to clipboard", 0);
    }
    
    private void report(String txt, String sender, String date)
    {
    	// Messages whose sender name is Socially cannot be reported here.
    	if (sender.equals("Socially"))
    	{
    		toastAlert("If there is something wrong with the message we sent please report it from settings under feedback, thank you", 0);
    	}
    	else if (!conTemp.getFlagged())
    	{
			// conTemp was set by the bubble click in ChatAdapter. The flag is set before the save
			// so the saved row carries it, and a failed save clears it again so the user can
			// retry.
			conTemp.setFlagged(true);
			conTemp.setReportedOn(new Date(System.currentTimeMillis()));
    		progress=ProgressDialog.show(this, null, "Sending report", true);
			Backendless.Persistence.save(conTemp, new AsyncCallback<Conversation>(){

				@Override
				public void handleResponse(Conversation response)
				{
					toastAlert("Thank you for your report. Our support team will look into the issue", 0);
					progress.dismiss();
				}

				@Override
				public void handleFault(BackendlessFault f)
				{
					conTemp.setFlagged(false);
					toastAlert("There was an error sending the report, try again", 1);
					progress.dismiss();
				}
				
			});
    	}
    	else
    	{
    	    // Already flagged on this object, so no second save is made.
    	    toastAlert("You already reported this message, we're working on it", 3);
    	}
    }
    
    private void details(String txt, String sender, String to, String date)
    {
	    AlertDialog.Builder builder=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));  
	    builder.setTitle("Message Details");
	    // Html.fromHtml renders the colour tags; Length counts the characters of the shown text,
	    // e.g. 12 for hello world!.
	    String msg="<font color=#ffffff>From: <font color=#0094ff>"+sender+"<br>"
	    +"<font color=#ffffff>To: <font color=#0094ff>"+to+"<br>"
	    +"<font color=#ffffff>Sent: "+date+"<br>"
	    +"<font color=#ffffff>Length: "+String.valueOf(txt.length())+" characters";
	    builder.setMessage(Html.fromHtml(msg));
	    builder.setCancelable(true);
	    myDialog=builder.create();
	    myDialog.show();
    }
    
    private void delete(final Conversation con)
    {
    	new AlertDialog.Builder(this)
    	.setCancelable(false)
    	.setIcon(R.drawable.ic_delete_white_48dp)
    	.setTitle("Delete message")
    	.setMessage("Deleted messaged can't be retrieved by either user.\n\nAre you sure you want to delete this message?")
    	.setPositiveButton("Delete", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface d, int w)
			{
				progress=ProgressDialog.show(Chat.this, null, "Deleting message", true);
				// Removes the message from the list before the server confirms. If the server call
				// fails, the message is put back at its old position.
				final int index=convList.indexOf(con);
				convList.remove(con);
				adp.notifyDataSetChanged();
				Backendless.Persistence.of(Conversation.class).remove(con, new AsyncCallback<Long>(){

					@Override
					public void handleResponse(Long response)
					{
						// The row was already removed, so this refresh only redraws the list.
						adp.notifyDataSetChanged();
				    	if (progress.isShowing())
						{
				    		progress.dismiss();
						}
				    	toastAlert("Message deleted successfully", 2);
					}

					@Override
					public void handleFault(BackendlessFault f)
					{
						toastAlert(f.getMessage(),1);
						convList.add(index, con);
						adp.notifyDataSetChanged();
						if (progress.isShowing())
						{
							progress.dismiss();
						}
					}
				});
			}
    		
    	})
    	.setNegativeButton("No", null)
    	.show();
    }
    
    private void dialog(final String txt, final String sender, final String to, final String date)
    {
	    AlertDialog.Builder builder=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));  
	    builder.setTitle("Actions");
	    builder.setItems(items, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface d, int w)
			{
				// Indices follow the items array: 0 profile, 1 copy, 2 details, 3 report.
				switch (w)
				{
					case 0:
						profile(sender);
						break;
					case 1:
						copy(txt);
						break;
					case 2:
						details(txt, sender, to, date);
						break;
					case 3:
						report(txt, sender, date);
						break;
				}
			}
	    	
	    });
	    builder.setCancelable(true);
	    myDialog=builder.create();
	    myDialog.show();
    }
    
    private void dialog2(final String txt, final String sender, final String to, final String date, final Conversation con)
    {
	    AlertDialog.Builder builder=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));  
	    builder.setTitle("Actions");
	    builder.setItems(items2, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface d, int w)
			{
				// Indices follow items2: 0 copy, 1 details, 2 delete.
				switch (w)
				{
					case 0:
						copy(txt);
						break;
					case 1:
						details(txt, sender, to, date);
						break;
					case 2:
						delete(con);
						break;
				}
			}
	    	
	    });
	    builder.setCancelable(true);
	    myDialog=builder.create();
	    myDialog.show();
    }

	/**
	 * i selects the background drawable from shared.Data.background; callers here pass 0 to 3.
	 */
	private void toastAlert(String msg, int i)
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout,(ViewGroup)findViewById(R.id.toast_layout));
		layout.setBackground(getResources().getDrawable(shared.Data.background[i], getTheme()));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(msg);
		Toast toast=new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		// Raised 225 pixels above the bottom edge.
		toast.setGravity(Gravity.BOTTOM, 0, 225);
		toast.setView(layout);
		toast.show();
	}
   
    /**
     * Reads convList through the field on each call, so a replaced list shows after the next
     * notify or setAdapter.
     */
    private class ChatAdapter extends BaseAdapter
    {

		@Override
		public int getCount()
		{
			return convList.size();
		}
		
		@Override
		public Conversation getItem(int pos)
		{
			return convList.get(pos);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int pos, View v, ViewGroup parent)
		{
		  // Inflates a fresh row on each call, choosing the sent or received layout by comparing
		  // the sender with the user's id.
		  final Conversation c=getItem(pos);
		  View view;
		  RelativeLayout v1;
		  if (shared.Data.userID.equals(c.getSender()))
		  {
			 view=getLayoutInflater().inflate(R.layout.chat_item_sent, null);
			 v1=(RelativeLayout)view.findViewById(R.id.v1);
			 // MULTIPLY tints the bubble background: white for own messages, PrimeBright for
			 // received ones.
			 v1.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
		  }
		  else
		  {
			 view=getLayoutInflater().inflate(R.layout.chat_item_rcv, null);
			 v1=(RelativeLayout)view.findViewById(R.id.v1);
			 v1.getBackground().setColorFilter(getResources().getColor(R.color.PrimeBright), PorterDuff.Mode.MULTIPLY);
		  }
		  final TextView lbl=(TextView)view.findViewById(R.id.lbl1);
		  // Relative time at second resolution, such as 5 minutes ago; past one day it switches to
		  // an absolute date.
		  lbl.setText(DateUtils.getRelativeDateTimeString(Chat.this,
				  c.getCreated().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0));
		  final EmojiconTextView msg=(EmojiconTextView)view.findViewById(R.id.lbl2);
		  msg.setTypeface(Typeface.SANS_SERIF);
		  String text=c.getMessage();
		  try
		  {
			  // Undoes sendMessage's encoding: :slash: goes back to a backslash, then unescapeJava
			  // turns a:slash:nb back into a, a line break, and b.
			  text=text.replaceAll(":slash:", "\\\\");
		  }
		  catch (Exception ex)
		  {
		  }
		  String message=StringEscapeUtils.unescapeJava(text);
		  msg.setText(message);
		  // The dialogs receive the text and time as read back from the views, so they get the
		  // decoded text and the formatted time.
		  v1.setOnClickListener(new View.OnClickListener()
		  {
			  
			@Override
			public void onClick(View v)
			{
				if (!shared.Data.userID.equals(c.getSender()))
				{
					conTemp=c;
					dialog(msg.getText().toString(), buddy, shared.Data.userID, lbl.getText().toString());
				}
				else
				{
					dialog2(msg.getText().toString(), shared.Data.userID, buddy, lbl.getText().toString(), c);
				}
			}
		  });
		  // Status icons appear only on the user's own messages: 1 double check, 2 single check, 3
		  // error.
		  if (shared.Data.userID.equals(c.getSender()))
		  {
			 ImageView lbl3=(ImageView)view.findViewById(R.id.lbl3);
			 if (c.getStatus()==1)
			 {
				lbl3.setBackground(getResources().getDrawable(R.drawable.doublecheck, getTheme()));
			 }
			 else if (c.getStatus()==2)
			 {
				lbl3.setBackground(getResources().getDrawable(R.drawable.check, getTheme()));
			 }
			 else if (c.getStatus()==3)
			 {
				lbl3.setBackground(getResources().getDrawable(R.drawable.error, getTheme()));
			 }
		  }
		  return view;
		}
    	
    }

}
