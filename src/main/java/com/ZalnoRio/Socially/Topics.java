/*
 * Shows the main feed of topics, fetched newest first in pages of up to 50 through Backendless
 * Persistence, in a ListView that the inner PostAdapter binds. It also lets the user start,
 * search, refresh, favorite, report, share or delete topics. onCreate fills the shared.Data lists
 * (favorites, own posts, buddies, following, followers) from the current user, opens the local
 * DBAdapter, builds the views and starts the first load; loadPosts creates the adapter that the
 * later refresh, search and create paths call notify on. Tapping a row copies that row's details
 * into the temp fields, and the menu actions (discuss, profile, chat, add, share, report, delete)
 * read those fields. The loading and creating flags block most buttons while a feed query or a
 * topic save is in flight.
 */
package com.ZalnoRio.Socially;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ZalnoRio.Socially.model.Posts;
import com.ZalnoRio.Socially.utils.Coms;
import com.ZalnoRio.Socially.utils.Const;
import com.ZalnoRio.Socially.utils.DBAdapter;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.async.callback.BackendlessCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.messaging.DeliveryOptions;
import com.backendless.messaging.PublishOptions;
import com.backendless.messaging.PushPolicyEnum;
import com.backendless.persistence.BackendlessDataQuery;
import com.backendless.persistence.QueryOptions;
import com.backendless.services.messaging.MessageStatus;
import com.crystal.crystalpreloaders.widgets.CrystalPreloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class Topics extends Activity {

    /**
     * Feed data read by PostAdapter through this field on every call, so each query replaces the
     * whole list and a notify call is enough to show it.
     */
    private List<Posts> posts;
    private EmojiconEditText txt;
    private ImageView btnPost;
    /**
     * Stays null until the first feed callback runs or until createPost's save succeeds with its
     * topic as the only item; both paths create and attach one.
     */
    private PostAdapter postAdapter;
    /**
     * Push-only delivery, shared by every publish in this activity.
     */
    private DeliveryOptions deliveryOptions;
    /**
     * One header set shared by message() and messageToChannel(); each publish overwrites the
     * ticker, content text and objectId headers before sending.
     */
    private PublishOptions publishOptions;
    private ListView postList;
    private ProgressDialog progress;
    private BackendlessUser user;
    private LinearLayout ll;
    private Posts tempPost;
    private ImageView bigPic, searchButt;
    private RelativeLayout hider, searchBar;
    private SharedPreferences usr;
    private Button pro, refresh, search, notifications;
    /**
     * load asks createPost's save callback to attach a fresh adapter when the new topic is the
     * only item; loading is true from the start until the first feed callback; creating is true
     * while a new topic is saved; contains holds add()'s duplicate result and is reset to false on
     * every exit from add(); autoC mirrors the "clear" preference.
     */
    private boolean load = false, loading = true, creating = false, contains = false, autoC = true;
    private CrystalPreloader preloader;
    /**
     * Page size shared by the first load, refresh and search queries.
     */
    private final int POST_COUNT = 50;
    /**
     * 4 dp converted to pixels in onCreate, used as the unit for card margins; on a screen with
     * density 2.0 it is 8.
     */
    private int px;
    /**
     * tempD, tempS, tempDate, shareText, tempPost and comments are written by the row click
     * listener and read by the dialog actions, so they always describe the last tapped row.
     */
    private Drawable tempD;
    private String tempS, tempDate, shareText;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private EditText etSearch;
    private com.ZalnoRio.Socially.model.Comments[] comments;
    private DBAdapter myDb;
    /**
     * Read flags taken from column 4 of every local notes row; a 0 counts as unread.
     */
    private ArrayList<Integer> read = new ArrayList<>();
    private AlertDialog myDialog;
    /**
     * Array positions match the switch cases in dialog() and dialog2(); reordering an entry means
     * changing the matching case too.
     */
    private String[] items = {"View discussion", "View profile", "Chat", "Add to favorites", "Share topic",
            "Report topic"}, items2 = {"View discussion", "View profile", "Share topic", "Delete topic"};
    private Posts post;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: usr must exist before autoC is read, the user must be set
        // before the load methods call getProperty on it, px must be set before rows are bound,
        // and initUI must find preloader before loadPosts shows it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.laymain);
        getActionBar().hide();
        usr = PreferenceManager.getDefaultSharedPreferences(this);
        autoC = usr.getBoolean("clear", true);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        // The global ImageLoader is initialised here, before any row asks it to display a profile
        // picture.
        ImageLoader.getInstance().init(config);
        publishOptions = new PublishOptions();
        publishOptions.setPublisherId(shared.Data.userID);
        // The content title header is set once to the user ID; the other headers are added per
        // publish.
        publishOptions.putHeader("android-content-title", shared.Data.userID);
        deliveryOptions = new DeliveryOptions();
        deliveryOptions.setPushPolicy(PushPolicyEnum.ONLY);
        progress = new ProgressDialog(this);
        posts = new ArrayList<>();
        user = shared.Data.user;
        loadFavs();
        loadMine();
        loadBuddies();
        loadFollowings();
        loadFollowers();
        openDb();
        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getApplicationContext().getResources().getDisplayMetrics());
        postList = (ListView) findViewById(R.id.postlist);
        initUI();
        loadPosts();
        // Daily cache clearing, scheduled or cancelled depending on the "clear" preference
        if (autoC) {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent alarm = new Intent(this, ClearCache.class);
            // Request code 0 and the same ClearCache intent are used in both branches, so the
            // cancel below matches the alarm scheduled here.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, alarm, 0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Only the hour changes, so minutes and seconds stay as they are now; if 1 AM has
            // already passed today, the trigger time is in the past and AlarmManager delivers the
            // first run right away.
            calendar.set(Calendar.HOUR_OF_DAY, 1);
            // RTC alarms don't wake the device; the broadcast goes out at the next wake after the
            // inexact daily time.
            alarmMgr.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, alarmIntent);
        } else {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent alarm = new Intent(this, ClearCache.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, alarm, 0);
            alarmMgr.cancel(alarmIntent);
        }
    }

    /**
     * backgroundIndex picks the toast background from shared.Data.background; in this activity 1
     * is used for errors, 2 for success, 3 for input and empty-result notices, and 0 for report
     * messages.
     */
    private void toastAlert(String message, int backgroundIndex) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout));
        layout.setBackground(getResources().getDrawable(shared.Data.background[backgroundIndex], getTheme()));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        // The toast sits 225 px above the bottom edge.
        toast.setGravity(Gravity.BOTTOM, 0, 225);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Every navigation and search listener below checks !loading && !creating, so those buttons do
     * nothing while a feed query or topic save is running.
     */
    private void initUI() {
        txt = (EmojiconEditText) findViewById(R.id.postText);
        txt.setTypeface(Typeface.SANS_SERIF);
        btnPost = (ImageView) findViewById(R.id.btnPost);
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPost();
            }
        });
        ll = (LinearLayout) findViewById(R.id.ll);
        bigPic = (ImageView) findViewById(R.id.bigPic);
        hider = (RelativeLayout) findViewById(R.id.hider);
        refresh = (Button) findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search bar is hidden even when the refresh itself is blocked.
                searchBar.setVisibility(View.GONE);
                if (!loading && !creating) {
                    refreshPosts();
                }
            }
        });
        preloader = (CrystalPreloader) findViewById(R.id.load);
        // creating is still false when onCreate calls this, so hider starts at elevation 10;
        // createPost raises it to 15 during a save, and each save outcome sets it back to 10.
        if (!creating) {
            hider.setElevation(10);
        }
        searchBar = (RelativeLayout) findViewById(R.id.searchBar);
        search = (Button) findViewById(R.id.search);
        etSearch = (EditText) findViewById(R.id.etSearch);
        searchButt = (ImageView) findViewById(R.id.searchButt);
        pro = (Button) findViewById(R.id.pro);
        pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading && !creating) {
                    Intent intent = new Intent(Topics.this, ActProfile.class);
                    startActivity(intent);
                }
            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading && !creating) {
                    if (searchBar.getVisibility() == View.GONE) {
                        searchBar.setVisibility(View.VISIBLE);
                    } else {
                        searchBar.setVisibility(View.GONE);
                    }
                }
            }
        });
        searchButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading && !creating) {
                    searchPosts();
                }
            }
        });
        LinearLayout bar = (LinearLayout) findViewById(R.id.bar);
        // The empty listener makes the bar clickable, so touches on it are consumed there instead
        // of reaching views beneath.
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        notifications = (Button) findViewById(R.id.notes);
        notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading && !creating) {
                    Intent intent = new Intent(Topics.this, Notes.class);
                    startActivity(intent);
                }
            }
        });
        Button chat = (Button) findViewById(R.id.chat);
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading && !creating) {
                    Intent intent = new Intent(Topics.this, ActRoom.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Fills shared.Data.favs from the user's "favorites" property only when the list is null or
     * empty. If the array is not a Posts[], the cast fails, a toast is shown and favs keeps its
     * earlier value.
     */
    private void loadFavs() {
        if (shared.Data.favs == null || (shared.Data.favs != null && shared.Data.favs.size() == 0)) {
            // Registers the Posts table mapping before the relation array is read and cast to
            // Posts[].
            Backendless.Data.mapTableToClass("Posts", Posts.class);
            Object[] objects = (Object[]) user.getProperty("favorites");
            if (objects.length > 0) {
                try {
                    shared.Data.favs = new ArrayList<>(Arrays.asList((Posts[]) objects));
                } catch (Exception e) {
                    toastAlert("Error retrieving favorites", 1);
                }
            } else {
                shared.Data.favs = new ArrayList<>();
            }
        }
    }

    /**
     * Same pattern as loadFavs, for the user's "posts" property into shared.Data.myPosts, which
     * createPost and delete later change.
     */
    private void loadMine() {
        if (shared.Data.myPosts == null || (shared.Data.myPosts != null && shared.Data.myPosts.size() == 0)) {
            Backendless.Data.mapTableToClass("Posts", Posts.class);
            Object[] objects = (Object[]) user.getProperty("posts");
            if (objects.length > 0) {
                try {
                    shared.Data.myPosts = new ArrayList<>(Arrays.asList((Posts[]) objects));
                } catch (Exception e) {
                    toastAlert("Error retrieving your topics", 1);
                }
            } else {
                shared.Data.myPosts = new ArrayList<>();
            }
        }
    }

    /**
     * Same pattern for the "buddies" property, cast to BackendlessUser[]; an empty property gives
     * an empty list.
     */
    private void loadBuddies() {
        if (shared.Data.buddies == null || (shared.Data.buddies != null && shared.Data.buddies.size() == 0)) {
            Object[] objects = (Object[]) user.getProperty("buddies");
            if (objects.length > 0) {
                try {
                    shared.Data.buddies = new ArrayList<>(Arrays.asList((BackendlessUser[]) objects));
                } catch (Exception e) {
                    toastAlert("Error retrieving chats", 1);
                }
            } else {
                try {
                    shared.Data.buddies = new ArrayList<>();
                } catch (Exception e) {
                    toastAlert("Error retrieving chats", 1);
                }
            }
        }
    }

    /**
     * Same pattern for the "following" property into shared.Data.following.
     */
    private void loadFollowings() {
        if (shared.Data.following == null || (shared.Data.following != null && shared.Data.following.size() == 0)) {
            Object[] objects = (Object[]) user.getProperty("following");
            if (objects.length > 0) {
                try {
                    shared.Data.following = new ArrayList<>(Arrays.asList((BackendlessUser[]) objects));
                } catch (Exception e) {
                    toastAlert("Error retrieving users you follow", 1);
                }
            } else {
                try {
                    shared.Data.following = new ArrayList<>();
                } catch (Exception e) {
                    toastAlert("Error retrieving users you follow", 1);
                }
            }
        }
    }

    /**
     * Finds, in one page of up to 100, the users whose "following" relation holds this user's
     * objectId, and stores them as shared.Data.followers. The call is asynchronous and a fault
     * leaves followers unchanged, so a topic created before the reply arrives is announced to
     * whatever list followers held.
     */
    private void loadFollowers() {
        String whereClause = "following.objectId = '" + user.getObjectId() + "'";
        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.setPageSize(100);
        dataQuery.setQueryOptions(queryOptions);
        dataQuery.setWhereClause(whereClause);

        Backendless.Persistence.of(BackendlessUser.class).find(dataQuery, new AsyncCallback<BackendlessCollection<BackendlessUser>>() {
            @Override
            public void handleResponse(final BackendlessCollection<BackendlessUser> followers) {
                if (followers != null) {
                    shared.Data.followers = new ArrayList<>(followers.getData());
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
            }
        });
    }

    private void openDb() {
        myDb = new DBAdapter(this);
        myDb.open();
    }

    private void closeDb() {
        myDb.close();
    }

    /**
     * Rebuilds read from every local notes row, then tints the notifications button pink if any
     * flag is 0 and white otherwise. For flags [1, 0, 1] the loop stops at index 1 with notes = 1,
     * giving pink.
     */
    private void getNotes() {
        read.clear();
        Cursor cursor = myDb.getAllRows();
        if (cursor.moveToFirst()) {
            do {
                read.add(cursor.getInt(4));
            } while (cursor.moveToNext());
        }
        // The cursor is closed here, once all rows are copied into read.
        cursor.close();
        int notes = 0;
        for (int i = 0; i < read.size(); i++) {
            if (read.get(i) == 0) {
                notes++;
            }
            if (notes > 0) {
                break;
            }
        }
        if (notes > 0) {
            notifications.getBackground().setColorFilter(getResources().getColor(R.color.HotPink), PorterDuff.Mode.MULTIPLY);
        } else {
            notifications.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Inserts the new topic at the top of the feed before the server save. On success it publishes
     * to followers and adds the topic to the user's "posts" relation. A failed save removes it
     * from the feed and from myPosts.
     */
    private void createPost() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
        // Text made only of spaces, such as "   ", trims to length 0 and is rejected before
        // anything changes.
        if (txt.getText().toString().trim().length() == 0) {
            toastAlert("You can't start an empty topic", 3);
        } else {
            if (shared.Data.myPosts == null) {
                shared.Data.myPosts = new ArrayList<>();
            }
            searchBar.setVisibility(View.GONE);
            // creating blocks the other buttons and ll (the input row) is hidden until one of the
            // callbacks below restores both.
            creating = true;
            hider.setElevation(15);
            ll.setVisibility(View.GONE);
            load = false;
            String text = txt.getText().toString();
            // Backslashes are stored as ":slash:" and restored when the post is displayed
            String message = StringEscapeUtils.escapeJava(text).replaceAll("\\\\", ":slash:");
            txt.setText(null);
            Date publishDate = new Date(System.currentTimeMillis());
            post = new Posts(shared.Data.userID, message, publishDate, 0);
            post.setComment(new com.ZalnoRio.Socially.model.Comments[0]);
            posts.add(0, post);
            // When the feed was empty there may be no adapter yet, so load tells the save callback
            // to attach a new one; otherwise the list is refreshed now.
            if (posts.size() == 1) {
                load = true;
            } else if (postAdapter != null) {
                postAdapter.notifyDataSetChanged();
            }
            shared.Data.myPosts.add(post);
            // post is a field, and the callbacks below use the field's current value when they
            // run.
            Backendless.Persistence.save(post, new AsyncCallback<Posts>() {
                @Override
                public void handleResponse(final Posts response) {
                    if (load) {
                        postAdapter = new PostAdapter();
                        postList.setAdapter(postAdapter);
                    } else {
                        // The refresh and scroll are posted to the list's message queue so they
                        // run on the UI thread after this callback.
                        postList.post(new Runnable() {
                            @Override
                            public void run() {
                                postAdapter.notifyDataSetChanged();
                                postList.smoothScrollToPosition(0);
                            }
                        });
                    }
                    // Followers are told about the topic with the objectId the server just
                    // assigned.
                    messageToChannel(response.getObjectId());
                    // The whole local myPosts list is written back as the user's "posts" relation.
                    user.setProperty("posts", shared.Data.myPosts);
                    Backendless.UserService.update(user, new AsyncCallback<BackendlessUser>() {
                        @Override
                        public void handleResponse(BackendlessUser response) {
                            toastAlert("Topic started successfully", 2);
                            ll.setVisibility(View.VISIBLE);
                            hider.setElevation(10);
                            creating = false;
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            // Only the profile link is rolled back here; the topic stays saved on
                            // the server and visible in the feed.
                            shared.Data.myPosts.remove(post);
                            toastAlert("Topic couldn't be added to your profile", 1);
                            ll.setVisibility(View.VISIBLE);
                            hider.setElevation(10);
                            creating = false;
                        }
                    });
                }

                @Override
                public void handleFault(BackendlessFault fault) {
                    toastAlert(fault.getMessage(), 1);
                    shared.Data.myPosts.remove(post);
                    posts.remove(post);
                    if (postAdapter != null) {
                        postAdapter.notifyDataSetChanged();
                    }
                    ll.setVisibility(View.VISIBLE);
                    hider.setElevation(10);
                    creating = false;
                }
            });
        }
    }

    /**
     * The "app" preference is true from every resume until onPause sets it false. The notes tint
     * is also recomputed each time the activity is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // getNotes uses myDb, which onCreate opened before this first runs.
        getNotes();
        SharedPreferences.Editor editor = usr.edit();
        editor.putBoolean("app", true);
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        if (searchBar.getVisibility() == View.GONE && bigPic.getVisibility() == View.GONE && !loading && !creating) {
            super.onBackPressed();
        }
        if (searchBar.getVisibility() == View.VISIBLE) {
            searchBar.setVisibility(View.GONE);
        }
        if (bigPic.getVisibility() == View.VISIBLE) {
            bigPic.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = usr.edit();
        editor.putBoolean("app", false);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeDb();
    }

    /**
     * Replaces the feed with up to 50 topics whose text or poster contains the search text, newest
     * first. A search for "Cat" is lowercased and becomes post LIKE '%cat%' OR poster LIKE
     * '%cat%', and "it's" is sent as it''s.
     */
    private void searchPosts() {
        if (etSearch.getText().toString().trim().length() == 0) {
            toastAlert("You can't search for nothing", 3);
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The soft keyboard is hidden through txt's window token, which belongs to the same
            // window as etSearch.
            imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
            String searchText = etSearch.getText().toString();
            searchBar.setVisibility(View.GONE);
            etSearch.setText("");
            loading = true;
            postList.setVisibility(View.GONE);
            preloader.setVisibility(View.VISIBLE);
            searchText = searchText.toLowerCase();
            // Quotes are doubled so the search text stays inside the string literal
            String safeText = searchText.replace("'", "''");
            String whereClause = "post LIKE '%" + safeText + "%' OR poster LIKE '%" + safeText + "%'";
            // The exact phrase "official topic" switches to an exact match on the official poster
            // name instead of a text search.
            if (searchText.equals("official topic")) {
                whereClause = "poster = 'Socially'";
            }
            BackendlessDataQuery dataQuery = new BackendlessDataQuery();
            QueryOptions queryOptions = new QueryOptions();
            queryOptions.addSortByOption("created desc");
            queryOptions.setPageSize(POST_COUNT);
            dataQuery.setQueryOptions(queryOptions);
            dataQuery.setWhereClause(whereClause);
            Backendless.Persistence.of(Posts.class).find(dataQuery, new AsyncCallback<BackendlessCollection<Posts>>() {
                @Override
                public void handleResponse(final BackendlessCollection<Posts> foundResults) {
                    if (foundResults != null) {
                        // The search result replaces the feed list and is shown through the
                        // adapter that loadPosts created.
                        posts = foundResults.getData();
                        if (posts.size() > 0) {
                            postAdapter.notifyDataSetChanged();
                            postList.smoothScrollToPosition(0);
                            postList.setVisibility(View.VISIBLE);
                            loading = false;
                            preloader.setVisibility(View.GONE);
                        } else {
                            postAdapter.notifyDataSetChanged();
                            postList.smoothScrollToPosition(0);
                            postList.setVisibility(View.VISIBLE);
                            toastAlert("There are no topics/users that match your search", 3);
                            // With no matches, the full feed is reloaded instead of leaving an
                            // empty list.
                            refreshPosts();
                            loading = false;
                            preloader.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void handleFault(BackendlessFault fault) {
                    // On failure, the previous list is shown again unchanged.
                    toastAlert("Error searching topics, try again", 1);
                    postList.setVisibility(View.VISIBLE);
                    loading = false;
                    preloader.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Reloads the newest 50 topics with no filter. An adapter is created only if none exists yet;
     * a failure keeps the old list on screen.
     */
    private void refreshPosts() {
        loading = true;
        preloader.setVisibility(View.VISIBLE);
        postList.setVisibility(View.GONE);
        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.addSortByOption("created desc");
        queryOptions.setPageSize(POST_COUNT);
        dataQuery.setQueryOptions(queryOptions);
        Backendless.Persistence.of(Posts.class).find(dataQuery, new AsyncCallback<BackendlessCollection<Posts>>() {
            @Override
            public void handleResponse(final BackendlessCollection<Posts> foundResults) {
                if (foundResults != null) {
                    posts = foundResults.getData();
                    if (posts.size() > 0) {
                        if (postAdapter == null) {
                            postAdapter = new PostAdapter();
                            postList.setAdapter(postAdapter);
                        } else {
                            postAdapter.notifyDataSetChanged();
                            postList.smoothScrollToPosition(0);
                        }
                        loading = false;
                        preloader.setVisibility(View.GONE);
                        postList.setVisibility(View.VISIBLE);
                    } else {
                        // An empty reply still replaces posts, so the list is shown empty along
                        // with the notice.
                        postAdapter.notifyDataSetChanged();
                        postList.smoothScrollToPosition(0);
                        toastAlert("There are no topics at this time", 3);
                        loading = false;
                        preloader.setVisibility(View.GONE);
                        postList.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                toastAlert("Error retrieving topics, try to refresh", 1);
                loading = false;
                preloader.setVisibility(View.GONE);
                postList.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * This is the first load. A new adapter is attached even when no topics come back or the load
     * fails, so later notify calls have one to use.
     */
    private void loadPosts() {
        loading = true;
        preloader.setVisibility(View.VISIBLE);
        postList.setVisibility(View.GONE);
        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.addSortByOption("created desc");
        queryOptions.setPageSize(POST_COUNT);
        dataQuery.setQueryOptions(queryOptions);
        Backendless.Persistence.of(Posts.class).find(dataQuery, new AsyncCallback<BackendlessCollection<Posts>>() {
            @Override
            public void handleResponse(final BackendlessCollection<Posts> foundResults) {
                if (foundResults != null) {
                    // The server page replaces the list that onCreate created empty.
                    posts = foundResults.getData();
                    if (posts.size() > 0) {
                        postAdapter = new PostAdapter();
                        postList.setAdapter(postAdapter);
                        loading = false;
                        preloader.setVisibility(View.GONE);
                        postList.setVisibility(View.VISIBLE);
                    } else {
                        postAdapter = new PostAdapter();
                        postList.setAdapter(postAdapter);
                        toastAlert("There are no topics at this time", 3);
                        loading = false;
                        preloader.setVisibility(View.GONE);
                        postList.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                postAdapter = new PostAdapter();
                postList.setAdapter(postAdapter);
                toastAlert("Error retrieving topics, try to refresh", 1);
                loading = false;
                preloader.setVisibility(View.GONE);
                postList.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Binds each Posts item to a post_cards row: poster name, favorite and comment counts,
     * relative date, the decoded text and the poster's profile picture.
     */
    private class PostAdapter extends BaseAdapter {

        /**
         * Rows with an empty image URI show pic_box; loaded pictures are cached in memory and on
         * disk, and EXIF orientation is applied.
         */
        private DisplayImageOptions options;
        /**
         * Points to the holder of the last bound row; getView and the row click listener both
         * reassign it.
         */
        private ViewHolder holder;

        PostAdapter() {
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.pic_box)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
        }

        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public Posts getItem(int pos) {
            return posts.get(pos);
        }

        @Override
        public long getItemId(int position) {
            // The item ID is just the position, since items have no local numeric key.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated only when no recycled view is given; the ViewHolder is kept in
            // the view tag so recycled rows skip the findViewById lookups.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.post_cards, null);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.user);
                holder.pic = (ImageView) view.findViewById(R.id.pic);
                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.post = (EmojiconTextView) view.findViewById(R.id.title);
                holder.date = (TextView) view.findViewById(R.id.date);
                holder.favorites = (TextView) view.findViewById(R.id.favorites);
                holder.socially = (TextView) view.findViewById(R.id.official);
                holder.card = (RelativeLayout) view.findViewById(R.id.post);
                holder.coms = (TextView) view.findViewById(R.id.coms);
                holder.post.setTypeface(Typeface.SANS_SERIF);
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The first card gets a large top margin and the last a larger bottom margin. With px
            // = 8 the first card gets top 2*8 + 12*8 = 112 and bottom 8, middle cards 8 and 8, and
            // the last card top 8 and bottom 16. With a single item, only the first-row branch
            // runs.
            if (position == 0) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, px * 2 + (px * 12), 0, px);
                holder.card.setLayoutParams(params);
            } else if (position == getCount() - 1) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, px, 0, px * 2);
                holder.card.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, px, 0, px);
                holder.card.setLayoutParams(params);
            }
            holder.position = position;
            // The bound Posts and its comments are kept in the holder so the click handler can
            // read them from the view without looking up the list by position.
            holder.p = getItem(holder.position);
            final String userID = holder.p.getPoster();
            holder.name.setText(userID);
            String temp = String.valueOf(holder.p.getFavs()) + " favorites";
            holder.favorites.setText(temp);
            holder.comments = holder.p.getComment();
            // A post with no comments array is shown as "0 comments".
            if (holder.comments != null) {
                temp = String.valueOf(holder.comments.length) + " comments";
            } else {
                temp = "0 comments";
            }
            holder.coms.setText(temp);
            // The "official" label appears only for posts by the official poster name; recycled
            // rows hide it again otherwise.
            if (userID.equals("Socially")) {
                holder.socially.setVisibility(View.VISIBLE);
            } else {
                holder.socially.setVisibility(View.GONE);
            }
            // Minimum resolution is one second and the transition resolution one day, so times
            // older than a day are shown as a date instead of an elapsed time.
            holder.date.setText(DateUtils.getRelativeDateTimeString(Topics.this, holder.p.getCreated().getTime(),
                    DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0));
            String text = holder.p.getPost();
            try {
                // Reverses the storage encoding from createPost: ":slash:" goes back to a single
                // backslash, then unescapeJava turns "a\\b" back into "a\b" and "\n" back into a
                // newline.
                text = text.replaceAll(":slash:", "\\\\");
            } catch (Exception ignored) {
            }
            String message = StringEscapeUtils.unescapeJava(text);
            holder.post.setText(message);
            // The listener is set on the whole list on every bind. On a tap it reads the tapped
            // row's holder from its tag, copies the row's details into the temp fields, and opens
            // dialog2() for the user's own topics or dialog() for anyone else's.
            postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    holder = (ViewHolder) view.getTag();
                    tempS = holder.name.getText().toString();
                    tempD = holder.pic.getDrawable();
                    shareText = holder.post.getText().toString();
                    tempDate = holder.date.getText().toString();
                    tempPost = holder.p;
                    comments = holder.comments;
                    searchBar.setVisibility(View.GONE);
                    if (tempS.equals(shared.Data.userID)) {
                        dialog2();
                    } else {
                        dialog();
                    }
                }
            });
            // The profile picture URL is built from the app ID string resource and the poster
            // name, as "<poster>_profile_photo.png" under profile_pictures.
            String uri = "https://api.backendless.com/" + getResources().getString(R.string.app_id) +
                    "/v1/files/profile_pictures/" + userID + "_profile_photo.png";
            imageLoader.displayImage(uri, holder.pic, options);
            return view;
        }

        /**
         * Views for one row, plus the position, Posts object and comments last bound to it.
         */
        class ViewHolder {
            RelativeLayout card;
            TextView name;
            ImageView pic;
            EmojiconTextView post;
            ImageView image;
            TextView date, favorites, socially, coms;
            int position;
            Posts p;
            com.ZalnoRio.Socially.model.Comments[] comments;
        }
    }

    /**
     * Hands the tapped topic to the Comments activity through static fields on Coms, so they must
     * be set before startActivity.
     */
    private void discuss() {
        Coms.date = tempDate;
        Coms.pic = tempD;
        Coms.name = tempS;
        Coms.post = shareText;
        Coms.postObject = tempPost;
        Coms.comments = comments;
        Intent intent = new Intent(this, Comments.class);
        startActivity(intent);
    }

    /**
     * The user's own name opens ActProfile; any other name is stored with its picture in
     * shared.Data for OtherProfile to read.
     */
    private void profile() {
        if (tempS.equals(shared.Data.userID)) {
            Intent intent = new Intent(Topics.this, ActProfile.class);
            startActivity(intent);
        } else {
            shared.Data.friend = tempS;
            shared.Data.pic = tempD;
            Intent intent = new Intent(Topics.this, OtherProfile.class);
            startActivity(intent);
        }
    }

    /**
     * The chat topic is "<own ID>_<poster>", for example "alpha_beta" when user alpha taps a topic
     * by beta.
     */
    private void chat() {
        Const.buddy = tempS;
        String topic = shared.Data.userID.concat("_").concat(Const.buddy);
        Intent intent = new Intent(Topics.this, Chat.class);
        intent.putExtra("topic", topic);
        startActivity(intent);
    }

    /**
     * Adds the tapped topic to the user's favorites unless one with the same objectId is already
     * there. It then raises the topic's favorite count, saves it and notifies the poster. A failed
     * step removes the topic from the local favs list, and contains is reset on every path.
     */
    private void add() {
        progress = ProgressDialog.show(Topics.this, null, "Adding to favorites", true);
        if (shared.Data.favs != null && shared.Data.favs.size() > 0) {
            for (int i = 0; i < shared.Data.favs.size(); i++) {
                // Duplicates are found by objectId, not by object identity, because favs holds
                // objects loaded from the user's relation.
                if (shared.Data.favs.get(i).getObjectId().equals(tempPost.getObjectId())) {
                    contains = true;
                    break;
                }
            }
        } else if (shared.Data.favs == null) {
            shared.Data.favs = new ArrayList<>();
        }
        if (!contains) {
            shared.Data.favs.add(tempPost);
            // The whole local favs list is written back as the user's "favorites" relation.
            user.setProperty("favorites", shared.Data.favs);
            Backendless.UserService.update(user, new AsyncCallback<BackendlessUser>() {
                @Override
                public void handleResponse(BackendlessUser response) {
                    int fav = tempPost.getFavs();
                    if (fav == 0) {
                        fav = 1;
                    } else {
                        fav++;
                    }
                    // The count goes up by one locally, for example 4 to 5, before the topic is
                    // saved.
                    tempPost.setFavs(fav);
                    Backendless.Persistence.save(tempPost, new AsyncCallback<Posts>() {
                        @Override
                        public void handleResponse(Posts response) {
                            toastAlert("Topic added to favorites", 2);
                            // The poster is notified only after both the user update and the topic
                            // save succeed.
                            message(tempPost.getPoster(), response.getObjectId());
                            postAdapter.notifyDataSetChanged();
                            progress.dismiss();
                            contains = false;
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            shared.Data.favs.remove(tempPost);
                            toastAlert("Topic couldn't be added to favorites", 1);
                            progress.dismiss();
                            contains = false;
                        }
                    });
                }

                @Override
                public void handleFault(BackendlessFault fault) {
                    shared.Data.favs.remove(tempPost);
                    toastAlert("Topic couldn't be added to your favorites", 1);
                    progress.dismiss();
                    contains = false;
                }
            });
        } else {
            contains = false;
            toastAlert("Topic is already in favorites", 1);
            progress.dismiss();
        }
    }

    /**
     * Publishes an empty push to the channel named after the poster, with a "Favorite" ticker and
     * the topic's objectId in the headers; faults are ignored and any exception thrown by publish
     * is swallowed.
     */
    private void message(String poster, String objID) {
        publishOptions.putHeader("android-ticker-text", "Favorite");
        publishOptions.putHeader("android-content-text", "");
        publishOptions.putHeader("objectId", objID);
        try {
            Backendless.Messaging.publish(poster, "", publishOptions, deliveryOptions, new BackendlessCallback<MessageStatus>() {
                @Override
                public void handleResponse(MessageStatus messageStatus) {
                }

                @Override
                public void handleFault(BackendlessFault fault) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Publishes one "Topic" push per follower to a channel named by that follower's "username"
     * property, with the new topic's objectId; no followers means nothing is sent.
     */
    private void messageToChannel(String objID) {
        publishOptions.putHeader("android-ticker-text", "Topic");
        publishOptions.putHeader("android-content-text", "");
        publishOptions.putHeader("objectId", objID);

        if (shared.Data.followers != null && shared.Data.followers.size() > 0) {
            for (int i = 0; i < shared.Data.followers.size(); i++) {
                String channelName = shared.Data.followers.get(i).getProperty("username").toString();
                Backendless.Messaging.publish(channelName, "", publishOptions, deliveryOptions, new BackendlessCallback<MessageStatus>() {
                    @Override
                    public void handleResponse(MessageStatus messageStatus) {
                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {
                    }
                });
            }
        }
    }

    /**
     * The shared text is "<poster> said: <topic text>" followed by a fixed footer line, sent as
     * plain text through the system chooser.
     */
    private void share() {
        String newText = tempS + " said: " + shareText + "\nFrom Socially: https://links.example/app";
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, newText);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share topic..."));
    }

    /**
     * The topic is removed from both lists before the server call. If the call fails, it is added
     * back at its old position in the feed and at the end of myPosts. If either list refuses
     * removal, the UnsupportedOperationException branch runs and no server call is made.
     */
    private void delete() {
        new AlertDialog.Builder(Topics.this).setIcon(R.drawable.ic_delete_white_48dp).setCancelable(false)
                .setTitle("Confirm deletion").
                        setMessage("Are you sure you want to delete this topic?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The index is taken before removal so a failed delete can put the
                            // topic back at the same position.
                            final int index = posts.indexOf(tempPost);
                            shared.Data.myPosts.remove(tempPost);
                            posts.remove(tempPost);
                            postAdapter.notifyDataSetChanged();
                            // The progress dialog appears only after the local lists are updated,
                            // so the topic is already gone from the list while the server call
                            // runs.
                            progress = ProgressDialog.show(Topics.this, null, "Deleting topic", true);
                            Backendless.Persistence.of(Posts.class).remove(tempPost, new AsyncCallback<Long>() {
                                @Override
                                public void handleResponse(Long response) {
                                    // The refresh and scroll are posted to the list's queue so
                                    // they run on the UI thread after the callback.
                                    postList.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            postAdapter.notifyDataSetChanged();
                                            postList.smoothScrollToPosition(0);
                                        }
                                    });
                                    if (progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                    toastAlert("Topic deleted successfully", 2);
                                }

                                @Override
                                public void handleFault(BackendlessFault fault) {
                                    toastAlert(fault.getMessage(), 1);
                                    posts.add(index, tempPost);
                                    postAdapter.notifyDataSetChanged();
                                    shared.Data.myPosts.add(tempPost);
                                    if (progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                }
                            });
                        } catch (UnsupportedOperationException e) {
                            toastAlert("An error occurred while deleting the topic. Try deleting it later", 1);
                        }
                    }
                })
                .setNegativeButton("No", null).show();
    }

    /**
     * Flags the tapped topic once and stamps the report time. Topics by the official poster name
     * are not flagged; the user is pointed to feedback instead. An already flagged topic gets a
     * notice and no save.
     */
    private void report() {
        if (tempS.equals("Socially")) {
            toastAlert("If there is something wrong with the official topics that we start please report it from settings" +
                    " under feedback, thank you", 0);
        } else if (!tempPost.getFlagged()) {
            tempPost.setFlagged(true);
            tempPost.setReportedOn(new Date(System.currentTimeMillis()));
            progress = ProgressDialog.show(Topics.this, null, "Sending report", true);
            Backendless.Persistence.save(tempPost, new AsyncCallback<Posts>() {
                @Override
                public void handleResponse(Posts response) {
                    toastAlert("Thank you for your report. Our support team will look into the issue", 0);
                    progress.dismiss();
                }

                @Override
                public void handleFault(BackendlessFault fault) {
                    // The flag is cleared locally after a failed save so a later report can try
                    // again.
                    tempPost.setFlagged(false);
                    toastAlert("There was an error sending the report, try again", 1);
                    progress.dismiss();
                }
            });
        } else {
            toastAlert("Someone already reported this topic, we're working on it", 3);
        }
    }

    /**
     * Menu for other users' topics, titled with the poster name and showing the tapped row's
     * picture; each item index maps to one action.
     */
    private void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                R.style.AlertDialogCustom));
        builder.setIcon(tempD)
                .setTitle(tempS);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        discuss();
                        break;

                    case 1:
                        profile();
                        break;

                    case 2:
                        chat();
                        break;

                    case 3:
                        add();
                        break;

                    case 4:
                        share();
                        break;

                    case 5:
                        report();
                        break;

                    default:
                        break;
                }
            }
        });
        builder.setCancelable(true);
        myDialog = builder.create();
        myDialog.show();
    }

    /**
     * Menu for the user's own topics; chat, favorite and report are left out and delete is offered
     * instead.
     */
    private void dialog2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                R.style.AlertDialogCustom));
        builder.setIcon(tempD)
                .setTitle(tempS);
        builder.setItems(items2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case 0:
                        discuss();
                        break;

                    case 1:
                        profile();
                        break;

                    case 2:
                        share();
                        break;

                    case 3:
                        delete();
                        break;

                    default:
                        break;
                }
            }
        });
        builder.setCancelable(true);
        myDialog = builder.create();
        myDialog.show();
    }
}
