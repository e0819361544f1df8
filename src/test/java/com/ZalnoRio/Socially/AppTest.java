package com.ZalnoRio.Socially;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ZalnoRio.Socially.model.Posts;
import com.ZalnoRio.Socially.utils.Coms;
import com.ZalnoRio.Socially.utils.DBAdapter;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Drives the app's screens as a user would, on one in-process Backendless stand-in whose state,
 * like the app's shared state, starts empty for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetState() throws Exception {
        for (String name : new String[]{"com.backendless.Store", "com.backendless.MessagingService"}) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof Map) {
                        ((Map<?, ?>) value).clear();
                    } else if (value instanceof Collection) {
                        ((Collection<?>) value).clear();
                    }
                }
            }
        }
        String files = System.getProperty("backendless.stub.files");
        if (files != null) {
            delete(new File(files));
        }
        newDevice();
    }

    /** Forgets what the app held in memory, as a fresh start of the app would. */
    static void newDevice() {
        shared.Data.user = null;
        shared.Data.img = null;
        shared.Data.pic = null;
        shared.Data.userID = null;
        shared.Data.friend = null;
        shared.Data.favs = null;
        shared.Data.myPosts = null;
        shared.Data.buddies = null;
        shared.Data.following = null;
        shared.Data.followers = null;
        Coms.postObject = null;
        Coms.comments = null;
        Coms.objectId = null;
        Coms.name = null;
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
                child.delete();
            }
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets polls and timers due within the given time run. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main thread until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen the given one started last, as the system would. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        try {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Activity activity = next(from);
        assertTrue("opened " + activity.getClass().getSimpleName(), type.isInstance(activity));
        return (T) activity;
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    static void click(View view) {
        assertTrue("not enabled", view.isEnabled());
        view.performClick();
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the last toast, custom or plain. */
    static String toast() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        View view = ShadowToast.getLatestToast().getView();
        return view != null ? ((TextView) view.findViewById(R.id.text)).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses an item of the last list dialog. */
    static void choose(String item) {
        AlertDialog dialog = (AlertDialog) dialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Presses a button of the last alert dialog. */
    static void press(int button) {
        click(((AlertDialog) dialog()).getButton(button));
    }

    /** Lays the list out and taps the row at the position. */
    static View tapRow(ListView list, int position) {
        layout(list);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        idle();
        return row;
    }

    static void longTapRow(ListView list, int position) {
        layout(list);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        idle();
    }

    static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 5000);
    }

    /** The texts the list's rows show under the given view id, top to bottom. */
    static List<String> rows(ListView list, int id) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The first shown view with this text under the root. */
    static View withText(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Signs a new user up from the sign-up screen, which hands on to the login screen; that logs
     * in by itself and opens the topic feed once the profile photo is loaded.
     */
    static Topics signUp(String name, String password) throws InterruptedException {
        ActSignup signup = start(ActSignup.class);
        type(signup, R.id.etName, name);
        type(signup, R.id.etEmail, name + "@example.com");
        type(signup, R.id.etPassword, password);
        click(signup, R.id.btnSignup);
        ActLogin login = next(signup, ActLogin.class);
        return awaitTopics(login);
    }

    static Topics awaitTopics(final ActLogin login) throws InterruptedException {
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, Topics.class);
    }

    /** Runs a call of the service as another device would, and gives its answer. */
    @SuppressWarnings("unchecked")
    static <T> T call(Consumer<AsyncCallback<T>> call) {
        final Object[] answer = new Object[1];
        call.accept(new AsyncCallback<T>() {
            @Override
            public void handleResponse(T response) {
                answer[0] = response;
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                throw new AssertionError(fault.getMessage());
            }
        });
        idle();
        return (T) answer[0];
    }

    /** A topic another device starts. */
    static Posts topicOf(String poster, String text) {
        final Posts post = new Posts(poster, text, new Date(), 0);
        post.setComment(new com.ZalnoRio.Socially.model.Comments[0]);
        call((AsyncCallback<Posts> done) -> Backendless.Persistence.save(post, done));
        return post;
    }

    static BackendlessUser user(String name) {
        final BackendlessDataQuery query = new BackendlessDataQuery();
        query.setWhereClause("username = '" + name + "'");
        BackendlessCollection<BackendlessUser> found = call(
                (AsyncCallback<BackendlessCollection<BackendlessUser>> done) -> Backendless.Persistence.of(BackendlessUser.class).find(query, done));
        return found.getData().get(0);
    }

    /** The follower follows the other users, from the follower's own device. */
    static void follows(String follower, String... followed) {
        final BackendlessUser user = user(follower);
        BackendlessUser[] following = new BackendlessUser[followed.length];
        for (int i = 0; i < followed.length; i++) {
            following[i] = user(followed[i]);
        }
        user.setProperty("following", following);
        call((AsyncCallback<BackendlessUser> done) -> Backendless.UserService.update(user, done));
    }

    /** Runs PushService for each push the receiver handed on, as the system would; gives their number. */
    static int deliverPushes() {
        idle();
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
            Robolectric.buildService(PushService.class, intent).create().startCommand(0, ++count).destroy();
        }
        idle();
        return count;
    }

    /** The stored notes, oldest first, as "type username objectId read". */
    static List<String> notes() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        List<String> notes = new ArrayList<>();
        try (Cursor cursor = db.getAllRows()) {
            while (cursor.moveToNext()) {
                notes.add(cursor.getInt(1) + " " + cursor.getString(3) + " " + cursor.getString(2) + " " + cursor.getInt(4));
            }
        }
        db.close();
        return notes;
    }

    /** Logs a known user in by itself, as a stored login does at the app's start. */
    static Topics logIn(String name) throws InterruptedException {
        newDevice();
        call((AsyncCallback<BackendlessUser> done) -> Backendless.UserService.login(name, "secret1", done, true));
        prefs().edit().putBoolean("account", true).putString("username", name).commit();
        return awaitTopics(start(ActLogin.class));
    }

    static void startTopic(Topics topics, String text) {
        type(topics, R.id.postText, text);
        click(topics, R.id.btnPost);
    }

    /** Logs out in memory and signs the next user up, as on a second device. */
    static Topics switchTo(String name) throws InterruptedException {
        prefs().edit().putBoolean("account", false).commit();
        newDevice();
        return signUp(name, "secret1");
    }
}
