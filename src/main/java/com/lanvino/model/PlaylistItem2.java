/*
 * Abstract Parcelable base for playlist entries, each supplying an id and a JSON data string.
 */
package com.lanvino.model;

import android.os.Parcelable;

public abstract class PlaylistItem2 implements Parcelable {

    public static final String DEFAULT_VIDEO_LIST = "default_video_list";

    public abstract String getId();
    public abstract String getDataJson();
}
