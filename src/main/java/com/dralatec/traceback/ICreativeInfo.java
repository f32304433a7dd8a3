/*
 * Collects what is known about an ad creative. Every URL category has one method to add a single
 * URL and one to add a list; setCreativeType records IMAGE or VIDEO, and toJSONObject() returns
 * everything collected as JSON.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

import java.util.List;

/** Collects what is known of an ad's creative: its URLs and type. */
public interface ICreativeInfo {
    void addSourceUrl(String url);

    void addSourceUrlList(List<String> sourceUrls);

    void addDestUrl(String url);

    void addDestUrlList(List<String> destUrls);

    void addFinalUrl(String url);

    void addFinalUrlList(List<String> finalUrls);

    void addImageUrl(String url);

    void addImageUrlList(List<String> imageUrls);

    void addEndCardImageUrl(String url);

    void addEndCardImageUrlList(List<String> endCardImageUrls);

    void addIconUrl(String url);

    void addIconUrlList(List<String> iconUrls);

    void addVideoUrl(String url);

    void addVideoUrlList(List<String> videoUrls);

    void setCreativeType(Advertising.CreativeType creativeType);

    JSONObject toJSONObject();
}
