/*
 * Authenticates this device against a remote service, applies the configuration the service sends
 * back, and then starts playback of a saved or default channel before closing itself. onCreate
 * checks an activation system property, builds a one-thread executor, loads key material and
 * submits an AuthTask. The AuthTask turns the auth host into an IPv4 address, first through a JSON
 * DNS-over-HTTPS lookup and then through a hand-parsed wire-format lookup, and rewrites the base
 * URLs in IptvAuthManager to use that address. It then tries a hello check, a token reissue and a
 * login in turn, and copies attributes of the decrypted auth XML into static fields of
 * IptvAuthManager and MyApplicationMain. When authentication succeeds, a ChannelListTask runs on
 * the same executor, and its UI-thread step reads the channel tables in the preferences database
 * and launches PlayActivity. Most state passes through those static fields and the shared
 * preferences editor, and not through return values.
 */
package com.jaltavan.iptvauth;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import android.app.Activity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.jaltavan.vodauth.widget.MyListView;
import com.jaltavan.vodauth.PinDialog;
import com.jaltavan.vodauth.SystemProps;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import app.ui.CryptoUtils;

import json.JsonArray;
import json.JsonObject;
import parser.JsonParser;

import org.tukaani.xz.LZMAInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;
import org.xml.sax.InputSource;

import model.Channel;
import app.iptv.ChannelEntry;

public class MainActivity extends Activity {

    final String tag = MainActivity.class.getSimpleName();

    /**
     * Service object taken from MyApplicationMain in onCreate. It stays null unless the activation
     * check passes, so both task classes depend on onCreate having reached its else branch.
     */
    IptvAuthManager settings;

    /**
     * Set to true in ChannelListTask.onPostExecute once a start channel has been chosen, before
     * the activity launches playback or shows the no-channel message.
     */
    boolean channelReady = false;

    /**
     * Boxed version number from the auth XML's poster attribute, written by setPosterVersion. It
     * is passed to PlayActivity as an extra when a channel is launched.
     */
    Long posterVersion = 0L;

    public MyListView listView;

    /**
     * Backing list for the channel screen. resetChannelList replaces it with a new empty list
     * before any ChannelListTask runs, because onPreExecute and onPostExecute of that task call
     * clear() on it and would fail if it were null.
     */
    ArrayList<Channel> channels;

    /**
     * Most recently started channel task. loadChannelList cancels it before it creates the next
     * one, so at most one channel load is live through this field.
     */
    private ChannelListTask channelTask;

    /**
     * OkHttp client shared by the two resolve methods and created lazily by whichever runs first.
     * Both are private and reached only from AuthTask's background thread, so the unsynchronized
     * lazy creation happens on that single worker.
     */
    OkHttpClient httpClient = null;


    /**
     * Starts a fresh channel load: it swaps in a new empty list first, so the task's clear() calls
     * act on a non-null list, and then hands off to loadChannelList.
     */
    private void resetChannelList() {
        channels = new ArrayList<>();
        boolean authEnabled = MyApplicationMain.isAuthEnabled;
        loadChannelList();
    }

    /**
     * Returns an IPv4 address string for host, or host itself when nothing resolves. It first
     * queries Google Public DNS's JSON API and keeps the data field of the first Answer entry. If
     * that value is not a dotted IPv4 address, for example because the request failed or the first
     * entry is an alias record, it calls resolveHostDns up to three times on that value and
     * returns the first IPv4 result.
     */
    private String resolveHostJson(String host) {
        if (httpClient == null) {
            httpClient = createHttpClient();
        }
        // Host is appended without URL-encoding, and type=A asks only for IPv4 records.
        String query = "https://dns.google/resolve?name=" + host + "&type=A";

        Request httpRequest = new Request.Builder()
                .url(query)
                .header("User-Agent", MyApplicationMain.getUserAgent())
                .build();
        Response httpResponse = null;

        // Begins as the input, so any failure below leaves the host name unchanged and the IPv4
        // check further down sends it to the wire-format fallback.
        String outStr = host;
        try {
            httpResponse = httpClient.newCall(httpRequest).execute();
            // Only HTTP 200 is parsed; any other status keeps outStr as the original host.
            if (httpResponse.code() == 200) {
                String answer = httpResponse.body().string();
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = (JsonObject) parser.parse(answer);
                // Status is the DNS response code in this API, and 0 (NOERROR) is the only value
                // accepted before Answer is read.
                long stat = (Long) jsonObject.get("Status");
                if (stat == 0) {
                    // The Answer value is turned back into JSON text and parsed a second time as
                    // an array, so reset() is called before the same parser instance takes this
                    // new input.
                    String answerData = jsonObject.get("Answer").toString();
                    parser.reset();
                    JsonArray jArray = (JsonArray) parser.parse(answerData);
                    if (jArray.size() > 0) {
                        JsonObject ansJson = (JsonObject) jArray.get(0);
                        // Only the first answer record is used. For a name reached through an
                        // alias chain this entry can be the alias target instead of an address,
                        // and the IP check below then routes it to the fallback.
                        outStr = (String) ansJson.get("data");
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Closing the response releases its connection back to the client pool even when
            // parsing threw.
            if (httpResponse != null) {
                try {
                    httpResponse.close();
                } catch (Exception e1) {
                }
            }
        }

        // Patterns.IP_ADDRESS matches the dotted-quad IPv4 form, so anything else, host names
        // included, goes to the retry loop.
        if (!Patterns.IP_ADDRESS.matcher(outStr).matches()) {
            // Three attempts at most. The 300 ms pause runs after every failed attempt, the third
            // included, so an unresolved host adds about 900 ms of sleep on top of the three
            // request times.
            for (int j = 0; j < 3; j++) {
                String resolved = resolveHostDns(outStr);
                if (Patterns.IP_ADDRESS.matcher(resolved).matches()) {
                    return resolved;
                }
                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                }
            }
        }
        return outStr;
    }

    /**
     * Resolves host with a DNS-over-HTTPS GET in binary form, following RFC 8484. It builds an A
     * query with dnsjava, encodes it as unpadded base64url and appends it to a fixed endpoint
     * prefix picked by the current time. It then walks the reply bytes by hand to pull out an A
     * record. Any failure while building the request returns host unchanged, and any failure while
     * parsing keeps the last address found so far.
     */
    private String resolveHostDns(String host) {
        String outStr = host;
        Request httpRequest;
        try {
            if (httpClient == null) {
                httpClient = createHttpClient();
            }
            // The appended dot makes the name absolute for dnsjava, so no search suffix is added.
            Name name = Name.fromString(host + ".");
            Record rec = Record.newRecord(name, Type.A, DClass.IN);
            Message query = Message.newQuery(rec);
            // toWire gives the raw DNS message bytes, which travel in the query string of the GET.
            byte[] queryBuf = query.toWire();
            // The RFC 8484 dns parameter is base64url without padding, so the trailing '='
            // characters are removed before the value is appended.
            String queryStrLast = Base64.encodeToString(queryBuf, Base64.URL_SAFE).replace("=", "");

            // Collects the candidate endpoint prefixes; one of them is chosen below and the
            // encoded query is appended to it.
            ArrayList<String> q = new ArrayList<>();
            new Object() {
                int t;

                public String toString() {
                    byte[] buf = new byte[42];
                    t = 1537640577;
                    buf[0] = (byte) (t >>> 12);
                    t = 977482395;
                    buf[1] = (byte) (t >>> 23);
                    t = -1916260909;
                    buf[2] = (byte) (t >>> 2);
                    t = -1205487105;
                    buf[3] = (byte) (t >>> 23);
                    t = -1740256221;
                    buf[4] = (byte) (t >>> 10);
                    t = 1710523311;
                    buf[5] = (byte) (t >>> 4);
                    t = 394575418;
                    buf[6] = (byte) (t >>> 23);
                    t = 1635391468;
                    buf[7] = (byte) (t >>> 19);
                    t = 1276109543;
                    buf[8] = (byte) (t >>> 1);
                    t = -1423173269;
                    buf[9] = (byte) (t >>> 19);
                    t = 40573805;
                    buf[10] = (byte) (t >>> 11);
                    t = 40491947;
                    buf[11] = (byte) (t >>> 3);
                    t = 1491370246;
                    buf[12] = (byte) (t >>> 17);
                    t = 852924502;
                    buf[13] = (byte) (t >>> 23);
                    t = -1830647148;
                    buf[14] = (byte) (t >>> 20);
                    t = -557581929;
                    buf[15] = (byte) (t >>> 17);
                    t = -1207560352;
                    buf[16] = (byte) (t >>> 4);
                    t = 1173709179;
                    buf[17] = (byte) (t >>> 8);
                    t = -1247778586;
                    buf[18] = (byte) (t >>> 1);
                    t = 1958719403;
                    buf[19] = (byte) (t >>> 24);
                    t = -1408460595;
                    buf[20] = (byte) (t >>> 13);
                    t = 768230073;
                    buf[21] = (byte) (t >>> 21);
                    t = 279274215;
                    buf[22] = (byte) (t >>> 1);
                    t = -440070998;
                    buf[23] = (byte) (t >>> 21);
                    t = -496297423;
                    buf[24] = (byte) (t >>> 11);
                    t = 1035936948;
                    buf[25] = (byte) (t >>> 18);
                    t = -119835526;
                    buf[26] = (byte) (t >>> 17);
                    t = -915919032;
                    buf[27] = (byte) (t >>> 8);
                    t = -6927592;
                    buf[28] = (byte) (t >>> 12);
                    t = -1764099875;
                    buf[29] = (byte) (t >>> 1);
                    t = -1221276260;
                    buf[30] = (byte) (t >>> 20);
                    t = 190269622;
                    buf[31] = (byte) (t >>> 2);
                    t = -1273972961;
                    buf[32] = (byte) (t >>> 4);
                    t = -2049666242;
                    buf[33] = (byte) (t >>> 18);
                    t = -711490310;
                    buf[34] = (byte) (t >>> 18);
                    t = 146344010;
                    buf[35] = (byte) (t >>> 15);
                    t = 765726505;
                    buf[36] = (byte) (t >>> 5);
                    t = 1677132648;
                    buf[37] = (byte) (t >>> 20);
                    t = -1289231382;
                    buf[38] = (byte) (t >>> 19);
                    t = 1063029620;
                    buf[39] = (byte) (t >>> 3);
                    t = 1557850203;
                    buf[40] = (byte) (t >>> 22);
                    t = -370172542;
                    buf[41] = (byte) (t >>> 19);
                    return new String(buf);
                }
            }.toString();
            // Each of these anonymous objects builds a fixed string at call time by taking one
            // shifted byte from each of a series of int values. The string is then used directly
            // as the start of the request URL.
            String query1 = new Object() {
                int t;

                public String toString() {
                    byte[] buf = new byte[39];
                    t = -371210624;
                    buf[0] = (byte) (t >>> 4);
                    t = 784132254;
                    buf[1] = (byte) (t >>> 9);
                    t = -829195177;
                    buf[2] = (byte) (t >>> 21);
                    t = -616101829;
                    buf[3] = (byte) (t >>> 12);
                    t = -1654417089;
                    buf[4] = (byte) (t >>> 11);
                    t = -1678528910;
                    buf[5] = (byte) (t >>> 12);
                    t = 1982541701;
                    buf[6] = (byte) (t >>> 8);
                    t = 244833453;
                    buf[7] = (byte) (t >>> 15);
                    t = 1998838684;
                    buf[8] = (byte) (t >>> 3);
                    t = 554244485;
                    buf[9] = (byte) (t >>> 2);
                    t = 859404137;
                    buf[10] = (byte) (t >>> 23);
                    t = -2124034945;
                    buf[11] = (byte) (t >>> 16);
                    t = 1797056794;
                    buf[12] = (byte) (t >>> 14);
                    t = -849663850;
                    buf[13] = (byte) (t >>> 11);
                    t = 776456787;
                    buf[14] = (byte) (t >>> 21);
                    t = 1992561916;
                    buf[15] = (byte) (t >>> 24);
                    t = 749888914;
                    buf[16] = (byte) (t >>> 21);
                    t = 1435732638;
                    buf[17] = (byte) (t >>> 18);
                    t = -2042553419;
                    buf[18] = (byte) (t >>> 6);
                    t = -2032339532;
                    buf[19] = (byte) (t >>> 14);
                    t = -728269728;
                    buf[20] = (byte) (t >>> 15);
                    t = 1637410377;
                    buf[21] = (byte) (t >>> 14);
                    t = -94635228;
                    buf[22] = (byte) (t >>> 14);
                    t = -843700998;
                    buf[23] = (byte) (t >>> 21);
                    t = 648163293;
                    buf[24] = (byte) (t >>> 8);
                    t = 423346173;
                    buf[25] = (byte) (t >>> 22);
                    t = -1837638757;
                    buf[26] = (byte) (t >>> 6);
                    t = -331291035;
                    buf[27] = (byte) (t >>> 9);
                    t = 1910881603;
                    buf[28] = (byte) (t >>> 13);
                    t = -820492857;
                    buf[29] = (byte) (t >>> 2);
                    t = -478862281;
                    buf[30] = (byte) (t >>> 16);
                    t = -499997361;
                    buf[31] = (byte) (t >>> 15);
                    t = 1043800884;
                    buf[32] = (byte) (t >>> 12);
                    t = 1320893608;
                    buf[33] = (byte) (t >>> 7);
                    t = 1059990972;
                    buf[34] = (byte) (t >>> 24);
                    t = -644661927;
                    buf[35] = (byte) (t >>> 18);
                    t = -1221985228;
                    buf[36] = (byte) (t >>> 23);
                    t = 1939793150;
                    buf[37] = (byte) (t >>> 24);
                    t = -1980978162;
                    buf[38] = (byte) (t >>> 19);
                    return new String(buf);
                }
            }.toString();
            String query2 = new Object() {
                int t;

                public String toString() {
                    byte[] buf = new byte[38];
                    t = -778042625;
                    buf[0] = (byte) (t >>> 18);
                    t = 1909483784;
                    buf[1] = (byte) (t >>> 18);
                    t = -1897283935;
                    buf[2] = (byte) (t >>> 17);
                    t = -2050260439;
                    buf[3] = (byte) (t >>> 11);
                    t = 1488402311;
                    buf[4] = (byte) (t >>> 12);
                    t = 1148539293;
                    buf[5] = (byte) (t >>> 17);
                    t = -81109381;
                    buf[6] = (byte) (t >>> 9);
                    t = 1281253383;
                    buf[7] = (byte) (t >>> 17);
                    t = -1396093187;
                    buf[8] = (byte) (t >>> 17);
                    t = -1844577163;
                    buf[9] = (byte) (t >>> 13);
                    t = 646683206;
                    buf[10] = (byte) (t >>> 20);
                    t = 161242377;
                    buf[11] = (byte) (t >>> 9);
                    t = -1917634679;
                    buf[12] = (byte) (t >>> 7);
                    t = -1638080037;
                    buf[13] = (byte) (t >>> 9);
                    t = -434001109;
                    buf[14] = (byte) (t >>> 3);
                    t = 1611065886;
                    buf[15] = (byte) (t >>> 12);
                    t = -1155453675;
                    buf[16] = (byte) (t >>> 19);
                    t = 1810544352;
                    buf[17] = (byte) (t >>> 4);
                    t = -28880436;
                    buf[18] = (byte) (t >>> 2);
                    t = 98001879;
                    buf[19] = (byte) (t >>> 21);
                    t = 417884113;
                    buf[20] = (byte) (t >>> 22);
                    t = 1244753913;
                    buf[21] = (byte) (t >>> 8);
                    t = 687648190;
                    buf[22] = (byte) (t >>> 5);
                    t = -938280214;
                    buf[23] = (byte) (t >>> 12);
                    t = -1865407088;
                    buf[24] = (byte) (t >>> 2);
                    t = 1524414268;
                    buf[25] = (byte) (t >>> 7);
                    t = 184284978;
                    buf[26] = (byte) (t >>> 4);
                    t = -753792141;
                    buf[27] = (byte) (t >>> 6);
                    t = 734468329;
                    buf[28] = (byte) (t >>> 12);
                    t = 988730919;
                    buf[29] = (byte) (t >>> 23);
                    t = 483064828;
                    buf[30] = (byte) (t >>> 17);
                    t = 634108206;
                    buf[31] = (byte) (t >>> 7);
                    t = 2029252982;
                    buf[32] = (byte) (t >>> 17);
                    t = 1504180985;
                    buf[33] = (byte) (t >>> 13);
                    t = -1725145238;
                    buf[34] = (byte) (t >>> 22);
                    t = 384314810;
                    buf[35] = (byte) (t >>> 2);
                    t = 2070510028;
                    buf[36] = (byte) (t >>> 2);
                    t = 1911516887;
                    buf[37] = (byte) (t >>> 19);
                    return new String(buf);
                }
            }.toString();
            String query3 = new Object() {
                int t;

                public String toString() {
                    byte[] buf = new byte[37];
                    t = -1319943563;
                    buf[0] = (byte) (t >>> 11);
                    t = 1037242269;
                    buf[1] = (byte) (t >>> 18);
                    t = -1173031160;
                    buf[2] = (byte) (t >>> 23);
                    t = 1723342220;
                    buf[3] = (byte) (t >>> 15);
                    t = 860648328;
                    buf[4] = (byte) (t >>> 8);
                    t = -1729744427;
                    buf[5] = (byte) (t >>> 3);
                    t = -1748606217;
                    buf[6] = (byte) (t >>> 4);
                    t = 1710790531;
                    buf[7] = (byte) (t >>> 7);
                    t = 1925818554;
                    buf[8] = (byte) (t >>> 17);
                    t = 1748875529;
                    buf[9] = (byte) (t >>> 10);
                    t = 972993235;
                    buf[10] = (byte) (t >>> 23);
                    t = 41823879;
                    buf[11] = (byte) (t >>> 8);
                    t = -868509905;
                    buf[12] = (byte) (t >>> 21);
                    t = -1743670965;
                    buf[13] = (byte) (t >>> 10);
                    t = 1822056210;
                    buf[14] = (byte) (t >>> 14);
                    t = -481266911;
                    buf[15] = (byte) (t >>> 3);
                    t = 928612464;
                    buf[16] = (byte) (t >>> 23);
                    t = -190367825;
                    buf[17] = (byte) (t >>> 12);
                    t = -1201810801;
                    buf[18] = (byte) (t >>> 17);
                    t = -701353214;
                    buf[19] = (byte) (t >>> 20);
                    t = -217192215;
                    buf[20] = (byte) (t >>> 13);
                    t = -401117746;
                    buf[21] = (byte) (t >>> 8);
                    t = 2019522646;
                    buf[22] = (byte) (t >>> 17);
                    t = 1797267789;
                    buf[23] = (byte) (t >>> 19);
                    t = -1914787222;
                    buf[24] = (byte) (t >>> 21);
                    t = -1142567099;
                    buf[25] = (byte) (t >>> 10);
                    t = -1061911781;
                    buf[26] = (byte) (t >>> 18);
                    t = -1615281592;
                    buf[27] = (byte) (t >>> 15);
                    t = 1964719271;
                    buf[28] = (byte) (t >>> 24);
                    t = 2142155447;
                    buf[29] = (byte) (t >>> 7);
                    t = -253900364;
                    buf[30] = (byte) (t >>> 10);
                    t = -270670585;
                    buf[31] = (byte) (t >>> 10);
                    t = -463827842;
                    buf[32] = (byte) (t >>> 1);
                    t = 1580356551;
                    buf[33] = (byte) (t >>> 15);
                    t = 618523546;
                    buf[34] = (byte) (t >>> 17);
                    t = -1125663775;
                    buf[35] = (byte) (t >>> 17);
                    t = -1684331559;
                    buf[36] = (byte) (t >>> 4);
                    return new String(buf);
                }
            }.toString();
            String query4 = new Object() {
                int t;

                public String toString() {
                    byte[] buf = new byte[30];
                    t = 1736130717;
                    buf[0] = (byte) (t >>> 11);
                    t = -1738793667;
                    buf[1] = (byte) (t >>> 6);
                    t = 2142281010;
                    buf[2] = (byte) (t >>> 6);
                    t = -1199896159;
                    buf[3] = (byte) (t >>> 23);
                    t = -1664975088;
                    buf[4] = (byte) (t >>> 22);
                    t = -1763224544;
                    buf[5] = (byte) (t >>> 13);
                    t = 739343209;
                    buf[6] = (byte) (t >>> 11);
                    t = -247676955;
                    buf[7] = (byte) (t >>> 10);
                    t = 783757653;
                    buf[8] = (byte) (t >>> 8);
                    t = 365059124;
                    buf[9] = (byte) (t >>> 9);
                    t = 832782728;
                    buf[10] = (byte) (t >>> 24);
                    t = 1707933695;
                    buf[11] = (byte) (t >>> 21);
                    t = 1891903813;
                    buf[12] = (byte) (t >>> 18);
                    t = 1328427896;
                    buf[13] = (byte) (t >>> 16);
                    t = 828958229;
                    buf[14] = (byte) (t >>> 24);
                    t = -1641041177;
                    buf[15] = (byte) (t >>> 16);
                    t = -1727242828;
                    buf[16] = (byte) (t >>> 22);
                    t = -1226201924;
                    buf[17] = (byte) (t >>> 20);
                    t = -722567348;
                    buf[18] = (byte) (t >>> 13);
                    t = 1436018088;
                    buf[19] = (byte) (t >>> 5);
                    t = -1446364955;
                    buf[20] = (byte) (t >>> 7);
                    t = -1159082137;
                    buf[21] = (byte) (t >>> 23);
                    t = 748913690;
                    buf[22] = (byte) (t >>> 21);
                    t = 2000238625;
                    buf[23] = (byte) (t >>> 15);
                    t = -891041776;
                    buf[24] = (byte) (t >>> 11);
                    t = -325169166;
                    buf[25] = (byte) (t >>> 6);
                    t = -87253340;
                    buf[26] = (byte) (t >>> 13);
                    t = 1480292103;
                    buf[27] = (byte) (t >>> 11);
                    t = 1106540339;
                    buf[28] = (byte) (t >>> 4);
                    t = -1571853205;
                    buf[29] = (byte) (t >>> 14);
                    return new String(buf);
                }
            }.toString();
            String query5 = new Object() {
                int t;

                public String toString() {
                    byte[] buf = new byte[33];
                    t = 1307815168;
                    buf[0] = (byte) (t >>> 5);
                    t = 1884088129;
                    buf[1] = (byte) (t >>> 4);
                    t = 731911343;
                    buf[2] = (byte) (t >>> 19);
                    t = -93453222;
                    buf[3] = (byte) (t >>> 13);
                    t = 1092282830;
                    buf[4] = (byte) (t >>> 2);
                    t = 1775604741;
                    buf[5] = (byte) (t >>> 19);
                    t = -1391737441;
                    buf[6] = (byte) (t >>> 14);
                    t = -1543308643;
                    buf[7] = (byte) (t >>> 12);
                    t = 276382501;
                    buf[8] = (byte) (t >>> 3);
                    t = -344531616;
                    buf[9] = (byte) (t >>> 19);
                    t = 486064780;
                    buf[10] = (byte) (t >>> 22);
                    t = -767982871;
                    buf[11] = (byte) (t >>> 4);
                    t = 645648395;
                    buf[12] = (byte) (t >>> 20);
                    t = -1422968939;
                    buf[13] = (byte) (t >>> 7);
                    t = 1539533804;
                    buf[14] = (byte) (t >>> 22);
                    t = 718164047;
                    buf[15] = (byte) (t >>> 17);
                    t = -619980026;
                    buf[16] = (byte) (t >>> 6);
                    t = 488200301;
                    buf[17] = (byte) (t >>> 14);
                    t = 1567249145;
                    buf[18] = (byte) (t >>> 4);
                    t = -2082060817;
                    buf[19] = (byte) (t >>> 12);
                    t = -1376906020;
                    buf[20] = (byte) (t >>> 1);
                    t = -1603053019;
                    buf[21] = (byte) (t >>> 16);
                    t = 787956447;
                    buf[22] = (byte) (t >>> 4);
                    t = 476427146;
                    buf[23] = (byte) (t >>> 3);
                    t = -1311485498;
                    buf[24] = (byte) (t >>> 18);
                    t = 1468216046;
                    buf[25] = (byte) (t >>> 7);
                    t = 2056942210;
                    buf[26] = (byte) (t >>> 8);
                    t = -185101248;
                    buf[27] = (byte) (t >>> 12);
                    t = -301467122;
                    buf[28] = (byte) (t >>> 13);
                    t = -1895144340;
                    buf[29] = (byte) (t >>> 8);
                    t = -2096926378;
                    buf[30] = (byte) (t >>> 11);
                    t = -1036399398;
                    buf[31] = (byte) (t >>> 10);
                    t = 1675447274;
                    buf[32] = (byte) (t >>> 20);
                    return new String(buf);
                }
            }.toString();
            String query6 = new Object() {
                int t;

                public String toString() {
                    byte[] buf = new byte[36];
                    t = -1915946590;
                    buf[0] = (byte) (t >>> 2);
                    t = -328753906;
                    buf[1] = (byte) (t >>> 6);
                    t = 1658664627;
                    buf[2] = (byte) (t >>> 14);
                    t = 2072169933;
                    buf[3] = (byte) (t >>> 19);
                    t = 999405368;
                    buf[4] = (byte) (t >>> 4);
                    t = 1372861617;
                    buf[5] = (byte) (t >>> 19);
                    t = -137077569;
                    buf[6] = (byte) (t >>> 2);
                    t = -1806500554;
                    buf[7] = (byte) (t >>> 12);
                    t = -1686431344;
                    buf[8] = (byte) (t >>> 2);
                    t = 1911187896;
                    buf[9] = (byte) (t >>> 2);
                    t = 789001201;
                    buf[10] = (byte) (t >>> 12);
                    t = 392541524;
                    buf[11] = (byte) (t >>> 23);
                    t = -861696007;
                    buf[12] = (byte) (t >>> 11);
                    t = 820296384;
                    buf[13] = (byte) (t >>> 7);
                    t = -696472518;
                    buf[14] = (byte) (t >>> 5);
                    t = -1304933351;
                    buf[15] = (byte) (t >>> 23);
                    t = 1836355147;
                    buf[16] = (byte) (t >>> 6);
                    t = 704738094;
                    buf[17] = (byte) (t >>> 11);
                    t = -1235513667;
                    buf[18] = (byte) (t >>> 14);
                    t = 1960405225;
                    buf[19] = (byte) (t >>> 14);
                    t = 773663349;
                    buf[20] = (byte) (t >>> 14);
                    t = 1891529468;
                    buf[21] = (byte) (t >>> 4);
                    t = -246514910;
                    buf[22] = (byte) (t >>> 3);
                    t = 530200301;
                    buf[23] = (byte) (t >>> 4);
                    t = 1014721766;
                    buf[24] = (byte) (t >>> 1);
                    t = -497339489;
                    buf[25] = (byte) (t >>> 17);
                    t = -1597083196;
                    buf[26] = (byte) (t >>> 8);
                    t = 91592834;
                    buf[27] = (byte) (t >>> 16);
                    t = 731268697;
                    buf[28] = (byte) (t >>> 4);
                    t = 957242259;
                    buf[29] = (byte) (t >>> 3);
                    t = -1639654940;
                    buf[30] = (byte) (t >>> 22);
                    t = 1837367255;
                    buf[31] = (byte) (t >>> 12);
                    t = -781956573;
                    buf[32] = (byte) (t >>> 16);
                    t = -1142043923;
                    buf[33] = (byte) (t >>> 13);
                    t = 442294515;
                    buf[34] = (byte) (t >>> 14);
                    t = 1406917458;
                    buf[35] = (byte) (t >>> 20);
                    return new String(buf);
                }
            }.toString();
            // Prefixes go into the list in a fixed order, and their position decides which one the
            // time-based index below picks.
            q.add(query1);
            q.add(query2);
            q.add(query3);
            // This entry is added only on API level 25 (N_MR1) and above, so the list has five
            // entries on older devices and six on newer ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                q.add(query4);
            }
            q.add(query5);
            q.add(query6);

            // Picks a prefix from the wall clock, index = millis % size. With six entries and a
            // clock ending in 1003 ms, 1003 % 6 = 1 selects query2; with five entries, 1003 % 5 =
            // 3 selects query5, because query4 is absent from that list.
            String queryStr = q.get((int) (System.currentTimeMillis() % q.size())) + queryStrLast;
            q.clear();

            // The Accept header asks for the binary DNS message format, which the byte walk below
            // expects.
            httpRequest = new Request.Builder()
                    .url(queryStr)
                    .header("User-Agent", MyApplicationMain.getUserAgent())
                    .addHeader("Accept", "application/dns-message")
                    .build();
        } catch (Exception e) {
            // Errors while building the name, query or URL end the lookup at once with the
            // unchanged host.
            return outStr;
        }

        Response httpResponse = null;
        try {
            httpResponse = httpClient.newCall(httpRequest).execute();
            if (httpResponse.code() == 200) {
                // The body is a raw DNS message. Its 12-byte header holds ID, flags, question
                // count, answer count, authority count and additional count, two bytes each,
                // big-endian.
                byte[] answer = httpResponse.body().bytes();

                // low nibble of the second flags byte is the DNS response code
                if ((answer[3] & 0x0f) == 0) {
                    // Only the low byte of the question and answer counts is read, so both counts
                    // are taken in the range 0 to 255.
                    int nQuestions = answer[5] & 0xff;
                    int nAns = answer[7] & 0xff;
                    // Resource parsing starts just after the fixed 12-byte header.
                    int ii = 12;

                    // The skip assumes the server echoes the question uncompressed with the same
                    // labels as host. For "tv.example.com" the labels cost 1+2, 1+7 and 1+3 bytes,
                    // which is 15. The root byte brings this to 16 and type plus class to 20, so
                    // ii moves from 12 to 32.
                    if (nQuestions == 1) {
                        // skip the echoed question: labels, root label, type and class
                        String[] arrDomains = host.split("\\.");
                        for (String arrDomain : arrDomains) {
                            ii++;
                            ii += arrDomain.length();
                        }
                        ii++;
                        ii += 4;
                    }

                    // Each pass consumes one answer record whatever its type, so records that are
                    // not A, such as aliases, are stepped over by their data length.
                    while (nAns > 0) {

                        // A first byte of 128 or more (high bit set) is treated as a two-byte
                        // compression pointer for the owner name, which is the usual form in
                        // replies.
                        if ((answer[ii] & 0xff) > 127) {
                            ii += 2;           // pointer  to domain
                            // Only the low byte of TYPE is read, which is enough to match Type.A
                            // (1). Skipping TYPE, CLASS and TTL (2+2+4 bytes) leaves ii on the
                            // two-byte RDLENGTH.
                            int atype = (answer[ii + 1]);
                            int datalen = 2 + 2 + 4;
                            ii += datalen;
                            // RDLENGTH is built from the two bytes as high*256+low. For an A
                            // record the bytes 00 04 give 4.
                            datalen = answer[ii] * 256 + answer[ii + 1];
                            ii += 2;

                            switch (atype) {
                                case Type.A:
                                    outStr = String.format("%d.%d.%d.%d",
                                            answer[ii] & 0xff,
                                            answer[ii + 1] & 0xff,
                                            answer[ii + 2] & 0xff,
                                            answer[ii + 3] & 0xff);

                                    break;

                            }

                            // Moves past the record data to the start of the next record, whatever
                            // the record type.
                            ii += datalen;

                        } else {
                            // An owner name without compression is assumed to spell out the host's
                            // labels, so it is skipped the same way as the question name. No +4 is
                            // applied here, because TYPE is read in place and then TYPE, CLASS and
                            // TTL are skipped together.
                            String[] arrDomains = host.split("\\.");
                            for (String arrDomain : arrDomains) {
                                ii++;
                                ii += arrDomain.length();
                            }
                            ii++;


                            int atype = (answer[ii + 1]);
                            int datalen = 2 + 2 + 4;
                            ii += datalen;
                            datalen = answer[ii] * 256 + answer[ii + 1];
                            ii += 2;

                            switch (atype) {
                                case Type.A:
                                    outStr = String.format("%d.%d.%d.%d",
                                            answer[ii] & 0xff,
                                            answer[ii + 1] & 0xff,
                                            answer[ii + 2] & 0xff,
                                            answer[ii + 3] & 0xff);

                                    break;

                            }

                            ii += datalen;
                        }
                        nAns--;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (httpResponse != null) {
                try {
                    httpResponse.close();
                } catch (Exception e1) {

                }
            }
        }


        return outStr;
    }

    /**
     * Decrypts encodedKey and splits it at half its length into two lines joined by a newline. For
     * an odd length the second line gets the extra character: a 7-character value splits into 3
     * and 4 characters. It needs encodedKey to be set, which onCreate does just before calling it.
     */
    private String splitKeyLines() {
        String original = CryptoUtils.decrypt((encodedKey));
        String line1 = original.substring(0, original.length() / 2);
        String line2 = original.substring(original.length() / 2, original.length());
        String result = line1 + "\n" + line2;
        return result;
    }

    /**
     * Result of IptvAuthManager.getTypeName with code 3, filled in onCreate. In this class it is
     * only checked for null, and a null value stops the process.
     */
    String decodedKey = null;

    /**
     * Result of getTypeName with code 4. splitKeyLines decrypts it, and a null value stops the
     * process in onCreate.
     */
    String encodedKey = null;

    /**
     * Builds the resolver client with 5-second connect, read and write timeouts and with OkHttp's
     * silent retry on connection failure turned off. A dead endpoint therefore fails fast, and the
     * number of attempts is set only by the loop in resolveHostJson. Any builder error is rethrown
     * unchecked.
     */
    private OkHttpClient createHttpClient() {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                    .readTimeout(5000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(5000L, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)
                    .build();

            return client;
        } catch (Exception e2) {
            throw new RuntimeException(e2);
        }
    }

    /**
     * Performs one HTTPS request and returns the body as a string, or "" on a status other than
     * 200 or on any exception. A non-null postData makes it a JSON POST and null makes it a GET. A
     * URL ending in .gz or .lzma is decompressed, and isBinary sends the raw bytes through
     * IptvAuthManager.getTypeName(0, ...) instead of decoding them as text. AuthTask compares the
     * result with "" and "ok", so the empty string stands for failure.
     */
    private String httpRequest(String theURL, byte[] postData, boolean isBinary, String accToken) {
        String ret = "";
        long unixTime = System.currentTimeMillis() / 1000L;
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(theURL);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // These timeouts are static and can be changed by the auth XML attributes parsed later
            // in AuthTask, so later requests use the values the server sent.
            urlConnection.setConnectTimeout(IptvAuthManager.connectTimeoutMs);
            urlConnection.setReadTimeout(IptvAuthManager.readTimeoutMs);

            // The device id is used as the whole Basic credential without a user:password split.
            // NO_WRAP keeps the Base64 text on one line, as a header value must be.
            String auth = IptvAuthManager.readDeviceId();
            byte[] encodedAuth = auth.getBytes("UTF-8");
            String authHeaderValue = "Basic " + Base64.encodeToString(encodedAuth, Base64.NO_WRAP);
            // Requests to the fixed service host use the SSLContext held by vodService when it
            // exists, and otherwise keep the connection's default socket factory. All other hosts
            // get a context chosen per URL together with IptvAuthManager's hostname verifier.
            if (theURL.contains("https://service-host.example")) {
                SSLContext sSLContext = MyApplicationMain.vodService.sslContext;
                if (sSLContext != null) {
                    urlConnection.setSSLSocketFactory(sSLContext.getSocketFactory());
                }
            } else {
                urlConnection.setSSLSocketFactory(IptvAuthManager.selectSslContext(theURL).getSocketFactory());


                urlConnection.setHostnameVerifier(IptvAuthManager.getHostnameVerifier());
            }
            urlConnection.setRequestProperty("Authorization", authHeaderValue);
            urlConnection.setRequestProperty("User-Agent", IptvAuthManager.getClientInfo());
            // The access-token header is sent only when a token is given; reissue and login calls
            // pass null.
            if (accToken != null) {
                urlConnection.setRequestProperty("access-token", accToken);
            }
            urlConnection.setRequestProperty("Host", url.getHost());


            // Writing to getOutputStream connects and sends the body, so all request properties
            // must be set before this point.
            if (postData != null) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Host", url.getHost());
                urlConnection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(postData);
            } else {
                urlConnection.setRequestMethod("GET");
            }
            // Only HTTP 200 is read. Any other status skips the body and the function returns the
            // initial "".
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                long modifiedTime = urlConnection.getLastModified();
                modifiedTime = modifiedTime / 1000L;
                // A non-empty "r" response header is stored as vodService.lastError; an absent or
                // empty header leaves the previous value.
                String newHeader2 = urlConnection.getHeaderField("r");
                if (newHeader2 != null && !newHeader2.isEmpty()) {
                    MyApplicationMain.vodService.lastError = newHeader2;
                }

                int size = urlConnection.getContentLength();

                int count;
                // One 500 KB buffer is reused for every read, whichever of the three stream types
                // is used.
                byte[] buffer = new byte[512000];

                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                // The decompressor is chosen by the URL suffix and not by a response header, so a
                // compressed body behind a URL without that suffix is returned as it was sent.
                if (theURL.endsWith(".gz")) {
                    GZIPInputStream gzis = new GZIPInputStream(urlConnection.getInputStream());
                    try {
                        while ((count = gzis.read(buffer)) > 0) {
                            outStream.write(buffer, 0, count);
                        }
                    } finally {
                        gzis.close();
                    }
                } else if (theURL.endsWith(".lzma")) {
                    LZMAInputStream lzmais = new LZMAInputStream(urlConnection.getInputStream());
                    try {
                        while ((count = lzmais.read(buffer)) > 0) {
                            outStream.write(buffer, 0, count);
                        }
                    } finally {
                        lzmais.close();
                    }
                } else {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    try {
                        while ((count = in.read(buffer)) != -1) {
                            outStream.write(buffer, 0, count);

                        }
                    } finally {
                        in.close();
                    }
                }

                if (isBinary) {
                    ret = IptvAuthManager.getTypeName(0, outStream.toByteArray());
                } else {
                    // toString decodes with the platform default charset, which is UTF-8 on
                    // Android.
                    ret = outStream.toString();
                }
                outStream.close();
            }
            urlConnection.disconnect();
        } catch (Exception e) {
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return ret;
    }

    String replaceHostInUrl(String sourceUrl, String newHost) {
        String newUrl = null;
        if (sourceUrl.startsWith("https://")) {
            String withoutProto = sourceUrl.replace("https://", "");
            int index = withoutProto.indexOf(":");
            String rest = withoutProto.substring(index);
            newUrl = "https://" + newHost + rest;
        } else {
            String withoutProto = sourceUrl.replace("http://", "");
            int index = withoutProto.indexOf(":");
            String rest = withoutProto.substring(index);
            newUrl = "http://" + newHost + rest;
        }
        return newUrl;

    }

    public Long getPosterVersion() {
        return posterVersion;
    }

    /**
     * Channel load task run on the single-thread executor. doInBackground receives the list URL
     * and returns a new empty list. onPostExecute then picks the start channel from the
     * preferences database tables and starts PlayActivity or shows a message, and in every path it
     * ends the activity.
     */
    class ChannelListTask extends AsyncTask<String, Void, ArrayList<Channel>> {

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before the background step, so the screen list is empty while
            // the load is pending.
            channels.clear();
        }

        @Override
        protected ArrayList<Channel> doInBackground(String... params) {
            String xmlurl = params[0];
            ArrayList<Channel> tchannels = new ArrayList<Channel>();
            return tchannels;
        }

        /**
         * 解析完频道返回，加载到列表里
         *
         * @param result
         */
        @Override
        protected void onPostExecute(ArrayList<Channel> result) {
            // Replaces the screen list with the task result. When it has more than three entries,
            // the fourth entry (index 3) is selected and its genre becomes the selected genre.
            channels.clear();
            channels.addAll(result);

            if (channels.size() > 3) {
                listView.setSelection(3);
                listView.setSelectedPos(3);
                listView.smoothScrollToPosition(0);
                settings.setSelectedGenre(channels.get(3).getGenre());
            }

            // With no selected genre, the first genre of the stored category is taken, ordered by
            // seq and then by name. The loop breaks after one row, so at most one genre is
            // applied, and an empty result leaves the selection null.
            String selgenre = settings.getSelectedGenre();
            if (selgenre == null) {
                // onCreate always writes "brazil" to this key before any task runs, so the default
                // is used only if that commit failed.
                String cat = IptvAuthManager.appPrefs.getString("lang", "brazil");
                Cursor cur = null;
                try {
                    cur = IptvAuthManager.prefDb.rawQuery("select genre,pglock from genreseq where category=? order by seq asc,genre asc;", new String[]{cat});
                    cur.moveToFirst();

                    while (!cur.isAfterLast()) {
                        String genre = cur.getString(0);
                        int pglock = cur.getInt(1);
                        settings.setSelectedGenre(genre);
                        cur.moveToNext();
                        break;
                    }
                } catch (Exception e) {

                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }

            String title = "";
            int pglock = 0;
            String url = "";
            int num = 0;
            int did = -1;
            String sc = "";
            String mid = "";
            String genre = "";
            // Id of the last watched channel. The empty default skips the first lookup and goes
            // straight to the fallback query.
            String lastChId = IptvAuthManager.appPrefs.getString("lastChId", "");
            mid = lastChId;
            Cursor cur1 = null;
            Cursor cur2 = null;
            try {
                if (!lastChId.equals("")) {
                    // sqlEscapeString quotes the id and doubles any single quotes, which is what
                    // lets it be joined straight into the WHERE clause.
                    String tmid = DatabaseUtils.sqlEscapeString(lastChId);
                    cur1 = IptvAuthManager.prefDb.rawQuery("select url,pglock,title,num,_id,genre,sc,mid from iptvlist where mid=" + tmid, null);
                    if (cur1 != null) {
                        cur1.moveToFirst();
                        // When no row matches, every field keeps its default above, with url as
                        // "", so the fallback query runs.
                        if (cur1.getCount() != 0) {
                            url = cur1.getString(0);
                            pglock = cur1.getInt(1);
                            title = cur1.getString(2);
                            num = cur1.getInt(3);
                            did = cur1.getInt(4);
                            genre = cur1.getString(5);
                            sc = cur1.getString(6);
                            mid = cur1.getString(7);
                        }
                    }
                }

                // A parental-locked last channel is not reopened here: clearing url sends the code
                // to the first unlocked channel instead.
                if (pglock == 1) {
                    url = "";
                }

                if (url.equals("")) {
                    // The fallback is the unlocked channel with the lowest title. Its genre
                    // becomes the selected genre so the list opens on that genre.
                    cur2 = IptvAuthManager.prefDb.rawQuery("select url,pglock,title,num,_id,genre,sc,mid from iptvlist where pglock=0 order by title asc limit 1", null);
                    if (cur2 != null) {
                        cur2.moveToFirst();
                        if (cur2.getCount() != 0) {
                            url = cur2.getString(0);
                            pglock = cur2.getInt(1);
                            title = cur2.getString(2);
                            num = cur2.getInt(3);
                            did = cur2.getInt(4);
                            genre = cur2.getString(5);
                            sc = cur2.getString(6);
                            mid = cur2.getString(7);
                            settings.setSelectedGenre(genre);
                        }
                    }
                }
            } catch (Exception e) {

            } finally {
                if (cur1 != null) {
                    cur1.close();
                }
                if (cur2 != null) {
                    cur2.close();
                }
            }

            // The PlayActivity extras below are all read from this entry's getters, so the order
            // of the constructor arguments decides which value reaches each extra.
            ChannelEntry entry = new ChannelEntry(mid, genre, title, pglock != 0, url, 0, did, 0, "", false, sc, num);

            // Set before the launch decision, so it is true even when no channel is found.
            channelReady = true;
            if (!url.equals("")) {
                if (pglock == 1) {

                    // The PIN dialog decides the outcome. A failed PIN shows the parental-lock
                    // message and closes the activity, and a correct PIN starts PlayActivity with
                    // the same extras as the unlocked path and then closes.
                    PinDialog pinDialog = new PinDialog(MainActivity.this);
                    pinDialog.setListener(new PinDialog.PinListener() {
                        @Override
                        public void onPinFailed(int wrongTimes) {
                            Toast.makeText(MainActivity.this, getString(R.string.parental_lock), Toast.LENGTH_LONG).show();
                            finish();
                        }

                        @Override
                        public void onPinSuccess() {
                            Intent intent = new Intent(MainActivity.this, PlayActivity.class);
                            intent.putExtra("com.jaltavan.iptv.PlayActivity.PlayUrl", entry.getUrl());
                            intent.putExtra("com.jaltavan.iptv.PlayActivity.PlayUrl2", "");
                            intent.putExtra("com.jaltavan.iptv.PlayActivity.PlayTitle", entry.getLogoUrl());
                            intent.putExtra("com.jaltavan.iptv.PlayActivity.Mid", entry.getName());
                            intent.putExtra("com.jaltavan.iptv.PlayActivity.dbID", "" + entry.getNumber());
                            intent.putExtra("com.jaltavan.iptv.PlayActivity.ChNum", entry.getPosition());
                            intent.putExtra("com.jaltavan.iptv.PlayActivity.PosterVersion", getPosterVersion());
                            // CLEAR_TOP reuses an existing PlayActivity in the task and removes
                            // the activities above it, instead of stacking a second player.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }).show();
                    // Returning here skips the finish() at the end, so the activity stays alive as
                    // the host of the PIN dialog until one of its callbacks closes it.
                    return;

                } else {
                    Intent intent = new Intent(MainActivity.this, PlayActivity.class);
                    intent.putExtra("com.jaltavan.iptv.PlayActivity.PlayUrl", entry.getUrl());
                    intent.putExtra("com.jaltavan.iptv.PlayActivity.PlayUrl2", "");
                    intent.putExtra("com.jaltavan.iptv.PlayActivity.PlayTitle", entry.getLogoUrl());
                    intent.putExtra("com.jaltavan.iptv.PlayActivity.Mid", entry.getName());
                    intent.putExtra("com.jaltavan.iptv.PlayActivity.dbID", "" + entry.getNumber());
                    intent.putExtra("com.jaltavan.iptv.PlayActivity.ChNum", entry.getPosition());
                    intent.putExtra("com.jaltavan.iptv.PlayActivity.PosterVersion", getPosterVersion());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


                    startActivity(intent);
                }
            } else {
                // No playable channel was found in either query, so the user is told, and the
                // finish() below closes the screen.
                Toast.makeText(MainActivity.this, getString(R.string.no_channel), Toast.LENGTH_LONG).show();
            }

            finish();
        }

    }

    /**
     * Cancels any earlier channel task with interruption, builds the compressed list URL from
     * primaryUrl, purges cancelled work from the executor queue and starts a new task on the
     * executor. The executor holds one running task and one queued task, so a third submission is
     * refused with RejectedExecutionException under the default policy; the purge frees the queue
     * slot held by a cancelled task.
     */
    public void loadChannelList() {
        if (channelTask != null) {
            channelTask.cancel(true);
        }

        String language = IptvAuthManager.appPrefs.getString("lang", "brazil");
        // The file name uses a fixed "brazil" segment and primaryUrl, whose host applyAuthServer
        // has already rewritten to the resolved auth address.
        String url = IptvAuthManager.primaryUrl + "/iptv/ATHIPTV" + "_" + "brazil" + ".xml.lzma";
        executor.purge();
        channelTask = new ChannelListTask();
        channelTask.executeOnExecutor(executor, url, "");


    }

    /**
     * Parses a base-10 string into the field and saves it under posterVersion with commit(), which
     * writes synchronously. A value that is not a number throws NumberFormatException back to the
     * caller.
     */
    public void setPosterVersion(String posterVersion) {
        this.posterVersion = Long.parseLong(posterVersion, 10);
        IptvAuthManager.prefsEditor.putLong("posterVersion", this.posterVersion);
        IptvAuthManager.prefsEditor.commit();
    }

    /**
     * Single worker for AuthTask and ChannelListTask, created in onCreate and shut down in
     * onDestroy. It is null on devices that fail the activation check.
     */
    ThreadPoolExecutor executor;

    /**
     * Sets the splash theme before super.onCreate so it applies to the first layout, and echoes
     * the incoming "type" extra as a RESULT_OK result that a failed login later replaces. On an
     * activated device it sets up the executor and the key lines and then starts authentication,
     * unless the kids lock property is "true".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.SplashThemeDarkIPTV); // default 는 다크 스타일로
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra("type");
        Intent resultData = new Intent();
        resultData.putExtra("type", type);
        setResult(RESULT_OK, resultData);
        setContentView(R.layout.activity_main_loading);
        View decorView = getWindow().getDecorView();
        final View rootView = decorView.getRootView();
        // Posted so that it runs after the view tree is attached, because a frame animation
        // started before attachment may not run.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) rootView.findViewById(R.id.ivAni).getBackground();
                frameAnimation.start();
            }
        });


        // On a device not marked as activated the activity finishes and the process exits, so none
        // of the later setup or tasks run.
        String isActivated = SystemProps.getProperty("persist.sys.activated", "0");
        if (!isActivated.equals("1")) {
            finish();
            System.exit(0);
        } else {
            settings = MyApplicationMain.getIptvService();
            // The language preference is forced to "brazil" on every start, which the category
            // lookups read back later.
            IptvAuthManager.prefsEditor.putString("lang", "brazil");
            IptvAuthManager.prefsEditor.commit();

            // Copies the playback_buffer preference into a static flag, with false as the default.
            IptvAuthManager.featureEnabled = IptvAuthManager.appPrefs.getBoolean("playback_buffer", false);
            // One core thread, at most one thread, a queue of one and a 10-second keep-alive.
            // Tasks therefore run strictly one after another, and AuthTask always finishes before
            // a ChannelListTask it triggers can start.
            executor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(1),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread th = new Thread(r);
                            th.setPriority(Thread.NORM_PRIORITY);
                            return th;
                        }
                    });

            Handler socketThread = new Handler();
            Handler selectorThread = new Handler();

            byte[] fr = new byte[128];
            decodedKey = IptvAuthManager.getTypeName(3, fr);
            encodedKey = IptvAuthManager.getTypeName(4, fr);

            // Both values are needed: encodedKey feeds splitKeyLines just below, and a missing
            // value of either ends the process.
            if (decodedKey == null || encodedKey == null) {
                finish();
                System.exit(0);
            }

            // The two half-lines of the decrypted key are handed to the service object; this
            // requires encodedKey to be set.
            settings.setKeyLines(splitKeyLines());


            // With the kids lock on, no authentication is started and the loading screen stays
            // until the user leaves. authRunning is set to false right after the submit, and
            // onResume reads that flag to close the screen if the lock is switched on later.
            String lock = SystemProps.getProperty("persist.sys.iptvkids.lock", "false");
            if (!lock.equals("true")) {
                new AuthTask().executeOnExecutor(executor, "", "");
                IptvAuthManager.authRunning = false;
            }


        }
    }

    /**
     * Authentication task. wait counts the one-second polls for the cache directory. authenticated
     * is written in doInBackground and read in onPostExecute, and AsyncTask makes background
     * writes visible to the UI-thread callback.
     */
    class AuthTask extends AsyncTask<String, Void, String> {
        int wait = 0;
        boolean authenticated = false;

        @Override
        protected void onPreExecute() {
            // The progress view is looked up each time and may be absent from the layout, so it is
            // null-checked both here and in onPostExecute.
            if (findViewById(R.id.layout_progress_login) != null) {
                findViewById(R.id.layout_progress_login).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Waits up to 30 polls of 1000 ms for the session cache directory to exist and then
            // continues whether or not it appeared.
            File file = new File(SessionHelper.cacheDir);

            int seconds = 1000;

            for (wait = 0; wait < 30; wait++) {
                if (file.isDirectory()) {
                    break;
                }
                try {
                    Thread.sleep(seconds);
                } catch (Exception e) {

                }
            }

            String mtvDefault = "";
            // A cancelled task skips address resolution and URL rewriting but still runs the
            // requests below with the existing URLs.
            if (!isCancelled()) {
                String authIp = settings.getAuthIp();
                // An empty or missing auth address falls back to a fixed IPv4 default.
                if (authIp == null || authIp.equals("")) {
                    authIp = "203.0.113.10";
                }

                // A host name is resolved, and the result replaces it only if it is an IPv4
                // address; otherwise the name itself is stored and used.
                if (!Patterns.IP_ADDRESS.matcher(authIp).matches()) {
                    String tempIp = resolveHostJson(authIp);
                    if (Patterns.IP_ADDRESS.matcher(tempIp).matches()) {
                        authIp = tempIp;
                    }
                }

                // The address is committed before applyAuthServer reads it back, and the rewrite
                // must happen before tr is built from secondaryUrl.
                IptvAuthManager.prefsEditor.putString("authip", authIp);
                IptvAuthManager.prefsEditor.commit();
                applyAuthServer();
            }


            boolean auth = false;

            String accToken = settings.getAccessToken();
            String refToken = settings.getRefreshToken();

            String serverUrl = "";
            // A hello answer with the exact body "ok" means the stored access token is still
            // accepted, and then reissue and login are skipped.
            serverUrl = IptvAuthManager.secondaryUrl;
            String tr = serverUrl + "/api/hello";
            String helloResp = httpRequest(tr, null, false, accToken);
            if (helloResp.equals("ok")) {
                auth = true;
            }

            if (!auth) {
                // When a re-login is pending, the task switches to a second server built from
                // fixed bytes. serverUrl keeps this value for the reissue and login calls below.
                if (settings.isRelogin()) {
                    serverUrl = new Object() {
                        int t;

                        public String toString() {
                            byte[] buf = new byte[27];
                            t = 415449864;
                            buf[0] = (byte) (t >>> 11);
                            t = -452034043;
                            buf[1] = (byte) (t >>> 13);
                            t = -1190944433;
                            buf[2] = (byte) (t >>> 11);
                            t = 739733561;
                            buf[3] = (byte) (t >>> 8);
                            t = 845991551;
                            buf[4] = (byte) (t >>> 5);
                            t = -1528228636;
                            buf[5] = (byte) (t >>> 18);
                            t = 973651936;
                            buf[6] = (byte) (t >>> 10);
                            t = 1316249176;
                            buf[7] = (byte) (t >>> 9);
                            t = 408063991;
                            buf[8] = (byte) (t >>> 22);
                            t = 1562041310;
                            buf[9] = (byte) (t >>> 22);
                            t = 2079066528;
                            buf[10] = (byte) (t >>> 2);
                            t = 153397694;
                            buf[11] = (byte) (t >>> 2);
                            t = 1029551739;
                            buf[12] = (byte) (t >>> 10);
                            t = -1639531870;
                            buf[13] = (byte) (t >>> 7);
                            t = -143620733;
                            buf[14] = (byte) (t >>> 16);
                            t = 1669920969;
                            buf[15] = (byte) (t >>> 1);
                            t = -1201449444;
                            buf[16] = (byte) (t >>> 4);
                            t = -1732625210;
                            buf[17] = (byte) (t >>> 15);
                            t = 349358867;
                            buf[18] = (byte) (t >>> 9);
                            t = -1205705542;
                            buf[19] = (byte) (t >>> 2);
                            t = 675751483;
                            buf[20] = (byte) (t >>> 4);
                            t = 1591726913;
                            buf[21] = (byte) (t >>> 17);
                            t = 393706349;
                            buf[22] = (byte) (t >>> 3);
                            t = -1540925840;
                            buf[23] = (byte) (t >>> 13);
                            t = 2024158272;
                            buf[24] = (byte) (t >>> 8);
                            t = 882857967;
                            buf[25] = (byte) (t >>> 24);
                            t = 967124582;
                            buf[26] = (byte) (t >>> 1);
                            return new String(buf);
                        }
                    }.toString();
                    tr = serverUrl + "/api/hello";
                    helloResp = httpRequest(tr, null, false, accToken);
                    if (helloResp.equals("ok")) {
                        auth = true;
                    }
                }
            }


            if (!auth) {

                // Token recovery. It first POSTs both tokens to /api/reissue and then falls back
                // to /api/login. Each call counts as a success only when state is 200 and result
                // is "success"; new tokens are then stored. A final hello with the current access
                // token can also set auth.
                JsonObject data = null;
                JsonParser par = new JsonParser();

                String tname = "";
                String tpass = "";
                String loginResp = "";

                try {
                    data = new JsonObject();
                    data.put("accessToken", accToken);
                    data.put("refreshToken", refToken);
                    if (!isCancelled()) {
                        loginResp = httpRequest(serverUrl + "/api/reissue", data.toJsonString().getBytes(), false, null);
                    } else {
                        data.clear();
                        return null;
                    }
                    data.clear();
                    boolean reissueFail = false;
                    if (!loginResp.equals("")) {
                        par.reset();
                        JsonObject jObj = (JsonObject) par.parse(loginResp);

                        long stat = (Long) jObj.get("state");
                        String resp = (String) jObj.get("result");
                        if (stat == 200 && resp.equals("success")) {
                            JsonObject jData = (JsonObject) jObj.get("data");
                            accToken = (String) jData.get("accessToken");
                            String newRefToken = (String) jData.get("refreshToken");
                            auth = true;
                            settings.setAccessToken(accToken);
                            settings.setRefreshToken(newRefToken);
                        } else {
                            String respMsg = (String) jObj.get("message");
                            if (respMsg.equals("ERROR_5")) {

                            }
                            reissueFail = true;
                        }
                    } else {
                        reissueFail = true;
                    }

                    // The login body sends the auth id as both username and password, along with
                    // the device flags, the Android id and the service key.
                    if (reissueFail) {
                        tname = settings.getAuthId();
                        data.clear();
                        data.put("username", tname);
                        tpass = tname;
                        data.put("password", tpass);
                        data.put("isMobile", MyApplicationMain.isMobileDevice);
                        data.put("imei", MyApplicationMain.androidId);
                        data.put("service", MyApplicationMain.prefixKey);
                        if (!isCancelled()) {
                            loginResp = httpRequest(serverUrl + "/api/login", data.toJsonString().getBytes(), false, null);
                        } else {
                            data.clear();
                            return null;
                        }
                        data.clear();
                        reissueFail = false;
                        if (!loginResp.equals("")) {
                            par.reset();
                            JsonObject jObj = (JsonObject) par.parse(loginResp);

                            long stat = (Long) jObj.get("state");
                            String resp = (String) jObj.get("result");
                            if (stat == 200 && resp.equals("success")) {
                                JsonObject jData = (JsonObject) jObj.get("data");
                                accToken = (String) jData.get("accessToken");
                                String newRefToken = (String) jData.get("refreshToken");
                                auth = true;
                                settings.setAccessToken(accToken);
                                settings.setRefreshToken(newRefToken);
                                // Only a successful login replaces the stored auth XML and its
                                // expiry. After a good hello or reissue, the XML kept from an
                                // earlier login is parsed below.
                                settings.setAuthXml(CryptoUtils.encrypt((String) jData.get("ndata")));
                                long expiration = (Long) jData.get("expiration");
                                settings.setAuthExpire(expiration);
                            } else {
                                String respMsg = (String) jObj.get("message");
                                if (respMsg.equals("ERROR_2")) {

                                }
                                reissueFail = true;
                            }
                        } else {
                            reissueFail = true;
                        }
                    }

                    // A final hello uses whichever access token is current, so a server that
                    // answers "ok" sets auth even when the reissue and login responses did not
                    // show success.
                    tr = serverUrl + "/api/hello";
                    helloResp = httpRequest(tr, null, false, accToken);
                    if (helloResp.equals("ok")) {
                        auth = true;
                    }

                } catch (Exception e) {

                }
            }


            if (auth) {
                line1:
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    try {
                        // refuse DOCTYPE declarations so that no external entities are resolved
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (Exception e) {
                    }
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    // The stored XML is decrypted and then Base64-decoded before parsing, so it is
                    // kept in both encoded forms.
                    String xmlString = CryptoUtils.decrypt(settings.getAuthXml());
                    xmlString = new String(Base64.decode(xmlString, Base64.DEFAULT));
                    InputSource is = new InputSource(new StringReader(xmlString));
                    Document document = builder.parse(is);

                    if (document == null) {
                        // A labeled break leaves the configuration block without setting
                        // authenticated.
                        break line1;
                    }

                    XPath xPath = XPathFactory.newInstance().newXPath();
                    // Only the first AUTH/Auth element is used. The attributes result, token,
                    // expire, subscription, poster and debug are read before authenticated is set,
                    // so a missing one throws and the outcome is a failure.
                    NodeList nodeList = (NodeList) xPath.evaluate("//AUTH/Auth", document, XPathConstants.NODESET);
                    Node node = null;


                    node = nodeList.item(0);
                    String result = node.getAttributes().getNamedItem("result").getNodeValue();
                    String token = node.getAttributes().getNamedItem("token").getNodeValue();
                    String expire = node.getAttributes().getNamedItem("expire").getNodeValue();
                    String subscriptionPeriod = node.getAttributes().getNamedItem("subscription").getNodeValue();
                    String poster = node.getAttributes().getNamedItem("poster").getNodeValue();
                    String debug = node.getAttributes().getNamedItem("debug").getNodeValue();
                    String msg = "";
                    if (node.getAttributes().getNamedItem("msg") != null) {
                        msg = node.getAttributes().getNamedItem("msg").getNodeValue();
                    }
                    // Set before the rest of the attributes are applied. A later parse error
                    // therefore only skips the remaining settings and still counts as
                    // authenticated.
                    authenticated = true;
                    // When the committed auth address differs from the one in settings, settings
                    // takes the committed value and records this package name as its source.
                    if (!IptvAuthManager.appPrefs.getString("authip", "203.0.113.10").equals(settings.getAuthIp())) {
                        settings.setAuthIp(IptvAuthManager.appPrefs.getString("authip", ""));
                        settings.setAuthBy("com.jaltavan.iptvauth");
                    }
                    settings.setOverrideDeviceId(node.getAttributes().getNamedItem("info").getNodeValue());

                    settings.setAuthUser(node.getAttributes().getNamedItem("auser").getNodeValue());
                    settings.setAuthPass(node.getAttributes().getNamedItem("apass").getNodeValue());
                    settings.setAuthServer(node.getAttributes().getNamedItem("aserver").getNodeValue());
                    // Each flag attribute is true only when present and exactly "1"; an absent
                    // attribute gives false.
                    IptvAuthManager.verboseLogging = ((node.getAttributes().getNamedItem("pubaccess") != null && node.getAttributes().getNamedItem("pubaccess").getNodeValue().equals("1")));
                    IptvAuthManager.lowRam = ((node.getAttributes().getNamedItem("m3u8_skip_ts") != null && node.getAttributes().getNamedItem("m3u8_skip_ts").getNodeValue().equals("1")));
                    String mtvUrl = mtvDefault;
                    if (node.getAttributes().getNamedItem("mtv") != null) {
                        mtvUrl = node.getAttributes().getNamedItem("mtv").getNodeValue();
                    }
                    settings.setMtvUrl(mtvUrl);
                    // Numeric attributes fall back to the defaults shown when absent. A value that
                    // is present but not a number throws and skips every later setting.
                    IptvAuthManager.maxEntries = (node.getAttributes().getNamedItem("p2p_numwant") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_numwant").getNodeValue()) : 50;
                    IptvAuthManager.initialRetry = (node.getAttributes().getNamedItem("p2p_preload") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_preload").getNodeValue()) : settings.retryAttempts;

                    // MyApplicationMain.isLoggingEnabled decides whether the _lowram variants or
                    // the plain attributes set these four limits; both sets use the same defaults.
                    if (MyApplicationMain.isLoggingEnabled) {
                        IptvAuthManager.maxRetries = (node.getAttributes().getNamedItem("p2p_maxin_lowram") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_maxin_lowram").getNodeValue()) : 100;
                        IptvAuthManager.idleTimeoutMs = (node.getAttributes().getNamedItem("p2p_maxout_lowram") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_maxout_lowram").getNodeValue()) : 500;
                        IptvAuthManager.pollIntervalMs = (node.getAttributes().getNamedItem("p2p_worker_lowram") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_worker_lowram").getNodeValue()) : 500;
                        IptvAuthManager.serverTimeoutMs = (node.getAttributes().getNamedItem("p2p_validator_lowram") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_validator_lowram").getNodeValue()) : 100;
                    } else {
                        IptvAuthManager.maxRetries = (node.getAttributes().getNamedItem("p2p_maxin") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_maxin").getNodeValue()) : 100;
                        IptvAuthManager.idleTimeoutMs = (node.getAttributes().getNamedItem("p2p_maxout") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_maxout").getNodeValue()) : 500;
                        IptvAuthManager.pollIntervalMs = (node.getAttributes().getNamedItem("p2p_worker") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_worker").getNodeValue()) : 500;
                        IptvAuthManager.serverTimeoutMs = (node.getAttributes().getNamedItem("p2p_validator") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_validator").getNodeValue()) : 100;
                    }
                    // A comma list is copied into retryDelays by position. Extra values are
                    // ignored and missing ones leave the old entries, so "5,10,20" into a two-slot
                    // array gives [5, 10].
                    if (node.getAttributes().getNamedItem("p2p_expire") != null) {

                        String expiryString = node.getAttributes().getNamedItem("p2p_expire").getNodeValue();
                        String[] expiryArray = expiryString.split(",");
                        for (int i = 0; i < expiryArray.length; i++) {
                            if (i < IptvAuthManager.retryDelays.length) {
                                IptvAuthManager.retryDelays[i] = Integer.parseInt(expiryArray[i]);
                            }
                        }
                    }
                    IptvAuthManager.secureOnly = (node.getAttributes().getNamedItem("p2p_sel_best_srv") != null) && (node.getAttributes().getNamedItem("p2p_sel_best_srv").getNodeValue().equals("1"));
                    IptvAuthManager.bufferSize = (node.getAttributes().getNamedItem("p2p_sendbuf") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_sendbuf").getNodeValue()) : 65536;
                    IptvAuthManager.reconnectCount = (node.getAttributes().getNamedItem("p2p_recvbuf") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_recvbuf").getNodeValue()) : 65536;
                    IptvAuthManager.pendingSources = (node.getAttributes().getNamedItem("p2p_down_accel") != null) && (node.getAttributes().getNamedItem("p2p_down_accel").getNodeValue().equals("1"));
                    IptvAuthManager.maxRedirects = (node.getAttributes().getNamedItem("p2p_down_max") != null) ? Long.parseLong(node.getAttributes().getNamedItem("p2p_down_max").getNodeValue()) : 2;
                    // The server list is always emptied, and it is refilled only when
                    // p2p_index_server is present, one entry per comma-separated value.
                    settings.serverList.clear();

                    if (node.getAttributes().getNamedItem("p2p_index_server") != null) {
                        String servers = node.getAttributes().getNamedItem("p2p_index_server").getNodeValue();
                        String[] serverArray = servers.split(",");
                        for (int i = 0; i < serverArray.length; i++) {
                            settings.serverList.add(serverArray[i]);
                        }
                    }

                    IptvAuthManager.maxSessions = (node.getAttributes().getNamedItem("p2p_tscount") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_tscount").getNodeValue()) : 10;
                    IptvAuthManager.pingCount = (node.getAttributes().getNamedItem("p2p_p2pcount1") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_p2pcount1").getNodeValue()) : 2;
                    IptvAuthManager.pongCount = (node.getAttributes().getNamedItem("p2p_p2pcount2") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_p2pcount2").getNodeValue()) : 2;
                    IptvAuthManager.sessionTimeoutMs = (node.getAttributes().getNamedItem("p2p_zap_tout") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_zap_tout").getNodeValue()) : 30000;
                    IptvAuthManager.channelIndex = (node.getAttributes().getNamedItem("p2p_announce_interval") != null) ? Integer.parseInt(node.getAttributes().getNamedItem("p2p_announce_interval").getNodeValue()) : 10;
                    IptvAuthManager.skipVerify = (node.getAttributes().getNamedItem("use_okhttp") != null) && (node.getAttributes().getNamedItem("use_okhttp").getNodeValue().equals("1"));


                    MyApplicationMain.isAuthEnabled = (node.getAttributes().getNamedItem("use_new_algo") != null) && (node.getAttributes().getNamedItem("use_new_algo").getNodeValue().equals("1"));
                    MyApplicationMain.isProxyAllowed = (node.getAttributes().getNamedItem("use_new_algo_http2") != null) && (node.getAttributes().getNamedItem("use_new_algo_http2").getNodeValue().equals("1"));
                    MyApplicationMain.isSecureMode = (node.getAttributes().getNamedItem("use_new_algo_recreate") != null) && (node.getAttributes().getNamedItem("use_new_algo_recreate").getNodeValue().equals("1"));
                    // The port attributes are stored with a leading ':' so they can be appended
                    // straight after a host; when absent, the previous suffix is kept.
                    if (node.getAttributes().getNamedItem("iptv_port") != null) {
                        MyApplicationMain.iptvPortSuffix = ":" + node.getAttributes().getNamedItem("iptv_port").getNodeValue();
                    }
                    if (node.getAttributes().getNamedItem("iptv_port3") != null) {
                        MyApplicationMain.iptvAuthPortSuffix = ":" + node.getAttributes().getNamedItem("iptv_port3").getNodeValue();
                    }

                    // These timeouts replace the ones httpRequest applies, so every later request
                    // in the process uses the server values.
                    if (node.getAttributes().getNamedItem("timeout_mtv_connect_p2p") != null) {
                        IptvAuthManager.connectTimeoutMs = Integer.parseInt(node.getAttributes().getNamedItem("timeout_mtv_connect_p2p").getNodeValue());
                    }
                    if (node.getAttributes().getNamedItem("timeout_mtv_read_p2p") != null) {
                        IptvAuthManager.readTimeoutMs = Integer.parseInt(node.getAttributes().getNamedItem("timeout_mtv_read_p2p").getNodeValue());
                    }
                    if (node.getAttributes().getNamedItem("timeout_mtv_prebuffer_p2p") != null) {
                        IptvAuthManager.writeTimeoutMs = Integer.parseInt(node.getAttributes().getNamedItem("timeout_mtv_prebuffer_p2p").getNodeValue());
                    }
                    settings.setInitialized((node.getAttributes().getNamedItem("seeding_directts") != null) && (node.getAttributes().getNamedItem("seeding_directts").getNodeValue().equals("1")));
                    if (node.getAttributes().getNamedItem("watching_ask") != null) {
                        IptvAuthManager.maxAuthAgeSec = Long.parseLong(node.getAttributes().getNamedItem("watching_ask").getNodeValue());
                    }
                    if (node.getAttributes().getNamedItem("p2p_restart_deadline") != null) {
                        IptvAuthManager.lastAuthTime = Long.parseLong(node.getAttributes().getNamedItem("p2p_restart_deadline").getNodeValue());
                    }
                    if (node.getAttributes().getNamedItem("p2p_restart_peer_count") != null) {
                        IptvAuthManager.retryCounter = Integer.parseInt(node.getAttributes().getNamedItem("p2p_restart_peer_count").getNodeValue());
                    }
                    if (node.getAttributes().getNamedItem("p2p_use_proxy_for_m3u") != null) {
                        IptvAuthManager.channelSwitching = node.getAttributes().getNamedItem("p2p_use_proxy_for_m3u").getNodeValue().equals("1");
                    }
                    if (node.getAttributes().getNamedItem("p2p_use_proxy_for_ts") != null) {
                        IptvAuthManager.pendingRefresh = node.getAttributes().getNamedItem("p2p_use_proxy_for_ts").getNodeValue().equals("1");
                    }
                    if (node.getAttributes().getNamedItem("p2p_use_proxy_for_tracker") != null) {
                        IptvAuthManager.networkReady = node.getAttributes().getNamedItem("p2p_use_proxy_for_tracker").getNodeValue().equals("1");
                    }
                    if (node.getAttributes().getNamedItem("p2p_reload_interval1") != null) {
                        IptvAuthManager.lastCheckTime = Long.parseLong(node.getAttributes().getNamedItem("p2p_reload_interval1").getNodeValue());
                    }
                    if (node.getAttributes().getNamedItem("p2p_reload_interval2") != null) {
                        IptvAuthManager.lastSyncTime = Long.parseLong(node.getAttributes().getNamedItem("p2p_reload_interval2").getNodeValue());
                    }
                    if (node.getAttributes().getNamedItem("p2p_prefer_previous_server") != null) {
                        IptvAuthManager.enableCache = node.getAttributes().getNamedItem("p2p_prefer_previous_server").getNodeValue().equals("1");
                    }
                    if (node.getAttributes().getNamedItem("p2p_previous_server_access_time_limit") != null) {
                        IptvAuthManager.lastRequestTime = Long.parseLong(node.getAttributes().getNamedItem("p2p_previous_server_access_time_limit").getNodeValue());
                    }

                    // A poster value that is not numeric throws here, which skips the debug flag,
                    // the certificates, the user agent and the host aliases that follow.
                    setPosterVersion(poster);
                    IptvAuthManager.isLoggingEnabled = debug.equals("1");

                    // The cert attribute is a JSON array of objects holding a host and a Base64
                    // certificate. Each one is decoded as UTF-8 and registered, and
                    // updateSslContext is then cleared. A separate try keeps a missing or bad cert
                    // list from stopping the user-agent and alias steps.
                    JsonObject jObj = new JsonObject();
                    JsonParser parser = new JsonParser();
                    JsonArray jArray = null;
                    try {
                        String addrCert = node.getAttributes().getNamedItem("cert").getNodeValue();
                        parser.reset();
                        jArray = (JsonArray) parser.parse(addrCert);
                        for (int i = 0; i < jArray.size(); i++) {
                            jObj = (JsonObject) jArray.get(i);
                            String host = jObj.get("host").toString();
                            String cert = jObj.get("crt").toString();
                            String cleanCert = new String(Base64.decode(cert, Base64.DEFAULT), "UTF-8");
                            settings.addCustomCert(host, cleanCert);
                        }
                        IptvAuthManager.updateSslContext = null;
                    } catch (Exception e) {
                    }


                    try {
                        if (node.getAttributes().getNamedItem("ua") != null) {
                            MyApplicationMain.setUserAgent(node.getAttributes().getNamedItem("ua").getNodeValue());
                        }

                    } catch (Exception e) {

                    }

                    // Aliases are cleared first. iphost is then required, so if it is missing the
                    // alias table stays empty and the exception ends the block.
                    MyApplicationMain.clearAliases();
                    String addrAlias = node.getAttributes().getNamedItem("iphost").getNodeValue();
                    parser.reset();
                    jArray = (JsonArray) parser.parse(addrAlias);
                    for (int i = 0; i < jArray.size(); i++) {
                        jObj = (JsonObject) jArray.get(i);
                        String ip = jObj.get("ip").toString();
                        String host = jObj.get("host").toString();
                        MyApplicationMain.registerAlias(ip, host);
                    }


                } catch (Exception e) {

                }
            }


            // Only a successful parse copies the service flags into lastHeader.
            if (authenticated) {
                MyApplicationMain.iptvService.lastHeader = MyApplicationMain.serviceFlags;
            }
            // The result string is fixed. onPostExecute decides on the authenticated field and not
            // on this value.
            return "AUTH_FAIL";
        }

        /**
         * Hides the progress view. Success starts the channel load, and failure sets
         * RESULT_FIRST_USER in place of the earlier RESULT_OK and closes.
         */
        @Override
        protected void onPostExecute(String result) {
            if (findViewById(R.id.layout_progress_login) != null) {
                findViewById(R.id.layout_progress_login).setVisibility(View.GONE);
            }

            if (authenticated) {
                resetChannelList();
            } else {

                setResult(RESULT_FIRST_USER);
                finish();
            }
        }


    }


    /**
     * 按返回键事件时的处理。
     */
    @Override
    public void onBackPressed() {
        finish();
    }


    /**
     * Applies only on an activated device. It closes the screen if the kids lock has been turned
     * on, and on every resume it writes the mouse property and sets a group of log tags to
     * SUPPRESS through SystemProps.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (SystemProps.getProperty("persist.sys.activated", "0").equals("1")) {


            // the kids lock was turned on after authentication was started: close
            if (!IptvAuthManager.authRunning && SystemProps.getProperty("persist.sys.iptvkids.lock", "false").equals("true")) {
                Toast.makeText(this, getString(R.string.kids_lock_changed), Toast.LENGTH_SHORT).show();
                finish();
            }


            SystemProps.setProperty("persist.sys.mouse", "true");
            SystemProps.setProperty("log.tag.Glide", "SUPPRESS");
            SystemProps.setProperty("log.tag.jtvcore", "SUPPRESS");
            SystemProps.setProperty("log.tag.TVBusServer", "SUPPRESS");
            SystemProps.setProperty("log.tag.TVBusService", "SUPPRESS");
            SystemProps.setProperty("log.tag.FFMPEG", "SUPPRESS");
            SystemProps.setProperty("log.tag.HiPlayer", "SUPPRESS");
            SystemProps.setProperty("log.tag.MediaPlayer", "SUPPRESS");
            SystemProps.setProperty("log.tag.HisiMediaPlayer", "SUPPRESS");
        }
    }


    /**
     * On an activated device the executor is shut down, so the running task may finish but no new
     * one starts. Queued cancelled work is purged, and the field is cleared so later code sees no
     * executor.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (SystemProps.getProperty("persist.sys.activated", "0").equals("1")) {
            if (executor != null) {
                executor.shutdown();
                executor.purge();
                executor = null;
            }
        }
    }

    /**
     * Rewrites the mouse property on each pause while the device is activated.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (SystemProps.getProperty("persist.sys.activated", "0").equals("1")) {
            SystemProps.setProperty("persist.sys.mouse", "true");
        }
    }

    /**
     * Points the four base URLs at the committed auth address by replacing only their host, so
     * ports and paths survive. Each URL must carry an explicit port for replaceHostInUrl, and an
     * empty stored address leaves all four unchanged.
     */
    void applyAuthServer() {
        String servAddr = IptvAuthManager.appPrefs.getString("authip", "203.0.113.10");
        if (!servAddr.equals("")) {
            IptvAuthManager.primaryUrl = replaceHostInUrl(IptvAuthManager.primaryUrl, servAddr);
            IptvAuthManager.fallbackUrl = replaceHostInUrl(IptvAuthManager.fallbackUrl, servAddr);
            IptvAuthManager.httpUrl = replaceHostInUrl(IptvAuthManager.httpUrl, servAddr);
            IptvAuthManager.secondaryUrl = replaceHostInUrl(IptvAuthManager.secondaryUrl, servAddr);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);

    }

    @Override // 권한 획득 여부 확인하는 메소드
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                int writePermission = grantResults[0];
            }
        }
    }
}
