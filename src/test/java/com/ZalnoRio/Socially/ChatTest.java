/*
 * Robolectric tests that drive the one-to-one chat screen from end to end. Each test brings in
 * users through AppTest helpers and opens Chat the way the profile's chat button does. It then
 * checks the message list, the stored Conversation objects and the pushes a send produces. A
 * message from another device is simulated by saving a Conversation and publishing it with the
 * headers a send uses, so live delivery is checked without a second client. The tests share the
 * static buddy in shared.Data, so chatWith sets it before the profile screen starts.
 */
package com.ZalnoRio.Socially;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.ZalnoRio.Socially.model.Conversation;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.messaging.PublishOptions;
import com.backendless.persistence.BackendlessDataQuery;
import com.backendless.services.messaging.MessageStatus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Date;
import java.util.List;

public class ChatTest extends AppTest {

    /** Opens the chat from the other user's profile, as the chat button there does. */
    private static Chat chatWith(String buddy) {
        // Set before the profile starts, so that screen and the chat it opens are for this buddy.
        shared.Data.friend = buddy;
        OtherProfile profile = start(OtherProfile.class);
        click(profile, R.id.btnChat);
        return next(profile, Chat.class);
    }

    private static List<String> messages(Chat chat) {
        // Reads the lbl2 text of each row in order, giving the visible message texts oldest first,
        // as the conversation test's expectations show.
        return rows((ListView) chat.findViewById(R.id.list), R.id.lbl2);
    }

    private static void send(Chat chat, String text) {
        type(chat, R.id.txt, text);
        click(chat, R.id.btnSend);
    }

    /** A message another device saves and publishes to the user's channel, as Chat's send does. */
    private static void publish(String from, String to, String rec, String text) {
        // Saving before publishing gives the object the objectId that the header below carries,
        // and stored() then counts it like a sent message.
        final Conversation saved = new Conversation(from, text, rec, new Date(), 1);
        call((AsyncCallback<Conversation> done) -> Backendless.Persistence.save(saved, done));
        final PublishOptions options = new PublishOptions();
        options.setPublisherId(from);
        // The publisher id and the rec and objectId headers are what a live message brings to the
        // chat; objectId ties it to the Conversation just saved.
        options.putHeader("rec", rec);
        options.putHeader("objectId", saved.getObjectId());
        // Published on the channel named by to, with the text as the body and no delivery options,
        // unlike the push-only publishes in NotificationsTest.
        call((AsyncCallback<MessageStatus> done) -> Backendless.Messaging.publish(to, text, options, null, done));
    }

    private static List<Conversation> stored() {
        // An unfiltered query, so the result holds messages of every sender and recipient saved
        // here, as the later count of 3 shows.
        BackendlessCollection<Conversation> all = call((AsyncCallback<BackendlessCollection<Conversation>> done) ->
                Backendless.Persistence.of(Conversation.class).find(new BackendlessDataQuery(), done));
        return all.getData();
    }

    @Test
    public void chatSendsAndShowsTheConversationBothWaysAndLiveMessages() throws Exception {
        // ann must exist before bob can chat with her; switchTo then makes bob the current user.
        signUp("ann", "secret1");
        switchTo("bob");
        Chat chat = chatWith("ann");
        assertEquals("ann", chat.getActionBar().getTitle());
        // With no stored messages yet, an empty conversation greets the user with this toast.
        assertEquals("Start the conversation with a new message", toast());

        // A message of spaces only is dropped before saving, so nothing reaches storage.
        send(chat, "  ");
        assertTrue(stored().isEmpty());
        send(chat, "hi :)");
        assertEquals(asList("hi :)"), messages(chat));
        View bubble = ((ListView) chat.findViewById(R.id.list)).getChildAt(0);
        // Own messages carry the doublecheck drawable on lbl3; in ann's view below, the same
        // message has no lbl3 at all.
        assertEquals(R.drawable.doublecheck, shadowOf(bubble.findViewById(R.id.lbl3).getBackground()).getCreatedFromResId());
        assertEquals(1, stored().size());
        // One send gives exactly one push. Its note is type 0 (chat, as NotificationsTest numbers
        // the types), from bob, and carries the saved message's objectId.
        assertEquals(1, deliverPushes());
        assertEquals(asList("0 bob " + stored().get(0).getObjectId() + " 0"), notes());

        // From ann on bob's channel with rec bob, so this one belongs in the open chat.
        publish("ann", "bob", "bob", "hello bob");
        // Same channel, but from carl with rec carl, so it must not show in bob's chat with ann.
        publish("carl", "bob", "carl", "not for bob");
        idleFor(1000);
        assertEquals(asList("hi :)", "hello bob"), messages(chat));
        // Idling three more seconds must not add a second copy of the live message.
        idleFor(3000);
        assertEquals(asList("hi :)", "hello bob"), messages(chat));
        click(((ListView) chat.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.v1));
        choose("Report message");
        // Reporting stores nothing new: the 3 objects are hi :), hello bob and the carl message,
        // saved by send or publish.
        assertEquals(3, stored().size());

        // Reopened as ann, the same two messages load from storage, in both directions.
        logIn("ann");
        Chat annChat = chatWith("bob");
        assertEquals(asList("hi :)", "hello bob"), messages(annChat));
        // Row 0 is bob's message, which ann received, so its bubble has no lbl3 check view.
        assertNull(((ListView) annChat.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.lbl3));
    }

    @Test
    public void twoQuickSendsEachGetTheirOwnCheckAndPush() throws Exception {
        signUp("ann", "secret1");
        switchTo("bob");
        Chat chat = chatWith("ann");
        type(chat, R.id.txt, "one");
        // Clicked directly so that the second send follows right behind the first; each send must
        // still get its own check and push.
        chat.findViewById(R.id.btnSend).performClick();
        send(chat, "two");

        ListView list = chat.findViewById(R.id.list);
        assertEquals(asList("one", "two"), messages(chat));
        for (int i = 0; i < 2; i++) {
            assertEquals(R.drawable.doublecheck, shadowOf(list.getChildAt(i).findViewById(R.id.lbl3).getBackground()).getCreatedFromResId());
        }
        // Each send starts one service whose android-content-text extra is its text, in send
        // order, so no push is lost or merged.
        for (String text : new String[]{"one", "two"}) {
            assertEquals(text, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("android-content-text"));
        }
    }

    @Test
    public void aMessageArrivingBeforeTheFirstSendIsSavedShows() throws Exception {
        signUp("ann", "secret1");
        switchTo("bob");
        Chat chat = chatWith("ann");
        // Published before bob has sent anything, so the live message reaches a chat with nothing
        // saved yet.
        publish("ann", "bob", "bob", "hello");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        send(chat, "hi");
        // The early live message must survive bob's first send and is listed after his own.
        assertEquals(asList("hi", "hello"), messages(chat));
    }

    @Test
    public void conversationIsBothDirectionsOldestFirstAndMessagesAreDeleted() throws Exception {
        signUp("ann", "secret1");
        switchTo("bob");
        Chat chat = chatWith("ann");
        send(chat, "one");
        // Saved directly rather than sent through the screen, so the reloaded chat must find ann's
        // reply in storage.
        final Conversation reply = new Conversation("ann", "two", "bob", new Date(), 1);
        call((AsyncCallback<Conversation> done) -> Backendless.Persistence.save(reply, done));
        // Same sender but another recipient, which the bob and ann conversation must leave out.
        final Conversation other = new Conversation("ann", "to carl", "carl", new Date(), 1);
        call((AsyncCallback<Conversation> done) -> Backendless.Persistence.save(other, done));
        send(chat, "three");

        // Reopening reloads from storage: both directions interleaved oldest first, with the carl
        // message absent.
        chat = chatWith("ann");
        ListView list = chat.findViewById(R.id.list);
        assertEquals(asList("one", "two", "three"), messages(chat));

        // Row 2 is "three"; deleting it asks for confirmation before anything is removed.
        click(list.getChildAt(2).findViewById(R.id.v1));
        choose("Delete message");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Message deleted successfully", toast());
        assertEquals(asList("one", "two"), messages(chat));
        // A freshly opened chat proves the delete reached storage, not just the adapter.
        assertEquals(asList("one", "two"), messages(chatWith("ann")));
    }

    @Test
    public void messageActionsForOwnAndReceivedMessages() throws Exception {
        // bob exists first so that ann can message him; his reply then puts ann's message in row 0
        // and his own in row 1.
        signUp("bob", "secret1");
        switchTo("ann");
        send(chatWith("bob"), "from ann");
        logIn("bob");
        Chat chat = chatWith("ann");
        send(chat, "from bob");
        ListView list = chat.findViewById(R.id.list);

        // Actions on an own message: copying, and a details dialog that names bob as the sender.
        click(list.getChildAt(1).findViewById(R.id.v1));
        choose("Copy text");
        assertEquals("Copied to clipboard", toast());
        click(list.getChildAt(1).findViewById(R.id.v1));
        choose("View details");
        assertEquals("Message Details", shadowOf((AlertDialog) dialog()).getTitle().toString());
        assertTrue(shadowOf((AlertDialog) dialog()).getMessage().toString().contains("From: bob"));

        // Actions on a received message: a second report is refused, and View profile sets the
        // static friend to the sender.
        click(list.getChildAt(0).findViewById(R.id.v1));
        choose("Report message");
        assertEquals("Thank you for your report. Our support team will look into the issue", toast());
        click(list.getChildAt(0).findViewById(R.id.v1));
        choose("Report message");
        assertEquals("You already reported this message, we're working on it", toast());
        click(list.getChildAt(0).findViewById(R.id.v1));
        choose("View profile");
        next(chat, OtherProfile.class);
        assertEquals("ann", shared.Data.friend);
    }

    @Test
    public void emojiPanelInsertsAndDeletesEmoji() throws Exception {
        signUp("ann", "secret1");
        switchTo("bob");
        Chat chat = chatWith("ann");
        View panel = chat.findViewById(R.id.emojicons);

        click(chat, R.id.face);
        assertEquals(View.VISIBLE, panel.getVisibility());
        type(chat, R.id.txt, "hi ");
        ((android.widget.EditText) chat.findViewById(R.id.txt)).setSelection(3);
        click(withText(panel, "\uD83D\uDE00"));
        assertEquals("hi \uD83D\uDE00", text(chat, R.id.txt));
        // The delete key removes both chars of the emoji at once, leaving "hi ".
        click(withText(panel, "\u232B"));
        assertEquals("hi ", text(chat, R.id.txt));

        // The first back only hides the open panel; the second one then finishes the screen.
        chat.onBackPressed();
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        chat.onBackPressed();
        idle();
        assertTrue(chat.isFinishing());

        Chat again = chatWith("ann");
        click(again, R.id.face);
        // Home in the action bar finishes the chat even while the panel is open.
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
        Chat third = chatWith("ann");
        click(third, R.id.face);
        // A third chat's panel still offers the emoji, so every new Chat gets a filled panel.
        assertNotNull(withText(third.findViewById(R.id.emojicons), "\uD83D\uDE00"));
    }

    @Test
    public void chatListHoldsEachBuddyOnceOpensAndDeletesConversations() throws Exception {
        signUp("carl", "secret1");
        switchTo("ann");
        // The Topics screen returned for bob is kept to open the chat list later.
        Topics topics = switchTo("bob");
        // Chatting with ann twice must still list her only once.
        chatWith("ann");
        chatWith("ann");
        chatWith("carl");
        click(topics, R.id.chat);
        ActRoom room = next(topics, ActRoom.class);
        ListView list = room.findViewById(R.id.list);
        assertEquals(asList("ann", "carl"), rows(list, R.id.name));

        tapRow(list, 1);
        Chat chat = next(room, Chat.class);
        assertEquals("carl", chat.getActionBar().getTitle());

        longTapRow(list, 0);
        choose("Delete conversation");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Conversation removed", toast());
        assertEquals(asList("carl"), rows(list, R.id.name));
        // After ann is removed, bob's stored buddies array holds one entry, carl.
        assertEquals(1, ((Object[]) user("bob").getProperty("buddies")).length);

        longTapRow(list, 0);
        choose("Delete conversation");
        press(DialogInterface.BUTTON_POSITIVE);
        // With carl removed too, chatting with ann again adds her back, so the array is at one
        // entry again.
        chatWith("ann");
        assertEquals(1, ((Object[]) user("bob").getProperty("buddies")).length);
    }
}
