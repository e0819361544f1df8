/*
 * Shows the signed-in user's profile screen: their photo over a blurred backdrop, counters for
 * topics, favorites, following and followers, and a list of their own topics, newest first. Its
 * data comes from static fields in shared.Data. The activity reads these fields and also changes
 * myPosts, followers and img, so other screens see the updates. New topics are saved through
 * Backendless, pushed to each follower's channel and then attached to the user record; a delete
 * removes the topic locally first and puts it back if the server call fails. Topic text is stored
 * Java-escaped, with every backslash replaced by ":slash:", and each place that shows or copies
 * text reverses that. A photo change goes through a gallery pick, an oval crop, a circular mask
 * and an upload.
 */
package com.ZalnoRio.Socially;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ZalnoRio.Socially.model.Posts;
import com.ZalnoRio.Socially.utils.BlurBuilder;
import com.ZalnoRio.Socially.utils.Coms;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.async.callback.BackendlessCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.files.BackendlessFile;
import com.backendless.messaging.DeliveryOptions;
import com.backendless.messaging.PublishOptions;
import com.backendless.messaging.PushPolicyEnum;
import com.backendless.persistence.BackendlessDataQuery;
import com.backendless.persistence.QueryOptions;
import com.backendless.services.messaging.MessageStatus;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Selection state (tempS, tempPost, tempDate, comments) is set when a list row is tapped and read
 * by the action dialog's handlers; it is cleared again after a post, a successful delete or a back
 * press.
 */
public class ActProfile extends Activity {

    private String selectedImageType = "PNG";
    private Button friendButt, newPost;
    /**
     * True when the local topic list was empty just before sharePost added to it; the save
     * callback then attaches a fresh adapter instead of refreshing the existing one.
     */
    private boolean load = false;
    /**
     * tempS holds the stored (":slash:"-encoded) text of the tapped topic, or "" when none is
     * selected; tempDate holds the relative date string shown on that row; url is the photo
     * address used only as a cache key to evict after an upload.
     */
    private String userID, tempDate, tempS = "", url;
    private Bitmap bmp, blurredBitmap;
    private TextView name, postNum, followingNum, followerNum, favNum, followerLabel;
    private ProgressDialog progress;
    private ImageView image, imageBack, settings;
    private ListView postList;
    /**
     * RESULT_LOAD_IMAGE is the request code for the gallery pick; px is 4dp converted to pixels in
     * onCreate and is the unit for every list row margin.
     */
    private static int RESULT_LOAD_IMAGE = 1, px;
    /**
     * Set only after a successful logout; onPause then finishes this activity.
     */
    private boolean loggedout = false;
    private RelativeLayout main, top, settingsLL;
    private Posts post, tempPost;
    public BackendlessUser user;
    private PostAdapter adapter;
    private LinearLayout loading;
    private SharedPreferences usr;
    private PublishOptions publishOptions;
    private DeliveryOptions deliveryOptions;
    /**
     * Comment array of the tapped topic, handed to the comments screen by discuss().
     */
    private com.ZalnoRio.Socially.model.Comments[] comments;
    private AlertDialog myDialog;
    /**
     * Order matters: index 0, 1 and 2 map to the cases in dialog()'s switch.
     */
    private String[] items = {"View discussion", "Copy text", "Delete topic"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layprofile);
        getActionBar().hide();

        // The default preferences hold the login keys cleared at logout and the "app" flag toggled
        // in onResume and onPause.
        usr = PreferenceManager.getDefaultSharedPreferences(this);
        user = shared.Data.user;
        userID = shared.Data.userID;
        // Built from the same folder and file name that uploadImage writes to, so it matches the
        // image loader's cached copy of this user's photo.
        url = "https://api.backendless.com/YOUR-APP-ID/v1/files/profile_pictures/" + shared.Data.userID + "_profile_photo.png";
        progress = new ProgressDialog(this);

        // This one PublishOptions instance is reused for every push; messageToChannel adds its
        // headers on top of these two.
        publishOptions = new PublishOptions();
        publishOptions.setPublisherId(userID);
        publishOptions.putHeader("android-content-title", userID);
        deliveryOptions = new DeliveryOptions();
        // PushPolicyEnum.ONLY delivers published messages as push notifications only.
        deliveryOptions.setPushPolicy(PushPolicyEnum.ONLY);

        main = (RelativeLayout) findViewById(R.id.main);
        top = (RelativeLayout) findViewById(R.id.top);
        name = (TextView) findViewById(R.id.name);
        imageBack = (ImageView) findViewById(R.id.ivProfileP);
        image = (ImageView) findViewById(R.id.ivProfile);
        settings = (ImageView) findViewById(R.id.settings);
        settingsLL = (RelativeLayout) findViewById(R.id.settingsLL);
        Button about = (Button) findViewById(R.id.about);
        Button logout = (Button) findViewById(R.id.logout);
        friendButt = (Button) findViewById(R.id.friendButt);
        // Toggles the header block; hiding it also closes the settings panel, while showing it
        // leaves the panel closed.
        friendButt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (top.getVisibility() == View.VISIBLE){
                    top.setVisibility(View.GONE);
                    settingsLL.setVisibility(View.GONE);
                }else {
                    top.setVisibility(View.VISIBLE);
                }
            }
        });

        name.setText(userID);

        // The photo comes from shared.Data.img as already loaded elsewhere; nothing is fetched
        // here.
        bmp = shared.Data.img;
        image.setImageBitmap(bmp);

        // Until a new photo is uploaded, the backdrop is a blur of a bundled drawable rather than
        // of the user's photo.
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.blue_pink);
        blurredBitmap = BlurBuilder.blur(this, icon);
        imageBack.setImageBitmap(blurredBitmap);
        imageBack.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Converts 4dp to pixels and truncates; for example, a display density of 2.0 gives px =
        // 8.
        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, getApplicationContext().getResources().getDisplayMetrics());

        // initUI starts the follower query, so the follower counter fills in later when the async
        // result arrives.
        initUI();

        // Any tap on the background closes the settings panel.
        main.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsLL.setVisibility(View.GONE);
            }
        });

        // Opens the gallery picker; the chosen image then goes through onActivityResult, which
        // starts the crop step.
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsLL.setVisibility(View.GONE);
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, RESULT_LOAD_IMAGE);
            }
        });

        // Toggles the settings panel between shown and hidden.
        settings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingsLL.getVisibility() == View.GONE){
                    settingsLL.setVisibility(View.VISIBLE);
                }else {
                    settingsLL.setVisibility(View.GONE);
                }
            }
        });

        about.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsLL.setVisibility(View.GONE);
                Intent intent = new Intent(ActProfile.this, ActAbout.class);
                startActivity(intent);
            }
        });

        logout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsLL.setVisibility(View.GONE);
                Logout();
            }
        });

        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter is not attached here; onResume, which runs after onCreate, calls loadMine to
        // attach it.
        postList = (ListView) findViewById(R.id.postList);
    }

    /**
     * Wires the new-topic button and the navigation buttons; each navigation button closes the
     * settings panel before starting its screen. It also starts the follower query and looks up
     * the counter views.
     */
    private void initUI() {
        newPost = (Button) findViewById(R.id.newPost);
        newPost.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                top.setVisibility(View.GONE);
                settingsLL.setVisibility(View.GONE);
                // Clearing tempS makes createPost open in new-topic mode instead of pre-filling
                // the editor with a selected topic.
                tempS = "";
                createPost();
            }
        });

        Button favButt = (Button) findViewById(R.id.favButt);
        favButt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsLL.setVisibility(View.GONE);
                Intent intent = new Intent(ActProfile.this, ActLikes.class);
                startActivity(intent);
            }
        });

        Button settings = (Button) findViewById(R.id.Set);
        settings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsLL.setVisibility(View.GONE);
                Intent intent = new Intent(ActProfile.this, Settings.class);
                startActivity(intent);
            }
        });

        Button followingButt = (Button) findViewById(R.id.followingButt);
        followingButt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsLL.setVisibility(View.GONE);
                Intent intent = new Intent(ActProfile.this, Following.class);
                startActivity(intent);
            }
        });

        Button followerButt = (Button) findViewById(R.id.followerButt);
        followerButt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsLL.setVisibility(View.GONE);
                Intent intent = new Intent(ActProfile.this, Followers.class);
                startActivity(intent);
            }
        });

        loading = (LinearLayout) findViewById(R.id.loading);
        followerLabel = (TextView) findViewById(R.id.followerLabel);
        loadFollowers();

        postNum = (TextView) findViewById(R.id.postNum);
        favNum = (TextView) findViewById(R.id.favNum);
        followingNum = (TextView) findViewById(R.id.followingNum);
        followerNum = (TextView) findViewById(R.id.followerNum);
    }

    /**
     * Asks for confirmation and then logs out asynchronously; saved credentials are cleared only
     * when the server confirms the logout.
     */
    private void Logout() {
        (new AlertDialog.Builder(this)).setIcon(R.drawable.error)
                .setCancelable(false).setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Backendless.UserService.logout(new AsyncCallback<Void>() {
                            @Override
                            public void handleResponse(Void aVoid) {
                                // Clears the stored login so no automatic sign-in happens:
                                // "account" is set false, username and password are set to null,
                                // and "paused" is set true.
                                SharedPreferences.Editor editor = usr.edit();
                                editor.putBoolean("account", false);
                                editor.putString("username", null);
                                editor.putString("password", null);
                                editor.putBoolean("paused", true);
                                editor.apply();

                                toastAlert("You have logged out", 2);

                                Intent intent = new Intent(ActProfile.this, ActLogin.class);
                                startActivity(intent);
                                // onPause checks this flag and finishes this screen once the login
                                // screen covers it.
                                loggedout = true;
                            }

                            @Override
                            public void handleFault(BackendlessFault fault) {
                                // On failure nothing local is cleared and the user stays on this
                                // screen, still signed in.
                                toastAlert("There was an error logging out, try again later (" + fault.getCode() + ")", 1);
                            }
                        });
                    }
                }).setNegativeButton("No", null).show();
    }

    /**
     * Builds the compose dialog over a dimmed, transparent background; it ignores taps outside, so
     * only Cancel or a valid post closes it.
     */
    private void createPost() {
        final Dialog dialog = new Dialog(this);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.45f);
        dialog.setContentView(R.layout.post_dialog);
        dialog.setCanceledOnTouchOutside(false);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        final EmojiconEditText content = (EmojiconEditText) dialog.findViewById(R.id.content);
        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        Button set = (Button) dialog.findViewById(R.id.post);

        String msg = "";
        // Decodes the stored form before editing: for example, "a:slash:nb" becomes "a\nb" with a
        // literal backslash, and unescapeJava then turns that into "a", a line break and "b".
        if (!tempS.equals("")) {
            msg = tempS;
            try {
                // In a replaceAll replacement string, the Java literal "\\\\" stands for one
                // literal backslash.
                msg = msg.replaceAll(":slash:", "\\\\");
            } catch (Exception e) {

            }
            msg = StringEscapeUtils.unescapeJava(msg);
            content.setText(msg);
            // From here on tempS holds the decoded text, not the stored form.
            tempS = msg;
            title.setText("Update Topic");
            set.setText("Update");
        } else {
            title.setText("Start New Topic");
            set.setText("Post");
        }

        // MULTIPLY tints each background drawable with the given color while keeping its shape.
        content.getBackground().setColorFilter(getResources().getColor(R.color.lightGray), PorterDuff.Mode.MULTIPLY);
        set.getBackground().setColorFilter(getResources().getColor(R.color.Green), PorterDuff.Mode.MULTIPLY);
        cancel.getBackground().setColorFilter(getResources().getColor(R.color.HotPink), PorterDuff.Mode.MULTIPLY);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the header that the new-topic button hid.
                top.setVisibility(View.VISIBLE);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        set.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String msg = content.getText().toString();

                // Text that is only whitespace is rejected; for example, "   " trims to length 0
                // and triggers the warning toast.
                if (msg.trim().length() > 0) {
                    sharePost(msg);
                    tempS = "";
                    tempPost = null;
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } else {
                    toastAlert("Can't start an empty topic", 1);
                }
            }
        });
        dialog.show();
    }

    /**
     * Encodes the text, adds the topic to the top of the local list, saves it on the server,
     * notifies followers, and then rewrites the user's posts property. A failure at either server
     * step removes the topic from the local list again.
     */
    private void sharePost(String msg) {

        load = false;

        // For example, a message containing a line break becomes a backslash plus "n" after
        // escapeJava; the regex "\\\\" matches that one backslash, so the stored form reads
        // ":slash:n".
        msg = StringEscapeUtils.escapeJava(msg);
        msg = msg.replaceAll("\\\\", ":slash:");

        // myPosts can be null for a user with no topics, so a list is created before add is
        // called.
        if (shared.Data.myPosts == null) {
            shared.Data.myPosts = new ArrayList<>();
        }

        Date p = new Date(System.currentTimeMillis());
        post = new Posts(shared.Data.userID, msg, p, 0);
        post.setComment(new com.ZalnoRio.Socially.model.Comments[0]);

        // Checked before the insert, because afterwards the size is never zero.
        if (shared.Data.myPosts.size() == 0) {
            load = true;
        }
        shared.Data.myPosts.add(0, post); //add to top of list (so its most recent)

        progress = ProgressDialog.show(ActProfile.this, null,
                "Starting topic", true);

        // The list view is not refreshed until the server accepts the save; the post object was
        // already inserted into myPosts above.
        Backendless.Persistence.save(post, new AsyncCallback<Posts>() {
            public void handleResponse(Posts persistedContact) {
                // A fresh adapter is needed when the list was empty, because loadMine never
                // created one if myPosts was null at resume time.
                if (load) {
                    adapter = new PostAdapter();
                    postList.setAdapter(adapter);
                } else {
                    // View.post queues the refresh and the scroll to the top on the list's UI
                    // message queue.
                    postList.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            postList.smoothScrollToPosition(0);
                        }
                    });
                }
                //send notif
                messageToChannel(persistedContact.getObjectId());
                //update
                user.setProperty("posts", shared.Data.myPosts);
                // The user's posts property is replaced with the whole local list, new topic
                // first; the topic counter and the success toast wait for this update to succeed.
                Backendless.UserService.update(user, new AsyncCallback<BackendlessUser>() {
                    @Override
                    public void handleResponse(BackendlessUser updateUser) {
                        toastAlert("Topic started successfully", 2);
                        postNum.setText(String.valueOf(shared.Data.myPosts.size()));
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {
                        // The topic is dropped from the local list when the profile update fails.
                        shared.Data.myPosts.remove(post); //remove it
                        toastAlert("Topic couldn't be added to your profile", 1);
                        progress.dismiss();
                    }
                });
            }

            public void handleFault(BackendlessFault fault) {
                toastAlert(fault.getMessage(), 1);
                shared.Data.myPosts.remove(post); //remove it
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }

    /**
     * Publishes one push per follower, using the channel named by that follower's username. The
     * message body is empty; the saved topic's objectId travels as a header.
     */
    private void messageToChannel(String objID) {
        String userMessage = "";
        // These headers are added to the shared publishOptions, so they persist across calls;
        // "objectId" is overwritten with each new topic.
        publishOptions.putHeader("android-ticker-text", "Topic");
        publishOptions.putHeader("android-content-text", userMessage);

        publishOptions.putHeader("objectId", objID);

        // followers stays null until loadFollowers has returned, so in that case no pushes are
        // sent.
        if (shared.Data.followers != null && shared.Data.followers.size() > 0) {

            for (int i = 0; i < shared.Data.followers.size(); i++) {
                String channel = shared.Data.followers.get(i).getProperty("username").toString();
                // Results and faults of each publish are ignored; one failed channel does not stop
                // the loop.
                Backendless.Messaging.publish(channel, userMessage, publishOptions, deliveryOptions,
                        new BackendlessCallback<MessageStatus>() {
                            @Override
                            public void handleResponse(MessageStatus response) {
                            }

                            @Override
                            public void handleFault(BackendlessFault fault) {
                            }
                        });
            }
        }
    }

    /**
     * After confirmation, removes the tapped topic (tempPost) from the local list at once, then
     * deletes it on the server; if the server call fails, the topic is put back at its old
     * position.
     */
    private void deletePost() {
        (new AlertDialog.Builder(this)).setIcon(R.drawable.ic_delete_white_48dp)
                .setCancelable(false).setTitle("Confirm deletion")
                .setMessage("Are you sure you want to delete this topic?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //delete post
                        //first remove it locally
                        final int index = shared.Data.myPosts.indexOf(tempPost);
                        // The index is captured before removal so a failed server delete can
                        // reinsert the topic in the same slot; for example, the third topic (index
                        // 2) goes back at index 2.
                        try {
                            shared.Data.myPosts.remove(tempPost);

                        } catch (UnsupportedOperationException e) {

                        }
                        // Refreshes the list right away, before the server responds.
                        adapter.notifyDataSetChanged();

                        progress = ProgressDialog.show(ActProfile.this, null,
                                "Deleting topic", true);
                        Backendless.Persistence.of(Posts.class).remove(tempPost, new AsyncCallback<Long>() {
                                    @Override
                                    public void handleResponse(Long aLong) {

                                        // Queues the refresh and the scroll to the top on the
                                        // list's UI message queue.
                                        postList.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                adapter.notifyDataSetChanged();
                                                postList.smoothScrollToPosition(0);
                                            }
                                        });
                                        // The topic counter is read from the already shortened
                                        // local list.
                                        postNum.setText(String.valueOf(shared.Data.myPosts.size()));
                                        tempS = "";
                                        tempPost = null;
                                        if (progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        toastAlert("Topic deleted successfully", 2);
                                        tempPost = null;
                                    }

                                    @Override
                                    public void handleFault(BackendlessFault fault) {
                                        toastAlert(fault.getMessage(), 1);
                                        //re-add it where it was
                                        shared.Data.myPosts.add(index, tempPost);
                                        adapter.notifyDataSetChanged();
                                        if (progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                    }
                                }
                        );

                    }
                }).setNegativeButton("No", null).show();
    }

    /**
     * Masks a bitmap to a circle: it draws an opaque oval the size of the bitmap, then uses SRC_IN
     * so the source pixels survive only where the oval was drawn. The oval's color is irrelevant;
     * only its opacity counts. A square 512×512 input gives a full circle.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Starts from fully transparent pixels, so the corners outside the oval stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Handles two stages of the photo change: a gallery result starts the cropper, and the
     * cropper's result is decoded, masked to a circle and uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            selectedImageType = "PNG";

            try {
                // Asks for a square crop with an oval guide and a requested 512×512 output, so the
                // circle mask later fills the whole image.
                CropImage.activity(selectedImage).setAspectRatio(1, 1).setCropShape(CropImageView.CropShape.OVAL)
                        .setRequestedSize(512, 512).setBackgroundColor(getResources().getColor(R.color.apptheme_color)).start(this);

            } catch (Exception e) {
                toastAlert("There was an error reading the file. Ensure you enable permissions from application settings",1);
            }
        }

        // This branch runs on a later call, when the cropper returns its own request code.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                try {
                    // Decodes the cropped file from its content Uri; an IOException ends in an
                    // error toast and no upload.
                    bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    uploadImage(getCircleBitmap(bmp));
                } catch (IOException e) {
                    toastAlert("There was an error processing your image. Ensure you enable permissions from application settings",1);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                toastAlert(result.getError().getMessage(), 1);
            }
        }
    }


    /**
     * Uploads the bitmap as a full-quality PNG named after the user into the profile_pictures
     * folder; the true flag lets it replace an existing file with that name. A null bitmap does
     * nothing.
     */
    void uploadImage(final Bitmap pic) {
        if (pic != null) {
            final ProgressDialog progressDialog = ProgressDialog.show(
                    this, "Uploading Image", "Please wait", true);

            // Backendless provides Android-specific upload method
            Backendless.Files.Android.upload(pic,
                    Bitmap.CompressFormat.PNG, 100,            // as a PNG
                    userID + "_profile_photo.png",   // assign a file name
                    "profile_pictures",                        // store in this folder
                    true, new AsyncCallback<BackendlessFile>() {

                        public void handleResponse(BackendlessFile backendlessFile) {

                            toastAlert("Profile photo changed", 2);
                            // Evicts the old photo from the image loader's memory and disk caches,
                            // so later loads of this url fetch the new file.
                            MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
                            DiskCacheUtils.removeFromCache(url, ImageLoader.getInstance().getDiskCache());
                            // Updates shared.Data.img so other screens use the new photo without
                            // downloading it.
                            shared.Data.img = pic;
                            image.setImageBitmap(pic);
                            blurredBitmap = BlurBuilder.blur(ActProfile.this, pic);
                            imageBack.setImageBitmap(blurredBitmap);
                            imageBack.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // The new blurred backdrop is drawn 1.5 times larger than the view in
                            // both directions.
                            imageBack.setScaleX(1.5f);
                            imageBack.setScaleY(1.5f);
                            progressDialog.dismiss();
                        }

                        public void handleFault(BackendlessFault fault) {
                            toastAlert(fault.getMessage(), 1);
                            progressDialog.dismiss();
                        }
                    });
        }
    }


    /**
     * Shows the favorites count, or 0 when the list has not been loaded.
     */
    private void loadFavs() {
        if (shared.Data.favs != null) {
            favNum.setText(String.valueOf(shared.Data.favs.size()));
        } else {
            favNum.setText("0");
        }
    }

    /**
     * Sets the topic counter, sorts myPosts in place with newest first, and attaches a new
     * adapter; with a null list it only shows 0 and attaches nothing.
     */
    private void loadMine() {

        if (shared.Data.myPosts != null) {
            postNum.setText(String.valueOf(shared.Data.myPosts.size()));

            // Sorts ascending by creation date; reverse then puts the newest first. For example,
            // dates [Mon, Wed, Tue] sort to [Mon, Tue, Wed] and reverse to [Wed, Tue, Mon].
            Collections.sort(shared.Data.myPosts, new Comparator<Posts>() {
                public int compare(Posts one, Posts other) {
                    return one.getCreated().compareTo(other.getCreated());
                }
            });
            Collections.reverse(shared.Data.myPosts);

            //pull up listview
            adapter = new PostAdapter();

            // A new adapter is attached on every resume, so changes made on other screens show up.
            postList.setAdapter(adapter);
        } else {
            postNum.setText("0");
        }
    }

    /**
     * Shows the following count, or 0 when the list has not been loaded.
     */
    private void loadFollowing() {
        if (shared.Data.following != null) {
            followingNum.setText(String.valueOf(shared.Data.following.size()));
        } else {
            followingNum.setText("0");
        }
    }

    /**
     * Finds users whose following relation contains this user's objectId, that is, this user's
     * followers. It stores them in shared.Data.followers for messageToChannel and shows their
     * count.
     */
    private void loadFollowers() {
        String whereq = "following.objectId = '" + user.getObjectId() + "'";
        BackendlessDataQuery query = new BackendlessDataQuery();
        QueryOptions queryOptions = new QueryOptions();
        // Only the first page is read, so at most 100 followers are counted and notified.
        queryOptions.setPageSize(100);
        query.setQueryOptions(queryOptions);
        query.setWhereClause(whereq);
        Backendless.Persistence.of(BackendlessUser.class).find(query, new AsyncCallback<BackendlessCollection<BackendlessUser>>() {
            @Override
            public void handleResponse(BackendlessCollection<BackendlessUser> follow) {
                if (follow != null) {
                    // The page's users are copied into a new list that replaces
                    // shared.Data.followers.
                    shared.Data.followers = new ArrayList<>(follow.getData());
                    // Both branches hide the spinner and show the label and the number; they
                    // differ only in the count text.
                    if (shared.Data.followers.size() > 0) {
                        loading.setVisibility(View.GONE);
                        followerLabel.setVisibility(View.VISIBLE);
                        followerNum.setVisibility(View.VISIBLE);
                        followerNum.setText(String.valueOf(shared.Data.followers.size()));
                    } else {
                        loading.setVisibility(View.GONE);
                        followerLabel.setVisibility(View.VISIBLE);
                        followerNum.setText("0");
                        followerNum.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // On failure followers keeps its previous value and the counter shows 0.
                toastAlert("Error retrieving followers", 1);
                loading.setVisibility(View.GONE);
                followerLabel.setVisibility(View.VISIBLE);
                followerNum.setText("0");
                followerNum.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Decodes the selected topic's text and passes it, together with its date, the profile
     * picture, the name, the Posts object and its comments, through Coms' static fields, then
     * opens the comments screen.
     */
    private void discuss() {
        String msg = tempS;

        try {
            msg = msg.replaceAll(":slash:", "\\\\");
        } catch (Exception e) {
        }
        msg = StringEscapeUtils.unescapeJava(msg);

        // These fields must be set before startActivity, since the comments screen gets this data
        // from Coms and not from the intent.
        Coms.date = tempDate;
        Coms.pic = image.getDrawable();
        Coms.name = name.getText().toString();
        Coms.post = msg;
        Coms.postObject = tempPost;
        Coms.comments = comments;
        Intent intent = new Intent(ActProfile.this, Comments.class);
        startActivity(intent);
    }

    /**
     * Decodes the selected topic's stored text the same way the list rows do and puts it on the
     * clipboard as plain text.
     */
    private void copy() {
        String msg = tempS.replaceAll(":slash:", "\\\\");
        msg = StringEscapeUtils.unescapeJava(msg);
        ClipData clip = ClipData.newPlainText("Socially Topic", msg);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
        toastAlert("Copied to clipboard", 0);
    }

    /**
     * Shows the three-item action menu for the tapped topic, using the custom dialog theme; the
     * menu can be dismissed with back.
     */
    private void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle("Actions");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Each case relies on the selection state that the list's item click set just
                // before the dialog opened.
                switch (item) {

                    case 0:
                        discuss();
                        break;
                    case 1:
                        copy();
                        break;
                    case 2:
                        deletePost();
                        break;
                }
            }
        });

        builder.setCancelable(true);

        myDialog = builder.create();
        myDialog.show();
    }

    /**
     * Renders shared.Data.myPosts directly, so any change to that list needs a
     * notifyDataSetChanged or a new adapter. Each row shows decoded text, a relative date, a
     * favorites count and a comments count.
     */
    private class PostAdapter extends BaseAdapter {

        /**
         * One holder field is shared by all rows; getView and the click listener overwrite it
         * before each use.
         */
        private ViewHolder holder;

        @Override
        public int getCount() {
            // Reads the shared list on every call; the adapter is only created when myPosts is not
            // null.
            return shared.Data.myPosts.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled row views keep their ViewHolder in the view tag; new rows are inflated and
            // tagged.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.profile_item, null);
                holder = new ViewHolder();
                holder.title = (EmojiconTextView) convertView.findViewById(R.id.title);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.favorites = (TextView) convertView.findViewById(R.id.favorites);
                holder.post = (RelativeLayout) convertView.findViewById(R.id.post);
                holder.coms = (TextView) convertView.findViewById(R.id.coms);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //format the item to look good
            if (position == 0) {//this sets a large top margin so first item appears lower

                // The first row gets twice the normal top margin; with px = 8 that is 10, 16, 10,
                // 8 pixels for left, top, right and bottom.
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.setMargins(px + 2, px * 2, px + 2, px);
                holder.post.setLayoutParams(rlp);
            } else if (position == getCount() - 1) {//this sets a large bottom margin below the last item
                // The last row gets a bottom margin of 14 px so it can scroll clear of the
                // screen's lower controls; with px = 8 that is 112 pixels. A one-item list takes
                // the first-row branch instead.
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.setMargins(px + 2, px, px + 2, (px * 12) + (px * 2));
                holder.post.setLayoutParams(rlp);
            } else {
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.setMargins(px + 2, px, px + 2, px);
                holder.post.setLayoutParams(rlp);
            }

            // The holder keeps the row's Posts object so a click can read the same topic that was
            // drawn.
            holder.position = position;
            holder.p = getItem(holder.position);

            String temp;

            //favorites
            temp = String.valueOf(holder.p.getFavs()) + " favorites";
            holder.favorites.setText(temp);

            //comments
            holder.comments = holder.p.getComment();
            // A post with no comment array shows "0 comments".
            if (holder.comments != null) {
                temp = String.valueOf(holder.comments.length) + " comments";
            } else {
                temp = "0 comments";
            }
            holder.coms.setText(temp);
            // Times under a day old are shown as relative spans, older ones as a date with a time.
            holder.date.setText(DateUtils.getRelativeDateTimeString(ActProfile.this,
                    holder.p.getCreated().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0));

            // The same decode as in createPost: ":slash:" back to a backslash, then unescapeJava.
            String msg = holder.p.getPost();
            try {
                msg = msg.replaceAll(":slash:", "\\\\");
            } catch (Exception e) {

            }
            msg = StringEscapeUtils.unescapeJava(msg);

            holder.title.setText(msg);

            // The listener is replaced on every getView call; it reads the tapped row's own tag,
            // so the selection follows the row's ViewHolder rather than the holder field's last
            // value.
            postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    holder = (ViewHolder) view.getTag();
                    // tempS gets the stored, still encoded text; discuss and copy decode it
                    // themselves.
                    tempS = holder.p.getPost();
                    tempPost = holder.p;
                    tempDate = holder.date.getText().toString();
                    comments = holder.comments;
                    dialog();
                }
            });

            return convertView;

        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id, so ids change when topics are added or removed.
            return position;
        }

        @Override
        public Posts getItem(int position) {
            return shared.Data.myPosts.get(position);
        }

        /**
         * Per-row cache of child views plus the Posts object and comments bound at the last
         * getView.
         */
        class ViewHolder {
            EmojiconTextView title;
            Posts p;
            TextView date, favorites, coms;
            RelativeLayout post;
            int position;
            com.ZalnoRio.Socially.model.Comments[] comments;
        }
    }

    /**
     * Refreshes the topic list and counters from shared.Data each time the screen returns, so
     * posts or follows changed elsewhere are reflected.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadMine();
        loadFavs();
        loadFollowing();

        // "app" is set true on every resume and set false on pause.
        SharedPreferences.Editor editor = usr.edit();
        editor.putBoolean("app", true);
        editor.apply();

    }

    /**
     * Leaves the screen only when the settings panel is closed and the header is showing;
     * otherwise the first press closes the panel or brings the header back. The selection is
     * cleared either way.
     */
    @Override
    public void onBackPressed() {
        if (settingsLL.getVisibility() == View.GONE && top.getVisibility() == View.VISIBLE){
            super.onBackPressed();
        }
        if (settingsLL.getVisibility() == View.VISIBLE){
            settingsLL.setVisibility(View.GONE);
        }
        if (top.getVisibility() == View.GONE){
            top.setVisibility(View.VISIBLE);
        }
        // Clearing these means the next compose opens empty and no stale topic stays selected.
        tempS = "";
        tempPost = null;
    }

    /**
     * Sets the "app" preference to false whenever this screen stops being in front.
     */
    @Override
    protected void onPause(){
        super.onPause();

        SharedPreferences.Editor editor = usr.edit();
        editor.putBoolean("app", false);
        editor.apply();

        // After a logout the login screen has been started on top, so this screen finishes rather
        // than staying on the back stack.
        if (loggedout){
            finish();
        }
    }

    /**
     * Shows a long custom toast near the bottom whose background is shared.Data.background[i].
     * Callers here pass 1 for failures, 2 for successes and 0 for the copy notice.
     */
    private void toastAlert(String message, int i)
    {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_layout));
        layout.setBackground(getResources().getDrawable(shared.Data.background[i], getTheme()));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        // The toast sits 225 pixels above the bottom edge.
        toast.setGravity(Gravity.BOTTOM, 0, 225);
        toast.setView(layout);
        toast.show();
    }
}
