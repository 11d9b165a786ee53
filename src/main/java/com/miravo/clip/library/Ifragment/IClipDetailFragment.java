/*
 * Contract for a clip detail fragment that loads a Bundle payload, refreshes clips, clears
 * history, shows shared or JSON-supplied clips, and exits itself.
 */
package com.miravo.clip.library.Ifragment;

import android.os.Bundle;

import org.json.JSONArray;

public interface IClipDetailFragment {
    boolean clearHistory();

    void loadPayload(Bundle payload);

    void refreshClips();

    void viewSharedClip(String clipId);

    void viewMaterializedClips(JSONArray clips, String title, String subtitle, String url);

	void automaticallyExit();
}
