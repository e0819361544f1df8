/*
 * Shows a post list screen whose note banner and whether it stays open are decided on each resume
 * by flags in shared.Data. When state is saved, the list's scroll position goes into both a field
 * and the bundle, and the next resume reapplies it once. A sort dialog turns the chosen row into a
 * sort method number. A helper shows messages in a custom centered toast.
 */
package com.ZalnoRio.Socially;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ZalnoRio.Socially.model.Posts;

import java.util.ArrayList;
import java.util.List;

public class ActMain extends Activity
{
	
	private static final String LIST_STATE = "listState";
	private TextView note;
	private ListView list;
	private static ListView listPerson;
	private static SharedPreferences usr;
	private ArrayList<Posts> postList;
	private ArrayList<Posts> postList2;
	AlertDialog options;
	private int delay = 1500;
	private static String stat;
	private static String ID;
	private static String Name;
	private static String query;
	private int sortmethod = 1;
	private Parcelable mListState = null;
	List<String> obs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.laymain);
		getActionBar().hide();
		list = (ListView) findViewById(R.id.postlist);
		note = (TextView) findViewById(R.id.notes);
		// usr is static, so every instance shares the preferences object obtained by the last
		// onCreate.
		usr = PreferenceManager.getDefaultSharedPreferences(this);
	}

	void menu()
	{
		final CharSequence[] items = {"Most Recent", "Most Likes", "Most Comments"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle("Sort by:");
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				postList.clear();
				postList = new ArrayList<Posts>();
				
				// Dialog rows 0 to 2 map to sortmethod 1 to 3. For example, Most Likes (which = 1)
				// sets 2.
				switch(which)
				{
					case 0: sortmethod = 1;
						break;
					case 1: sortmethod = 2;
						break;
					case 2: sortmethod = 3;
						break;
				}
				
			}
		});
		options = builder.create();
		options.show();
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		
		// Save list state
		mListState = list.onSaveInstanceState();
		// The same Parcelable is also kept in mListState, so onResume can reapply it without
		// reading the bundle.
		state.putParcelable(LIST_STATE, mListState);
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Restore list state
		
		if (mListState != null) list.onRestoreInstanceState(mListState);
		// Cleared after use, so a later resume with no save before it does not jump back to an old
		// scroll position.
		mListState = null;
		
		SharedPreferences.Editor edit = usr.edit();
		// Every resume resets the shared "out" flag to false.
		edit.putBoolean("out", false);
		edit.apply();
		
		if (shared.Data.note)
			note.setVisibility(View.VISIBLE);
		else
			note.setVisibility(View.GONE);
		
		// Checked after the preference and note updates, so a paused session closes this screen as
		// soon as it returns to the foreground.
		if (shared.Data.paused) finish();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if(shared.Data.paused)
		{
			
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(shared.Data.paused)
		{
			
		}
	}
	
	/**
	 * Inflates the custom toast layout, puts msg in its text view and shows it centered for the
	 * long duration.
	 */
	private void toastAlert(String msg, int grd)
	{
		LayoutInflater inflater = getLayoutInflater();
		   View layout = inflater.inflate(R.layout.toast_layout,
		         (ViewGroup) findViewById(R.id.toast_layout));
		   TextView text = (TextView) layout.findViewById(R.id.text);
		   text.setText(msg);
		   Toast toast = new Toast(getApplicationContext());
		   toast.setDuration(Toast.LENGTH_LONG);
		   toast.setGravity(Gravity.CENTER, 0, 0);
		   toast.setView(layout);
		   toast.show();
	}
	
}
