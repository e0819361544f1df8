/*
 * Drives the Topics feed, its row action dialogs and the Comments discussion under Robolectric.
 * Users, topics and follows are set up through helpers on the shared base class. Results are read
 * back through rows, which gathers one view's text from each list row. Side effects are checked in
 * stored user records, toasts, the next started activity, notification lines and delivered push
 * counts. Several tests switch between two accounts so that one user acts on another user's topic.
 */
package com.ZalnoRio.Socially;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ZalnoRio.Socially.model.Posts;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class TopicsTest extends AppTest {

    @Test
    public void feedShowsTopicsNewestFirstWithTheirCountsAndRefreshes() throws Exception {
        // A user with no topics yet sees the empty-feed toast; topics added later appear only
        // after refresh.
        Topics topics = signUp("bob", "secret1");
        assertEquals("There are no topics at this time", toast());

        topicOf("ann", "first topic");
        topicOf("ann", "second topic");
        click(topics, R.id.refresh);
        ListView feed = topics.findViewById(R.id.postlist);
        // Newest first: "second topic" was created after "first topic", so it is row 0.
        assertEquals(asList("second topic", "first topic"), rows(feed, R.id.title));
        assertEquals(asList("ann", "ann"), rows(feed, R.id.user));
        assertEquals(asList("0 favorites", "0 favorites"), rows(feed, R.id.favorites));
        assertEquals(asList("0 comments", "0 comments"), rows(feed, R.id.coms));
        assertFalse(rows(feed, R.id.date).get(0).isEmpty());
        // The official badge stays hidden for an ordinary poster such as ann.
        assertEquals(View.GONE, feed.getChildAt(0).findViewById(R.id.official).getVisibility());
    }

    @Test
    public void theMainScreenResumesAndSavesItsListState() throws Exception {
        // setup runs create, start and resume; saveInstanceState then saves into an empty Bundle
        // and must not throw.
        ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
        main.saveInstanceState(new Bundle());
        assertEquals(View.GONE, main.get().findViewById(R.id.notes).getVisibility());
    }

    @Test
    public void feedHoldsTheNewestFiftyTopics() throws Exception {
        // 52 topics exceed the limit of fifty by two. The feed keeps "topic 52" down to "topic 3",
        // so "topic 1" and "topic 2" drop off.
        for (int i = 1; i <= 52; i++) {
            topicOf("ann", "topic " + i);
        }
        Topics topics = signUp("bob", "secret1");
        ListView feed = topics.findViewById(R.id.postlist);
        assertEquals(50, feed.getAdapter().getCount());
        assertEquals("topic 52", ((Posts) feed.getAdapter().getItem(0)).getPost());
        assertEquals("topic 3", ((Posts) feed.getAdapter().getItem(49)).getPost());
    }

    @Test
    public void startingATopicPutsItFirstAndPushesItToFollowers() throws Exception {
        signUp("bob", "secret1");
        switchTo("ann");
        // With this one follow in place, bob starting a topic must deliver exactly one push.
        follows("ann", "bob");
        Topics topics = logIn("bob");
        topicOf("carl", "older topic");
        click(topics, R.id.refresh);

        // Three spaces count as empty, so the text is trimmed before the empty check.
        startTopic(topics, "   ");
        assertEquals("You can't start an empty topic", toast());
        startTopic(topics, "my topic");
        assertEquals("Topic started successfully", toast());
        assertEquals(asList("my topic", "older topic"), rows((ListView) topics.findViewById(R.id.postlist), R.id.title));
        // bob's "posts" property holds one entry after one topic is started.
        assertEquals(1, ((Object[]) user("bob").getProperty("posts")).length);

        // myPosts index 0 is the topic just started, and its id appears in the note line.
        String id = shared.Data.myPosts.get(0).getObjectId();
        assertEquals(1, deliverPushes());
        // Each note line reads "<number> <user> <topic id> 0". The leading number is 4 for a new
        // topic, 1 for a favorite and 2 for a comment in these tests.
        assertEquals(asList("4 bob " + id + " 0"), notes());

        click(topics, R.id.pro);
        ActProfile profile = next(topics, ActProfile.class);
        // The profile's own list also shows the new topic first.
        assertEquals("my topic", rows((ListView) profile.findViewById(R.id.postList), R.id.title).get(0));
    }

    @Test
    public void searchMatchesTopicOrPosterInAnyCase() throws Exception {
        topicOf("ann", "cats are great");
        topicOf("carl", "channel news");
        topicOf("carl", "dogs rule");
        // Topics posted by "Socially" are the ones shown with the official badge.
        topicOf("Socially", "welcome to socially");
        Topics topics = signUp("bob", "secret1");
        ListView feed = topics.findViewById(R.id.postlist);

        click(topics, R.id.search);
        assertEquals(View.VISIBLE, topics.findViewById(R.id.searchBar).getVisibility());
        // Searching with an empty box shows a toast and runs no search.
        click(topics, R.id.searchButt);
        assertEquals("You can't search for nothing", toast());

        search(topics, "ANN");
        // "ANN" matches case-insensitively. It finds ann's topic by poster and "channel news" by
        // its text, which contains "ann". Newest first puts "channel news" above "cats are great".
        assertEquals(asList("channel news", "cats are great"), rows(feed, R.id.title));
        search(topics, "Official Topic");
        // This query returns only the topic posted by Socially, whose row shows the badge.
        assertEquals(asList("welcome to socially"), rows(feed, R.id.title));
        assertEquals(View.VISIBLE, feed.getChildAt(0).findViewById(R.id.official).getVisibility());
        search(topics, "it's");
        assertEquals("There are no topics/users that match your search", toast());
        // A search with no match restores all four topics, even though the previous search had
        // narrowed the list to one.
        assertEquals(4, rows(feed, R.id.title).size());
    }

    /**
     * The search button is clicked first each time to reopen the bar before typing.
     */
    private static void search(Topics topics, String text) {
        click(topics, R.id.search);
        type(topics, R.id.etSearch, text);
        click(topics, R.id.searchButt);
    }

    @Test
    public void topicActionsOnAnotherUsersTopic() throws Exception {
        // ann starts a topic, then switchTo("bob") so the remaining steps act on another user's
        // topic.
        startTopic(signUp("ann", "secret1"), "ann's topic");
        String id = shared.Data.myPosts.get(0).getObjectId();
        Topics topics = switchTo("bob");
        ListView feed = topics.findViewById(R.id.postlist);

        // tapRow opens the row's action dialog, and choose picks an item by its label.
        tapRow(feed, 0);
        choose("Add to favorites");
        assertEquals("Topic added to favorites", toast());
        assertEquals("1 favorites", rows(feed, R.id.favorites).get(0));
        assertEquals(1, deliverPushes());
        assertEquals(asList("1 bob " + id + " 0"), notes());
        tapRow(feed, 0);
        // A second favorite is refused: the count stays at 1 and bob's favorites array keeps one
        // entry.
        choose("Add to favorites");
        assertEquals("Topic is already in favorites", toast());
        assertEquals("1 favorites", rows(feed, R.id.favorites).get(0));
        assertEquals(1, ((Object[]) user("bob").getProperty("favorites")).length);

        tapRow(feed, 0);
        choose("Report topic");
        assertEquals("Thank you for your report. Our support team will look into the issue", toast());
        tapRow(feed, 0);
        // Reporting the same topic again gets the "already reported" toast instead of a second
        // report.
        choose("Report topic");
        assertEquals("Someone already reported this topic, we're working on it", toast());

        tapRow(feed, 0);
        choose("Share topic");
        // Sharing starts a chooser wrapping an intent whose text is "<poster> said: <topic>"
        // followed by the app link.
        Intent share = shadowOf(topics).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("ann said: ann's topic\nFrom Socially: https://links.example/app",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        tapRow(feed, 0);
        choose("View profile");
        next(topics, OtherProfile.class);
        assertEquals("ann", shared.Data.friend);
        tapRow(feed, 0);
        choose("Chat");
        // The chat topic joins the viewer and the poster with an underscore: bob viewing ann gives
        // "bob_ann".
        assertEquals("bob_ann", shadowOf(topics).getNextStartedActivity().getStringExtra("topic"));
        tapRow(feed, 0);
        choose("View discussion");
        assertEquals(Comments.class.getName(), shadowOf(topics).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void officialTopicsAreNotReportedAndOwnTopicsAreDeleted() throws Exception {
        topicOf("Socially", "welcome");
        Topics topics = signUp("bob", "secret1");
        ListView feed = topics.findViewById(R.id.postlist);
        tapRow(feed, 0);
        choose("Report topic");
        // Reporting an official topic shows an explanatory toast instead of filing a report.
        assertTrue(toast().startsWith("If there is something wrong with the official topics that we start"));

        startTopic(topics, "bob's topic");
        // Logging in again reloads the feed, so bob's new topic becomes row 0 above "welcome".
        topics = logIn("bob");
        feed = topics.findViewById(R.id.postlist);
        tapRow(feed, 0);
        // On one's own topic the dialog lists exactly these four items in this order, with Delete
        // where other users' topics offer report, favorites and chat.
        List<String> items = asList("View discussion", "View profile", "Share topic", "Delete topic");
        for (int i = 0; i < items.size(); i++) {
            assertEquals(items.get(i), ((android.app.AlertDialog) dialog()).getListView().getAdapter().getItem(i));
        }
        choose("Delete topic");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Topic deleted successfully", toast());
        assertEquals(asList("welcome"), rows(feed, R.id.title));
        // The refresh and the profile count of "0" show the deletion was stored, not only removed
        // from the list.
        click(topics, R.id.refresh);
        assertEquals(asList("welcome"), rows(feed, R.id.title));
        click(topics, R.id.pro);
        assertEquals("0", text(next(topics, ActProfile.class), R.id.postNum));
    }

    @Test
    public void discussionTakesCommentsNewestFirstAndDeletesOwn() throws Exception {
        Topics annTopics = signUp("ann", "secret1");
        startTopic(annTopics, "ann's topic");
        String id = shared.Data.myPosts.get(0).getObjectId();
        tapRow((ListView) annTopics.findViewById(R.id.postlist), 0);
        choose("View discussion");
        // ann comments first, so the discussion already holds one comment when bob opens it.
        comment(next(annTopics, Comments.class), "first!");

        Topics topics = switchTo("bob");
        tapRow((ListView) topics.findViewById(R.id.postlist), 0);
        choose("View discussion");
        Comments discussion = next(topics, Comments.class);
        ListView list = discussion.findViewById(R.id.list);
        assertEquals("ann's topic", text(discussion, R.id.tvPost));
        assertEquals("ann", text(discussion, R.id.name));
        assertEquals("1 comments", text(discussion, R.id.coms));

        comment(discussion, " ");
        assertEquals("You can't post an empty comment", toast());
        comment(discussion, "nice topic");
        assertEquals("Comment posted successfully", toast());
        // Newest first: bob's comment is row 0 and ann's is row 1.
        assertEquals(asList("nice topic", "first!"), rows(list, R.id.tvPost));
        assertEquals(asList("bob", "ann"), rows(list, R.id.tvName));
        assertEquals("2 comments", text(discussion, R.id.coms));
        assertEquals(1, deliverPushes());
        // Commenting on ann's topic delivers one push, with note number 2.
        assertEquals(asList("2 bob " + id + " 0"), notes());

        // Row 1 is ann's comment, which bob can report; row 0 is his own, which offers delete.
        tapRow(list, 1);
        choose("Report comment");
        assertEquals("Thank you for your report. Our support team will look into the issue", toast());
        tapRow(list, 1);
        choose("Report comment");
        assertEquals("Someone already reported this comment, we're working on it", toast());

        tapRow(list, 0);
        choose("Delete comment");
        // Deleting asks for confirmation, and the header count drops from 2 to 1.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Comment deleted successfully", toast());
        assertEquals(asList("first!"), rows(list, R.id.tvPost));
        assertEquals("1 comments", text(discussion, R.id.coms));

        // The topic picture opens the topic's action dialog from inside the discussion.
        click(discussion, R.id.pic);
        choose("Report topic");
        assertEquals("Thank you for your report. Our support team will look into the issue", toast());
        click(discussion, R.id.pic);
        choose("Add to favorites");
        assertEquals("Topic added to favorites", toast());

        click(topics, R.id.refresh);
        // After refresh, the feed row's comment count also reflects the deletion.
        assertEquals("1 comments", rows((ListView) topics.findViewById(R.id.postlist), R.id.coms).get(0));
    }

    /**
     * Types into the comment box and presses post; a blank text is used to reach the empty-comment
     * toast.
     */
    static void comment(Comments discussion, String text) {
        type(discussion, R.id.txt, text);
        click(discussion, R.id.btnPost);
    }
}
