/*
 * An enum used as a singleton: its one constant, Data, carries mutable state shared across
 * screens, such as the signed-in Backendless user, cached user and post lists, and toast
 * backgrounds.
 */
package com.ZalnoRio.Socially;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.ZalnoRio.Socially.model.Posts;
import com.backendless.BackendlessUser;

import java.util.ArrayList;

public enum shared
{
    Data;

    /**
     * Package-private. Settings replaces it with the server's response after a password update.
     */
    BackendlessUser user;

    public Bitmap img;
    public Drawable pic;
    public String likes;

    public boolean to = true;
    public boolean note = false;
    public boolean paused = true;

    public String name = null;
    public String email = null;
    public String userID = null;
    public String friend = null;

    public ArrayList<Posts> favs = null;
    public ArrayList<Posts> myPosts = null;

    public ArrayList<BackendlessUser> buddies = null;
    public ArrayList<BackendlessUser> following = null;
    public ArrayList<BackendlessUser> followers = null;

    /**
     * Toast background drawables; toastAlert uses positions 0 to 3 as its style index.
     */
    public int[] background =
    {
        R.drawable.toast,
        R.drawable.toast_error,
        R.drawable.toast_success,
        R.drawable.toast_black
    };
}
