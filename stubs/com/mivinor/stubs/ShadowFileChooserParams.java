/*
 * Stand-in, for tests under Robolectric, for the part of the WebView engine that parses the file
 * picker's result: Robolectric has no engine, so the real parseResult throws there.
 */
package com.mivinor.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    /** The picked Uri, or the Uris of a multiple pick; null when cancelled or nothing came back. */
    @Implementation
    protected static Uri[] parseResult(int result, Intent data) {
        if (result != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null) {
            Uri[] picked = new Uri[clip.getItemCount()];
            for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
            return picked;
        }
        return data.getData() == null ? null : new Uri[] {data.getData()};
    }
}
