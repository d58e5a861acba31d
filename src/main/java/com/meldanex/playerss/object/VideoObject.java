/*
 * Holds one video's id, title, author, thumbnail, HD and SD URLs, local path, duration, download
 * state and history order, and carries them between components as a Parcel. The string fields
 * start as "" and their setters turn null into "", so objects built here never hold null strings.
 * The numeric fields default to 0 and are stored as given. The Parcel constructor and
 * writeToParcel must keep one shared order: seven strings, one long, then two ints.
 */
package com.meldanex.playerss.object;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoObject implements Parcelable {

    private String videoId = "";
    private String title = "";
    private String author = "";
    private String thumbnail = "";
    private String hdUrl = "";
    private String sdUrl = "";
    private String localPath = "";
    /**
     * duration, downloadState and historyOrder are stored without checks; their units and meanings
     * come from the code that sets them.
     */
    private long duration;
    private int downloadState;
    private int historyOrder;

    public VideoObject() {
    }

    /**
     * The read order mirrors writeToParcel field for field. Swapping or adding a field on one side
     * only shifts every later value.
     */
    protected VideoObject(Parcel in) {
        videoId = in.readString();
        title = in.readString();
        author = in.readString();
        thumbnail = in.readString();
        hdUrl = in.readString();
        sdUrl = in.readString();
        localPath = in.readString();
        duration = in.readLong();
        downloadState = in.readInt();
        historyOrder = in.readInt();
    }

    /**
     * Parcelable requires this static CREATOR; it also lets lists of videos pass through Bundles,
     * as the playlist dialog does.
     */
    public static final Creator<VideoObject> CREATOR = new Creator<VideoObject>() {
        @Override
        public VideoObject createFromParcel(Parcel in) {
            return new VideoObject(in);
        }

        @Override
        public VideoObject[] newArray(int size) {
            return new VideoObject[size];
        }
    };

    /**
     * 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(thumbnail);
        dest.writeString(hdUrl);
        dest.writeString(sdUrl);
        dest.writeString(localPath);
        dest.writeLong(duration);
        dest.writeInt(downloadState);
        dest.writeInt(historyOrder);
    }

    /**
     * Keeps every string field non-null, so callers can compare or display values without null
     * checks.
     */
    private static String notNull(String s) {
        return s == null ? "" : s;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = notNull(videoId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = notNull(title);
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = notNull(author);
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = notNull(thumbnail);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getHdUrl() {
        return hdUrl;
    }

    public void setHdUrl(String hdUrl) {
        this.hdUrl = notNull(hdUrl);
    }

    public String getSdUrl() {
        return sdUrl;
    }

    public void setSdUrl(String sdUrl) {
        this.sdUrl = notNull(sdUrl);
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = notNull(localPath);
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public int getHistoryOrder() {
        return historyOrder;
    }

    public void setHistoryOrder(int historyOrder) {
        this.historyOrder = historyOrder;
    }
}
