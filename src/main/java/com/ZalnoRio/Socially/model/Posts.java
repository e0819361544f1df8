/*
 * Holds one topic post: who posted it, its text, its creation time, a favourite count, moderation
 * fields and its comments. Two posts are equal when both have the same non-null objectId. A post
 * without an objectId is equal only to itself.
 */
package com.ZalnoRio.Socially.model;

import java.util.Date;

public class Posts {

    /**
     * objectId, reportedOn, flagged and comment are not set here, so a post built this way has no
     * identity until setObjectId is called.
     */
    public Posts(String poster, String post, Date created, int favs) {
        this.poster = poster;
        this.post = post;
        this.created = created;
        this.favs = favs;
    }

    private String objectId;
    private String poster;
    private String post;
    private Date created;
    private Date reportedOn;
    private int favs;
    private boolean flagged;
    /**
     * May be null. Callers that read the comments should expect either null or an array.
     */
    private Comments[] comment;

    public Posts() {
    }

    public String getObjectId() {
        return objectId;
    }
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
    public String getPoster() {
        return poster;
    }
    public void setPoster(String poster) {
        this.poster = poster;
    }
    public String getPost() {
        return post;
    }
    public void setPost(String post) {
        this.post = post;
    }
    public Date getCreated() {
        return created;
    }
    public void setCreated(Date created) {
        this.created = created;
    }
    public int getFavs() {
        return favs;
    }
    public void setFavs(int favs) {
        this.favs = favs;
    }
    public boolean getFlagged() {
        return flagged;
    }
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
    public Date getReportedOn() {
        return reportedOn;
    }
    public void setReportedOn(Date reportedOn) {
        this.reportedOn = reportedOn;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Two posts with null objectIds are never equal unless they are the same instance.
        if (!(o instanceof Posts) || objectId == null) return false;
        return objectId.equals(((Posts) o).objectId);
    }
    @Override
    public int hashCode() {
        // Without an objectId the hash falls back to the object's identity, which matches equals.
        // Keep objectId unchanged while a post sits in a hash-based collection, because setting it
        // changes the hash.
        return objectId == null ? System.identityHashCode(this) : objectId.hashCode();
    }
    public Comments[] getComment() {
        return comment;
    }
    public void setComment(Comments[] comment) {
        this.comment = comment;
    }
}
