/*
 * Exercises the Settings screen under Robolectric. Each test signs a user up, opens Settings, then
 * flips switches or answers dialogs. It then checks the stored preferences, the toast text, the
 * alarm schedule or the image caches. A switch's state is checked twice: once in preferences and
 * once on a newly started Settings activity, which confirms the screen reads its checked state
 * back from storage. Alarms are read through Robolectric's shadow of the system AlarmManager, so a
 * test can inspect and fire what the app scheduled without real time passing.
 */
package com.ZalnoRio.Socially;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class SettingsTest extends AppTest {

    /**
     * The shadow lets a test read the next scheduled alarm and send its PendingIntent directly.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The generic findViewById infers Switch from the return type. A non-Switch view fails with
     * ClassCastException here, and a missing id returns null, which fails at the caller's
     * isChecked.
     */
    private static Switch switchOf(Settings settings, int id) {
        return settings.findViewById(id);
    }

    @Test
    public void eachSwitchIsStoredAndReadBack() throws Exception {
        signUp("bob", "secret1");
        // ids and keys are parallel arrays: ids[i] is a switch and keys[i] is its preference key,
        // so i=0 pairs R.id.autoClear with "clear".
        int[] ids = {R.id.autoClear, R.id.chat, R.id.favorites, R.id.comments, R.id.followers, R.id.posts};
        String[] keys = {"clear", "chatN", "favN", "comN", "newN", "postsN"};
        for (int i = 0; i < ids.length; i++) {
            // The first click turns the switch off, so every switch must start checked after
            // sign-up. The default of true means the assertion passes only if false was actually
            // written.
            click(start(Settings.class), ids[i]);
            assertFalse(keys[i], prefs().getBoolean(keys[i], true));
            // A new activity is started so the unchecked state must come from storage, not from
            // the old widget.
            Settings settings = start(Settings.class);
            assertFalse(switchOf(settings, ids[i]).isChecked());
            click(settings, ids[i]);
            // The default is false here, so this fails unless the second click wrote true.
            assertTrue(prefs().getBoolean(keys[i], false));
            assertTrue(switchOf(start(Settings.class), ids[i]).isChecked());
        }
    }

    @Test
    public void autoLoginOffDisablesNotificationSwitchesAndTheNextStartAsksToSignIn() throws Exception {
        signUp("bob", "secret1");
        Settings settings = start(Settings.class);
        click(settings, R.id.autoLogin);
        // The negative button cancels: the switch stays checked and "account" stays true.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(switchOf(settings, R.id.autoLogin).isChecked());
        assertTrue(prefs().getBoolean("account", false));

        click(settings, R.id.autoLogin);
        // The positive button confirms: the flag is written false, and a restarted screen shows
        // the notification switches disabled.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Auto-login turned off", toast());
        assertFalse(prefs().getBoolean("account", true));
        settings = start(Settings.class);
        assertFalse(switchOf(settings, R.id.autoLogin).isChecked());
        for (int id : new int[]{R.id.chat, R.id.favorites, R.id.comments, R.id.followers, R.id.posts}) {
            assertFalse(switchOf(settings, id).isEnabled());
        }

        // With auto-login off, ActSignup starts no further activity and keeps its sign-up button
        // visible.
        ActSignup signup = start(ActSignup.class);
        assertNull(shadowOf(signup).getNextStartedActivity());
        assertEquals(View.VISIBLE, signup.findViewById(R.id.btnSignup).getVisibility());
    }

    @Test
    public void autoClearOffCancelsTheDailyAlarm() throws Exception {
        signUp("bob", "secret1");
        // Sign-up alone leaves an alarm scheduled; turning auto-clear off must leave none.
        assertNotNull(alarms().getNextScheduledAlarm());
        click(start(Settings.class), R.id.autoClear);
        assertEquals("Auto-clear cache turned off", toast());
        assertNull(alarms().getNextScheduledAlarm());
    }

    /** Enters the text in the last dialog's box and presses its positive button. */
    private static void answer(String text) {
        ((EditText) shadowOf((AlertDialog) dialog()).getView()).setText(text);
        // answer always targets the latest dialog, so each call types into whichever box the
        // previous step left open.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheNextLoginTakesTheNewOne() throws Exception {
        signUp("bob", "secret1");
        Settings settings = start(Settings.class);
        click(settings, R.id.change);
        // A wrong old password only shows a toast; the next answer still goes to a dialog that
        // takes the old password.
        answer("wrong1");
        assertEquals("Incorrect password", toast());
        answer("secret1");
        // "12345" has five characters, one under the six-character minimum named in the toast.
        answer("12345");
        assertEquals("Please enter a password with at least 6 characters", toast());
        answer("secret2");
        // This extra positive press confirms a further dialog after the new password is accepted.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Password successfully changed", toast());
        assertNull(prefs().getString("password", null));
        // The login screen on a fresh device is expected to reach the topics feed without typing
        // credentials.
        newDevice();
        awaitTopics(start(ActLogin.class));

        newDevice();
        // Writing "account" false forces the manual form: "secret1" is now refused and "secret2"
        // accepted.
        prefs().edit().putBoolean("account", false).commit();
        ActLogin login = start(ActLogin.class);
        type(login, R.id.etName, "bob");
        type(login, R.id.etPassword, "secret1");
        click(login, R.id.btnLogin);
        assertEquals("Invalid login or password", toast());
        type(login, R.id.etPassword, "secret2");
        click(login, R.id.btnLogin);
        awaitTopics(login);

        // A second change that uses "secret2" as the old password shows the stored credential
        // really moved.
        click(start(Settings.class), R.id.change);
        answer("secret2");
        answer("secret3");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Password successfully changed", toast());
    }

    @Test
    public void clearCacheEmptiesTheImageCaches() throws Exception {
        signUp("bob", "secret1");
        Settings settings = start(Settings.class);
        // A 4x4 bitmap under the key "photo" gives the clear button something to remove.
        ImageLoader.getInstance().getMemoryCache().put("photo", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        click(settings, R.id.clear);
        assertEquals("Image cache cleared", toast());
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
    }

    @Test
    public void topicsSetsADailyAlarmWhoseReceiverClearsTheImageCaches() throws Exception {
        signUp("ann", "secret1");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm repeats every AlarmManager.INTERVAL_DAY, that is 86,400,000 ms.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        ImageLoader loader = ImageLoader.getInstance();
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        loader.getMemoryCache().put("photo", image);
        loader.getDiskCache().save("https://example.com/photo.png", image);
        assertTrue(loader.getDiskCache().get("https://example.com/photo.png").exists());

        // Sending the PendingIntent delivers its broadcast; idle then lets the main looper run the
        // receiver before the caches are checked.
        alarm.operation.send();
        idle();

        assertTrue(loader.getMemoryCache().keys().isEmpty());
        // Either outcome counts as cleared: no file returned, or a file that no longer exists.
        assertTrue(loader.getDiskCache().get("https://example.com/photo.png") == null
                || !loader.getDiskCache().get("https://example.com/photo.png").exists());
    }
}
