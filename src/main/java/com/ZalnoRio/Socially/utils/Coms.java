/*
 * Static fields shared app-wide that hold one post, its comments and display details; any code can
 * read or overwrite them.
 */
package com.ZalnoRio.Socially.utils;

import android.graphics.drawable.Drawable;

import com.ZalnoRio.Socially.model.Comments;
import com.ZalnoRio.Socially.model.Posts;

public class Coms {
    public static Posts postObject;
    public static Comments[] comments;
    public static String date;
    public static String objectId;
    public static String name;
    public static Drawable pic;
    public static String post;
}
