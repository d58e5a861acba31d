/*
 * Holds one playlist's id, name, thumbnail, author and video count, read and written through
 * getters and setters. The string fields start as empty strings rather than null, and the count
 * starts at zero, until a setter replaces them.
 */
package unnamed;

public class PlaylistItem {

    private String id = "";
    private String name = "";
    private String thumbnail = "";
    private String author = "";
    private long videoCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public long getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }
}
