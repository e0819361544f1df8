package com.ZalnoRio.Socially.custom;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Base of the screens that host support fragments. Views wired with android:onClick="onClick"
 * reach onClick, which subclasses override.
 */
public class CustomActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }
}
