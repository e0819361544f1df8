/*
 * Shows a settings screen whose switches read and write boolean keys in the default shared
 * preferences, plus buttons to clear the image cache and change the account password. Each resume
 * reloads the stored flags into fields, pushes them into the switches and then attaches listeners
 * that write each toggle straight back and show a styled toast. Turning auto-login off goes
 * through a confirmation dialog and greys out the five notification switches. A password change
 * runs as a chain of dialogs (old password, new password, confirmation) that ends in an
 * asynchronous Backendless user update, which replaces the shared user object.
 */
package com.ZalnoRio.Socially;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import static com.ZalnoRio.Socially.shared.Data;

/**
 * All lasting state lives in the preference file, so the fields below only cache it between one
 * resume and the next.
 */
public class Settings extends Activity
{

    /**
     * Default shared preferences for this app context. It is opened once in onCreate and used by
     * every read and write below.
     */
    private SharedPreferences usr;
    /**
     * Reassigned to a fresh editor before every write. Each write is saved with apply, which
     * commits asynchronously.
     */
    private SharedPreferences.Editor editor;

    private Switch autoLogin;
    private Switch autoClear;
    private Switch chat;
    private Switch favorites;
    private Switch comments;
    private Switch followers;
    private Switch posts;

    /**
     * These mirror the stored flags and are filled by getUserPreferences from the keys account,
     * clear, chatN, favN, comN, newN and postsN, in that order. They start true, matching the
     * default used when a key has never been written.
     */
    private boolean autoL = true;
    private boolean autoC = true;
    private boolean chatN = true;
    private boolean favN = true;
    private boolean comN = true;
    private boolean newN = true;
    private boolean postsN = true;

    /**
     * The action-bar up arrow enabled in onCreate lands here. Finishing returns to whatever
     * activity is below on the back stack, and true reports the event as handled.
     */
    @Override
    public boolean onNavigateUp()
    {
        finish();

        return true;
    }

    /**
     * UniversalImageLoader singleton; clearCache gives it a configuration before clearing its
     * caches.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    // background is an index into Data.background (0 normal, 1 error, 2 success, 3 black)
    private void toastAlert (String message, int background)
    {
        // Builds a custom toast whose inflated layout gets one of the shared background drawables.
        // An index outside 0 to 3 throws before anything is shown.
        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup)findViewById(R.id.toast_layout));

        layout.setBackground(getResources().getDrawable(Data.background[background],getTheme()));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);

        // Long duration, placed at the bottom and lifted 150 pixels above the bottom edge.
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 150);
        toast.setView(layout);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.laysettings);

        // Shows the up arrow; pressing it is handled by onNavigateUp.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        usr = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Preferences are re-read and the whole UI is rewired on every resume, so values changed
        // while this screen was away appear when it returns.
        getUserPreferences();
        initUI();

        // Writes app as true while this activity is resumed. onPause writes it back to false, so
        // the flag is true only between those two callbacks.
        SharedPreferences.Editor edit = usr.edit();
        edit.putBoolean("app", true);
        edit.apply();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Counterpart of the write in onResume.
        SharedPreferences.Editor edit = usr.edit();
        edit.putBoolean("app", false);
        edit.apply();
    }

    private void getUserPreferences()
    {
        // Missing keys read as true, so a fresh install shows every switch on.
        autoL = usr.getBoolean("account", true);
        autoC = usr.getBoolean("clear", true);
        chatN = usr.getBoolean("chatN", true);
        favN = usr.getBoolean("favN", true);
        comN = usr.getBoolean("comN", true);
        newN = usr.getBoolean("newN", true);
        postsN = usr.getBoolean("postsN", true);
    }

    private void initUI()
    {
        Button clear = (Button) findViewById(R.id.clear);
        // The change button opens the password dialogs. Every long-press handler in this method
        // only shows a help toast, and returning true consumes the long press so it does not also
        // count as a click.
        final Button change = (Button) findViewById(R.id.change);

        clear.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                clearCache();
            }
        });

        clear.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                toastAlert("Clear image cache to load the latest profile images of other users from the servers", 0);

                return true;
            }
        });

        change.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Starts the chain with an empty old-password field.
                oldPassword("");
            }
        });

        change.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                toastAlert("You can set a new password for your account from here", 0);

                return true;
            }
        });

        //----------------------------------------------------------------------

        autoLogin = (Switch) findViewById(R.id.autoLogin);
        autoClear = (Switch) findViewById(R.id.autoClear);
        chat = (Switch) findViewById(R.id.chat);
        favorites = (Switch) findViewById(R.id.favorites);
        comments = (Switch) findViewById(R.id.comments);
        followers = (Switch) findViewById(R.id.followers);
        posts = (Switch) findViewById(R.id.posts);

        //----------------------------------------------------------------------

        if (!autoL)
            disableSwitches();

        // Notification switches are greyed out when auto-login is stored as off. setSwitches runs
        // before the change listeners below are attached, so on the first pass restoring the
        // stored states writes no preferences and shows no toasts or auto-login dialog.
        setSwitches();

        autoLogin.setOnLongClickListener (new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                toastAlert("You can turn off auto-login if you want a more secure account", 0);

                return true;
            }
        });

        autoClear.setOnLongClickListener (new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                toastAlert("You can turn off auto-clear cache if you want the app to use less data", 0);

                return true;
            }
        });

        chat.setOnLongClickListener (new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                toastAlert("You can either receive notifications of new chat messages or not", 0);

                return true;
            }
        });

        favorites.setOnLongClickListener (new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                toastAlert("You can either be notified when one of your topics has been favorited or not", 0);

                return true;
            }
        });

        comments.setOnLongClickListener (new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                toastAlert("You can either be notified when someone comments on one of your topics or not", 0);

                return true;
            }
        });

        followers.setOnLongClickListener (new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                toastAlert("You can either be notified when you have a new follower or not", 0);

                return true;
            }
        });

        posts.setOnLongClickListener (new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                toastAlert("You can either be notified when a user you follow starts a new topic or not", 0);

                return true;
            }
        });

        //----------------------------------------------------------------------

        autoLogin.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Unchecking writes nothing yet: dialog() asks first, and only its Disable button
                // stores account as false. Checking stores true at once and re-enables the
                // notification switches. This branch also runs when the dialog's Cancel re-checks
                // the switch.
                if (!isChecked)
                    dialog();
                else
                {
                    editor = usr.edit();
                    editor.putBoolean("account", true);
                    editor.apply();

                    toastAlert("Auto-login turned on", 0);
                    enableSwitches();
                }
            }
        });

        autoClear.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Turning auto-clear off stores clear as false and cancels any pending alarm built
                // as a broadcast to ClearCache with request code 0. Turning it back on only stores
                // true and schedules nothing here.
                if (!isChecked)
                {
                    editor = usr.edit();
                    editor.putBoolean("clear", false);
                    editor.apply();

                    toastAlert("Auto-clear cache turned off", 1);

                    AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    Intent alarm = new Intent(Settings.this, ClearCache.class);
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(Settings.this, 0, alarm, 0);

                    alarmMgr.cancel(alarmIntent);
                }
                else
                {
                    editor = usr.edit();
                    editor.putBoolean("clear", true);
                    editor.apply();

                    toastAlert("Auto-clear cache turned on", 0);
                }
            }
        });

        //----------------------------------------------------------------------

        chat.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The five notification switches share one pattern: each writes only its own key
                // and shows style 1 (error) when turned off and style 0 (normal) when turned on.
                if (!isChecked)
                {
                    editor = usr.edit();
                    editor.putBoolean("chatN", false);
                    editor.apply();

                    toastAlert("Chat notifications turned off", 1);
                }
                else
                {
                    editor = usr.edit();
                    editor.putBoolean("chatN", true);
                    editor.apply();

                    toastAlert("Chat notifications turned on", 0);
                }
            }
        });

        favorites.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!isChecked)
                {
                    editor = usr.edit();
                    editor.putBoolean("favN", false);
                    editor.apply();

                    toastAlert("Favorite notifications turned off", 1);
                }
                else
                {
                    editor = usr.edit();
                    editor.putBoolean("favN", true);
                    editor.apply();

                    toastAlert("Favorite notifications turned on", 0);
                }
            }
        });

        comments.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!isChecked)
                {
                    editor = usr.edit();
                    editor.putBoolean("comN", false);
                    editor.apply();

                    toastAlert("Comment notifications turned off", 1);
                }
                else
                {
                    editor = usr.edit();
                    editor.putBoolean("comN", true);
                    editor.apply();

                    toastAlert("Comment notifications turned on", 0);
                }
            }
        });

        followers.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Key newN holds the new-follower flag.
                if (!isChecked)
                {
                    editor = usr.edit();
                    editor.putBoolean("newN", false);
                    editor.apply();

                    toastAlert("New follower notifications turned off", 1);
                }
                else
                {
                    editor = usr.edit();
                    editor.putBoolean("newN", true);
                    editor.apply();

                    toastAlert("New follower notifications turned on", 0);
                }
            }
        });

        posts.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Key postsN holds the flag for topics started by followed users.
                if (!isChecked)
                {
                    editor = usr.edit();
                    editor.putBoolean("postsN", false);
                    editor.apply();

                    toastAlert("Topics from users you follow notifications turned off", 1);
                }
                else
                {
                    editor = usr.edit();
                    editor.putBoolean("postsN", true);
                    editor.apply();

                    toastAlert("Topics from users you follow notifications turned on", 0);
                }
            }
        });
    }

    /**
     * Copies each cached flag onto its switch. setChecked fires a switch's listener only when the
     * state actually changes.
     */
    private void setSwitches()
    {
        if (autoL)
            autoLogin.setChecked(true);
        else
            autoLogin.setChecked(false);

        if (autoC)
            autoClear.setChecked(true);
        else
            autoClear.setChecked(false);

        if (chatN)
            chat.setChecked(true);
        else
            chat.setChecked(false);

        if (favN)
            favorites.setChecked(true);
        else
            favorites.setChecked(false);

        if (comN)
            comments.setChecked(true);
        else
            comments.setChecked(false);

        if (newN)
            followers.setChecked(true);
        else
            followers.setChecked(false);

        if (postsN)
            posts.setChecked(true);
        else
            posts.setChecked(false);
    }

    /**
     * Only the five notification switches are affected. Auto-login and auto-clear stay usable, so
     * auto-login can be turned back on.
     */
    private void disableSwitches()
    {
        chat.setEnabled(false);
        favorites.setEnabled(false);
        comments.setEnabled(false);
        followers.setEnabled(false);
        posts.setEnabled(false);
    }

    private void enableSwitches()
    {
        chat.setEnabled(true);
        favorites.setEnabled(true);
        comments.setEnabled(true);
        followers.setEnabled(true);
        posts.setEnabled(true);
    }

    private void dialog()
    {
        // The dialog is not cancelable, so back presses or outside touches cannot leave the switch
        // unchecked while account is still stored as true; the user must pick Disable or Cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
        builder.setTitle("Warning");
        builder.setMessage("Disabling auto-login will also disable notifications\n\n" +
                "Are you sure you want to disable auto-login?");

        builder.setPositiveButton("Disable", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                editor = usr.edit();
                editor.putBoolean("account", false);
                editor.apply();

                toastAlert("Auto-login turned off", 1);
                disableSwitches();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Re-checking fires the listener's checked branch, which stores account as true,
                // shows the "turned on" toast and calls enableSwitches again.
                enableSwitches();
                autoLogin.setChecked(true);
            }
        });

        builder.setCancelable(false);
        builder.create().show();
    }

    //----------------------------------------------------------------------

    private void oldPassword(final String oldPass)
    {
        // First step. The typed text is compared with the user's stored pass property. A wrong
        // entry shows an error and reopens this dialog holding the same text, so each retry starts
        // from the last attempt. oldPass is only the prefill.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText editText = new EditText(this);
        if (oldPass.equals(""))
            editText.setText(null);
        else
            editText.setText(oldPass);
        editText.setHint("Enter your old password");
        builder.setTitle("Change Password");
        builder.setView(editText);

        builder.setPositiveButton("Next", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String input = editText.getText().toString();
                // Shadows the parameter: this is the value held on the shared user, not the
                // prefill.
                String oldPass = Data.user.getProperty("pass").toString();

                if (input.equals(oldPass))
                    newPassword("");
                else
                {
                    toastAlert("Incorrect password", 1);
                    oldPassword(input);
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                toastAlert("Your password wasn't changed", 3);
            }
        });

        // Dismissing by back or an outside touch ends the chain without the "wasn't changed"
        // toast, which only the Cancel button shows.
        builder.setCancelable(true);
        builder.create().show();
    }

    private void newPassword(final String oldPass)
    {
        // Second step, prefilled with oldPass, which is empty on the first visit and holds the
        // rejected text on a retry.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText editText = new EditText(this);
        editText.setHint("Enter a new password");
        editText.setText(oldPass);
        builder.setTitle("Change Password");
        builder.setView(editText);

        builder.setPositiveButton("Change", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String input = editText.getText().toString();

                // The length check uses the trimmed text, but the untrimmed input is what gets
                // passed on. For example, "  abc  " trims to 3 characters and is rejected, while "
                // abcdef" passes with its leading space kept.
                if (input.trim().length() < 6)
                {
                    toastAlert("Please enter a password with at least 6 characters", 1);
                    newPassword(input);
                }
                else
                    changePassword(input);
            }
        });

        builder.setNegativeButton("Back", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Back reopens step one, prefilled with the text this dialog was opened with.
                oldPassword(oldPass);
            }
        });

        builder.setCancelable(true);
        builder.create().show();
    }

    private void changePassword(final String newPass)
    {
        // Last step. The message repeats the new password for confirmation, and nothing is sent
        // until Change is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change Password");
        builder.setMessage("Your new password is: " + newPass + "\n\nAre you sure you want to change your password?");

        builder.setPositiveButton("Change", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Both the account password and the pass property that oldPassword compares
                // against are set before the update is sent.
                Data.user.setPassword(newPass);
                Data.user.setProperty("pass", newPass);
                Backendless.UserService.update(Data.user, new AsyncCallback<BackendlessUser>()
                {
                    @Override
                    public void handleResponse(BackendlessUser response)
                    {
                        // The server's copy replaces the shared user, and the stored password
                        // preference is removed so it no longer holds the previous value.
                        Data.user = response;

                        editor = usr.edit();
                        editor.remove("password");
                        editor.apply();

                        toastAlert("Password successfully changed", 2);
                    }

                    @Override
                    public void handleFault(BackendlessFault fault)
                    {
                        // On failure only this toast is shown.
                        toastAlert("There was an error changing your password, try again", 1);
                    }
                });
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                toastAlert("Your password wasn't changed", 3);
            }
        });

        builder.setCancelable(true);
        builder.create().show();
    }

    //----------------------------------------------------------------------

    private void clearCache()
    {
        // Initialising with a default configuration gives the singleton a configuration before its
        // caches are cleared; imageLoader refers to that same singleton.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(Settings.this).build();
        ImageLoader.getInstance().init(config);

        imageLoader.clearDiskCache();
        // Both disk and memory caches are emptied, so images are loaded again from their sources
        // the next time they are displayed.
        imageLoader.clearMemoryCache();

        toastAlert("Image cache cleared", 2);
    }
}
