/*
 * Shows the notifications stored in the local database as a list, newest first. From the list the
 * user can mark one or all notes as read, delete them, or open the chat, topic or profile a note
 * points to. getDb copies the rows into five parallel lists, and NoteAdapter draws rows from those
 * lists by position. Every change writes through DBAdapter, calls getDb again and then notifies
 * the adapter. onResume rebuilds the lists and the adapter, and the database stays open from
 * onCreate until onDestroy.
 */
package com.ZalnoRio.Socially;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ZalnoRio.Socially.custom.CustomActivity;
import com.ZalnoRio.Socially.utils.Coms;
import com.ZalnoRio.Socially.utils.Const;
import com.ZalnoRio.Socially.utils.DBAdapter;
import com.backendless.BackendlessUser;

import java.util.ArrayList;
import java.util.Collections;

import static com.ZalnoRio.Socially.shared.Data;

public class Notes extends CustomActivity {

    /**
     * Set by onCreate; its item click and long-click listeners are replaced each time a row is
     * drawn.
     */
    private ListView list;
    public BackendlessUser user;
    private String text;
    private NoteAdapter noteAdapter;
    /**
     * Default shared preferences, used to write the "app" foreground flag.
     */
    private SharedPreferences usr;
    /**
     * Opened in onCreate and closed in onDestroy, so every method between those two calls can use
     * it.
     */
    private DBAdapter myDb;

    //Constants for object types
    private final int CHAT = 0;
    private final int FAV = 1;
    private final int COM = 2;
    private final int FOLLOW = 3;
    private final int TOP = 4;
    /**
     * Values of the read column; PushService inserts new rows with 0, so they start as NOT_READ.
     */
    private final int NOT_READ = 0;
    private final int READ = 1;

    //Dynamic Lists for notifications
    private ArrayList<Integer> type = new ArrayList<Integer>();
    /**
     * The five lists are parallel: index i in each one describes the same database row. getDb
     * fills them together and reverses each of them, so they always have the same length and
     * order.
     */
    private ArrayList<Integer> read = new ArrayList<Integer>();
    private ArrayList<Long> rowId = new ArrayList<Long>();
    private ArrayList<String> username = new ArrayList<String>();
    private ArrayList<String> objectId = new ArrayList<String>();

    /**
     * The position of each entry is the "which" value that dialog switches on: 0 marks the note
     * read and 1 deletes it.
     */
    private String[] items = {"Mark as read", "Remove notification"};

    @Override
    public boolean onNavigateUp() {
        // Closes this screen instead of navigating to a parent, and returns true because the up
        // action has been handled.
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret;
        // R.id.read marks every listed note as read and R.id.delete removes every note; other
        // items go to the superclass.
        switch (item.getItemId()) {
            case R.id.read:
                markAllasRead();
                ret = true;
                break;
            case R.id.delete:
                clearDb();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);
        //Enable ActionBar App Icon to behave as Action to go back
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Takes the current user from the shared Data object.
        user = Data.user;
        //Open database for local notes storage
        openDb();
        //Listview for notes
        list = (ListView) findViewById(R.id.list);

        //Access User Preference controller
        usr = PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void openDb() {
        myDb = new DBAdapter(this);
        myDb.open();
    }

    private void closeDb() {
        myDb.close();
    }

    /**
     * Deletes every row; getDb then empties the lists, so the adapter reports a count of 0. This
     * relies on noteAdapter having been created by loadNotes in onResume.
     */
    private void clearDb() {
        myDb.deleteAll();
        getDb();
        //Notify listview adapter of dataset changes
        noteAdapter.notifyDataSetChanged();
    }

    /**
     * Rewrites each row with its current type, objectId and username but with read set to READ,
     * using the same index in every list. The lists are reloaded once, after the loop.
     */
    private void markAllasRead() {
        for (int i = 0; i < rowId.size(); i++) {
            myDb.updateRow(rowId.get(i), type.get(i), objectId.get(i), username.get(i), READ);
        }
        getDb();
        //Notify listview adapter of dataset changes
        noteAdapter.notifyDataSetChanged(); 
    }

    /**
     * Clears the lists first so that a reload replaces the old data instead of adding to it.
     * Cursor columns 0 to 4 are read as row id, type, objectId, username and read. If the cursor
     * has no rows, moveToFirst is false and the lists stay empty.
     */
    private void getDb() {
        rowId.clear();
        type.clear();
        objectId.clear();
        username.clear();
        read.clear();
        Cursor cursor = myDb.getAllRows();
        if (cursor.moveToFirst()) {
            do {
                rowId.add(cursor.getLong(0));
                type.add(cursor.getInt(1));
                objectId.add(cursor.getString(2));
                username.add(cursor.getString(3));
                read.add(cursor.getInt(4));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Reversing puts the row the cursor returned last at index 0. For example, rows returned
        // as ids 5, 6, 7 are shown as 7, 6, 5.
        Collections.reverse(rowId);
        Collections.reverse(type);
        Collections.reverse(objectId);
        Collections.reverse(username);
        Collections.reverse(read);
    }

    private void markSingleRead(Long row) {
        // Looks up the position by row id, because positions change after each reload. The id must
        // still be in rowId; otherwise indexOf gives -1 and get throws.
        int index = rowId.indexOf(row);
        myDb.updateRow(row, type.get(index), objectId.get(index), username.get(index), READ);
        getDb();
        //Notify listview adapter of dataset changes
        noteAdapter.notifyDataSetChanged();
    }

    private void deleteSingleEntry(Long row) {
        // Deletes by database row id, not by list position, and then reloads the lists so
        // positions match the remaining rows.
        myDb.deleteRow(row);
        getDb();
        //Notify listview adapter of dataset changes
        noteAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lists are read again and a new adapter is attached on every resume, so notes stored
        // while this screen was paused show.
        getDb();
        // A fresh adapter is attached; it holds no copy of its own and reads the outer lists
        // directly.
        loadNotes();
        //Save app activity
        SharedPreferences.Editor editor = usr.edit();
        // PushService reads this flag to drop the notification click action and to dismiss
        // notifications. It is reset to false in onPause.
        editor.putBoolean("app", true);
        editor.apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Save app activity
        SharedPreferences.Editor editor = usr.edit();
        // Marks the app as no longer in the foreground while this screen is hidden.
        editor.putBoolean("app", false);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches openDb in onCreate.
        closeDb();
    }

    private void loadNotes() {
        noteAdapter = new NoteAdapter();
        list.setAdapter(noteAdapter);
    }

    /**
     * Serves rows straight from the outer lists, so notifyDataSetChanged is enough after getDb
     * refills them.
     */
    private class NoteAdapter extends BaseAdapter {

        /**
         * Caches the row's views and the values of its note. It is stored as the row view's tag so
         * the click listeners can read the type, objectId and username of the row that was tapped.
         */
        class ViewHolder {
            ImageView pic;
            TextView alert;
            TextView note;
            int position;
            int type;
            String objectId;
            String username;
            int read;
        }

        /**
         * A single field shared by every row. getView and both listeners reassign it, and the
         * listeners read it back from the tapped view's tag before using it.
         */
        private ViewHolder holder;

        @Override
        public int getCount() {
            return type.size();
        }

        @Override
        public String getItem(int pos) {
            return username.get(pos);
        }

        @Override
        public long getItemId(int position) {
            // Returns the list position, not the database id; the listeners map position to a row
            // through rowId.
            return position;
        }

        @Override
        public View getView(final int pos, View v, ViewGroup parent) {
            // A view is inflated only when there is no recycled view; a recycled view brings its
            // holder back through getTag.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.notes, null);
                holder = new ViewHolder();
                holder.note = (TextView) v.findViewById(R.id.note);
                holder.pic = (ImageView) v.findViewById(R.id.icon);
                holder.alert = (TextView) v.findViewById(R.id.alert);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.position = pos;
            holder.type = type.get(holder.position);
            holder.objectId = objectId.get(holder.position);
            holder.username = username.get(holder.position);
            holder.read = read.get(holder.position);

            //Display notification based on type
            switch (holder.type) {
                case CHAT:
                    holder.pic.setImageResource(R.drawable.chat_note);
                    text = "<font color=#0094ff>" + holder.username + "</font> <font color=#454545>sent you a message</font>";
                    holder.note.setText(Html.fromHtml(text));
                    break;
                case FAV:
                    holder.pic.setImageResource(R.drawable.fav_note);
                    text = "<font color=#0094ff>" + holder.username + "</font> <font color=#454545>favorited your topic</font>";
                    holder.note.setText(Html.fromHtml(text));
                    break;
                case COM:
                    holder.pic.setImageResource(R.drawable.comment_note);
                    text = "<font color=#0094ff>" + holder.username + "</font> <font color=#454545>commented on your topic</font>";
                    holder.note.setText(Html.fromHtml(text));
                    break;
                case FOLLOW:
                    holder.pic.setImageResource(R.drawable.follow_note);
                    text = "<font color=#0094ff>" + holder.username + "</font> <font color=#454545>started following you</font>";
                    holder.note.setText(Html.fromHtml(text));
                    break;
                case TOP:
                    holder.pic.setImageResource(R.drawable.new_note);
                    text = "<font color=#0094ff>" + holder.username + "</font> <font color=#454545>started a new topic</font>";
                    holder.note.setText(Html.fromHtml(text));
                    break;
            }

            //Display read tag based on whether notification has been seen
            switch (holder.read) {
                case NOT_READ:
                    holder.alert.setVisibility(View.VISIBLE);
                    break;
                case READ:
                    holder.alert.setVisibility(View.INVISIBLE);
                    break;
            }

            //Check if list item has been clicked
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // The holder comes from the tapped view, not from the shared field, which may
                    // belong to another row. The row is marked read and the lists are reloaded
                    // before the screen changes, using indexes from the lists as they were when
                    // the tap happened.
                    holder = (ViewHolder) view.getTag();
                    myDb.updateRow(rowId.get(position), type.get(position), objectId.get(position), username.get(position), READ);
                    getDb();
                    //Notify listview adapter of dataset changes
                    noteAdapter.notifyDataSetChanged();
                    // Chat notes open a chat with the sender, follower notes open the sender's
                    // profile, and favourite, comment and topic notes open the topic by objectId.
                    switch (holder.type) {
                        case CHAT:
                            chat(holder.username);
                            break;
                        case FAV:
                            goToTopic(holder.objectId);
                            break;
                        case COM:
                            goToTopic(holder.objectId);
                            break;
                        case FOLLOW:
                            goToUser(holder.username);
                            break;
                        case TOP:
                            goToTopic(holder.objectId);
                            break;
                    }

                }
            });

            //Check if list item has been long-clicked
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    holder = (ViewHolder) view.getTag();
                    // Returning true consumes the long press, so no item click follows it.
                    dialog(rowId.get(position));
                    return true;
                }
            });

            return v;
        }
    }

    /**
     * The chat partner is passed through the static Const.buddy field, not through the intent.
     */
    private void chat(String buddy) {
        final Intent intent;
        Const.buddy = buddy;
        intent = new Intent(Notes.this, Chat.class);
        startActivity(intent);
    }

    /**
     * Clears the other shared Coms fields, leaving only objectId set for the Comments screen to
     * use.
     */
    private void goToTopic(String objectId) {

        Coms.date = null;
        Coms.pic = null;
        Coms.name = null;
        Coms.post = null;
        Coms.postObject = null;
        Coms.comments = null;
        Coms.objectId = objectId;
        Intent intent = new Intent(Notes.this, Comments.class);
        startActivity(intent);
    }

    private void goToUser(String buddy) {

        // The profile to show is passed through Data.friend; Data.pic is cleared at the same time.
        Data.friend = buddy;
        Data.pic = null;
        Intent intent = new Intent(Notes.this, OtherProfile.class);
        startActivity(intent);
    }

    /**
     * The row id is captured in the click handler, so the action applies to the note that was
     * long-pressed even if the lists are reloaded in between.
     */
    private void dialog(final Long row) {

        //Use dynamic styling from custom style resource
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Notes.this, R.style.AlertDialogCustom));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        markSingleRead(row);
                        break;
                    case 1:
                        deleteSingleEntry(row);
                        break;
                    case 2:
                        break;
                }
            }
        });
        // Lets the back key or a tap outside the dialog close it without any change.
        builder.setCancelable(true);
        builder.create().show();

    }

    /**
     * Inflates a custom toast layout; i indexes Data.background to pick its background drawable.
     * The toast shows for LENGTH_LONG near the bottom of the screen, 200 pixels up.
     */
    private void toastAlert(String message, int i) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout));
        layout.setBackground(getResources().getDrawable(Data.background[i], getTheme()));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 200);
        toast.setView(layout);
        toast.show();
    }
}
