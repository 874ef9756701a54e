package com.jalvitix.app.api;

import com.jalvitix.app.domain.LinkPreviewResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The link-preview service: GET on the service URL with the page URL as the "url" parameter.
 */
public interface LinkPreviewApi {

    @GET
    Call<LinkPreviewResponse> getLinkPreview(@Url String serviceUrl, @Query("url") String url);
}
