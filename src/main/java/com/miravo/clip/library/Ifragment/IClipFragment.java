/*
 * Contract for a clip list fragment: empty check, local deletion by id, prepending a JSON array,
 * refresh, search, opening a clip, and scroll-direction notices.
 */
package com.miravo.clip.library.Ifragment;

import org.json.JSONArray;

public interface IClipFragment {
    boolean isEmpty();

    void deleteClipFromLocalListById(String id);

    void prependClips(JSONArray clipArray);

    void refreshClips();

    void searchClips(String query);

    void viewClip(String id, String clipType, String url);

    void webviewScrolledVerticle(boolean scrollingUp);
}
