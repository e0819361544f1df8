/*
 * Covers the account flows end to end: signing up, refused sign-ups, logging in by hand and from a
 * stored login, a user without a profile photo, password reset, and logging out. Each test signs a
 * user up or registers one directly, then clears the in-memory state with newDevice to act like a
 * restart.
 */
package com.ZalnoRio.Socially;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import com.ZalnoRio.Socially.model.Posts;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

public class AccountTest extends AppTest {

    @Test
    public void signUpCreatesTheAccountAndLeadsToTopics() throws Exception {
        // The helper fills the form, taps sign up, and waits until the login screen opens the
        // topic feed.
        Topics topics = signUp("ann", "secret1");

        assertEquals("ann", shared.Data.userID);
        assertEquals("ann", shared.Data.user.getProperty("username"));
        // The password is kept in the "pass" property, and no "password" property is readable on
        // the user.
        assertEquals("secret1", shared.Data.user.getProperty("pass"));
        assertNull(shared.Data.user.getProperty("password"));
        assertEquals(0, ((Object[]) shared.Data.user.getProperty("following")).length);
        assertNotNull("profile photo loaded", shared.Data.img);
        assertTrue(prefs().getBoolean("account", false));
        assertEquals("ann", prefs().getString("username", null));
        // Only the flag and the username are stored on the device, never the password.
        assertNull(prefs().getString("password", null));
        assertFalse(topics.isFinishing());
    }

    @Test
    public void signUpRefusesAnEmptyFieldAndATakenName() throws Exception {
        signUp("ann", "secret1");
        // The restart clears memory but keeps preferences, so the "account" flag is turned off to
        // stop ActSignup from handing on at once.
        newDevice();
        prefs().edit().putBoolean("account", false).commit();

        ActSignup signup = start(ActSignup.class);
        type(signup, R.id.etName, "bob");
        // The email field is left empty here, so the form check refuses it before any server call.
        type(signup, R.id.etPassword, "secret1");
        click(signup, R.id.btnSignup);
        assertEquals("Please fill in all the fields", toast());

        // Now every field is filled, but "ann" already exists, so the register call fails.
        type(signup, R.id.etName, "ann");
        type(signup, R.id.etEmail, "other@example.com");
        click(signup, R.id.btnSignup);
        assertEquals("User already exists", toast());
        assertEquals(View.VISIBLE, signup.findViewById(R.id.btnSignup).getVisibility());
        // After the failure no new screen has been started, so the user stays on the sign-up form.
        assertNull(shadowOf(signup).getNextStartedActivity());
    }

    @Test
    public void logInTakesOnlyTheRightPasswordAndBackReturnsToSignup() throws Exception {
        signUp("ann", "secret1");
        newDevice();
        prefs().edit().putBoolean("account", false).commit();

        ActSignup signup = start(ActSignup.class);
        click(signup, R.id.tvLogin);
        ActLogin login = next(signup, ActLogin.class);
        type(login, R.id.etName, "ann");
        // A wrong password must not mark the device as logged in, and the login button must be
        // shown again.
        type(login, R.id.etPassword, "wrong1");
        click(login, R.id.btnLogin);
        assertEquals("Invalid login or password", toast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        assertFalse(prefs().getBoolean("account", true));

        type(login, R.id.etPassword, "secret1");
        click(login, R.id.btnLogin);
        // The button stays hidden while the correct login runs.
        assertEquals(View.GONE, login.findViewById(R.id.btnLogin).getVisibility());
        awaitTopics(login);
        assertEquals("ann", shared.Data.userID);
        assertNotNull(shared.Data.img);
        assertNull(prefs().getString("password", null));

        // With the flag off, ActLogin shows its form. Back then finishes it and opens ActSignup.
        prefs().edit().putBoolean("account", false).commit();
        ActLogin again = start(ActLogin.class);
        again.onBackPressed();
        idle();
        assertTrue(again.isFinishing());
        next(again, ActSignup.class);
    }

    @Test
    public void storedAccountLogsInByItselfFromTheLauncher() throws Exception {
        signUp("ann", "secret1");
        newDevice();
        // The intro is skipped, and the stored "account" flag from the sign-up still holds. That
        // makes ActSignup hand on at once, and ActLogin logs in without a tap, with its button
        // hidden.
        prefs().edit().putBoolean("firstTimeUser", false).commit();

        Intro intro = start(Intro.class);
        ActSignup signup = next(intro, ActSignup.class);
        ActLogin login = next(signup, ActLogin.class);
        assertEquals(View.GONE, login.findViewById(R.id.btnLogin).getVisibility());
        awaitTopics(login);
        assertEquals("ann", shared.Data.userID);
    }

    @Test
    public void aUserWithoutAProfilePhotoLogsInByHandAndByItself() throws Exception {
        ActSignup signup = start(ActSignup.class);
        // Registered directly instead of through the form, so no profile photo is uploaded for
        // this user.
        final BackendlessUser user = new BackendlessUser();
        user.setProperty("username", "dan");
        user.setPassword("secret1");
        for (String relation : new String[]{"favorites", "posts", "buddies", "following"}) {
            user.setProperty(relation, new ArrayList<Posts>());
        }
        call((AsyncCallback<BackendlessUser> done) -> Backendless.UserService.register(user, done));
        click(signup, R.id.tvLogin);
        ActLogin login = next(signup, ActLogin.class);
        type(login, R.id.etName, "dan");
        type(login, R.id.etPassword, "secret1");
        click(login, R.id.btnLogin);
        awaitTopics(login);
        // A missing photo must not block the login, and leaves the image empty.
        assertNull(shared.Data.img);

        // The hand login stored the preferences, so after the restart ActLogin logs in by itself.
        newDevice();
        awaitTopics(start(ActLogin.class));
        assertEquals("dan", shared.Data.userID);
    }

    @Test
    public void resetPasswordAnswersEachCase() throws Exception {
        signUp("ann", "secret1");
        prefs().edit().putBoolean("account", false).commit();
        ActLogin login = start(ActLogin.class);

        // Each tap hits one case in turn: no username, a known username, and an unknown one.
        click(login, R.id.tvReset);
        assertEquals("Please enter your username first", toast());
        type(login, R.id.etName, "ann");
        click(login, R.id.tvReset);
        assertEquals("Please check your email for further instructions", toast());
        type(login, R.id.etName, "nobody");
        click(login, R.id.tvReset);
        assertEquals("User not found", toast());
    }

    @Test
    public void logOutAfterConfirmingClearsTheStoredLogin() throws Exception {
        Topics topics = signUp("ann", "secret1");
        click(topics, R.id.pro);
        ActProfile profile = next(topics, ActProfile.class);
        click(profile, R.id.settings);
        click(profile, R.id.logout);
        // Confirms the dialog. Logging out clears the flag and the username and returns to the
        // login screen.
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("You have logged out", toast());
        assertFalse(prefs().getBoolean("account", true));
        assertNull(prefs().getString("username", null));
        assertNull(prefs().getString("password", null));
        next(profile, ActLogin.class);

        // Logging in again and opening a second profile screen checks that the favourites button
        // and a pause leave the screen running.
        Topics again = logIn("ann");
        click(again, R.id.pro);
        ActivityController<ActProfile> second = Robolectric.buildActivity(ActProfile.class, shadowOf(again).getNextStartedActivity()).setup();
        click(second.get(), R.id.favButt);
        second.pause();
        assertFalse(second.get().isFinishing());
    }
}
