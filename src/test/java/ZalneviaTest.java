/*
 * Runs the chat servlet end to end. It starts an embedded Jetty on a free loopback port, with a
 * configuration copied from the shipped file into a fresh temporary folder, and sends it HTTP
 * requests. Each Browser keeps its own cookies and so holds its own session; admin, join and say
 * build the usual room states in a few calls. Every change to the configuration is written before
 * a server starts, because the servlet is initialized at start and reads the file then. The tests
 * assert on substrings of the returned HTML and on files the servlet writes into the data folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * Drives the zalnevia servlet in an embedded Jetty over HTTP, each Browser with its own session,
 * with the shipped configuration and a temporary data folder.
 */
public class ZalneviaTest {
    /**
     * Holds the configuration file and everything the servlet writes for a test: chatroom.db,
     * debug.log, transcript.txt and any templates a test supplies.
     */
    private File dataDir;
    private File configFile;
    private Server server;
    private String url;

    @Before
    public void setUp() throws Exception {
        dataDir = Files.createTempDirectory("zalnevia").toFile();
        configFile = new File(dataDir, "zalnevia.properties");
        // Every test starts with the scheduler period set to 0; a test that needs the scheduler
        // restarts with another value.
        configure("schedulerPeriod=0");
        start();
    }

    /**
     * Stops the server on a daemon thread and waits at most 10 seconds, so a stop that never
     * returns cannot hang the run or keep the JVM alive.
     */
    @After
    public void tearDown() throws Exception {
        // a request that never ends holds the servlet, and its stop with it
        Thread stop = new Thread(() -> {
            try {
                server.stop();
            } catch (Exception e) {
            }
        });
        stop.setDaemon(true);
        stop.start();
        stop.join(10000);
    }

    // Writes the shipped configuration with the data folder in dataDir and the given keys changed
    private void configure(String... changes) throws Exception {
        Properties props = new Properties();
        props.load(new FileInputStream("src/main/webapp/WEB-INF/zalnevia.properties"));
        // The trailing slash is needed because file names are appended to Config.dataDir directly,
        // as in dataDir plus debug.log.
        props.setProperty("dataDir", dataDir.getPath() + "/");
        for (String change : changes) {
            // Each change must be key=value with a non-empty value and no further '='; only the
            // first two pieces of the split are used, and "x=" would throw
            // ArrayIndexOutOfBoundsException.
            props.setProperty(change.split("=")[0], change.split("=")[1]);
        }
        props.store(new FileOutputStream(configFile), null);
    }

    private void start() throws Exception {
        // Port 0 lets the system choose a free port; the port actually bound is read back below to
        // build url.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // SESSIONS gives the servlet an HttpSession, and the session cookie is what ties each
        // Browser to its user.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder holder = context.addServlet(zalnevia.class, "/zalnevia");
        holder.setInitParameter("config", configFile.getPath());
        // A positive init order makes Jetty initialize the servlet during server.start, so the
        // configuration is read and the room loaded before the first request.
        holder.setInitOrder(1);
        server.setHandler(context);
        server.start();
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/zalnevia";
    }

    /**
     * The server is stopped before the configuration is rewritten, and start then binds a new port
     * and updates url.
     */
    private void restart(String... changes) throws Exception {
        server.stop();
        configure(changes);
        start();
    }

    private class Browser {
        /**
         * The CookieManager keeps this Browser's session cookie, so requests made through one
         * Browser share one session.
         */
        private HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        // params: name, value, name, value...
        HttpResponse<String> request(String... params) throws Exception {
            StringBuilder query = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                query.append(i == 0 ? "?" : "&").append(params[i]).append("=").append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            // HttpClient does not follow redirects by default, which is why logoutThenJoinAgain
            // sees the 302 itself.
            return client.send(HttpRequest.newBuilder(URI.create(url + query)).build(), HttpResponse.BodyHandlers.ofString());
        }

        String get(String... params) throws Exception {
            return request(params).body();
        }
    }

    /**
     * Logs in with the shipped admin credentials and opens Lobby. The admin counts as a user, so
     * the intro then shows 1 / maxUsers.
     */
    private Browser admin(String maxUsers) throws Exception {
        Browser admin = new Browser();
        admin.get("todo", "admin", "nickname", "admin", "password", "secret");
        admin.get("todo", "open", "roomname", "Lobby", "subject", "Talk", "maxusers", maxUsers);
        return admin;
    }

    private Browser join(String nickname, String look) throws Exception {
        Browser user = new Browser();
        user.get("todo", "login", "nickname", nickname, "password", "", "look", look);
        return user;
    }

    private String say(Browser user, String to, String msg) throws Exception {
        return user.get("todo", "chat", "to", to, "msg", msg, "icon", "");
    }

    @Test(timeout = 20000)
    public void introPageShowsRoomOrClosed() throws Exception {
        Browser user = new Browser();
        assertTrue(user.get().contains("<h3>Closed</h3>"));
        admin("3");
        for (String todo : new String[] {"info", "unknown"}) {
            String page = user.get("todo", todo);
            assertTrue(page.contains("<h3>Lobby</h3>") && page.contains("1 / 3") && page.contains("Subject: Talk"));
            // 16 is the shipped maxNicknameLength; reloadConfiguration changes it to 5.
            assertTrue(page.contains("name=\"nickname\" maxlength=\"16\""));
        }
        // a percent tag not closed by %> stays as text
        Files.writeString(new File(dataDir, "intro.html").toPath(), "<%=chatroomName% ><%x% > <%=chatroomName%>");
        // Points templateDir at the data folder so that the intro.html written above is used; in
        // the output only the well-formed tag becomes the room name, and a newline follows.
        restart("templateDir=" + dataDir.getPath() + "/");
        assertEquals("<%=chatroomName% ><%x% > Lobby\n", user.get());
    }

    @Test
    public void ignoredAddressGetsIgnoredPageOnly() throws Exception {
        restart("ignoredIp=127.");
        String page = new Browser().get("todo", "admin", "nickname", "admin", "password", "secret");
        assertTrue(page.contains("not served"));
        assertFalse(page.contains("<form"));
    }

    @Test
    public void adminLogin() throws Exception {
        Browser admin = new Browser();
        String page = admin.get("todo", "admin");
        assertTrue(page.contains("value=\"admin\"") && !page.contains("denied"));
        // The denial names the client's address.
        assertTrue(admin.get("todo", "admin", "nickname", "admin", "password", "wrong").contains("Access denied (127.0.0.1)"));
        assertTrue(admin.get("todo", "admin", "nickname", "admin", "password", "secret").contains("Open a chatroom"));
        admin.get("todo", "open", "roomname", "Lobby", "subject", "Talk", "maxusers", "3");
        // A fresh session that logs in as admin once a room is open gets the room administration
        // page instead of the open form.
        assertTrue(new Browser().get("todo", "admin", "nickname", "admin", "password", "secret").contains("Clear blacklist"));
    }

    @Test
    public void openRoom() throws Exception {
        Browser admin = new Browser();
        admin.get("todo", "admin", "nickname", "admin", "password", "secret");
        String page = admin.get("todo", "open", "roomname", "Lobby", "subject", "Talk", "maxusers", "3");
        assertTrue(page.contains("<h3>Lobby</h3>") && page.contains("1 / 3"));
        assertTrue(new File(dataDir, "chatroom.db").exists());
    }

    @Test
    public void join() throws Exception {
        assertTrue(new Browser().get("todo", "login", "nickname", "bob").contains("<h3>Closed</h3>"));
        admin("3");
        String page = new Browser().get("todo", "login", "nickname", "bob", "look", "classic");
        assertTrue(page.contains("bob has joined Lobby") && page.contains("privatemsg('bob')"));
        // The apostrophe is escaped twice: with a backslash for the JavaScript string and as &#39;
        // for the HTML.
        assertTrue(new Browser().get("todo", "login", "nickname", "o'neil").contains("privatemsg('o\\&#39;neil')"));
        assertTrue(new Browser().get("todo", "login", "nickname", " ").contains("name=\"nickname\""));
    }

    @Test
    public void roomRefusals() throws Exception {
        // With a limit of 2, admin and bob fill the room. A second admin is reported as taken,
        // because the nickname is checked before capacity, while carl gets the full message.
        Browser admin = admin("2");
        Browser bob = join("bob", "classic");
        assertTrue(new Browser().get("todo", "login", "nickname", "admin").contains("already taken"));
        assertTrue(new Browser().get("todo", "login", "nickname", "carl").contains("The chatroom is full."));
        assertTrue(say(bob, "nobody", "hi").contains("nobody is not in the chatroom."));
        admin.get("todo", "kickoff", "id", "bob");
        // After the kickoff bob's session still sends, but the room no longer has him as a sender.
        assertTrue(say(bob, "all", "hi").contains("bob is not in the chatroom."));
    }

    @Test
    public void postMessage() throws Exception {
        Browser admin = admin("3");
        Browser bob = join("bob", "classic");
        String page = bob.get("todo", "chat", "to", "all", "msg", "<b>hi</b>", "icon", "smile.gif");
        // User markup is HTML-escaped, and the icon is appended as an img under icons/.
        assertTrue(page.contains("&lt;b&gt;hi&lt;/b&gt; <img src=\"icons/smile.gif\">"));
        assertTrue(say(admin, "all", "<b>boss</b>").contains("<b>boss</b>"));
        // A blank message produces the refresh redirect page instead of a new line.
        assertTrue(say(bob, "all", " ").contains("URL=zalnevia?todo=refresh"));
    }

    @Test
    public void privateMessageOnlyToSenderAndRecipient() throws Exception {
        Browser admin = admin("3");
        Browser bob = join("bob", "classic");
        Browser carl = join("carl", "mirc");
        assertTrue(say(admin, "bob", "secret").contains("secret"));
        assertTrue(bob.get("todo", "refresh").contains("secret"));
        assertFalse(carl.get("todo", "refresh").contains("secret"));
    }

    @Test
    public void refreshShowsLatestMessagesInEachLook() throws Exception {
        // With two displayed messages the room holds four: admin's join, first, second and carl's
        // join. carl's page shows only the last two, so "first" is gone.
        restart("maxDisplayedMessages=2");
        Browser admin = admin("3");
        say(admin, "all", "first");
        say(admin, "all", "second");
        Browser carl = join("carl", "mirc");
        String page = carl.get("todo", "refresh");
        assertTrue(page.contains("*** carl has joined Lobby") && page.contains("&lt;admin&gt;&nbsp;second"));
        assertFalse(page.contains("first"));
        assertTrue(page.contains("privatemsg('carl')") && page.matches("(?s).*content=\"\\d+;URL=zalnevia\\?todo=refresh.*"));
        // The admin's page renders lines in the other look, with the nickname in bold.
        assertTrue(admin.get("todo", "refresh").contains("<b>admin</b>:&nbsp;"));
    }

    @Test
    public void textPages() throws Exception {
        admin("3");
        Browser bob = join("bob", "classic");
        assertTrue(bob.get("todo", "text").contains("name=\"to\" value=\"all\""));
        assertTrue(bob.get("todo", "privatetext", "to", "admin").contains("name=\"to\" value=\"admin\""));
        // A session with no login gets the login form instead of the text page.
        assertTrue(new Browser().get("todo", "text").contains("name=\"nickname\""));
    }

    @Test
    public void logoutThenJoinAgain() throws Exception {
        Browser admin = admin("3");
        Browser bob = join("bob", "classic");
        HttpResponse<String> response = bob.request("todo", "logout");
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").get().endsWith("/zalnevia"));
        // The admin's refresh shows the Quit notice from removeUser.
        assertTrue(admin.get("todo", "refresh").contains("bob has left Lobby"));
        // The same session can log in again as bob, because the logout freed the nickname.
        assertTrue(bob.get("todo", "login", "nickname", "bob").contains("privatemsg('bob')"));
    }

    @Test
    public void userTable() throws Exception {
        Browser admin = admin("3");
        join("bob", "classic");
        join("o'neil", "classic");
        String page = admin.get("todo", "users");
        assertTrue(page.contains("kickoff('o\\&#39;neil')"));
        assertTrue(page.contains("bob&nbsp;(127.0.0.1)&nbsp;<a href=\"javascript:kickoff('bob')\""));
        // The admin is left out of the kickoff list, and other users are listed with their
        // address.
        assertFalse(page.contains("kickoff('admin')"));
    }

    @Test
    public void kickOffBlacklistsAddress() throws Exception {
        Browser admin = admin("3");
        join("bob", "classic");
        admin.get("todo", "kickoff", "id", "bob");
        assertTrue(admin.get("todo", "refresh").contains("bob has left Lobby"));
        assertTrue(new Browser().get("todo", "login", "nickname", "bob").contains("not allowed"));
    }

    @Test
    public void clearBlacklist() throws Exception {
        Browser admin = admin("3");
        join("bob", "classic");
        admin.get("todo", "kickoff", "id", "bob");
        assertTrue(admin.get("todo", "clear").contains("Blacklist cleared."));
        assertTrue(join("bob", "classic").get("todo", "refresh").contains("privatemsg('bob')"));
    }

    @Test
    public void reloadConfiguration() throws Exception {
        Browser admin = admin("3");
        // The file is rewritten while the server runs, so only adminreload makes the servlet read
        // it again.
        configure("maxNicknameLength=5");
        assertTrue(admin.get("todo", "adminreload").contains("Configuration file loaded."));
        assertTrue(new Browser().get().contains("maxlength=\"5\""));
    }

    @Test
    public void transcriptHoldsEveryMessage() throws Exception {
        Browser admin = admin("3");
        say(admin, "all", "h\u00e9llo");
        // an older, longer transcript is replaced
        Files.writeString(new File(dataDir, "transcript.txt").toPath(), "old\n".repeat(50));
        assertTrue(admin.get("todo", "transcript").contains("Transcript file generated."));
        // readAllLines decodes UTF-8 and fails on invalid input, so the accented line passing
        // shows the transcript is written in UTF-8.
        List<String> lines = Files.readAllLines(new File(dataDir, "transcript.txt").toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith(" : Join TO all - admin has joined Lobby"));
        assertTrue(lines.get(1).endsWith(" : admin TO all - h\u00e9llo"));
    }

    @Test
    public void closeRoom() throws Exception {
        Browser admin = admin("3");
        // Deleting the database first makes its reappearance prove that close saved the room.
        new File(dataDir, "chatroom.db").delete();
        admin.get("todo", "close");
        assertTrue(new File(dataDir, "chatroom.db").exists());
        assertTrue(new Browser().get().contains("<h3>Closed</h3>"));
    }

    @Test
    public void adminInfoForAdminOnly() throws Exception {
        assertTrue(admin("3").get("todo", "admininfo").contains("Clear blacklist"));
        // A session that is not the admin gets the admin login page.
        assertTrue(new Browser().get("todo", "admininfo").contains("Chat administration</h3>"));
    }

    @Test
    public void expiredSessionLeavesRoom() throws Exception {
        // With a timeout of 1, both the admin's and bob's sessions lapse during the 2.1-second
        // wait, so the room counts 0 users.
        restart("sessionTimeout=1");
        admin("3");
        join("bob", "classic");
        Thread.sleep(2100);
        assertTrue(new Browser().get().contains("0 / 3"));
    }

    @Test
    public void schedulerSavesRoom() throws Exception {
        restart("schedulerPeriod=1");
        admin("3");
        File database = new File(dataDir, "chatroom.db");
        database.delete();
        // A period of one second and a 1.5-second wait allow at least one tick to save the room.
        Thread.sleep(1500);
        assertTrue(database.exists());
    }

    @Test
    public void roomSurvivesRestart() throws Exception {
        say(admin("3"), "all", "before stop");
        server.stop();
        // Stopping the server destroys the servlet, which writes this line to debug.log.
        assertTrue(new String(Files.readAllBytes(new File(dataDir, "debug.log").toPath())).contains("Servlet destroyed"));
        start();
        String page = new Browser().get();
        // The room comes back from chatroom.db with no users, since they are transient. The limit
        // is 20, read by getMaxUsers from the freshly read configuration, not the 3 given at
        // opening.
        assertTrue(page.contains("<h3>Lobby</h3>") && page.contains("0 / 20"));
        // Messages were saved with the room, so a new user sees one sent before the stop.
        assertTrue(join("bob", "classic").get("todo", "refresh").contains("before stop"));
    }

    @Test
    public void dummyIsEmptyPage() throws Exception {
        assertEquals("<html><body></body></html>", new Browser().get("todo", "dummy"));
    }

    @Test
    public void chatAreaTemplateIsUrlEncoded() throws Exception {
        restart("useChatTemplate=YES");
        String page = admin("3").get("todo", "refresh");
        // 15 is the length of the opening div tag, so the substring runs from just after it to the
        // next closing div.
        String chat = page.substring(page.indexOf("<div id=\"chat\">") + 15, page.indexOf("</div>", page.indexOf("<div id=\"chat\">")));
        assertFalse(chat.contains("<"));
        String decoded = URLDecoder.decode(chat, "UTF-8");
        // Decoding shows the chat area template's styling and the join notice inside the encoded
        // block.
        assertTrue(decoded.contains("border: 1px solid") && decoded.contains("admin has joined Lobby"));
    }
}
