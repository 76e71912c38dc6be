/*
 * A user logged in through a web session, with the address it came from; logout hands it to the
 * listener, which takes it out of the chatroom.
 */
package ZalneVia;

public class SessionUser extends User {
    private String ip = null;
    private LogoutListener listener = null;

    // info: further user information, always empty at the callers
    public SessionUser(String nickname, String password, String info, String ip, int level, LogoutListener listener) {
        super(nickname, password, level);
        this.ip = ip;
        this.listener = listener;
    }

    public String getIp() {
        return ip;
    }

    public void logout() {
        if (listener != null) {
            listener.onUserLogout(this);
        }
    }
}
