package com.jalvitix.app.domain;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;

/**
 * A note, stored under sheet_notes/{sheetKey} and user_trash_notes/{uid}. The text is HTML. The key
 * lives only on the device.
 */
@IgnoreExtraProperties
public class Note implements Serializable {

    private String align;
    private boolean checked;
    private boolean checkedInverse;
    private int color;
    private long created;
    private long edited;
    private boolean expanded;
    private String key;
    private LinkPreview linkPreview;
    private long order;
    private String owner;
    private String ownerName;
    private Reminder reminder;
    private String text;

    public Note() {
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Always the negation of checked; stored so notes can be sorted with unchecked ones first.
     */
    @PropertyName("checked_inverse")
    public boolean isCheckedInverse() {
        return checkedInverse;
    }

    @PropertyName("checked_inverse")
    public void setCheckedInverse(boolean checkedInverse) {
        this.checkedInverse = checkedInverse;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getEdited() {
        return edited;
    }

    public void setEdited(long edited) {
        this.edited = edited;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Exclude
    public String getKey() {
        return key;
    }

    @Exclude
    public void setKey(String key) {
        this.key = key;
    }

    @PropertyName("link_preview")
    public LinkPreview getLinkPreview() {
        return linkPreview;
    }

    @PropertyName("link_preview")
    public void setLinkPreview(LinkPreview linkPreview) {
        this.linkPreview = linkPreview;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @PropertyName("owner_name")
    public String getOwnerName() {
        return ownerName;
    }

    @PropertyName("owner_name")
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public boolean hasReminder() {
        return reminder != null;
    }

    public Reminder getReminder() {
        return reminder;
    }

    public void setReminder(Reminder reminder) {
        this.reminder = reminder;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Two notes are equal when they were created at the same time and hold the same text, so a
     * copy parsed from the database (without key, checked or expanded state) finds the adapter's
     * own copy. Items split from one note share the creation time but not the text.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Note)) {
            return false;
        }
        Note note = (Note) o;
        return created == note.created && (text == null ? note.text == null : text.equals(note.text));
    }

    @Override
    public int hashCode() {
        return 31 * (int) (created ^ (created >>> 32)) + (text != null ? text.hashCode() : 0);
    }
}
