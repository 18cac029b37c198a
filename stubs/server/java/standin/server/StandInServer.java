/*
 * Stand-in for the app's server (the real one cannot be had here), for tests and manual runs.
 * Plain JDK HTTP (com.sun.net.httpserver), no other dependency. It takes a POST on any path, gunzips
 * the body when it is gzipped, drops an <?xml?> declaration and an optional <root> wrapper and answers by
 * the root element:
 *   <stp>  the setup reply from the data folder, for the account/user (<an>/<un>) or phone number (<ptn>)
 *          listed in accounts.xml; an unknown one gets <err>ACCESS DENIED</err>;
 *   <srm>  the messages for the user above the request's <id>, after taking the device's new messages,
 *          read receipts (<ri>) and deletions (<d>) into messages.xml;
 *   <ord>  adds (orders the device lacks or that changed since last sent), sequence changes and deletes
 *          against the list the request carries (<o>remoteId=seq,...</o>), from orders.xml; an <ost>
 *          status post sets the order's status and status id in orders.xml (and drops it when p=1);
 *   <pos>  <res>0</res> (position posts read a numeric code);
 *   anything else <res>ok</res>, or <res>ACCESS DENIED</res> when its <uid> is not in accounts.xml.
 * Every body received is kept in memory (posts()) and appended to posts.log in the data folder. While set down
 * (setDown(true)) it still takes each body but answers HTTP 503.
 * Data folder (files a tester edits, see stubs/server/data/README.txt): accounts.xml, setup.xml,
 * statuses.xml, users.xml, forms.xml, orders.xml, messages.xml.
 * Run alone: java -cp <classes> standin.server.StandInServer <dataDir> [port]   (port 8080 by default)
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class StandInServer {
    private final File dir;
    private HttpServer http;
    private volatile boolean down;
    private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /** Per user and order remote id: the order text last sent, so a changed order is sent again. */
    private final Map<String, String> sentOrders = new HashMap<String, String>();

    public StandInServer(File dataDir) {
        this.dir = dataDir;
    }

    public StandInServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + port() + "/mcomet";
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** The data folder this server reads and writes (a tester's edits go here). */
    public File dataDir() {
        return dir;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public List<String> posts() {
        synchronized (posts) {
            return new ArrayList<String>(posts);
        }
    }

    public List<String> posts(String root) {
        List<String> out = new ArrayList<String>();
        for (String p : posts()) if (root.equals(rootOf(p))) out.add(p);
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            String reply;
            synchronized (this) {
                posts.add(body);
                log(body);
                if (down) {
                    ex.sendResponseHeaders(503, -1);
                    return;
                }
                reply = answer(body);
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** The body without an XML declaration and without a <root> wrapper. */
    static String strip(String body) {
        String s = body.trim();
        if (s.startsWith("<?xml")) s = s.substring(s.indexOf("?>") + 2).trim();
        if (s.startsWith("<root>")) {
            s = s.substring(6);
            int end = s.lastIndexOf("</root>");
            if (end >= 0) s = s.substring(0, end);
        }
        return s.trim();
    }

    static String rootOf(String body) {
        String s = strip(body);
        int i = 1;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
        return s.startsWith("<") ? s.substring(1, i) : "";
    }

    private String answer(String body) throws Exception {
        String root = rootOf(body);
        if (root.equals("stp")) return setup(parse(strip(body)));
        if (root.equals("srm")) return messages(parse(strip(body)));
        if (root.equals("ord")) return orders(parse(strip(body)));
        if (root.equals("ost")) statusOfOrder(parse(strip(body)));
        if (root.equals("pos")) return "<res>0</res>";
        // a post from a user id that accounts.xml does not (or no longer) list is refused
        java.util.regex.Matcher uid = java.util.regex.Pattern.compile("<uid>([^<]*)</uid>").matcher(body);
        if (uid.find() && !knownUid(uid.group(1).trim())) return "<res>ACCESS DENIED</res>";
        return "<res>ok</res>";
    }

    private boolean knownUid(String uid) throws Exception {
        for (Element a : children(load("accounts.xml"))) if (uid.equals(a.getAttribute("uid"))) return true;
        return false;
    }

    // ---- setup

    private String setup(Element req) throws Exception {
        Element account = findAccount(req);
        if (account == null) return "<err>ACCESS DENIED</err>";
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("uid", account.getAttribute("uid"));
        for (Element e : children(load("setup.xml"))) p.put(e.getTagName(), e.getTextContent());
        if (account.hasAttribute("an")) {
            p.put("anm", String.valueOf(2L * Long.parseLong(account.getAttribute("an"))));
            p.put("unm", account.getAttribute("un"));
        }
        NamedNodeMap attrs = account.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String n = attrs.item(i).getNodeName();
            if (!Arrays.asList("an", "un", "ptn", "uid").contains(n)) p.put(n, attrs.item(i).getNodeValue());
        }
        StringBuilder sb = new StringBuilder("<stp><p>");
        for (Map.Entry<String, String> e : p.entrySet()) sb.append(element(e.getKey(), e.getValue()));
        sb.append("</p>");
        for (String f : new String[] {"statuses.xml", "users.xml", "forms.xml"}) {
            if (new File(dir, f).exists()) sb.append(compact(load(f)));
        }
        return sb.append("</stp>").toString();
    }

    /** The accounts.xml entry for the request's login, or null. */
    private Element findAccount(Element req) throws Exception {
        String an = text(req, "an"), un = text(req, "un"), ptn = text(req, "ptn");
        for (Element a : children(load("accounts.xml"))) {
            boolean byPhone = a.hasAttribute("ptn");
            if (byPhone && ptn != null && digits(ptn).equals(digits(a.getAttribute("ptn")))) return a;
            if (!byPhone && an != null && an.equals(a.getAttribute("an")) && un != null
                    && un.equalsIgnoreCase(a.getAttribute("un"))) return a;
        }
        return null;
    }

    // ---- messages

    private String messages(Element req) throws Exception {
        String uid = text(req, "uid");
        long above = Long.parseLong(orDefault(text(req, "id"), "0"));
        Element data = load("messages.xml");
        Document doc = data.getOwnerDocument();
        long next = 0;
        for (Element m : children(data)) next = Math.max(next, Long.parseLong(text(m, "id")));
        boolean changed = false;
        for (Element m : children(req)) {
            if (!m.getTagName().equals("msg")) continue;
            String ri = text(m, "ri");
            if (ri != null) {
                Element held = messageById(data, ri);
                if (held != null) set(held, "rd", text(m, "st"));
            } else {
                Element msg = doc.createElement("msg");
                set(msg, "id", String.valueOf(++next));
                set(msg, "from", uid);
                set(msg, "si", uid);
                set(msg, "to", text(m, "si"));
                set(msg, "st", text(m, "st"));
                set(msg, "s", text(m, "s"));
                set(msg, "m", text(m, "m"));
                data.appendChild(msg);
            }
            changed = true;
        }
        String deleted = text(req, "d");
        if (deleted != null) {
            for (String id : deleted.split(",")) {
                Element held = messageById(data, id.trim());
                if (held != null) set(held, "del", "1");
            }
            changed = true;
        }
        if (changed) save("messages.xml", data);
        StringBuilder out = new StringBuilder();
        int count = 0;
        for (Element m : children(data)) {
            if (Long.parseLong(text(m, "id")) <= above || "1".equals(text(m, "del"))) continue;
            String to = orDefault(text(m, "to"), "");
            if (uid != null && (uid.equals(text(m, "from"))
                    || (to.length() > 0 && !Arrays.asList(to.split(",")).contains(uid)))) continue;
            out.append("<msg>");
            for (String t : new String[] {"id", "si", "st", "s", "m", "ti"}) {
                if (text(m, t) != null) out.append(element(t, text(m, t)));
            }
            out.append("</msg>");
            count++;
        }
        return "<srm><c>" + count + "</c>" + out + "</srm>";
    }

    private Element messageById(Element data, String id) {
        for (Element m : children(data)) if (id.equals(text(m, "id"))) return m;
        return null;
    }

    // ---- orders

    private String orders(Element req) throws Exception {
        String uid = orDefault(text(req, "uid"), "");
        Map<String, String> held = new LinkedHashMap<String, String>();
        String list = text(req, "o");
        if (list != null) {
            for (String pair : list.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) held.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        StringBuilder add = new StringBuilder(), seq = new StringBuilder(), del = new StringBuilder();
        List<String> known = new ArrayList<String>();
        for (Element o : children(load("orders.xml"))) {
            String ri = text(o, "ri"), sq = orDefault(text(o, "sq"), "0"), xml = compact(o);
            known.add(ri);
            String key = uid + ":" + ri;
            if (!held.containsKey(ri) || (sentOrders.containsKey(key) && !xml.equals(sentOrders.get(key)))) {
                add.append(xml);
                sentOrders.put(key, xml);
            } else {
                sentOrders.put(key, xml);
                if (!sq.equals(held.get(ri))) seq.append(seq.length() > 0 ? "," : "").append(ri).append('=').append(sq);
            }
        }
        for (String ri : held.keySet()) if (!known.contains(ri)) del.append(del.length() > 0 ? "," : "").append(ri);
        StringBuilder sb = new StringBuilder("<ord>");
        if (del.length() > 0) sb.append(element("d", del.toString()));
        if (seq.length() > 0) sb.append(element("u", seq.toString()));
        if (add.length() > 0) sb.append("<a>").append(add).append("</a>");
        return sb.append("</ord>").toString();
    }

    /** An <ost> post: the order (by <oi>) takes the new status <s> and its id <si>; p=1 removes it. */
    private void statusOfOrder(Element req) throws Exception {
        Element data = load("orders.xml");
        for (Element o : children(data)) {
            if (!String.valueOf(text(req, "o")).equals(text(o, "oi"))) continue;
            if ("1".equals(text(req, "p"))) data.removeChild(o);
            else if (text(req, "s") != null) set(o, "st", text(req, "s"));
            if (o.getParentNode() != null && text(req, "si") != null) set(o, "si", text(req, "si"));
            save("orders.xml", data);
            return;
        }
    }

    // ---- data files and XML

    private Element load(String name) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setIgnoringComments(true);
        return f.newDocumentBuilder().parse(new File(dir, name)).getDocumentElement();
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** Writes a data file back, one child of the top element a line. */
    private void save(String name, Element data) throws IOException {
        StringBuilder sb = new StringBuilder("<").append(data.getTagName()).append(">\n");
        for (Element e : children(data)) sb.append("  ").append(compact(e)).append('\n');
        sb.append("</").append(data.getTagName()).append(">\n");
        Files.write(new File(dir, name).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void log(String body) {
        int bin = body.indexOf("***");
        String text = body.startsWith("<bin") && bin > 0 ? body.substring(0, bin) + "***[" + (body.length() - bin - 3) + " bytes]" : body;
        try {
            Files.write(new File(dir, "posts.log").toPath(),
                    (new java.util.Date() + " " + rootOf(body) + "\n" + text + "\n\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) out.add((Element) n);
        }
        return out;
    }

    /** Text of the first direct child named name, or null. */
    static String text(Element e, String name) {
        for (Element c : children(e)) if (c.getTagName().equals(name)) return c.getTextContent();
        return null;
    }

    private static void set(Element e, String name, String value) {
        for (Element c : children(e)) {
            if (c.getTagName().equals(name)) {
                c.setTextContent(value);
                return;
            }
        }
        Element c = e.getOwnerDocument().createElement(name);
        c.setTextContent(value == null ? "" : value);
        e.appendChild(c);
    }

    /** The element as XML without whitespace between elements (the app's parsers need that). */
    static String compact(Element e) {
        StringBuilder sb = new StringBuilder("<").append(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            sb.append(' ').append(attrs.item(i).getNodeName()).append("=\"").append(escape(attrs.item(i).getNodeValue())).append('"');
        }
        sb.append('>');
        if (children(e).isEmpty()) {
            sb.append(escape(e.getTextContent()));
        } else {
            for (Element c : children(e)) sb.append(compact(c));
        }
        return sb.append("</").append(e.getTagName()).append('>').toString();
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    private static String orDefault(String s, String d) {
        return s == null || s.trim().length() == 0 ? d : s.trim();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInServer <dataDir> [port]");
            System.exit(2);
        }
        StandInServer s = new StandInServer(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Server stand-in at " + s.url() + ", data " + new File(args[0]).getAbsolutePath());
    }
}
