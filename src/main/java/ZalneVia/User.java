/*
 * A chat user: nickname, password and level.
 */
package ZalneVia;

/**
 * Each field is set once by the constructor and only read afterwards. The two constants are the
 * values level is meant to take: 0 for an ordinary user, 1 for an admin.
 */
public class User {
    public static final int USER_LEVEL = 0;
    public static final int ADMIN_LEVEL = 1;

    private String nickname = null;
    private String password = null;
    private int level = USER_LEVEL;

    public User(String nickname, String password, int level) {
        this.nickname = nickname;
        this.password = password;
        this.level = level;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPassword() {
        return password;
    }

    public int getLevel() {
        return level;
    }
}
