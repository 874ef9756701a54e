package com.jalvitix.app.domain;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;

/**
 * A note's reminder, kept as a calendar event. The event is found again by its start time and its
 * description, which is the note's plain text. repeat lists the week days, e.g. "1,5," for Monday
 * and Friday; null or empty means a one-off reminder.
 */
@IgnoreExtraProperties
public class Reminder implements Serializable, Cloneable {

    private String calendarOwner;
    private String calendarTitle;
    private String description;
    private String owner;
    private String repeat;
    private long time;
    private String title;

    public Reminder() {
    }

    @PropertyName("calendar_owner")
    public String getCalendarOwner() {
        return calendarOwner;
    }

    @PropertyName("calendar_owner")
    public void setCalendarOwner(String calendarOwner) {
        this.calendarOwner = calendarOwner;
    }

    @PropertyName("calendar_title")
    public String getCalendarTitle() {
        return calendarTitle;
    }

    @PropertyName("calendar_title")
    public void setCalendarTitle(String calendarTitle) {
        this.calendarTitle = calendarTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean hasRepeat() {
        return repeat != null && !repeat.isEmpty();
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A shallow copy is enough: every field is a primitive or a String.
     */
    @Override
    public Reminder clone() {
        try {
            return (Reminder) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
