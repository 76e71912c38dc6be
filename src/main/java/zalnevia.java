import ZalneVia.ChatException;
import ZalneVia.JzChatroom;
import ZalneVia.LogoutListener;
import ZalneVia.Msg;
import ZalneVia.SessionUser;
import ZalneVia.User;
import ZalneVia.Util.Config;
import ZalneVia.Util.Debug;
import ZalneVia.Util.Scheduler;
import ZalneVia.Util.SchedulerListener;
import ZalneVia.Util.SessionManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A single instance serves all sessions. The chatroom field is null whenever no room is open, and
 * every handler tests it before use. Logout and scheduler callbacks reach this object through the
 * listener interfaces it implements.
 */
public class zalnevia extends HttpServlet implements LogoutListener, SchedulerListener {
    // Chatroom
    private JzChatroom chatroom = null;
    // Session Manager
    private SessionManager sessionManager = null;
    // Debug
    private Debug debug = null;
    // Properties
    private Config config = null;
    /**
     * Built in init as Config.dataDir followed by Config.databaseFile, so dataDir must end with a
     * path separator; for example "data/" plus "room.db" gives "data/room.db". It stays empty
     * until init runs.
     */
    private String databasePath = "";
    /**
     * Built in init the same way as databasePath. The transcript command truncates and rewrites
     * this file in full.
     */
    private String transcriptPath = "";
    
    /**
     * Created in init only when Config.schedulerPeriod is not zero, with this servlet passed as
     * the listener whose onSchedulerTick saves the room.
     */
    private Scheduler scheduler = null;

    /**
     * Messages are dropped without output while debug is null, that is, before init creates it.
     * Each entry is tagged with this class name as its source.
     */
    private void logMessage(int level, String strMsg) {
        if (debug != null) {
            debug.log(level, this.getClass().getName(), strMsg);
        }
    }

    // Load the database file
    private synchronized JzChatroom loadChatroom() {
        // Returns null on any read or class failure, including a missing database file, so every
        // caller must check for null before using the result.
        JzChatroom chatroom = null;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(databasePath));
            // The whole serialized object graph is read back and cast to the room type.
            chatroom = (JzChatroom) in.readObject();
            // This close covers the normal path; the finally block also closes the stream when
            // readObject throws part way through.
            in.close();
            logMessage(0, "Database " + databasePath + " read");
        } catch (IOException e) {
            Date now = new Date();
            // The current time in milliseconds is added so separate failed reads can be told apart
            // in the log.
            logMessage(0, "Cannot read database (" + now.getTime() + ") : "
                    + e.getMessage());
        } catch (ClassNotFoundException cnf) {
            // Raised when the file holds classes that cannot be found on the classpath.
            logMessage(0, "Wrong database " + cnf.getMessage());
        } finally {
            // closeStream accepts null, which covers the case where the FileInputStream
            // constructor itself failed.
            closeStream(in);
        }
        // null unless readObject and the cast both succeeded.
        return chatroom;
    }

    // Save current chatroom
    public synchronized void saveChatroom() {
        // The FileOutputStream truncates the database file and then replaces it with the current
        // room. When no room is open, nothing is written and only a log line is produced.
        ObjectOutputStream out = null;
        if (chatroom != null) {
            try {
                out = new ObjectOutputStream(new FileOutputStream(databasePath));
                // Java serialization writes the room together with every object it references, so
                // all of those classes must be serializable.
                out.writeObject(chatroom);
                out.close();
                logMessage(0, "Database " + databasePath + " written");
            } catch (Exception e) {
                logMessage(0, "Cannot write database (" + databasePath + ") : "
                        + e.getMessage());
            } finally {
                closeStream(out);
            }
        } else {
            logMessage(0, "Database not instantied");
        }
    }

    // Build the User Table (admin only)
    public String buildUserTable() {
        // The outer table with a grey row and the inner table with cellspacing 1 together draw
        // one-pixel grey lines between the white user rows.
        StringBuffer strReturn = new StringBuffer();
        strReturn.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");
        strReturn.append("<tr bgcolor=\"#666666\">\n");
        strReturn.append("<td>\n");
        strReturn.append("<table width=\"100%\" border=\"0\" cellspacing=\"1\" cellpadding=\"0\">");
        if (chatroom != null) {
            Hashtable users = chatroom.getUsers();
            if (users != null) {
                SessionUser user = null;
                String userNickname = null;
                String ip = null;
                // Rows follow the Hashtable key enumeration, so their order is not fixed and may
                // change from one call to the next.
                Enumeration en = users.keys();
                while (en.hasMoreElements()) {
                    userNickname = (String) en.nextElement();
                    // The table maps each nickname to its SessionUser, which supplies the IP
                    // address shown beside the name.
                    user = (SessionUser) users.get(userNickname);
                    ip = user.getIp();
                    strReturn.append("<tr bgcolor=\"#FFFFFF\">\n");
                    strReturn
                            .append("<td><font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"-1\">&nbsp;"
                                    + userNickname);
                    strReturn.append("&nbsp;(" + ip + ")&nbsp;");
                    // If user is not administrator links to kick off
                    if (!userNickname.equals(Config.adminNickname)) {
                        // Example: the nickname O'Neil becomes O\'Neil in script form, then
                        // O\&#39;Neil in the attribute. The browser decodes the entity back to
                        // O\'Neil before running the script, so the quote stays inside the string.
                        strReturn.append("<a href=\"javascript:kickoff('" + encodeScriptText(userNickname)
                                + "')\"><font size=\"-2\">kick off</font></a>");
                    }
                    strReturn.append("&nbsp;</font></td>\n");
                    strReturn.append("</tr>\n");
                }
            }
        }
        strReturn.append("</table>\n");
        strReturn.append("</td>\n");
        strReturn.append("</tr>\n");
        strReturn.append("</table>\n");
        return new String(strReturn);
    }

    // Set blacklist cleared Notice
    public String blacklistClearedNotice() {
        // Admin commands store this text in the "users" session attribute, which the admin
        // template shows; service clears that attribute at the start of every request.
        return "&nbsp;<font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"-1\">Blacklist cleared.<font>";
    }

    // Set Config loaded
    public String configLoadedNotice() {
        return "&nbsp;<font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"-1\">Configuration file loaded.<font>";
    }

    // Set transcript generated notice
    public String transcriptGeneratedNotice() {
        return "&nbsp;<font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"-1\">Transcript file generated.<font>";
    }

    // Build Users List with link to open Window (for private message) - get from
    // chatroom
    public String buildUserList() {
        // Each entry ends with <br>. When private messages are on, the nickname is wrapped in a
        // javascript: link that opens the private message window.
        StringBuffer strReturn = new StringBuffer();
        if (chatroom != null) {
            Hashtable users = chatroom.getUsers();
            if (users != null) {
                SessionUser user = null;
                String userNickname = null;
                String strUser;
                Enumeration en = users.keys();
                while (en.hasMoreElements()) {
                    userNickname = (String) en.nextElement();
                    user = (SessionUser) users.get(userNickname);
                    strUser = userNickname;
                    // Exact comparison: only the uppercase value "YES" enables the links.
                    if (Config.privateMessages.equals("YES")) {
                        strUser = "<a href=\"javascript:privatemsg('" + encodeScriptText(userNickname)
                                + "')\" style=\"text-decoration: none\">" + strUser + "</a><br>";
                    } else {
                        strUser = userNickname + "<br>";
                    }
                    // Administrator is prefixed with @
                    if (user.getLevel() == User.ADMIN_LEVEL) {
                        // The prefix is added after the link is built, so it sits outside the
                        // anchor, as in @<a ...>name</a><br>.
                        strUser = "@" + strUser;
                    }
                    strReturn.append(strUser);
                }
            }
        }
        // Appended last and ending in <br>, so the strip below always removes this credit line's
        // own trailing break.
        strReturn.append("<br>&copy;&nbsp;<a href=\"http://www.vendor.example\" target=\"_blank\">ChatVendor</a><br>");
        // Strip trailing <br>
        String strReturnString = new String(strReturn);
        if (strReturnString.endsWith("<br>")) {
            // 4 is the length of "<br>".
            strReturnString = strReturnString.substring(0, strReturnString.length() - 4);
        }
        return strReturnString;
    }

    // Build Chat Area HTML Code - get from chatroom
    public String buildChatHtml(HttpSession session) {
        // Counts only messages actually rendered, so rows of other users' private messages that
        // are skipped do not use up the display limit.
        int numberOfMessages = 0;
        // With no user in the session, the viewer name is "all". Only broadcast messages then
        // match, plus any whose sender is literally named "all".
        String to = "all";
        SessionUser user = (SessionUser) session.getValue("user");
        if (user != null) {
            to = user.getNickname();
        }

        Msg msg = null;
        StringBuffer strReturn = new StringBuffer();
        // Set at login from the "look" parameter. The value "mirc" selects one-line rows, and any
        // other value selects the two-column layout.
        String templateStyle = (String) session.getValue("looknfeel");
        if (templateStyle == null) {
            templateStyle = "classic";
        }
        strReturn.append("<table width=\"98%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");
        if (chatroom != null) {
            Vector messages = chatroom.getMessages();
            if (messages != null) {
                // The loop walks from the newest message to the oldest, so the newest row comes
                // first. Example: with 50 messages and a limit of 20, it starts at index 49 and
                // stops after 20 rendered rows or at index 0.
                for (int i = messages.size() - 1; (i >= 0) && (numberOfMessages < Config.maxDisplayedMessages); i--) {
                    msg = (Msg) messages.elementAt(i);
                    if (templateStyle.equals("mirc")) {
                        // Only broadcast messages
                        if (msg.getTo().equals("all")) {
                            numberOfMessages++;

                            strReturn.append("<tr>\n");

                            // Join channel
                            if (msg.getFrom().equals("Join")) {
                                strReturn.append("<td valign=\"top\"><font face=\""
                                        + Config.mircFontFace + "\" size=\"" + Config.mircFontSize
                                        + "\" color=\"#" + Config.mircJoinColor + "\">*** "
                                        + msg.getText() + "</font></td>\n");
                                // QUIT channel
                            } else if (msg.getFrom().equals("Quit")) {
                                // The Quit row alone has a fixed width of 500.
                                strReturn.append("<td width=\"500\" valign=\"top\"><font face=\""
                                        + Config.mircFontFace + "\" size=\"" + Config.mircFontSize
                                        + "\" color=\"#" + Config.mircQuitColor + "\">*** "
                                        + msg.getText() + "</font></td>\n");
                            } else {
                                strReturn.append("<td valign=\"top\"><font face=\""
                                        + Config.mircFontFace + "\" size=\"" + Config.mircFontSize
                                        + "\">&lt;" + msg.getFrom() + "&gt;&nbsp;"
                                        + msg.getText() + "</font></td>\n");
                            }

                            strReturn.append("</tr>\n");
                        } else if (msg.getTo().equals(to) || msg.getFrom().equals(to)) {
                            numberOfMessages++;
                            strReturn.append("<tr>\n");
                            strReturn.append("<td valign=\"top\"><font face=\""
                                    + Config.mircFontFace + "\" color=\"#" + Config.mircPrivateColor
                                    + "\" size=\"" + Config.mircFontSize + "\">&lt;"
                                    + msg.getFrom() + "&gt;&nbsp;" + msg.getText()
                                    + "</font></td>\n");
                            strReturn.append("</tr>\n");
                        }
                    } else {
                        // Only broadcast messages
                        if (msg.getTo().equals("all")) {
                            numberOfMessages++;

                            strReturn.append("<tr>\n");

                            // Classic layout: a narrow, right-aligned cell holds the nickname in
                            // bold with the date below it, and a wide cell holds the text.
                            strReturn.append("<td width=\"8%\" valign=\"top\" align=\"right\" nowrap><font face=\"" + Config.fontFace + "\" size=\"" + Config.nicknameFontSize + "\">");
                            strReturn.append("<b>" + msg.getFrom() + "</b>");
                            strReturn.append(":&nbsp;</font><br>");
                            strReturn.append("<font color=\"#" + Config.dateColor + "\" size=\"" + Config.nicknameFontSize + "\">");
                            // The date is appended through string concatenation of whatever
                            // getDate returns.
                            strReturn.append(msg.getDate() + "&nbsp;</font></td>\n");
                            strReturn.append("<td width=\"90%\" valign=\"top\"><font face=\"" + Config.fontFace + "\" size=\"" + Config.messageFontSize + "\">");
                            // Text is inserted as stored; the chat handler already passed it
                            // through escapeHtml when the message was posted.
                            strReturn.append(msg.getText() + "</font></td>\n");

                            strReturn.append("</tr>\n");
                        } else if (msg.getTo().equals(to) || msg.getFrom().equals(to)) {
                            numberOfMessages++;
                            strReturn.append("<tr>\n");

                            // Private rows use Config.privateColor for both the nickname and the
                            // text cells.
                            strReturn.append("<td width=\"8%\" valign=\"top\" align=\"right\" nowrap><font face=\"" + Config.fontFace + "\" size=\"" + Config.nicknameFontSize + "\" color=\"" + Config.privateColor + "\">");
                            strReturn.append("<b>" + msg.getFrom() + "</b>");
                            strReturn.append(":&nbsp;</font><br>");
                            strReturn.append("<font color=\"#" + Config.dateColor + "\" size=\"" + Config.nicknameFontSize + "\">");
                            strReturn.append(msg.getDate() + "&nbsp;</font></td>\n");
                            strReturn.append("<td width=\"90%\" valign=\"top\"><font face=\"" + Config.fontFace + "\" size=\"" + Config.messageFontSize + "\" color=\"" + Config.privateColor + "\">");
                            strReturn.append(msg.getText() + "</font></td>\n");

                            strReturn.append("</tr>\n");
                        }
                    }
                }
            }
        }
        strReturn.append("</table>\n");
        // With templates off, the raw table is returned. Otherwise it is first stored as "chat" so
        // the chat area template's <%=chat%> tag picks it up.
        if (Config.useChatTemplate.equals("NO")) {
            return new String(strReturn);
        } else {
            session.putValue("chat", new String(strReturn));
            // URL encoding turns spaces into "+" and a literal plus into "%2B", so replacing "+"
            // restores only the spaces. Example: "a b<" becomes "a+b%3C" and then "a b%3C".
            // Callers then store this result under "chat", replacing the raw fragment stored
            // above.
            return URLEncoder.encode(renderTemplate(session, Config.chatAreaTemplate)).replace('+', ' ');
        }
    }
    
    private String renderTemplate(HttpSession session, String filename) {
        // Render template
        BufferedReader in = null;
        try {
            String strFileChunk = "";
            StringBuffer strFile = new StringBuffer();
            in = new BufferedReader(new FileReader(Config.templateDir + filename));
            while ((strFileChunk = in.readLine()) != null) {
                strFile.append(strFileChunk + "\n");
            }
            // Parse result
            StringBuffer strFileReturn = new StringBuffer();
            String strToParse = new String(strFile);
            String strParsed = null;
            String lstrLeft = null;
            String lstrSource = null;
            String lstrAttrib = null;
            int iClosePercent = -1;
            int iCloseBracket = -1;
            int iEndTag = -1;
            // Template scan: text before each '<' is copied unchanged. <%=name%> becomes the
            // session attribute name, or an empty string when it is absent. <%...%> without '=' is
            // dropped. Any other tag is copied as text. Example: "A<%=x%>B" appends "A", then the
            // value of x, then "B".
            int iBeginTag = strToParse.indexOf("<");
            while (iBeginTag != -1) {
                lstrLeft = strToParse.substring(0, iBeginTag);
                strFileReturn.append(lstrLeft);
                lstrSource = strToParse.substring(iBeginTag, strToParse.length());
                // A tag that is not parsed stays as text
                strToParse = lstrSource;
                // Searching from index 1 skips the '<' just found. If the tag is not replaced, the
                // next pass copies it, as plain text, up to the next '<'.
                iBeginTag = strToParse.indexOf("<", 1);
                // Now we have a tag, lets try parsing it.
                if (lstrSource.indexOf("%") == 1) { // This should be a tag to be
                                                    // replaced
                    if (lstrSource.indexOf("=") == 2) { // This should be a
                                                        // <%=label%> tag.
                        iClosePercent = lstrSource.indexOf("%", 3);
                        // With no closing '%', the '<' is left as text.
                        if (iClosePercent != -1) {
                            iCloseBracket = lstrSource.indexOf(">", iClosePercent);
                            // The tag is replaced only when '>' follows the closing '%' directly.
                            // Otherwise the whole tag stays as text.
                            if (iCloseBracket == iClosePercent + 1) {
                                // Trimming lets "<%= chatroomName %>" work like
                                // "<%=chatroomName%>".
                                lstrAttrib = lstrSource.substring(3, iClosePercent).trim();
                                // Attributes named in templates must be Strings, which is why
                                // counts and flags are stored as text elsewhere.
                                strParsed = (String) session.getValue(lstrAttrib);
                                if (strParsed == null) {
                                    strParsed = "";
                                }
                                strFileReturn.append(strParsed);
                                iEndTag = iCloseBracket;
                                lstrSource = lstrSource.substring(iEndTag + 1, lstrSource.length());
                                // After a replacement, the search restarts at index 0 of the
                                // remaining text, since that text now begins just after the
                                // consumed tag.
                                iBeginTag = lstrSource.indexOf("<");
                                strToParse = lstrSource;
                            }
                        }
                    } else {
                        // A tag without '=' has its contents discarded with no output, once it is
                        // properly closed with "%>".
                        iClosePercent = lstrSource.indexOf("%", 2);
                        if (iClosePercent != -1) {
                            iCloseBracket = lstrSource.indexOf(">", iClosePercent);
                            if (iCloseBracket == iClosePercent + 1) {
                                iEndTag = iCloseBracket;
                                lstrSource = lstrSource.substring(iEndTag + 1, lstrSource.length());
                                iBeginTag = lstrSource.indexOf("<");
                                strToParse = lstrSource;
                            }
                        } // if (iClosePercent != -1)
                    } // if (lstrSource.indexOf("=") == 2)
                } // if lstrSource.indexof("%")
            }
            // append the rest of the file
            strFileReturn.append(strToParse);
            in.close();
            // lstrLeft stays null only when the file has no '<'. strToParse is then the whole
            // file, which strFileReturn also holds, so both branches return the same text.
            if (lstrLeft != null) {
                return new String(strFileReturn);
            } else {
                return strToParse;
            }
        } catch (IOException repE) {
            // A missing or unreadable template is logged, and an empty page body is produced
            // instead of an error.
            logMessage(1, repE.getMessage());
            return "";
        } finally {
            closeStream(in);
        }
    }

    // Close a file left open by an error
    private void closeStream(Closeable stream) {
        // Accepts null and only logs a close failure, so it can run inside finally blocks without
        // replacing an exception already under way.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            logMessage(1, "Cannot close file : " + e.getMessage());
        }
    }

    // Display HTML output
    public void displayPage(HttpServletRequest request, HttpServletResponse response,
            String filename) {
        // Init
        setSessionInfo("dummy", request.getSession(true));
        // Update LastAccessedTime
        request.getSession(true).putValue("lastaccessedtime",
                new Long(System.currentTimeMillis()));
        // Render template
        String strReturn = "<html><body></body></html>";
        // Before rendering, setSessionInfo refreshes the room attributes that templates read, and
        // lastaccessedtime is stamped; updateAutoRefresh measures from that stamp. Handlers call
        // updateAutoRefresh before displayPage, so it sees the time since the previous page. A
        // null filename keeps the minimal empty page used by "dummy".
        if (filename != null) {
            strReturn = renderTemplate(request.getSession(true), filename);
        }
        // Display HTML
        try {
            // The content type is already set by service before any page is written.
            PrintWriter out = response.getWriter();
            out.print(strReturn);
            out.flush();
        } catch (Exception e) {
            // Output errors are logged only, and the request still completes.
            logMessage(1, "Display error : " + e.getMessage());
        }
    }

    /**
     * Update Session variable with JzChatroom information
     */
    private void setSessionInfo(String command, HttpSession session) {
        // Values are stored as Strings because templates read session attributes as Strings. A
        // closed room shows "Closed" and zero counts, and its date and subject are removed so
        // their tags render empty.
        if (chatroom != null) {
            session.putValue("chatroomName", chatroom.getName());
            session.putValue("chatroomTotalUsers", "" + chatroom.getTotalUsers());
            session.putValue("chatroomMaxUsers", "" + chatroom.getMaxUsers());
            // The pattern gives a four-digit year, month, day, and a 24-hour hour and minute,
            // separated by '/' and ':'.
            session.putValue("chatroomDate", (new SimpleDateFormat("yyyy/MM/dd HH:mm")).format(chatroom.getDate()));
            session.putValue("chatroomSubject", chatroom.getSubject());
        } else {
            session.putValue("chatroomName", "Closed");
            session.putValue("chatroomTotalUsers", "0");
            session.putValue("chatroomMaxUsers", "0");
            session.removeValue("chatroomDate");
            session.removeValue("chatroomSubject");
        }
    }

    /**
     * Simple HTML Filter
     */
    private String escapeHtml(String msg, int level) {
        // Only the two angle brackets are replaced, and only for non-admin levels; admin text
        // passes through unchanged, so an admin may post markup. Example: "a<b>c" becomes
        // "a&lt;b>c" after the first pass and "a&lt;b&gt;c" after the second.
        if (level != User.ADMIN_LEVEL) {
            // Replace < by &lt;
            int iIDX = msg.indexOf("<");
            // strFin starts as the whole message, so input with no '<' is appended unchanged after
            // the loop.
            String strFin = msg;
            String strAvant = null;
            String strOrig = msg;
            StringBuffer strRes = new StringBuffer();
            while (iIDX != -1) {
                strAvant = strOrig.substring(0, iIDX);
                strFin = strOrig.substring(iIDX + 1, strOrig.length());
                strRes.append(strAvant + "&lt;");
                strOrig = strFin;
                iIDX = strOrig.indexOf("<");
            } // while
            // strFin now holds the text after the last '<'.
            strRes.append(strFin);
            // Replace > by &gt;
            strOrig = new String(strRes);
            strFin = strOrig;
            strRes = new StringBuffer();
            iIDX = strOrig.indexOf(">");
            while (iIDX != -1) {
                strAvant = strOrig.substring(0, iIDX);
                strFin = strOrig.substring(iIDX + 1, strOrig.length());
                strRes.append(strAvant + "&gt;");
                strOrig = strFin;
                iIDX = strOrig.indexOf(">");
            } // while
            // Entities from the first pass contain no '>', so this pass does not alter them.
            strRes.append(strFin);
            return new String(strRes);
        } else {
            return msg;
        }
    }

    /**
     * Encode plain text for output in HTML content or attribute values
     */
    private String encodeText(String value) {
        // Works one character at a time, so an '&' produced by this method is never encoded a
        // second time. Example: a"b becomes a&quot;b.
        StringBuffer strRes = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': strRes.append("&amp;"); break;
                case '<': strRes.append("&lt;"); break;
                case '>': strRes.append("&gt;"); break;
                case '"': strRes.append("&quot;"); break;
                case '\'': strRes.append("&#39;"); break;
                default: strRes.append(c);
            }
        }
        return new String(strRes);
    }

    /**
     * Encode plain text for a quoted script string in a javascript: link
     */
    private String encodeScriptText(String value) {
        // Script escaping runs before entity encoding because the browser undoes these layers in
        // reverse order: first the attribute entities, then the URL percent-encoding of the
        // javascript: link, then the script string. '%' becomes \x25 so that a sequence such as
        // %27 cannot decode into a quote; for example, 50% becomes 50\x25.
        StringBuffer strRes = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': strRes.append("\\\\"); break;
                case '\'': strRes.append("\\'"); break;
                case '%': strRes.append("\\x25"); break;
                default: strRes.append(c);
            }
        }
        return encodeText(new String(strRes));
    }

    /**
     * Get duration since last user action
     */
    private void updateAutoRefresh(HttpSession session) {
        // Needs lastaccessedtime in the session; displayPage sets it on every page. The value is
        // converted from milliseconds to seconds.
        long init = ((Long) session.getValue("lastaccessedtime")).longValue();
        double duration = (System.currentTimeMillis() - init) / 1000.d;
        // After idling longer than the configured period, the user is treated as if they had been
        // idle for a quarter of it.
        if (duration > Config.autoRefresh) {
            duration = Config.autoRefresh / 4.d;
        }
        // This equals 2A·d/(A+d). With A = 20: d = 20 gives 20; d = 5 gives 8; d = 1 gives about
        // 1.9, which rounds to 2 and is raised to 3; d = 60 is capped to 5 and gives 8. Recent
        // activity therefore shortens the interval.
        int iToRefresh = (int) Math.round(2 * Config.autoRefresh * (1 - Config.autoRefresh / (Config.autoRefresh + duration)));
        // 3 seconds is the shortest refresh interval ever stored.
        if (iToRefresh < 3) {
            iToRefresh = 3;
        }
        session.putValue("autorefresh", "" + iToRefresh);
    }

    /**
     * Check if user is admin
     */
    private boolean isAdmin(HttpSession session) {
        // Decided only from the stored nickname and password compared with the configured admin
        // values; the user level is not consulted. After a config reload, the new values apply to
        // existing sessions on their next request.
        User user = (SessionUser) session.getValue("user");
        if (user == null) {
            return false;
        }
        String nickname = user.getNickname();
        String password = user.getPassword();
        if (nickname.equals(Config.adminNickname)
                && password.equals(Config.adminPassword)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * HTTP Servlet part.
     */
    public synchronized void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Synchronized on the servlet, so all requests from all sessions are handled one at a
        // time, and the shared fields are read and changed under that single lock.
        response.setContentType("text/html");
        try {
            HttpSession session = request.getSession(true);
            if (session.isNew()) {
                logMessage(2, "New Session : " + session.getId());
            }
            String ip = request.getRemoteAddr();
            if (ip.startsWith(Config.ignoredIp)) {
                logMessage(2, ip + " ignored");
                session.putValue("action", Config.action);
                session.putValue("autorefresh", "" + Config.autoRefresh);
                displayPage(request, response, Config.ignoredTemplate);
            } else {
                // Remove expired sessions
                sessionManager.purgeExpired();
                // Entries are keyed by the servlet session id, the same key that addSession and
                // removeSession use.
                sessionManager.refreshSession(session.getId());
                // Set Action
                session.putValue("action", Config.action);
                // Set Page presets
                session.putValue("charset", Config.charset);
                // Presets are stored on every request so each template can reference them, and a
                // config reload takes effect on the next page.
                session.putValue("adminlogincommand", Config.adminLoginCommand);
                session.putValue("maxnicknamelength", "" + Config.maxNicknameLength);
                session.putValue("autorefresh", "" + Config.autoRefresh);
                // Cleared on each request so an error or notice appears only on the page produced
                // by the request that set it.
                session.removeValue("errorMsg");
                session.removeValue("currentmsg");
                session.removeValue("users");
                String todo = request.getParameter("todo");
                // A missing or empty command shows the intro page.
                if (todo == null || todo.equals("")) {
                    /*
                     * Intro Page * Entees : NA
                     */
                    displayPage(request, response, Config.introTemplate);
                } else if (todo.equals("info")) {
                    /*
                     * Info Page * Entees : NA
                     */
                    displayPage(request, response, Config.introTemplate);
                } else if (todo.equals("login")) {
                    /*
                     * Login Processing * Entees : * parameter nickname *
                     * parameter password * parameter look : look and feel
                     */
                    SessionUser user = (SessionUser) session.getValue("user");
                    // The look defaults to classic and is stored only when the chat page is shown.
                    String look = request.getParameter("look");
                    if (look == null) {
                        look = "classic";
                    }
                    // With no user yet, this is a fresh login. An already logged-in user just gets
                    // the chat page again, with the new look applied.
                    if (user == null) {
                        String userName = request.getParameter("nickname");
                        String info = request.getParameter("password");
                        // A missing password becomes "guest".
                        if (info == null) {
                            info = "guest";
                        }
                        if (userName != null && !userName.trim().equals("")) {
                           userName = userName.trim();
                           // Trimming runs before escaping; for example, "  <b>  " becomes "<b>"
                           // and then "&lt;b&gt;". A blank nickname leads to the intro page.
                           userName = escapeHtml(userName, User.USER_LEVEL);
                            
                            // This servlet is passed as the listener argument; onUserLogout is the
                            // LogoutListener method it implements.
                            user = new SessionUser(userName, info, "", request.getRemoteAddr(), User.USER_LEVEL, this);
                            try {
                                if (chatroom != null) {
                                    // addUser runs before the session is registered and the user
                                    // is stored, so a rejected login (ChatException) leaves the
                                    // session without a user and shows the intro page with the
                                    // error.
                                    chatroom.addUser(user);
                                    sessionManager.addSession(session.getId(), user);
                                    session.putValue("user", user);
                                    session.putValue("looknfeel", look);
                                    // Built after "user" and "looknfeel" are stored, since
                                    // buildChatHtml reads both from the session.
                                    session.putValue("chatusers", buildUserList());
                                    session.putValue("chat", buildChatHtml(session));
                                    displayPage(request, response, Config.chatroomTemplate);
                                } else {
                                    // With no room open, the new user object is dropped and the
                                    // intro page is shown.
                                    displayPage(request, response, Config.introTemplate);
                                }
                            } catch (ChatException repE) {
                                session.putValue("errorMsg", repE.getMessage());
                                displayPage(request, response, Config.introTemplate);
                            }
                        } else {
                            displayPage(request, response, Config.introTemplate);
                        }
                    } else {
                        if (chatroom != null) {
                            // The interval is recomputed before displayPage stamps the new access
                            // time.
                            updateAutoRefresh(session);
                            session.putValue("looknfeel", look);
                            session.putValue("chatusers", buildUserList());
                            session.putValue("chat", buildChatHtml(session));
                            displayPage(request, response, Config.chatroomTemplate);
                        } else {
                            displayPage(request, response, Config.introTemplate);
                        }
                    }
                } else if (todo.equals("logout")) {
                    // The session manager entry and the user attribute are removed, then the
                    // browser is redirected to the action URL, so no template is rendered.
                    sessionManager.removeSession(session.getId());
                    session.removeValue("user");
                    response.sendRedirect(Config.action);
                } else if (todo.equals("privatetext")) {
                    User user = (SessionUser) session.getValue("user");
                    if (user != null) {
                        // Retrieve recipient
                        String to = request.getParameter("to");
                        if (to != null && !to.equals("")) {
                            // Templates insert attributes verbatim, so the recipient is
                            // entity-encoded first. It is kept only when present and non-empty.
                            session.putValue("to", encodeText(to));
                        }
                        displayPage(request, response, Config.privateTextTemplate);
                    } else {
                        displayPage(request, response, Config.introTemplate);
                    }
                } else if (todo.equals("text")) {
                    User user = (SessionUser) session.getValue("user");
                    if (user != null) {
                        displayPage(request, response, Config.textTemplate);
                    } else {
                        displayPage(request, response, Config.introTemplate);
                    }
                } else if (todo.equals("refresh")) {
                    User user = (SessionUser) session.getValue("user");
                    // A refresh rebuilds both fragments from the current room state.
                    if (user != null) {
                        // Reset autoRefresh Duration
                        updateAutoRefresh(session);
                        session.putValue("chatusers", buildUserList());
                        session.putValue("chat", buildChatHtml(session));
                        displayPage(request, response, Config.refreshTemplate);
                    } else {
                        displayPage(request, response, Config.introTemplate);
                    }
                } else if (todo.equals("chat")) {
                    SessionUser user = (SessionUser) session.getValue("user");
                    String msg = "";
                    String to = "";
                    String icon = "";
                    Msg message = null;
                    if (user != null) {
                        msg = request.getParameter("msg");
                        to = request.getParameter("to");
                        icon = request.getParameter("icon");
                        // An empty message or missing recipient is treated as a plain refresh, and
                        // nothing is stored.
                        if ((msg == null) || (msg.trim().equals("")) || (to == null) || (to.equals(""))) {
                            updateAutoRefresh(session);
                            session.putValue("chatusers", buildUserList());
                            session.putValue("chat", buildChatHtml(session));
                            displayPage(request, response, Config.refreshTemplate);
                        } else {
                            // Escaping uses the sender's level, so an admin's markup is kept.
                            msg = escapeHtml(msg, user.getLevel());
                            // An icon name must not break out of the src attribute
                            if ((icon != null) && (!icon.equals("")) && (icon.indexOf('"') == -1)) {
                                msg += " <img src=\"" + Config.iconsUrl + icon + "\">";
                            }
                            // The message is dated now, with the session user's nickname as the
                            // sender.
                            message = new Msg(new Date(), user.getNickname(), to, msg);
                            try {
                                if (chatroom != null) {
                                    // A ChatException from the room sends the user to the intro
                                    // page with its message.
                                    chatroom.addMessage(message);
                                    updateAutoRefresh(session);
                                    session.putValue("chatusers", buildUserList());
                                    session.putValue("chat", buildChatHtml(session));
                                    displayPage(request, response, Config.refreshTemplate);
                                } else {
                                    displayPage(request, response, Config.introTemplate);
                                }
                            } catch (ChatException e) {
                                logMessage(2, "Invalid input parameters : " + e.getMessage());
                                session.putValue("errorMsg", e.getMessage());
                                displayPage(request, response, Config.introTemplate);
                            }
                        }
                    } else {
                        displayPage(request, response, Config.introTemplate);
                    }
                } else if (todo.equals(Config.adminLoginCommand)) {
                    /*
                     * AdminLogin Processing * Entees : * parameter nickname *
                     * parameter password
                     */
                    if (!isAdmin(session)) {
                        // This branch handles a session that is not yet admin. Both fields are
                        // required; if either is missing, the login form is shown again. Because
                        // this test comes after the fixed command names, an admin command equal to
                        // one of them is handled by that earlier branch.
                        String nickname = request.getParameter("nickname");
                        String userPassword = request.getParameter("password");
                        if (nickname == null || nickname.equals("")
                                || userPassword == null || userPassword.equals("")) {
                            displayPage(request, response, Config.adminLoginTemplate);
                        } else {
                            if (nickname.equals(Config.adminNickname)
                                    && userPassword.equals(Config.adminPassword)) {
                                // The admin user is stored before the room check, so the admin is
                                // logged in even with no room open and gets the page for opening
                                // one.
                                session.putValue("user", new SessionUser(nickname, userPassword, "", request.getRemoteAddr(), User.ADMIN_LEVEL, this));
                                if (chatroom == null) {
                                    displayPage(request, response, Config.adminOpenTemplate);
                                } else {
                                    try {
                                        // A failed join is logged, but the admin page is still
                                        // shown, since admin rights come from the credentials and
                                        // not from room membership.
                                        chatroom.addUser((SessionUser) session.getValue("user"));
                                        sessionManager.addSession(session.getId(), (SessionUser) session.getValue("user"));
                                        // The admin template reads "nickname".
                                        session.putValue("nickname", ((SessionUser) session.getValue("user")).getNickname());
                                        displayPage(request, response, Config.adminTemplate);
                                    } catch (ChatException e) {
                                        logMessage(1, "Cannot Join Chatroom : " + e.getMessage());
                                        displayPage(request, response, Config.adminTemplate);
                                    }
                                }
                            } else {
                                logMessage(2, "Admin Login denied (" + request.getRemoteAddr() + ") : " + nickname);
                                session.putValue("errorMsg", "Access denied (" + request.getRemoteAddr() + ")");
                                displayPage(request, response, Config.adminLoginTemplate);
                            }
                        }
                    } else {
                        if (chatroom == null) {
                            displayPage(request, response, Config.adminOpenTemplate);
                        } else {
                            // For an admin session that is already logged in, the page is shown
                            // directly without checking credentials again.
                            session.putValue("nickname", ((SessionUser) session.getValue("user")).getNickname());
                            displayPage(request, response, Config.adminTemplate);
                        }
                    }
                } else if (todo.equals("open")) {
                    /*
                     * ChatRoom OPEN * Entees : * parameter roomname * parameter
                     * subject * parameter maxusers
                     */
                    if (isAdmin(session)) {
                        String roomName = request.getParameter("roomname");
                        String subject = request.getParameter("subject");
                        // Stored in the static Config field. A missing or non-numeric value throws
                        // NumberFormatException, which reaches the catch-all at the end of
                        // service.
                        Config.maxUsers = Integer.parseInt(request.getParameter("maxusers"));
                        try {
                            // Open a ChatRoom
                            if (chatroom == null) {
                                // A new room is created only when none is open. It is opened, the
                                // admin joins and is registered, and the room is saved to disk at
                                // once.
                                chatroom = new JzChatroom(roomName, subject);
                                chatroom.open();
                                chatroom.addUser((SessionUser) session.getValue("user"));
                                sessionManager.addSession(session.getId(), (SessionUser) session.getValue("user"));
                                saveChatroom();
                                logMessage(2, "Chatroom opened : " + roomName + "," + subject);
                                session.putValue("nickname", ((SessionUser) session.getValue("user")).getNickname());
                                displayPage(request, response, Config.adminTemplate);
                            } else {
                                logMessage(2, "Chatroom already opened");
                                displayPage(request, response, Config.adminTemplate);
                            }
                        } catch (ChatException repE) {
                            logMessage(1, "Cannot open Chatroom : " + roomName + "," + subject + " : " + repE.getMessage());
                            // Resetting the field lets a later open command try again from a clean
                            // state.
                            chatroom = null;
                            session.putValue("errorMsg", repE.getMessage());
                            displayPage(request, response, Config.adminOpenTemplate);
                        }
                    } else {
                        displayPage(request, response, Config.adminLoginTemplate);
                    }
                } else if (todo.equals("close")) {
                    if (isAdmin(session)) {
                        if (chatroom != null) {
                            // The room is saved before the field is cleared, so the file holds the
                            // closed room. With no room open, the save only logs.
                            chatroom.close();
                        }
                        saveChatroom();
                        chatroom = null;
                        displayPage(request, response, Config.adminTemplate);
                    } else {
                        displayPage(request, response, Config.adminLoginTemplate);
                    }
                } else if (todo.equals("clear")) {
                    if (isAdmin(session)) {
                        if (chatroom != null) {
                            // The notice is shown even when no room is open.
                            chatroom.clearBlacklist();
                        }
                        session.putValue("users", blacklistClearedNotice());
                        displayPage(request, response, Config.adminTemplate);
                    } else {
                        displayPage(request, response, Config.adminLoginTemplate);
                    }
                } else if (todo.equals("admininfo")) {
                    if (isAdmin(session)) {
                        displayPage(request, response, Config.adminTemplate);
                    } else {
                        displayPage(request, response, Config.adminLoginTemplate);
                    }
                } else if (todo.equals("adminreload")) {
                    if (isAdmin(session)) {
                        if (config != null) {
                            // The notice is set only when a config object exists to reload.
                            config.reload();
                            session.putValue("users", configLoadedNotice());
                        }
                        displayPage(request, response, Config.adminTemplate);
                    } else {
                        displayPage(request, response, Config.adminLoginTemplate);
                    }
                } else if (todo.equals("users")) {
                    if (isAdmin(session)) {
                        // Admin only: the table includes IP addresses and kick-off links.
                        session.putValue("users", buildUserTable());
                        displayPage(request, response, Config.adminTemplate);
                    } else {
                        displayPage(request, response, Config.adminLoginTemplate);
                    }
                } else if (todo.equals("transcript")) {
                    if (isAdmin(session)) {
                        // Save Database
                        saveChatroom();
                        // Load Database
                        JzChatroom currentchat = loadChatroom();
                        // The room is saved first and then reloaded from the file, so the
                        // transcript reflects what was written to disk. If the reload fails, no
                        // transcript is written and only the admin page is shown.
                        if (currentchat != null) {
                            Vector messages = currentchat.getMessages();
                            if (messages != null) {
                                RandomAccessFile out = null;
                                try {
                                    // Mode "rw" creates the file if it is absent, and setLength(0)
                                    // discards the previous transcript.
                                    out = new RandomAccessFile(transcriptPath, "rw");
                                    out.setLength(0);
                                    String content = "";
                                    Msg msg = null;
                                    for (int i = 0; i < messages.size(); i++) {
                                        msg = (Msg) messages.elementAt(i);
                                        // Each line reads "<date> : <from> TO <to> - <text>", in
                                        // order from the oldest message to the newest.
                                        content = msg.getDate() + " : "
                                                + msg.getFrom() + " TO " + msg.getTo()
                                                + " - " + msg.getText() + "\n";
                                        // An unknown charset name throws
                                        // UnsupportedEncodingException, an IOException, which is
                                        // logged by the catch below.
                                        out.write(content.getBytes(Config.charset));
                                    }
                                } catch (IOException repE) {
                                    logMessage(1, "Cannot make transcript : "
                                            + repE.getMessage());
                                } finally {
                                    try {
                                        if (out != null) {
                                            out.close();
                                            // The notice is set whenever the file was opened and
                                            // then closed without error, even if a write before
                                            // that failed.
                                            session.putValue("users", transcriptGeneratedNotice());
                                        }
                                    } catch (IOException e) {
                                        logMessage(1, "Cannot close transcript : "
                                                + e.getMessage());
                                    }
                                }
                            }
                        }
                        displayPage(request, response, Config.adminTemplate);
                    } else {
                        displayPage(request, response, Config.adminLoginTemplate);
                    }
                } else if (todo.equals("kickoff")) {
                    if (isAdmin(session)) {
                        // id is a nickname. The user's IP is blacklisted with the reason "kickoff"
                        // before logout is called.
                        String id = request.getParameter("id");
                        if (id != null && !id.equals("")) {
                            if (chatroom != null) {
                                SessionUser user = chatroom.getUser(id);
                                if (user != null) {
                                    chatroom.blacklist(user.getIp(), "kickoff");
                                    logMessage(2, "Kicking off : " + id + " (" + user.getIp() + ")");
                                    user.logout();
                                }
                            }
                        }
                        displayPage(request, response, Config.adminTemplate);
                    } else {
                        displayPage(request, response, Config.adminLoginTemplate);
                    } // is admin
                } else if (todo.equals("dummy")) {
                    // Just reloading SessionUser information on client
                    displayPage(request, response, null);
                } else {
                    /*
                     * Intro Page * Entees : NA
                     */
                    displayPage(request, response, Config.introTemplate);
                }
            }
        } catch (Exception e0) {
            // Catches anything left unhandled in any command, such as a failed cast or a bad
            // number. It is logged, and a short plain-text message is written in place of the
            // page.
            logMessage(1, "Session Error : " + e0.getMessage());
            PrintWriter out = response.getWriter();
            out.println("Connection with server lost, try again.");
        }
    }

    // Callback when user logout
    public void onUserLogout(SessionUser user) {
        // Removes the nickname from the open room. A ChatException is only logged, and nothing
        // happens when no room is open.
        try {
            if (user != null) {
                if (chatroom != null)
                    chatroom.removeUser(user.getNickname());
            }
        } catch (ChatException e) {
            // No need to throw a new exception.
            logMessage(2, "logout error : " + e.getMessage());
        }
    }

    // Callback when scheduler ticks
    public void onSchedulerTick() {
        // Each tick writes the room to the database file, so at most one scheduler period of
        // changes is unsaved.
        logMessage(2, "Scheduler Task");
        saveChatroom();
    }

    public void destroy() {
        // Saves the final state before closing the debug log; logging after that close is not
        // attempted.
        Runtime r = Runtime.getRuntime();
        logMessage(1, "Servlet destroyed (free memory : " + r.freeMemory() + "/" + r.totalMemory() + ")");
        saveChatroom();
        debug.close();
    }

    /**
     * Returns a fixed name and version string.
     */
    public String getServletInfo() {
        return "zalneVia V1.12";
    }

    public void init(ServletConfig config) throws ServletException {
        // Order matters: Config is built first because its static fields supply the paths, flags
        // and timeouts read below, and Debug is created before the first logMessage call.
        super.init(config);
        String configpath = getInitParameter("config");
        // Written to the container log, because the debug log does not exist yet.
        log("zalnevia : config : " + configpath);
        this.config = new Config(configpath);
        debug = new Debug();
        chatroom = null;
        databasePath = Config.dataDir + Config.databaseFile;
        transcriptPath = Config.dataDir + Config.transcriptFile;
        // Reopen last chatroom
        if (Config.reopenChatroom.equals("YES")) {
            // When reopening is enabled, the saved room is loaded and reopened. A missing or
            // unreadable file leaves the room closed.
            chatroom = loadChatroom();
            if (chatroom != null) {
                chatroom.reopen();
                Runtime r = Runtime.getRuntime();
                logMessage(1, "ReOpen ChatRoom (free memory : " + r.freeMemory() + "/" + r.totalMemory() + ")");
            }
        }
        // Scheduler
        if (Config.schedulerPeriod != 0) {
            // A period of 0 disables periodic saving; saves then happen only on open, close,
            // transcript and destroy.
            scheduler = new Scheduler(this, Config.schedulerPeriod, Thread.MIN_PRIORITY);
        }
        // Created last; service calls it on every request that is not ignored.
        sessionManager = new SessionManager(Config.sessionTimeout);
        // Init OK
        logMessage(1, "ZalneVia Servlet initialization : OK");
    }
}
