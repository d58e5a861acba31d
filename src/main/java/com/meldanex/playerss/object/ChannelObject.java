/*
 * Holds one channel's id, title, banner and avatar URLs and subscriber count, and carries them
 * between components as a Parcel. The string fields start as "" and their setters turn null into
 * "", so objects filled here never hold null strings. writeToParcel and the Parcel constructor
 * must keep the same field order and types.
 */
package com.meldanex.playerss.object;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelObject implements Parcelable {

    private String id = "";
    private String title = "";
    private String bannerUrl = "";
    private String avatarUrl = "";
    /**
     * Defaults to 0 and is stored as given, with no range check.
     */
    private long subscriberCount;

    public ChannelObject() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must be added at
     * the same place in both methods, or every later field is read wrongly.
     */
    protected ChannelObject(Parcel in) {
        id = in.readString();
        title = in.readString();
        bannerUrl = in.readString();
        avatarUrl = in.readString();
        subscriberCount = in.readLong();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild objects from a Parcel.
     */
    public static final Creator<ChannelObject> CREATOR = new Creator<ChannelObject>() {
        @Override
        public ChannelObject createFromParcel(Parcel in) {
            return new ChannelObject(in);
        }

        @Override
        public ChannelObject[] newArray(int size) {
            return new ChannelObject[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(bannerUrl);
        dest.writeString(avatarUrl);
        dest.writeLong(subscriberCount);
    }

    /**
     * Used by every string setter so the getters never return null.
     */
    private static String notNull(String s) {
        return s == null ? "" : s;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = notNull(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = notNull(title);
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = notNull(bannerUrl);
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = notNull(avatarUrl);
    }

    public long getSubscriberCount() {
        return subscriberCount;
    }

    public void setSubscriberCount(long subscriberCount) {
        this.subscriberCount = subscriberCount;
    }
}
