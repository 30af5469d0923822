package cn.m4399.operate;

/**
 * The user whose cloud saves are read or written, as it was when taken.
 */
public class ArchiveSnapshot {
    public final String uid;
    public final String state;
    public final String level;

    /**
     * The fields are final, so a later change of account does not reach a snapshot.
     */
    public ArchiveSnapshot(String uid, String state, String level) {
        this.uid = uid;
        this.state = state;
        this.level = level;
    }
}
