package cn.m4399.operate;

/**
 * The logged-in user handed to the game. A fresh User has no uid and means nobody is logged in.
 */
public class User {
    private final String uid;
    private final String name;
    private final String nick;
    private final String state;

    public User() {
        // Empty strings rather than null, so a fresh User's getters never return null.
        this("", "", "", "");
    }

    /**
     * No check is made on the arguments; null values are kept as given.
     */
    public User(String uid, String name, String nick, String state) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    /**
     * The login state token, which the game server verifies.
     */
    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return "User{" +
                "uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", state='" + state + '\'' +
                '}';
    }
}
