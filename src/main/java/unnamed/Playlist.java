/*
 * Plain holder of one user playlist: its id, its name (empty until set) and its number of videos.
 */
package unnamed;

public class Playlist {

    private long id;
    private String name = "";
    private int videoCount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }
}
