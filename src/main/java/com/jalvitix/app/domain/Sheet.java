/*
 * Plain data holder that the Firebase Realtime Database mapper fills from a record and turns back
 * into one. The mapper relies on the public no-argument constructor and the getter/setter pairs.
 * @PropertyName ties the camel-case members to snake_case keys such as is_folder or tab_order, and
 * @Exclude keeps device-only members out of reads and writes. Apart from getNewOrderWithoutKey,
 * which derives the sort suffix from new_order or order, each method only reads or writes one
 * field, and no value is checked.
 */
package com.jalvitix.app.domain;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;
import com.jalvitix.app.utils.Utils;

import java.io.Serializable;

/**
 * A sheet or a folder (isFolder), stored under user_sheets/{uid} and user_folders/{uid}. The key,
 * the current folder flag and the trash note key live only on the device.
 */
@IgnoreExtraProperties
public class Sheet implements Serializable {

    /**
     * The primitive fields stay at false or 0 when a record lacks their key, because the mapper
     * calls setters only for keys it finds.
     */
    private boolean addingNotesAbove;
    private long created;
    private boolean currentFolder;
    private long edited;
    private boolean folder;
    private String icon;
    private String key;
    private boolean locked;
    private boolean mainFolder;
    private String name;
    /**
     * This may be null when read from records stored before new_order existed;
     * getNewOrderWithoutKey then falls back to order.
     */
    private String newOrder;
    private long order;
    private String owner;
    private String ownerName;
    private String parentFolderKey;
    private boolean premium;
    private String selectedSort;
    private long tabOrder;
    private String trashNoteKey;

    /**
     * Firebase needs this public no-argument constructor to build a Sheet when it reads a record.
     */
    public Sheet() {
    }

    /**
     * The boolean setters are named setIsX, not setX, so only the matching is_ name on both
     * accessors makes them share one key; without it on both, getter and setter would map to
     * different property names.
     */
    @PropertyName("is_adding_notes_above")
    public boolean isAddingNotesAbove() {
        return addingNotesAbove;
    }

    @PropertyName("is_adding_notes_above")
    public void setIsAddingNotesAbove(boolean addingNotesAbove) {
        this.addingNotesAbove = addingNotesAbove;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    /**
     * Because it is excluded, this flag is set only on the device and never comes from or goes to
     * the database.
     */
    @Exclude
    public void setCurrentFolder(boolean currentFolder) {
        this.currentFolder = currentFolder;
    }

    public long getEdited() {
        return edited;
    }

    public void setEdited(long edited) {
        this.edited = edited;
    }

    @PropertyName("is_folder")
    public boolean isFolder() {
        return folder;
    }

    @PropertyName("is_folder")
    public void setIsFolder(boolean folder) {
        this.folder = folder;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Both accessors are excluded, so a freshly read Sheet has a null key until a caller sets it.
     */
    @Exclude
    public String getKey() {
        return key;
    }

    @Exclude
    public void setKey(String key) {
        this.key = key;
    }

    @PropertyName("is_locked")
    public boolean isLocked() {
        return locked;
    }

    @PropertyName("is_locked")
    public void setIsLocked(boolean locked) {
        this.locked = locked;
    }

    @PropertyName("is_main_folder")
    public boolean isMainFolder() {
        return mainFolder;
    }

    @PropertyName("is_main_folder")
    public void setIsMainFolder(boolean mainFolder) {
        this.mainFolder = mainFolder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @PropertyName("new_order")
    public String getNewOrder() {
        return newOrder;
    }

    @PropertyName("new_order")
    public void setNewOrder(String newOrder) {
        this.newOrder = newOrder;
    }

    /**
     * new_order is the folder key, "_" and the padded order, e.g. "k1_0005" gives "0005". Keys may
     * hold '_', so the split is at the last one. A sheet saved before new_order existed gives its
     * padded order, as the migration in MainFragment builds it.
     */
    @Exclude
    public String getNewOrderWithoutKey() {
        // With newOrder null and order 5, the result is Utils.getPaddingNumber(5), the same padded
        // form a stored new_order would carry after its '_'.
        if (newOrder == null) {
            return Utils.getPaddingNumber(order);
        }
        // For "a_b_0012" the cut after the last '_' gives "0012". A newOrder with no '_' makes
        // lastIndexOf return -1, so substring(0) returns the whole string.
        return newOrder.substring(newOrder.lastIndexOf('_') + 1);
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

    @PropertyName("parent_folder_key")
    public String getParentFolderKey() {
        return parentFolderKey;
    }

    @PropertyName("parent_folder_key")
    public void setParentFolderKey(String parentFolderKey) {
        this.parentFolderKey = parentFolderKey;
    }

    @PropertyName("is_premium")
    public boolean isPremium() {
        return premium;
    }

    @PropertyName("is_premium")
    public void setIsPremium(boolean premium) {
        this.premium = premium;
    }

    @PropertyName("selected_sort")
    public String getSelectedSort() {
        return selectedSort;
    }

    @PropertyName("selected_sort")
    public void setSelectedSort(String selectedSort) {
        this.selectedSort = selectedSort;
    }

    @PropertyName("tab_order")
    public long getTabOrder() {
        return tabOrder;
    }

    @PropertyName("tab_order")
    public void setTabOrder(long tabOrder) {
        this.tabOrder = tabOrder;
    }

    /**
     * This is excluded like key, so it is null after a read until a caller sets it.
     */
    @Exclude
    public String getTrashNoteKey() {
        return trashNoteKey;
    }

    @Exclude
    public void setTrashNoteKey(String trashNoteKey) {
        this.trashNoteKey = trashNoteKey;
    }
}
