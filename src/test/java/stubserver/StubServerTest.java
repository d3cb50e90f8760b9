package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tukaani.xz.LZMAInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class StubServerTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0, Paths.get("stubs/server/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void loginAnswersWithTheAccountsDatesAndTokensThatHelloAndReissueAccept() throws Exception {
        String pd = post("/api/pd", "{\"username\":\"STUBVOD000000001\",\"isMobile\":false,\"imei\":\"x\"}");
        assertTrue(pd, pd.contains("\"start\":" + day("2024-01-10") + ",\"end\":" + day("2099-12-31")));

        // json-simple escapes "/" as "\/"; the server reads it back unescaped.
        String login = post("/api/login", "{\"username\":\"STUBVOD000000001\",\"password\":\"STUBVOD000000001\","
                + "\"imei\":\"a\\/b\",\"service\":\"vod\"}");
        assertTrue(login, login.startsWith("{\"state\":200,\"result\":\"success\""));
        assertEquals("" + day("2099-12-31"), StubServer.field(login, "expiration"));
        String access = StubServer.field(login, "accessToken");
        String refresh = StubServer.field(login, "refreshToken");
        Document settings = parse(Base64.getDecoder().decode(StubServer.field(login, "ndata")));
        assertEquals(server.baseUrl(), xpath(settings, "//AUTH/Auth/@aserver"));
        assertEquals(access, xpath(settings, "//AUTH/Auth/@token"));
        assertEquals("1111", xpath(settings, "//AUTH/Auth/@apass"));

        assertEquals("ok", get("/api/hello", access));
        assertTrue(get("/api/hello", "not-a-token").contains("ERROR_5"));
        assertEquals("127.0.0.1", get("/api/myip", access));

        String reissued = post("/api/reissue", "{\"accessToken\":\"" + access + "\",\"refreshToken\":\"" + refresh + "\"}");
        String access2 = StubServer.field(reissued, "accessToken");
        assertNotEquals(access, access2);
        assertEquals("ok", get("/api/hello", access2));
        assertTrue(get("/api/hello", access).contains("ERROR_5"));
        assertTrue(post("/api/reissue", "{\"accessToken\":\"" + access2 + "\",\"refreshToken\":\"" + refresh + "\"}").contains("ERROR_5"));
    }

    @Test
    public void unknownWrongExpiredOrForeignCodesGetTheErrorAnswer() throws Exception {
        assertTrue(post("/api/pd", "{\"username\":\"NOSUCHCODE000000\"}").contains("\"message\":\"ERROR_1\""));
        assertTrue(login("NOSUCHCODE000000", "NOSUCHCODE000000", "").contains("\"message\":\"ERROR_1\""));
        assertTrue(login("STUBVOD000000001", "STUBVOD000000002", "").contains("\"message\":\"ERROR_0\""));
        // An expired code still gets its period from /pd, where the app compares end and serverTime.
        assertTrue(post("/api/pd", "{\"username\":\"STUBOLD000000004\"}").contains("\"end\":" + day("2023-05-01")));
        assertTrue(login("STUBOLD000000004", "STUBOLD000000004", "").contains("\"message\":\"ERROR_3\""));
        assertTrue(login("STUBIPTV00000002", "STUBIPTV00000002", "other").contains("\"message\":\"ERROR_25\""));
        assertTrue(login("STUBIPTV00000002", "STUBIPTV00000002", "stub-imei-0002").contains("\"accessToken\""));
    }

    @Test
    public void activationBindsTheCodeToTheFirstDevice() throws Exception {
        String body = "{\"username\":\"STUBNEW000000003\",\"password\":\"STUBNEW000000003\",\"imei\":\"";
        assertTrue(post("/api/activate", body + "first\"}").contains("\"result\":\"success\""));
        assertTrue(post("/api/activate", body + "first\"}").contains("\"message\":\"ERROR_6\""));
        assertTrue(post("/api/activate", body + "second\"}").contains("\"message\":\"ERROR_25\""));
        assertTrue(login("STUBNEW000000003", "STUBNEW000000003", "second").contains("\"message\":\"ERROR_25\""));
    }

    @Test
    public void searchFiltersTheCatalogueByQueryAndPages() throws Exception {
        Document all = parse(bytes("/vod/search2/?search=HARBOR&startIndex=0&maxCount=32"));
        assertEquals("Harbor Lights|Night Harbor|Sky Harbor", names(all, "//JALTAVAN/VODList/Item"));
        assertEquals("Harbor Lights|Night Harbor|Sky Harbor", names(all, "//IPTV/IPTVList/Item"));
        assertEquals("Night Harbor|Sky Harbor", names(parse(bytes("/vod/search2/?search=harbor&startIndex=1&maxCount=2")), "//VODList/Item"));
        assertEquals("Second Helping", names(parse(bytes("/vod/search2/?search=second%20help")), "//VODList/Item"));
        assertEquals("", names(parse(bytes("/vod/search2/?search=zzz&startIndex=0&maxCount=32")), "//VODList/Item"));
    }

    @Test
    public void listsAreBuiltFromTheCatalogueAndPackedByTheirSuffix() throws Exception {
        HttpURLConnection home = open("/vod/xml-list-android2/vodmovhd-home.xml.gz", null);
        assertTrue(home.getLastModified() > 0);
        Document homeDoc = parse(new GZIPInputStream(home.getInputStream()).readAllBytes());
        assertEquals("Harbor Lights|Night Harbor|Stub News|Stub Sports", names(homeDoc, "//HOT/Item"));
        assertEquals("Quiet Valley", names(homeDoc, "//NewSeries/Item"));

        Document movies = parse(gunzip("//vod/xml-list-android2/vodmovhd.xml.gz"));
        assertEquals("Action|Drama|Comedy", names(movies, "//JALTAVAN/GenreList/Item"));
        String dramaUrl = xpath(movies, "//GenreList/Item[@name='Drama']/@url").replace(server.baseUrl(), "");
        assertEquals("Harbor Lights", names(parse(gunzip(dramaUrl + ".gz")), "//JALTAVAN/VODList/Item"));

        Document series = parse(gunzip("/vod/xml-list-android2/vodseries100.xml.gz"));
        assertEquals("Quiet Valley", names(series, "//IPTV/GenreAll/Item"));
        Document episodes = parse(gunzip(xpath(series, "//GenreAll/Item/@url").replace(server.baseUrl(), "") + ".gz"));
        assertEquals("Arrival|The Well|Return", names(episodes, "//IPTV/IPTVList/Item"));
        assertEquals("2", xpath(episodes, "//Item[@name='Return']/@t"));

        Document brazil = parse(gunzip("/iptv/ATHIPTV_brazil.xml.gz"));
        assertEquals("Stub News|Stub Sports|Stub Kids|Stub Late", names(brazil, "//IPTVList/Item"));
        assertEquals("News|Sports|Kids|Movies", names(brazil, "//GenreSeq/Item"));
        Document world = parse(new LZMAInputStream(new ByteArrayInputStream(bytes("/iptv/ATHIPTV_world.xml.lzma"))).readAllBytes());
        assertEquals("Stub World", names(world, "//IPTVList/Item"));

        Document apps = parse(new LZMAInputStream(new ByteArrayInputStream(bytes("/apps-h313/apps.xml.lzma"))).readAllBytes());
        assertEquals("26061901", xpath(apps, "//JALTAVAN/Apps/Item[@pkg='com.jaltavan.iptvauth']/@verCode"));
        assertTrue(get("/linktree", null).startsWith("[{\"title\":\"Help\",\"thumnail\":\"\",\"url\":\"https://example.org/help\"}"));
        assertEquals(404, open("/vod/genre/nosuch.xml", null).getResponseCode());
    }

    @Test
    public void streamsPointAtMediaTheServerServesAndTheParserFindsThem() throws Exception {
        String stream = xpath(parse(gunzip("/iptv/ATHIPTV_brazil.xml.gz")), "//IPTVList/Item[@id='c101']/@url");
        assertEquals(server.baseUrl() + "/media/c101.m3u8", stream);
        String playlist = get("/media/c101.m3u8", null);
        assertTrue(playlist, playlist.startsWith("#EXTM3U") && playlist.contains("\nc101/0.ts\n"));
        byte[] segment = bytes("/media/c101/0.ts");
        assertEquals(0, segment.length % 188);
        assertEquals(0x47, segment[0]);

        assertEquals("https://cdn.example/a.m3u8", detect("<video src=\"https://cdn.example/a.m3u8\">", "m1001"));
        assertEquals(server.baseUrl() + "/media/m1003.m3u8", detect("<p>no link</p>", "m1003"));
        assertEquals(server.baseUrl() + "/media/s2001e102.m3u8", detect("", "s2001e102"));
        assertTrue(detect("", "nothing").startsWith("ERROR"));
        assertEquals("Smugglers race the tide.", get("/vod/files/m1002/story.por.txt", null));
    }

    static long day(String date) {
        return LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    }

    static String login(String user, String password, String imei) throws Exception {
        return post("/api/login", "{\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"imei\":\"" + imei + "\"}");
    }

    static String detect(String html, String info) throws Exception {
        String form = "html=" + URLEncoder.encode(html, "UTF-8") + "&info=" + info + "&prefer_format=ts";
        return post("/parser/detect2/", form).trim();
    }

    static HttpURLConnection open(String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        if (token != null) {
            c.setRequestProperty("access-token", token);
        }
        return c;
    }

    static String post(String path, String body) throws Exception {
        HttpURLConnection c = open(path, null);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return read(c.getInputStream());
    }

    static String get(String path, String token) throws Exception {
        return read(open(path, token).getInputStream());
    }

    static byte[] bytes(String path) throws Exception {
        try (InputStream in = open(path, null).getInputStream()) {
            return in.readAllBytes();
        }
    }

    static byte[] gunzip(String path) throws Exception {
        return new GZIPInputStream(new ByteArrayInputStream(bytes(path))).readAllBytes();
    }

    static String read(InputStream in) throws Exception {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Document parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static String xpath(Document doc, String expression) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
    }

    /** The name attributes of the matching items, joined with "|". */
    static String names(Document doc, String expression) throws Exception {
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(expression, doc, XPathConstants.NODESET);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < nodes.getLength(); i++) {
            b.append(i == 0 ? "" : "|").append(nodes.item(i).getAttributes().getNamedItem("name").getNodeValue());
        }
        return b.toString();
    }
}
