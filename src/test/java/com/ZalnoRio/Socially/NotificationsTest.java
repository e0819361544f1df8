/*
 * Robolectric tests for how pushes to ann become system notifications and entries in the in-app
 * notes list. Some pushes come from real screen actions and others from pushFromBob; deliverPushes
 * hands them to the app. The tests then read the posted notifications by id and the stored notes
 * through notes(). A push's type decides both its notification id (type times 1000) and the first
 * field of its note. The "app" preference decides whether a notification is posted at all, and the
 * Settings switches silence single types.
 */
package com.ZalnoRio.Socially;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.ZalnoRio.Socially.utils.Const;
import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.messaging.DeliveryOptions;
import com.backendless.messaging.PublishOptions;
import com.backendless.messaging.PushPolicyEnum;
import com.backendless.services.messaging.MessageStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

public class NotificationsTest extends AppTest {

    private static ShadowNotificationManager notifications() {
        // Robolectric's shadow keeps every posted notification by id, so a lookup by id finds what
        // the app showed.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String title(int id) {
        Notification notification = notifications().getNotification(id);
        // Gives null when no notification with that id was posted, so tests can assert that a type
        // was suppressed.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String content(int id) {
        // Unlike title, this assumes the notification exists.
        return notifications().getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** A push from bob's device to ann's channel, with the headers the app's screens send. */
    private static void pushFromBob(String type, String content, String objectId) {
        // The title header is the sender, the ticker is the type name that selects the
        // notification id and note type, and the text is the body.
        final PublishOptions options = new PublishOptions();
        options.setPublisherId("bob");
        options.putHeader("android-content-title", "bob");
        options.putHeader("android-ticker-text", type);
        options.putHeader("android-content-text", content);
        options.putHeader("objectId", objectId);
        final DeliveryOptions delivery = new DeliveryOptions();
        // ONLY sends the message purely as a push.
        delivery.setPushPolicy(PushPolicyEnum.ONLY);
        call((AsyncCallback<MessageStatus> done) -> Backendless.Messaging.publish("ann", "", options, delivery, done));
    }

    @Test
    public void aPushShowsANotificationAndIsStoredUnread() throws Exception {
        signUp("bob", "secret1");
        startTopic(switchTo("ann"), "ann's topic");
        // myPosts holds the topic ann just started, whose objectId the favorite note must carry.
        String topicId = shared.Data.myPosts.get(0).getObjectId();
        Topics topics = logIn("bob");
        // Cleared so the push counts as arriving outside the app; with the flag true no
        // notification is posted, as the next test shows.
        prefs().edit().putBoolean("app", false).commit();
        tapRow((ListView) topics.findViewById(R.id.postlist), 0);
        choose("Add to favorites");
        // Cleared again after the favorite action, right before delivery.
        prefs().edit().putBoolean("app", false).commit();

        // A favorite is type 1, so its notification id is 1000 and its note starts with 1 and
        // carries the topic's objectId.
        assertEquals(1, deliverPushes());
        assertEquals("New Favorite", title(1000));
        assertEquals("bob favorited one of your topics", content(1000));
        assertEquals(asList("1 bob " + topicId + " 0"), notes());
    }

    @Test
    public void eachTypeIsDrawnAndShownAsItsSwitchSaysAndDismissedInFront() throws Exception {
        signUp("ann", "secret1");
        prefs().edit().putBoolean("app", false).commit();
        // The index into both arrays is the type number, and the notification id is type * 1000,
        // so Chat uses 0 and Topic uses 4000.
        String[] types = {"Chat", "Favorite", "Comment", "Follower", "Topic"};
        String[] titles = {"New Message", "New Favorite", "New Comment", "New Follower", "New Topic"};
        for (int type = 0; type < types.length; type++) {
            // Only the chat push has text; its ":slash:n" marker comes out as a space in the shown
            // content.
            pushFromBob(types[type], type == 0 ? "hi:slash:nthere" : "", "id" + type);
            assertEquals(1, deliverPushes());
            assertEquals(titles[type], title(type * 1000));
        }
        assertEquals("bob: hi there", content(0));
        assertEquals(asList("0 bob id0 0", "1 bob id1 0", "2 bob id2 0", "3 bob id3 0", "4 bob id4 0"), notes());

        Settings settings = start(Settings.class);
        // Turning off the comments switch silences Comment pushes only.
        click(settings, R.id.comments);
        assertTrue(!((Switch) settings.findViewById(R.id.comments)).isChecked());
        prefs().edit().putBoolean("app", false).commit();
        ((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        pushFromBob("Comment", "", "id5");
        pushFromBob("Favorite", "", "id6");
        // Both pushes are delivered. The later note count of 8 (5 + id5 + id6 + id7) shows that
        // the silenced Comment push is still stored as a note.
        assertEquals(2, deliverPushes());
        assertNull(title(2000));
        assertEquals("New Favorite", title(1000));

        // With the flag true, a Topic push is stored as a note but posts no notification.
        prefs().edit().putBoolean("app", true).commit();
        pushFromBob("Topic", "", "id7");
        assertEquals(1, deliverPushes());
        assertNull(title(4000));
        assertEquals(8, notes().size());
        assertTrue(notes().get(7).endsWith("id7 0"));

        // Pausing the Notes screen lets the next Topic push post its notification again.
        Robolectric.buildActivity(Notes.class).setup().pause();
        pushFromBob("Topic", "", "id8");
        assertEquals(1, deliverPushes());
        assertEquals("New Topic", title(4000));
    }

    /** Whether the notes button's background comes out tinted pink. */
    private static boolean tinted(Topics topics) {
        Drawable background = topics.findViewById(R.id.notes).getBackground();
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, 100, 100);
        background.draw(new Canvas(bitmap));
        int pixel = bitmap.getPixel(50, 50);
        // Samples the centre pixel of a 100x100 draw. Pure red (255,0,0) gives 255 > 80 and counts
        // as tinted; any gray gives 0 and does not.
        return Color.red(pixel) - Color.green(pixel) > 80;
    }

    private static List<String> alerts(ListView list) {
        // Laid out first so the list has row views; each child is mapped to new or read by the
        // visibility of its alert view.
        layout(list);
        List<String> alerts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            alerts.add(list.getChildAt(i).findViewById(R.id.alert).getVisibility() == View.VISIBLE ? "new" : "read");
        }
        return alerts;
    }

    @Test
    public void notesListTheAppsPushesAndOpenWhatTheyTellOf() throws Exception {
        signUp("bob", "secret1");
        Topics annTopics = switchTo("ann");
        startTopic(annTopics, "ann's topic");
        // ann follows bob, so bob's new topic below reaches ann as a push.
        follows("ann", "bob");
        Topics topics = logIn("bob");
        ListView feed = topics.findViewById(R.id.postlist);
        // bob favorites ann's topic, comments on it, follows her, starts a topic and messages her:
        // five actions, five pushes to ann.
        tapRow(feed, 0);
        choose("Add to favorites");
        tapRow(feed, 0);
        choose("View discussion");
        TopicsTest.comment(next(topics, Comments.class), "nice");
        tapRow(feed, 0);
        choose("View profile");
        OtherProfile ann = next(topics, OtherProfile.class);
        click(ann, R.id.follow);
        press(DialogInterface.BUTTON_POSITIVE);
        startTopic(topics, "bob's topic");
        click(ann, R.id.btnChat);
        Chat chat = next(ann, Chat.class);
        type(chat, R.id.txt, "hi");
        click(chat, R.id.btnSend);
        assertEquals(5, deliverPushes());

        topics = logIn("ann");
        // While unread notes exist, the notes button is tinted.
        assertTrue(tinted(topics));
        click(topics, R.id.notes);
        Notes notes = next(topics, Notes.class);
        ListView list = notes.findViewById(R.id.list);
        // Newest first: the message, sent last, is on top and the favorite, sent first, is at the
        // bottom.
        assertEquals(asList("bob sent you a message", "bob started a new topic", "bob started following you",
                "bob commented on your topic", "bob favorited your topic"), rows(list, R.id.note));
        assertEquals(asList("new", "new", "new", "new", "new"), alerts(list));

        // Row 3 is the comment note; opening it shows ann's topic and marks that note read.
        tapRow(list, 3);
        Comments discussion = next(notes, Comments.class);
        assertEquals("ann's topic", text(discussion, R.id.tvPost));
        assertEquals(asList("nice"), rows((ListView) discussion.findViewById(R.id.list), R.id.tvPost));
        // ann's reply makes 2 comments, bob's "nice" and her "thanks".
        TopicsTest.comment(discussion, "thanks");
        assertEquals("Comment posted successfully", toast());
        assertEquals("2 comments", text(discussion, R.id.coms));
        assertEquals(asList("new", "new", "new", "read", "new"), alerts(list));

        // Row 2, the follow note, opens bob's profile; row 0, the message note, opens the chat
        // with bob as Const.buddy.
        tapRow(list, 2);
        next(notes, OtherProfile.class);
        assertEquals("bob", shared.Data.friend);
        tapRow(list, 0);
        next(notes, Chat.class);
        assertEquals("bob", Const.buddy);

        // Rows 0, 2 and 3 were opened above, so after row 1 is marked only row 4 is still new and
        // the button stays tinted.
        longTapRow(list, 1);
        choose("Mark as read");
        assertEquals(asList("read", "read", "read", "read", "new"), alerts(list));
        assertTrue(tinted(start(Topics.class)));
        // Removing row 4, the last unread note, clears the tint.
        longTapRow(list, 4);
        choose("Remove notification");
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(!tinted(start(Topics.class)));

        // With the flag true, the new chat push is only stored, and it heads the list as the one
        // new note.
        prefs().edit().putBoolean("app", true).commit();
        pushFromBob("Chat", "again", "id");
        deliverPushes();
        notes = start(Notes.class);
        list = notes.findViewById(R.id.list);
        assertEquals(asList("new", "read", "read", "read", "read"), alerts(list));
        // The menu's read and delete items act on all notes at once.
        shadowOf(notes).clickMenuItem(R.id.read);
        assertEquals(asList("read", "read", "read", "read", "read"), alerts(list));
        shadowOf(notes).clickMenuItem(R.id.delete);
        assertEquals(0, list.getAdapter().getCount());
    }
}
