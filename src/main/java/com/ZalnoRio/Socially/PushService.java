/*
 * Handles incoming push messages. Each message is turned into a system notification, shown only
 * when the user's preference for its type is on, and stored as an unread row through DBAdapter so
 * that Notes can list it. The message category selects the type code, title and text. Preferences,
 * including the "app" foreground flag, are read into fields only in onCreate, so a running
 * instance does not see later changes. A message whose category matches no type is neither shown
 * nor stored.
 */
package com.ZalnoRio.Socially;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.Toast;

import com.ZalnoRio.Socially.utils.DBAdapter;
import com.backendless.push.BackendlessPushService;

import org.apache.commons.lang3.StringEscapeUtils;

/**
* This class intercepts Push Notifications in order to display a custom notification
* that can be interacted with and display alerts based on user preference.
* */
public class PushService extends BackendlessPushService {

    /**
     * Created again for each message by createDbEntry and closed right after the insert.
     */
    private DBAdapter myDb;
    private SharedPreferences user;

    /**
     * The same type codes that Notes uses to choose the icon and sentence for a stored row.
     */
    private final int CHAT = 0;
    private final int FAV = 1;
    private final int COM = 2;
    private final int FOLLOW = 3;
    private final int TOP = 4;

    /**
     * This field keeps its value between messages on the same instance. A message whose category
     * matches no case is dropped.
     */
    private int type = 0;
    /**
     * Notification id for the current type: 0, 1000, 2000, 3000 or 4000. A new message of the same
     * type replaces the notification already shown with that id.
     */
    private int id = 0;
    /**
     * These start as true and are overwritten in onCreate from preferences that also default to
     * true.
     */
    private boolean chat = true;
    private boolean favorite = true;
    private boolean comment = true;
    private boolean follow = true;
    private boolean posts = true;
    private boolean app = false;

    @Override
    public void onCreate() {
        super.onCreate();
        //Access user preferences
        user = PreferenceManager.getDefaultSharedPreferences(this);
        //Get preferences for notifications
        getUserPreferences();
    }

    private void getUserPreferences() {
        // The preference keys are "chatN", "favN", "comN", "newN" and "postsN"; follow is read
        // from "newN".
        chat = user.getBoolean("chatN", true);
        favorite = user.getBoolean("favN", true);
        comment = user.getBoolean("comN", true);
        follow = user.getBoolean("newN", true);
        posts = user.getBoolean("postsN", true);
        // If "app" has never been written it counts as true, so notifications get no click action
        // and are cancelled right after being posted.
        app = user.getBoolean("app", true);
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
    }

    @Override
    public boolean onMessage(Context context, Intent message) {
        //Build notification from message data
        gotMessage(context, message);
        return false;
    }

    @Override
    public void onError(Context context, String message) {
        // Shows the error text from the push service as a long toast.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void gotMessage(Context context, Intent it) {

        // The Backendless extras carry the category in the ticker text, the sender in the title
        // and the message body in the content text.
        String cat = it.getStringExtra("android-ticker-text");
        String publisher = it.getStringExtra("android-content-title");
        String content = it.getStringExtra("android-content-text");
        final String objectId = it.getStringExtra("objectId");

        String message = publisher;
        String text;
        CharSequence finalMessage = "";
        CharSequence title = Html.fromHtml("<strong>New Notification</strong>");
        String emojText;

        //Restore backslashes sent as ':slash:' before unescaping the content
        try {
            String regex = ":slash:";
            // As a replaceAll replacement this string produces one literal backslash. For example,
            // "hi:slash:n" becomes "hi\n", which unescapeJava then turns into "hi" followed by a
            // newline. The catch leaves content unchanged if replacing fails, for example when
            // content is null.
            String replace = "\\\\";
            content = content.replaceAll(regex, replace);
        } catch (Exception e) {
        }

        emojText = StringEscapeUtils.unescapeJava(content);

        //Get notification type from string value
        switch (cat) {
            case "Chat":
                type = CHAT;
                break;
            case "Favorite":
                type = FAV;
                break;
            case "Comment":
                type = COM;
                break;
            case "Follower":
                type = FOLLOW;
                break;
            case "Topic":
                type = TOP;
                break;
            default:
                return;
        }

        //Customize notification based on type
        switch (type) {
            case CHAT:
                title = Html.fromHtml("<strong>New Message</strong>");
                message = message.concat(" sent you a new message");
                finalMessage = Html.fromHtml("<strong><font color=#0094ff>" + publisher + ":</font></strong> " + emojText);
                break;
            case FAV:
                title = Html.fromHtml("<strong>New Favorite</strong>");
                message = message.concat(" favorited one of your topics");
                text = "<strong><font color=#0094ff>" + publisher + "</font></strong> <font color=#454545>favorited one of your topics</font>";
                finalMessage = Html.fromHtml(text);
                break;
            case COM:
                title = Html.fromHtml("<strong>New Comment</strong>");
                message = message.concat(" commented on one of your topics");
                text = "<strong><font color=#0094ff>" + publisher + "</font></strong> <font color=#454545>commented on one of your topics</font>";
                finalMessage = Html.fromHtml(text);
                break;
            case FOLLOW:
                title = Html.fromHtml("<strong>New Follower</strong>");
                message = message.concat(" started following you");
                text = "<strong><font color=#0094ff>" + publisher + "</font></strong> <font color=#454545>started following you</font>";
                finalMessage = Html.fromHtml(text);
                break;
            case TOP:
                title = Html.fromHtml("<strong>New Topic</strong>");
                message = message.concat(" started a new topic");
                text = "<strong><font color=#0094ff>" + publisher + "</font></strong> <font color=#454545>started a new topic</font>";
                finalMessage = Html.fromHtml(text);
                break;
        }

        PackageManager pm = getPackageManager();
        // The click action starts the app's launch activity.
        Intent mIntent = pm.getLaunchIntentForPackage("com.ZalnoRio.Socially");

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mIntent, 0);

        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.icon);

        //Build Notification
        Notification.Builder builder = new Notification.Builder(context);
        builder
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(largeIcon)
                .setTicker(message)
                .setContentTitle(title)
                .setContentText(finalMessage)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setLights(Color.CYAN, 2000, 1500)
                .setVibrate(new long[]{100, 1200})
                .setAutoCancel(true);
        // The content intent is set only when "app" was false when the service was created.
        if (!app) {
            //Load Intent to load application as Click Action
            builder.setContentIntent(contentIntent);
        } else {
        	//Disable Click Action since app is already in foreground
            builder.setContentIntent(null);
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Display Notification based on user preferences
        switch (type) {
            case CHAT:
                id = 0;
                if (chat) {
                    nm.notify(id, builder.build());
                }
                break;
            case FAV:
                id = 1000;
                if (favorite) {
                    nm.notify(id, builder.build());
                }
                break;
            case COM:
                id = 2000;
                if (comment) {
                    nm.notify(id, builder.build());
                }
                break;
            case FOLLOW:
                id = 3000;
                if (follow) {
                    nm.notify(id, builder.build());
                }
                break;
            case TOP:
                id = 4000;
                if (posts) {
                    nm.notify(id, builder.build());
                }
                break;
        }

        // The row is stored as unread (0) whether or not the notification was shown. For example,
        // a "Follower" message with follow turned off is stored with type 3 but not displayed.
        createDbEntry(type, objectId, publisher);
        if (app) {
        	//If app in foreground, automatically dismiss notification
            nm.cancel(id);
        }
    }

    /**
     * Opens, inserts and closes for each message, so no database connection is held between
     * messages.
     */
    private void createDbEntry(int type, String objectId, String username) {
        openDb();
        myDb.insertRow(type, objectId, username, 0);
        closeDb();
    }

    //---opens the database---
    private void openDb() {
        myDb = new DBAdapter(this);
        myDb.open();
    }

    //---closes the database---
    private void closeDb() {
        myDb.close();
    }

}
