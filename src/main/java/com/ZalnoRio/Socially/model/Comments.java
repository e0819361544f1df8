/*
 * Plain data holder for one comment: poster, text, creation date, an identifier, and a flag with
 * its report date; setters store and getters return values unchanged.
 */
package com.ZalnoRio.Socially.model;

import java.util.Date;

public class Comments {

    /**
     * Sets only poster, text and creation date; objectId and reportedOn stay null and flagged
     * stays false until their setters run.
     */
    public Comments(String poster, String comment, Date created) {
        this.poster = poster;
        this.comment = comment;
        this.created = created;
    }

    private String objectId;
    private String comment;
    private String poster;
    private Date reportedOn;
    private Date created;
    private boolean flagged;

    /**
     * Empty constructor leaves every field at its default, null or false.
     */
    public Comments() {
    }

    public Date getCreated() {
        return created;
    }
    public void setCreated(Date created) {
        this.created = created;
    }
    public String getObjectId() {
        return objectId;
    }
    public void setObjectId(String objectId) {
        this.objectId = objectId;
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
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
    public void setPoster(String poster) {this.poster = poster;}
    public String getPoster() { return poster; }
}
