package cn.m4399.operate.support.xbus;

/**
 * The key that subscribers register under: an event class and an id within it. Tags made
 * separately for the same class and id are equal.
 */
public class XEventTag {
    private final Class<?> clazz;
    public final int offsetId;

    public XEventTag(Class<?> clazz, int offsetId) {
        this.clazz = clazz;
        this.offsetId = offsetId;
    }

    public int id() {
        return offsetId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof XEventTag)) {
            return false;
        }
        final XEventTag other = (XEventTag) o;
        // Both fields are compared, matching hashCode. A tag made with a null class throws here.
        return offsetId == other.offsetId && clazz.equals(other.clazz);
    }

    @Override
    public int hashCode() {
        // For example, a class hashing to 2 with id 5 gives 67.
        return 31 * clazz.hashCode() + offsetId;
    }

    @Override
    public String toString() {
        return clazz.getName() + "#" + offsetId;
    }
}
