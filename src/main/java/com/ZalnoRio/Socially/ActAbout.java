/*
 * Shows a static about screen inside a ScrollView, where five tappable headings each smooth-scroll
 * the view to a matching title and a top button scrolls back to the root layout. Both scroll
 * helpers post their work to a Handler on the main thread. The activity keeps a shared-preferences
 * flag "app" set to true between onResume and onPause.
 */
package com.ZalnoRio.Socially;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ActAbout extends Activity{
	private SharedPreferences usr;
	private ScrollView scroll;
	Button back, top;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layabout);
		getActionBar().hide();
		
		// These default preferences are the same store the app's other screens use, and they write
		// the same "app" key.
		usr = PreferenceManager.getDefaultSharedPreferences(this);
		scroll = (ScrollView) findViewById(R.id.scroll);
		
		final RelativeLayout main = (RelativeLayout) findViewById(R.id.layBack);
		
		final TextView title1 = (TextView) findViewById(R.id.title1);
		final TextView title2 = (TextView) findViewById(R.id.title2);
		final TextView title3 = (TextView) findViewById(R.id.title3);
		final TextView title4 = (TextView) findViewById(R.id.title4);
		final TextView title5 = (TextView) findViewById(R.id.title5);
		
		TextView version = (TextView) findViewById(R.id.version);
		final TextView services = (TextView) findViewById(R.id.services);
		final TextView terms = (TextView) findViewById(R.id.terms);
		final TextView privacy = (TextView) findViewById(R.id.privacy);
		final TextView socially = (TextView) findViewById(R.id.socially);
		
		// Each link maps to one title by position: version to title1, services to title2, terms to
		// title3, socially to title4 and privacy to title5. Keep these pairs in step if the layout
		// is reordered.
		version.setOnClickListener(new View.OnClickListener() {
		     
		    public void onClick(View v) {
		        //textview 1's scroll
		        focusOnView(title1);
		    }
		});
		
		services.setOnClickListener(new View.OnClickListener() {
		     
		    public void onClick(View v) {
		        //textview 2's scroll
		        focusOnView(title2);
		    }
		});
		
		terms.setOnClickListener(new View.OnClickListener() {
		     
		    public void onClick(View v) {
		        //textview 3's scroll
		        focusOnView(title3);
		    }
		});
		
		socially.setOnClickListener(new View.OnClickListener() {
		     
		    public void onClick(View v) {
		        //textview 4's scroll
		        focusOnView(title4);
		    }
		});
		
		privacy.setOnClickListener(new View.OnClickListener() {
		     
		    public void onClick(View v) {
		        //textview 5's scroll
		        focusOnView(title5);
		    }
		});
		
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		top = (Button) findViewById(R.id.top);
		top.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backToTop(main);
			}
		});
	}
	
	/**
	 * Scrolls vertically to the top edge of the given layout and keeps the horizontal position at
	 * zero.
	 */
	private final void backToTop(final RelativeLayout view) {
	    // Posting runs the scroll on a later pass of the main looper instead of inside the click
	    // handler itself.
	    new Handler().post(new Runnable() {
	        @Override
	        public void run() {    
	        	scroll.smoothScrollTo(0, view.getTop());
	        }
	    });
	}
	
	private final void focusOnView(final TextView view) {
	    new Handler().post(new Runnable() {
	        @Override
	        public void run() {    
	        	// getTop is measured within the title's own parent, so it matches a scroll
	        	// position only when that parent is the ScrollView's direct content.
	        	scroll.smoothScrollTo(0, view.getTop());
	        }
	    });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Set on every resume and cleared in onPause, so for this screen the flag is true only
		// while it is resumed.
		SharedPreferences.Editor editor = usr.edit();
        editor.putBoolean("app", true);
        editor.apply();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = usr.edit();
        editor.putBoolean("app", false);
        editor.apply();
	}
}
