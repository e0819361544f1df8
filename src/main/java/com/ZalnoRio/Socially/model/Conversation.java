/*
 * Holds one chat message between a sender and a receiver, with its creation time, a delivery
 * status and moderation fields (a flag and a report date). Its state is read and written through
 * plain getters and setters.
 */
package com.ZalnoRio.Socially.model;

import java.util.Date;

public class Conversation {

    /**
     * status 1 is delivered, 2 is sending and 3 is failed; Chat draws a check mark for each.
     */
    public Conversation(String sender, String message, String receiver, Date created, int status) {
        this.sender = sender;
        this.message = message;
        this.receiver = receiver;
        this.created = created;
        this.status = status;
    }

    /**
     * Stays null until something assigns it through setObjectId; no code in this class sets it.
     */
    private String objectId;
    private String sender;
    private String message;
    private String receiver;
    private Date created;
    private Date reportedOn;
    private int status;
    private boolean flagged;

    /**
     * Every field keeps its default here: null texts and dates, status 0 and not flagged.
     */
    public Conversation() {
    }

    public String getObjectId() {
        return objectId;
    }
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
    public String getSender() {
        return sender;
    }
    public void setSender(String sender) {
        this.sender = sender;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public String getReceiver() {
        return receiver;
    }
    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }
    public Date getCreated() {
        return created;
    }
    public void setCreated(Date created) {
        this.created = created;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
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
}
