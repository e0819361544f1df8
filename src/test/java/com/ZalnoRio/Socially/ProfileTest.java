/*
 * Robolectric tests of the profile screens: the user's own profile with its counts, topic list and
 * new-topic dialog, and a photo change that picks, crops and uploads an image. They also cover
 * another user's profile with follow and unfollow, and the favorites, following and followers
 * lists. Each test builds users and relations through AppTest helpers, opens screens by clicks and
 * next, and checks both what is shown and what was stored for the user. MediaStoreReadingFiles
 * replaces MediaStore's bitmap lookup for the photo test only, so the picked file's real pixels
 * reach the cropper.
 */
package com.ZalnoRio.Socially;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProfileTest extends AppTest {

    /**
     * The address of bob's uploaded photo; the photo test checks the image cache for stale entries
     * under it and loads it back to see what is served.
     */
    private static final String BOB_PHOTO = "https://api.backendless.com/YOUR-APP-ID/v1/files/profile_pictures/bob_profile_photo.png";

    /** ann has a topic; bob follows ann, ann follows bob, and bob is logged in. */
    private static Topics annAndBob() throws InterruptedException {
        // signUp returns the Topics screen, on which ann's topic is started before bob arrives.
        startTopic(signUp("ann", "secret1"), "ann's topic");
        switchTo("bob");
        follows("bob", "ann");
        follows("ann", "bob");
        return logIn("bob");
    }

    @Test
    public void myProfileShowsCountsAndOwnTopicsAndStartsCopiesAndDeletesTopics() throws Exception {
        // bob favorites ann's topic and starts two of his own, so the counts read 2 posts and 1
        // favorite; the mutual follows give 1 following and 1 follower.
        Topics topics = annAndBob();
        tapRow((ListView) topics.findViewById(R.id.postlist), 0);
        choose("Add to favorites");
        startTopic(topics, "older");
        startTopic(topics, "\"newer\"");
        click(topics, R.id.pro);
        ActProfile profile = next(topics, ActProfile.class);
        ListView list = profile.findViewById(R.id.postList);

        assertEquals("bob", text(profile, R.id.name));
        assertEquals(asList("2", "1", "1", "1"), asList(text(profile, R.id.postNum), text(profile, R.id.favNum),
                text(profile, R.id.followingNum), text(profile, R.id.followerNum)));
        // Own topics are listed newest first, with the quotes in the title kept as typed.
        assertEquals(asList("\"newer\"", "older"), rows(list, R.id.title));

        click(profile, R.id.newPost);
        Dialog dialog = dialog();
        // Posting with empty content is refused with a toast, and the same dialog is then used for
        // the second try.
        click(dialog.findViewById(R.id.post));
        assertEquals("Can't start an empty topic", toast());
        ((EditText) dialog.findViewById(R.id.content)).setText("from the dialog");
        click(dialog.findViewById(R.id.post));
        assertEquals("Topic started successfully", toast());
        assertEquals("3", text(profile, R.id.postNum));
        assertEquals(asList("from the dialog", "\"newer\"", "older"), rows(list, R.id.title));

        // Row 1 is "newer"; the clipboard gets its title with the quotes.
        tapRow(list, 1);
        choose("Copy text");
        assertEquals("Copied to clipboard", toast());
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("\"newer\"", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Row 2 is "older"; deleting it drops the count from 3 to 2.
        tapRow(list, 2);
        choose("Delete topic");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Topic deleted successfully", toast());
        assertEquals("2", text(profile, R.id.postNum));
        assertEquals(asList("from the dialog", "\"newer\""), rows(list, R.id.title));

        tapRow(list, 0);
        choose("View discussion");
        assertEquals("from the dialog", text(next(profile, Comments.class), R.id.tvPost));
        // Each inner array holds one button id, paired by index with the screen that button should
        // start.
        int[][] buttons = {{R.id.about}, {R.id.Set}, {R.id.favButt}, {R.id.followingButt}, {R.id.followerButt}};
        Class<?>[] screens = {ActAbout.class, Settings.class, ActLikes.class, Following.class, Followers.class};
        for (int i = 0; i < screens.length; i++) {
            click(profile, buttons[i][0]);
            // Only the started intent's class is checked, so the screens are never created.
            assertEquals(screens[i].getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Robolectric answers MediaStore's getBitmap with a blank image; this reads the file, as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaStoreReadingFiles {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // try-with-resources closes the stream; decodeStream gives null for data it cannot
            // decode.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    @Config(shadows = MediaStoreReadingFiles.class)
    public void changedPhotoIsCroppedCircledUploadedAndServed() throws Exception {
        Topics topics = signUp("bob", "secret1");
        startTopic(topics, "a topic");
        ImageLoader loader = ImageLoader.getInstance();
        // Waits until the feed's images are in the memory cache, so the later check for keys under
        // the photo address runs on a cache that has entries.
        waitFor(() -> !loader.getMemoryCache().keys().isEmpty());
        click(topics, R.id.pro);
        ActProfile profile = next(topics, ActProfile.class);

        click(profile, R.id.ivProfile);
        ShadowActivity shadow = shadowOf(profile);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A 300x200 solid red PNG written to the cache dir is returned as the picked image.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Feeding the pick result back makes the profile start the cropper with CropImage's
        // request code.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();

        ShadowActivity.IntentForResult cropping = shadow.getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, cropping.requestCode);
        // The cropper is built from the profile's own intent and Crop is clicked; its result is
        // then handed back to the profile.
        CropImageActivity cropper = org.robolectric.Robolectric.buildActivity(CropImageActivity.class, cropping.intent).setup().get();
        click(withText(cropper.getWindow().getDecorView(), "Crop"));
        shadow.receiveResult(cropping.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();

        assertEquals("Profile photo changed", toast());
        // The crop comes out as a 512x512 circle: corner (0,0) lies outside it and is transparent,
        // while the centre (256,256) stays red.
        assertEquals(512, shared.Data.img.getWidth());
        assertEquals(512, shared.Data.img.getHeight());
        assertEquals(0, Color.alpha(shared.Data.img.getPixel(0, 0)));
        assertEquals(Color.RED, shared.Data.img.getPixel(256, 256));
        // No cached entry for bob's photo may remain, so the next load fetches the new upload.
        for (String key : loader.getMemoryCache().keys()) {
            assertTrue(key, !key.startsWith(BOB_PHOTO));
        }
        // Loading the address again yields the uploaded circle, transparent at the corner and red
        // at the centre.
        Bitmap served = loader.loadImageSync(BOB_PHOTO);
        assertEquals(0, Color.alpha(served.getPixel(0, 0)));
        assertEquals(Color.RED, served.getPixel(served.getWidth() / 2, served.getHeight() / 2));
    }

    @Test
    public void otherProfileShowsTopicsAndCountsAndFollowsAndUnfollows() throws Exception {
        Topics annTopics = signUp("ann", "secret1");
        startTopic(annTopics, "ann's first");
        startTopic(annTopics, "ann's second");
        // Read while ann is still the current user, because the follow note later must carry her
        // objectId.
        String annId = shared.Data.user.getObjectId();
        Topics topics = switchTo("bob");
        tapRow((ListView) topics.findViewById(R.id.postlist), 0);
        choose("View profile");
        OtherProfile other = next(topics, OtherProfile.class);
        ListView list = other.findViewById(R.id.postList);

        assertEquals("ann", text(other, R.id.name));
        assertEquals(asList("ann's second", "ann's first"), rows(list, R.id.title));
        // The order here is posts, followers, following.
        assertEquals(asList("2", "0", "0"), asList(text(other, R.id.postNum), text(other, R.id.followerNum), text(other, R.id.followingNum)));
        Button follow = other.findViewById(R.id.follow);
        assertEquals("Follow", follow.getText().toString());

        click(follow);
        // Following asks for confirmation first.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("You are now following ann", toast());
        assertEquals("1", text(other, R.id.followerNum));
        assertEquals("Unfollow", follow.getText().toString());
        assertEquals(1, deliverPushes());
        // A follow is type 3, and its note carries ann's user objectId rather than a topic's.
        assertEquals(asList("3 bob " + annId + " 0"), notes());
        // A fresh screen reads the count from storage, which shows the follow was saved.
        OtherProfile again = start(OtherProfile.class);
        assertEquals("1", text(again, R.id.followerNum));

        click(follow);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("You are no longer following ann", toast());
        assertEquals("0", text(other, R.id.followerNum));
        assertEquals("Follow", follow.getText().toString());
        assertEquals("0", text(start(OtherProfile.class), R.id.followerNum));

        tapRow(list, 0);
        choose("Add to favorites");
        assertEquals("Topic added to favorites", toast());
        assertEquals("1 favorites", rows(list, R.id.favorites).get(0));
        tapRow(list, 0);
        choose("Report topic");
        assertEquals("Thank you for your report. Our support team will look into the issue", toast());
        tapRow(list, 0);
        choose("View discussion");
        assertEquals("ann's second", text(next(other, Comments.class), R.id.tvPost));
        click(other, R.id.btnChat);
        // The chat button passes a topic made of the current user and then the buddy, joined by an
        // underscore.
        assertEquals("bob_ann", shadowOf(other).getNextStartedActivity().getStringExtra("topic"));
    }

    @Test
    public void ownTopicIsNotAddedToFavoritesFromTheProfileScreen() throws Exception {
        startTopic(signUp("bob", "secret1"), "bob's topic");
        // Pointing the friend at bob himself opens his own profile through OtherProfile.
        shared.Data.friend = "bob";
        OtherProfile own = start(OtherProfile.class);
        tapRow((ListView) own.findViewById(R.id.postList), 0);
        choose("Add to favorites");
        assertEquals("You can't favorite your own topics", toast());
        assertEquals(0, shared.Data.favs.size());
    }

    @Test
    public void favoritesListTopicsAndRemovingOneLowersItsCount() throws Exception {
        Topics topics = annAndBob();
        tapRow((ListView) topics.findViewById(R.id.postlist), 0);
        choose("Add to favorites");
        click(topics, R.id.pro);
        ActProfile profile = next(topics, ActProfile.class);
        click(profile, R.id.favButt);
        ActLikes likes = next(profile, ActLikes.class);
        ListView list = likes.findViewById(R.id.list);
        assertEquals(asList("ann's topic"), rows(list, R.id.title));
        assertEquals(asList("ann"), rows(list, R.id.user));
        assertEquals(asList("1 favorites"), rows(list, R.id.favorites));

        tapRow(list, 0);
        choose("View profile");
        next(likes, OtherProfile.class);
        tapRow(list, 0);
        choose("Chat");
        assertEquals("bob_ann", shadowOf(likes).getNextStartedActivity().getStringExtra("topic"));
        tapRow(list, 0);
        choose("View discussion");
        assertEquals("ann's topic", text(next(likes, Comments.class), R.id.tvPost));

        tapRow(list, 0);
        choose("Remove from favorites");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Topic removed from favorites", toast());
        assertEquals(0, list.getAdapter().getCount());
        // The removal reaches bob's stored favorites, and after a refresh the topic's count in the
        // feed is back to 0.
        assertEquals(0, ((Object[]) user("bob").getProperty("favorites")).length);
        click(topics, R.id.refresh);
        assertEquals("0 favorites", rows((ListView) topics.findViewById(R.id.postlist), R.id.favorites).get(0));
    }

    @Test
    public void followingListsUsersByNameAndUnfollows() throws Exception {
        signUp("carl", "secret1");
        switchTo("ann");
        switchTo("bob");
        // bob follows carl before ann, yet the list shows ann first, sorted by name.
        follows("bob", "carl", "ann");
        Topics topics = logIn("bob");
        click(topics, R.id.pro);
        ActProfile profile = next(topics, ActProfile.class);
        click(profile, R.id.followingButt);
        Following following = next(profile, Following.class);
        ListView list = following.findViewById(R.id.list);
        assertEquals(asList("ann", "carl"), rows(list, R.id.name));

        tapRow(list, 0);
        choose("View profile");
        next(following, OtherProfile.class);
        assertEquals("ann", shared.Data.friend);
        tapRow(list, 1);
        choose("Chat");
        next(following, Chat.class);

        tapRow(list, 0);
        choose("Unfollow");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("You are no longer following ann", toast());
        assertEquals(asList("carl"), rows(list, R.id.name));
        // After ann is unfollowed, bob's stored following array keeps only carl.
        com.backendless.BackendlessUser[] stored = (com.backendless.BackendlessUser[]) user("bob").getProperty("following");
        assertEquals(1, stored.length);
        assertEquals("carl", stored[0].getProperty("username"));
    }

    @Test
    public void followersListsUsersByName() throws Exception {
        signUp("bob", "secret1");
        switchTo("carl");
        switchTo("ann");
        // carl follows bob before ann does, and the list still sorts them by name.
        follows("carl", "bob");
        follows("ann", "bob");
        Topics topics = logIn("bob");
        click(topics, R.id.pro);
        ActProfile profile = next(topics, ActProfile.class);
        assertEquals("2", text(profile, R.id.followerNum));
        click(profile, R.id.followerButt);
        Followers followers = next(profile, Followers.class);
        ListView list = followers.findViewById(R.id.list);
        assertEquals(asList("ann", "carl"), rows(list, R.id.name));

        tapRow(list, 1);
        choose("View profile");
        next(followers, OtherProfile.class);
        assertEquals("carl", shared.Data.friend);
        tapRow(list, 0);
        choose("Chat");
        assertNotNull(next(followers, Chat.class));
    }
}
