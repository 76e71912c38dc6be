/*
 * One chat message, from a nickname to "all" or to one nickname.
 */
package ZalneVia;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serializable because the room's messages Vector is saved with the room, and every element must
 * serialize.
 */
public class Msg implements Serializable {
    private Date date = null;
    private String from = null;
    private String to = null;
    private String text = null;

    public Msg(Date date, String from, String to, String text) {
        this.date = date;
        this.from = from;
        this.to = to;
        this.text = text;
    }

    /**
     * Returns text, not the Date, in year/month/day order with 24-hour time. A new formatter is
     * built on each call, so no SimpleDateFormat, which is not thread-safe, is shared.
     */
    public String getDate() {
        return (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(date);
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getText() {
        return text;
    }
}
