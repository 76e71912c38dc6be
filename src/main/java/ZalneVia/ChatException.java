/*
 * Raised by the chatroom when a request breaks one of its rules; the message is shown to the user.
 */
package ZalneVia;

public class ChatException extends Exception {
    public ChatException(String message) {
        super(message);
    }
}
