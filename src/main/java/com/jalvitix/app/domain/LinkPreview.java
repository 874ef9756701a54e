package com.jalvitix.app.domain;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

/**
 * The preview of the first link in a note: the page's title, description and image, and the
 * normalised page URL.
 */
@IgnoreExtraProperties
public class LinkPreview implements Serializable, Cloneable {

    private String description;
    private String image;
    private String title;
    private String url;

    public LinkPreview() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * A shallow copy is enough: every field is a String.
     */
    @Override
    public LinkPreview clone() {
        try {
            return (LinkPreview) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
