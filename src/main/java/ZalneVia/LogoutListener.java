/*
 * Told when a session user logs out, so that it can take the user out of the chatroom.
 */
package ZalneVia;

public interface LogoutListener {
    public void onUserLogout(SessionUser user);
}
