package cn.m4399.operate;

/**
 * A save of the game kept in the cloud, in one of the user's slots.
 */
public class Archive {
    public final int index;
    public final String title;
    /**
     * When it was last saved, in seconds.
     */
    public final int updateTime;
    /**
     * The saved data; null in a list, which carries the slots only.
     */
    public final String data;

    public Archive(int index, String title, int updateTime, String data) {
        this.index = index;
        this.title = title;
        this.updateTime = updateTime;
        this.data = data;
    }

    @Override
    public String toString() {
        // Leaves the saved data out, which may be large.
        return "Archive{index=" + index + ", title='" + title + "', updateTime=" + updateTime + '}';
    }
}
