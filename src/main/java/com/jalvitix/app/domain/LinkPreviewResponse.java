package com.jalvitix.app.domain;

/**
 * Body of the link-preview service's answer, read by Gson: the page's title, description and image
 * URL (the image may be missing).
 */
public class LinkPreviewResponse {

    private String title;
    private String description;
    private String image;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }
}
