/*
 * The chatroom: its users by nickname, its messages oldest first and the blacklisted addresses.
 * It is saved whole to the database file; the users are not, and reopen makes their table anew.
 */
package ZalneVia;

import ZalneVia.Util.Config;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serialization keeps name, subject, date, messages and blacklist. Users are transient, and
 * reading an object back runs no field initializer, so users is null after the room is loaded
 * until reopen is called.
 */
public class JzChatroom implements Serializable {
    private String name = null;
    private String subject = null;
    private Date date = null;
    private transient Hashtable users = new Hashtable();
    private Vector messages = new Vector();
    private Hashtable blacklist = new Hashtable();

    public JzChatroom(String name, String subject) {
        this.name = name;
        this.subject = subject;
    }

    public void open() {
        date = new Date();
    }

    /**
     * Only the users go; messages and blacklist stay, so a saved room keeps its history and its
     * banned addresses.
     */
    public void close() {
        users.clear();
    }

    public void reopen() {
        users = new Hashtable();
    }

    public String getName() {
        return name;
    }

    public String getSubject() {
        return subject;
    }

    public Date getDate() {
        return date;
    }

    public int getTotalUsers() {
        return users.size();
    }

    /**
     * Read from the static Config on each call, so reloading the configuration changes the limit
     * of a room that is already open.
     */
    public int getMaxUsers() {
        return Config.maxUsers;
    }

    public Hashtable getUsers() {
        return users;
    }

    public SessionUser getUser(String nickname) {
        return (SessionUser) users.get(nickname);
    }

    public Vector getMessages() {
        return messages;
    }

    /**
     * The checks run in this order, so the first broken rule is the one reported. With a limit of
     * 2 and two users present, a taken nickname gets the taken message, not the full one. Because
     * the method is synchronized, the checks and the put cannot interleave with another addUser.
     */
    public synchronized void addUser(SessionUser user) throws ChatException {
        String nickname = user.getNickname();
        if (users.containsKey(nickname)) {
            throw new ChatException("The nickname " + nickname + " is already taken.");
        }
        if (blacklist.containsKey(user.getIp())) {
            throw new ChatException("Your address " + user.getIp() + " is not allowed in this chatroom.");
        }
        if (users.size() >= getMaxUsers()) {
            throw new ChatException("The chatroom is full.");
        }
        users.put(nickname, user);
        messages.addElement(new Msg(new Date(), "Join", "all", nickname + " has joined " + name));
    }

    public synchronized void removeUser(String nickname) throws ChatException {
        // Hashtable.remove returns null for an absent nickname, so a second removal throws and
        // adds no second Quit notice.
        if (users.remove(nickname) == null) {
            throw new ChatException(nickname + " is not in the chatroom.");
        }
        messages.addElement(new Msg(new Date(), "Quit", "all", nickname + " has left " + name));
    }

    /**
     * The sender must be present, and the recipient must be all or a present nickname; a message
     * to nobody fails with "nobody is not in the chatroom."
     */
    public synchronized void addMessage(Msg msg) throws ChatException {
        if (!users.containsKey(msg.getFrom())) {
            throw new ChatException(msg.getFrom() + " is not in the chatroom.");
        }
        if (!msg.getTo().equals("all") && !users.containsKey(msg.getTo())) {
            throw new ChatException(msg.getTo() + " is not in the chatroom.");
        }
        messages.addElement(msg);
    }

    public void blacklist(String ip, String reason) {
        blacklist.put(ip, reason);
    }

    public void clearBlacklist() {
        blacklist.clear();
    }
}
