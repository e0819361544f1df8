/*
 * Shows a seven-page introduction on first launch and otherwise forwards to ActSignup. onCreate
 * reads the firstTimeUser preference, which defaults to true when absent. Only a press of the
 * finish button sets it to false, so a user who leaves before then sees the intro again on the
 * next launch.
 */
package com.ZalnoRio.Socially;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.chyrta.onboarder.OnboarderActivity;
import com.chyrta.onboarder.OnboarderPage;

import java.util.ArrayList;
import java.util.List;

public class Intro extends OnboarderActivity
{
	List<OnboarderPage> onboarderPages;
	SharedPreferences usr;

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		usr = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key counts as a first run.
		boolean first = usr.getBoolean("firstTimeUser", true);

		if (!(first))
		{
			// Once onFinishButtonPressed has stored false, later launches open ActSignup and
			// finish this activity so Back does not return to it.
			Intent launchactivity = new Intent(this, ActSignup.class);
			startActivity(launchactivity);
			finish();
		}

		// Pages appear in the order they are added; each pairs a title, text and image with its
		// own background color.
		onboarderPages = new ArrayList<OnboarderPage>();

		OnboarderPage onboarderPage1 = new OnboarderPage("Topics", "Start a topic to start discussing with the world!", R.drawable.intro_topics);
		OnboarderPage onboarderPage2 = new OnboarderPage("Discussion", "Share your opinion about a topic someone else started", R.drawable.intro_discuss);
		OnboarderPage onboarderPage3 = new OnboarderPage("Follow", "Follow other users to know when they start a new topic", R.drawable.intro_others);
		OnboarderPage onboarderPage4 = new OnboarderPage("Profile", "View your followers, your chat, and all your topics from your profile", R.drawable.intro_profile);
		OnboarderPage onboarderPage5 = new OnboarderPage("Favorites", "Favorite topics so you can view them anytime", R.drawable.intro_favs);
		OnboarderPage onboarderPage6 = new OnboarderPage("Search", "Search topics or search topics started by a particular user", R.drawable.intro_search);
		OnboarderPage onboarderPage7 = new OnboarderPage("Chat", "Chat with other users", R.drawable.intro_chat);

		onboarderPage1.setBackgroundColor(R.color.PrimeDrk);
		onboarderPage2.setBackgroundColor(R.color.apptheme_color);
		onboarderPage3.setBackgroundColor(R.color.PrimePale);
		onboarderPage4.setBackgroundColor(R.color.PrimeXDrk);
		onboarderPage5.setBackgroundColor(R.color.PrimeBright);
		onboarderPage6.setBackgroundColor(R.color.theme_bright);
		onboarderPage7.setBackgroundColor(R.color.Prime);

		onboarderPages.add(onboarderPage1);
		onboarderPages.add(onboarderPage2);
		onboarderPages.add(onboarderPage3);
		onboarderPages.add(onboarderPage4);
		onboarderPages.add(onboarderPage5);
		onboarderPages.add(onboarderPage6);
		onboarderPages.add(onboarderPage7);

		setActiveIndicatorColor(android.R.color.white);
		setInactiveIndicatorColor(android.R.color.darker_gray);
		shouldDarkenButtonsLayout(false);
		setDividerVisibility(View.GONE);
		shouldUseFloatingActionButton(false);

		setSkipButtonTitle("Skip");
		setFinishButtonTitle("Login");

		// With skip hidden, the finish button titled Login is the control that stores the flag and
		// opens ActSignup.
		setSkipButtonHidden();

		setOnboardPagesReady(onboarderPages);
	}

	public void onSkipButtonPressed()
	{
		// Only defers to the library's default skip handling.
		super.onSkipButtonPressed();
	}

	public void onFinishButtonPressed()
	{
		// The flag is written before leaving so the next launch takes the early ActSignup path in
		// onCreate; apply saves it asynchronously.
		SharedPreferences.Editor editor = usr.edit();
		editor.putBoolean("firstTimeUser", false);
		editor.apply();

		Intent launchactivity = new Intent(this, ActSignup.class);
		startActivity(launchactivity);
		finish();
	}
}
