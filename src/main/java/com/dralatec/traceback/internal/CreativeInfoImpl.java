/*
 * Collects the URLs and creative type gathered for one ad creative and serializes them into a
 * JSONObject. Each add method appends a non-empty URL to its own list only if it is not already
 * there, so every list keeps first-seen order without duplicates. The list variants go through
 * addAllUnique, which applies the same rules to each element. toJSONObject reads all seven lists
 * and the type, emitting only the non-empty parts. The static initializer must set decodeKey
 * before TAG is built with decodeString.
 */
package com.dralatec.traceback.internal;

import android.text.TextUtils;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ICreativeInfo;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreativeInfoImpl implements ICreativeInfo {
    @Override
    public void addSourceUrl(String url) {
        // An empty or null URL is dropped silently rather than stored, so callers can pass
        // optional values without checking them first.
        if (sourceUrls == null || TextUtils.isEmpty(url)) {
            return;
        }
        // contains is a linear scan, so adding n URLs one at a time costs O(n²) comparisons; this
        // is acceptable only while creatives carry few URLs.
        if (!sourceUrls.contains(url)) {
            sourceUrls.add(url);
        }
    }

    @Override
    public void addSourceUrlList(List<String> sourceUrls) {
        addAllUnique(sourceUrls, this.sourceUrls);
    }

    @Override
    public void addDestUrl(String url) {
        if (destUrls == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!destUrls.contains(url)) {
            destUrls.add(url);
        }
    }

    @Override
    public void addDestUrlList(List<String> destUrls) {
        addAllUnique(destUrls, this.destUrls);
    }

    @Override
    public void addFinalUrl(String url) {
        if (finalUrls == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!finalUrls.contains(url)) {
            finalUrls.add(url);
        }
    }

    @Override
    public void addFinalUrlList(List<String> finalUrls) {
        addAllUnique(finalUrls, this.finalUrls);
    }

    @Override
    public void addImageUrl(String url) {
        if (imageUrls == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!imageUrls.contains(url)) {
            imageUrls.add(url);
        }
    }

    @Override
    public void addImageUrlList(List<String> imageUrls) {
        addAllUnique(imageUrls, this.imageUrls);
    }

    @Override
    public void addEndCardImageUrl(String url) {
        if (endCardImageUrls == null) {
            return;
        }
        if (TextUtils.isEmpty(url)){
            return;
        }
        if (!endCardImageUrls.contains(url)) {
            endCardImageUrls.add(url);
        }
    }

    @Override
    public void addEndCardImageUrlList(List<String> endCardImageUrls) {
        addAllUnique(endCardImageUrls, this.endCardImageUrls);
    }

    @Override
    public void addIconUrl(String url) {
        if (iconUrls == null) {
            return;
        }
        if (TextUtils.isEmpty(url)){
            return;
        }
        if (!iconUrls.contains(url)) {
            iconUrls.add(url);
        }
    }

    @Override
    public void addIconUrlList(List<String> iconUrls) {
        addAllUnique(iconUrls, this.iconUrls);
    }

    @Override
    public void addVideoUrl(String url) {
        if (videoUrls == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!videoUrls.contains(url)) {
            videoUrls.add(url);
        }
    }

    @Override
    public void addVideoUrlList(List<String> videoUrls) {
        addAllUnique(videoUrls, this.videoUrls);
    }

    @Override
    public void setCreativeType(Advertising.CreativeType creativeType) {
        // Null is ignored, so once a type is set it can be replaced but never cleared back to
        // absent.
        if (creativeType == null) {
            return;
        }
        this.creativeType = creativeType;
    }

    /**
     * Duplicates inside source are also removed, because each added URL becomes part of target
     * before the next check. For example, source [a, "", a, b] with target [b] leaves target as
     * [b, a].
     */
    private static void addAllUnique(List<String> source, List<String> target) {
        if (source == null) return;
        for (String url : source) {
            if (target != null) {
                if (!TextUtils.isEmpty(url) && !target.contains(url)) {
                    target.add(url);
                }
            }
        }
    }

    /**
     * A JSONException stops filling at the failing key, and the partly filled object is still
     * returned after logging. An instance with no data yields an empty object.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            if (this.creativeType != null) {
                json.put(JsonKeys.CREATIVE_TYPE, this.creativeType.getValue());
            }
            if (this.sourceUrls.size() > 0) {
                json.put(JsonKeys.SOURCE_URLS, new JSONArray(this.sourceUrls));
            }
            if (this.destUrls.size() > 0) {
                // The first destination URL is always written as a single value, and the full
                // array is added only when there are at least two. For example, [x] gives DEST_URL
                // x alone, while [x, y] gives DEST_URL x plus DEST_URLS [x, y].
                json.put(JsonKeys.DEST_URL, this.destUrls.get(0));
                if (this.destUrls.size() > 1) {
                    json.put(JsonKeys.DEST_URLS, new JSONArray(this.destUrls));
                }
            }
            if (this.finalUrls.size() > 0) {
                // Final URLs follow the same single-value-plus-array rule as destination URLs.
                json.put(JsonKeys.FINAL_URL, this.finalUrls.get(0));
                if (this.finalUrls.size() > 1) {
                    json.put(JsonKeys.FINAL_URLS, new JSONArray(this.finalUrls));
                }
            }
            if (this.imageUrls.size() > 0) {
                json.put(JsonKeys.IMAGE_URLS, new JSONArray(this.imageUrls));
            }
            if (this.endCardImageUrls.size() > 0) {
                json.put(JsonKeys.END_CARD_IMAGE_URLS, new JSONArray(this.endCardImageUrls));
            }
            if (this.iconUrls.size() > 0) {
                json.put(JsonKeys.ICON_URLS, new JSONArray(this.iconUrls));
            }
            if (this.videoUrls.size() > 0) {
                json.put(JsonKeys.VIDEO_URLS, new JSONArray(this.videoUrls));
            }
        } catch (JSONException e) {
            LogUtils.LogError(TAG, decodeString("",
                    1, 32, 217, true).intern(), e);
        }
        return json;
    }

    /**
     * These lists are created here and never reassigned, so toJSONObject can call size() on them
     * directly.
     */
    private List<String> sourceUrls = new ArrayList<String>();
    private List<String> destUrls = new ArrayList<String>();
    private List<String> finalUrls = new ArrayList<String>();
    private List<String> imageUrls = new ArrayList<String>();
    private List<String> endCardImageUrls = new ArrayList<String>();
    private List<String> iconUrls = new ArrayList<String>();
    private List<String> videoUrls = new ArrayList<String>();
    private Advertising.CreativeType creativeType;

    private static String TAG;

    static {
        // Must run before decodeString is first used, since every char that decodeString produces
        // is shifted by decodeKey.
        initDecodeKey();
        TAG = decodeString("",
                27, 27, 217, true).intern();
    }

    private static void initDecodeKey() {
        decodeKey = 000000000 ^ 0x7c;
    }

    // Shifts each char by the offset minus the key, then rotates left and optionally reverses.
    private static String decodeString(String sParam, int rotation, int length, int offset, boolean reverse) {
        // This guard keeps the loop below from indexing past the end of the input when the input
        // is shorter than the requested length.
        if (sParam.length() < length) return "";
        String sDec = sParam;
        char[] source;
        if (sDec != null) {
            source = sDec.toCharArray();
        } else {
            source = null;
        }
        char[] decoded = new char[length];
        int i = 0;
        while (true) {
            if (i >= length) break;
            // Each output char is (input + offset − decodeKey), truncated to 16 bits by the char
            // cast.
            decoded[i] = (char) (source[i] + offset);
            decoded[i] -= decodeKey;
            ++i;
        }
        // Rotating left by rotation: the first rotation chars move to the end. For example,
        // "abcde" with rotation 2 becomes "cdeab".
        if (rotation > 0) {
            char[] temp = new char[length];
            System.arraycopy(decoded, 0, temp, 0, length);
            System.arraycopy(temp, 0, decoded, length - rotation, rotation);
            System.arraycopy(temp, rotation, decoded, 0, length - rotation);
        }
        // Reversal is applied after rotation, so the order of these two steps changes the result.
        if (reverse) {
            char[] temp = new char[length];
            for (int j = 0; j < length; j++) {
                temp[j] = decoded[length - j - 1];
            }
            decoded = temp;
        }
        return new String(decoded);
    }

    /**
     * No initializer is given on purpose. Static initializers run in textual order, so an
     * initializer here would overwrite the value initDecodeKey set in the static block above.
     */
    private static int decodeKey;
}
