/*
 * Signs the device in against a remote auth API on a background thread. On success it turns the
 * returned settings XML into process-wide playback, networking and cache values, and a second task
 * empties the image caches behind a progress dialog. AuthTask makes up to seven attempts across
 * alternate servers. It picks a plain account lookup, device activation, token reuse, token
 * reissue or full login from what appConfig already holds. Results go into static fields of
 * AuthManager and MyApplicationMain, into appConfig, and into the task's own fields, never into
 * its return value.
 */
package com.jaltavan.vodauth;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavan.iptvauth.LibLoader;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import com.bumptech.glide.Glide;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import app.ui.CacheDbHelper;
import app.ui.CryptoUtils;
import ui.LoadingDialog;
import app.ui.SearchDialog;
import app.ui.SortAdapter;
import app.dialog.AudioSelectDialog;
import app.dialog.LinkTreeDialog;
import app.dialog.SeriesMoreDialog;
import app.dialog.VodMenuDialog;
import model.CategoryItem;
import app.iptv.model.GroupItem;
import model.ListItem;
import java.io.StringReader;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.sqlcipher.database.SQLiteDatabase;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds the screen's lists, adapters, dialogs and cache lifetimes. It also owns appConfig, which
 * AuthTask reads credentials from and writes tokens, status text and parsed settings back into.
 */
public class MainActivity extends Activity implements DownloadService.ProgressListener {

    /**
     * Runs the whole sign-in exchange inside doInBackground. The outcome is carried by the fields
     * below and by appConfig, because the string it returns is always empty.
     */
    class AuthTask extends AsyncTask<String, Void, String> {
        /**
         * Becomes true only after an Auth element has been read from the settings XML. It is the
         * only thing that ends the retry loop as a success, and it gates the public address lookup
         * after the loop.
         */
        boolean finished = false;
        /**
         * startTime and endTime are copied from the "start" and "end" values of a successful /pd
         * reply and stay 0 when no such reply arrives.
         */
        long startTime = 0;
        long endTime = 0;
        /**
         * Kept as a field instead of a loop local so its final value can be checked after the
         * loop. A value of 7 means every attempt ran out without a break.
         */
        int attempt = 0;
        /**
         * Receives either an ERROR_ code returned by requestData or the "message" text of a failed
         * JSON reply. It stays empty when no error was recorded.
         */
        String errorMsg = "";
        /**
         * Only the short-code branch fills this. A span that has already passed the server time is
         * recorded as 0.
         */
        long overDay = 0;

        @Override
        protected String doInBackground(String... params) {
            // saveAuthIp is skipped when the task was cancelled before it began work.
            if(isCancelled() == false) {
                saveAuthIp();
            }
            // The first two attempts use whatever server altServerUrl points to when the task
            // starts.
            String authApiUrl = AuthManager.altServerUrl + "/api";
            // "continue" moves on to the next server without waiting, "break" ends all attempts
            for(attempt = 0; attempt < 7; attempt++) {
                if(isCancelled()) {
                    break;
                }
                // From the third attempt on, selectAuthServer is asked for index attempt - 2, so
                // attempts 2 to 6 try indexes 0 to 4. When it returns false, that attempt is
                // dropped at once.
                if(attempt >= 2) {
                    if(attempt < 7) {
                        if(selectAuthServer(attempt - 2) == true) {
                            if(isCancelled() == false) {
                                // The chosen server is applied before the API URL is rebuilt from
                                // altServerUrl, and it is not applied after a cancel.
                                applyAuthServerIp();
                            }
                            authApiUrl = AuthManager.altServerUrl + "/api";
                        } else {
                            continue;
                        }
                    } else {
                        if(refreshAuthIp() == true) {
                            if(isCancelled() == false) {
                                applyAuthServerIp();
                            }
                            authApiUrl = AuthManager.altServerUrl + "/api";
                        } else {
                            continue;
                        }
                    }
                }
                // An auth id shorter than 16 characters, an empty one included, counts as absent.
                // The device user name is then used for a status-only lookup.
                String authCode = appConfig.getAuthId();
                if(authCode.equals("") || authCode.length() < 16) {
                    String userName = appConfig.sysProps.getUserName();
                    if(userName.equals("")) {
                        // Without a user name there is nothing to send, so all attempts end with
                        // ERROR_0.
                        errorMsg = "ERROR_0";
                        break;
                    }
                    // The JSON builder and parser are created fresh for each attempt and cleared
                    // or reset before every reuse.
                    JSONObject builder = new JSONObject();
                    JSONParser parser = new JSONParser();

                    // Any parse, cast or null failure inside is caught and ignored, so the attempt
                    // falls through to the 3 second pause and the next try.
                    try {
                        builder.clear();
                        builder.put("username", userName);
                        builder.put("isMobile", MyApplicationMain.isMobile);
                        builder.put("imei", MyApplicationMain.deviceImei);

                        // No access token is passed here. An empty reply counts as no answer, so
                        // the next attempt starts immediately.
                        String result = requestData(authApiUrl + "/pd", builder.toJSONString().getBytes(), false, null);
                        if(result.equals("")) {
                            continue;
                        } else {
                            if (result.equals("") == false && result.startsWith("ERROR_") == false) {
                                // A reply that is neither empty nor an ERROR_ code is parsed as
                                // JSON. Success needs state 200 together with result "success".
                                JSONObject resData = (JSONObject) parser.parse(result);
                                // json-simple returns JSON integers as Long, so this cast needs a
                                // whole number. Any other type throws and turns the attempt into a
                                // retry.
                                long retCode = (long) resData.get("state");
                                String retResult = (String) resData.get("result");
                                if (retCode == 200 && retResult.equals("success")) {
                                    JSONObject dateData = null;
                                    long nServerTime = 0;

                                    // The nested data value is turned back into text and parsed a
                                    // second time. This accepts either a JSON object or a string
                                    // holding JSON.
                                    String data = resData.get("data").toString();
                                    parser.reset();
                                    dateData = (JSONObject) parser.parse(data);
                                    startTime = (long) dateData.get("start");
                                    endTime = (long) dateData.get("end");
                                    nServerTime = (long) dateData.get("serverTime");
                                    if(endTime > nServerTime) {
                                        // The difference is divided by 86400 in long arithmetic
                                        // before the float conversion. For example, start 0 and
                                        // end 200000 give 2.
                                        float fAccTime = (endTime - startTime) / (3600 * 24);

                                        overDay = (long) fAccTime;
                                    } else {
                                        overDay = 0;
                                    }

                                    // showExpirationDate is optional; when it is present it
                                    // overwrites appConfig.loggedIn.
                                    if(dateData.get("showExpirationDate") != null) {
                                        boolean bLogin = (boolean) dateData.get("showExpirationDate");
                                        appConfig.loggedIn = bLogin;
                                    }
                                    // Success here ends the loop with finished still false, so no
                                    // settings XML is read and the public address step after the
                                    // loop is skipped.
                                    break;
                                } else {
                                    String msg = (String) resData.get("message");
                                    errorMsg = "ERROR_0";
                                    if (msg != null) {
                                        errorMsg = msg;
                                    }
                                    break;
                                }
                            } else {
                                if(result.startsWith("ERROR_")) {
                                    errorMsg = result;
                                    break;
                                }
                            }

                        }

                    } catch(Exception e) {

                    }
                } else {
                    // Per-attempt state for the long-code path. bNotActivated marks an activation
                    // made during this attempt, bHelloOk marks a token the server accepted, and
                    // autXml receives the decoded settings XML.
                    boolean bNotActivated = false;
                    boolean bLoggedin = false;
                    boolean bHelloOk = false;
                    String accessToken = "";
                    String refreshToken = "";
                    String autXml = "";
                    JSONObject builder = new JSONObject();
                    JSONParser parser = new JSONParser();

                    try {

                        // Activation runs only when appConfig reports the device as not yet
                        // activated. It sends the auth code as both username and password, along
                        // with the device IMEI.
                        boolean bActivated = appConfig.isActivated();
                        if(bActivated == false) {
                            bNotActivated = true;
                            builder.clear();
                            builder.put("username", authCode);
                            builder.put("password", authCode);
                            builder.put("imei", MyApplicationMain.deviceImei);

                            // An empty reply skips straight to the next attempt without the pause.
                            // An ERROR_ code stops all attempts.
                            String result = requestData(authApiUrl + "/activate", builder.toJSONString().getBytes(), false, null);
                            if(result.equals("")) {
                                continue;
                            } else {
                                if(result.equals("") == false && result.startsWith("ERROR_") == false) {
                                    JSONObject resData = (JSONObject) parser.parse(result);
                                    long retCode = (long) resData.get("state");
                                    String retResult = (String) resData.get("result");
                                    if (retCode == 200 && retResult.equals("success")) {
                                        appConfig.setAuthStatus(true);
                                    } else {
                                        String msg = (String) resData.get("message");
                                        // ERROR_6 is handled like success: the status is still
                                        // stored as true and the flow moves on to login. Any other
                                        // message ends every attempt with that message.
                                        if(msg.equals("ERROR_6") == false) {
                                            errorMsg = msg;
                                            break;
                                        }
                                        appConfig.setAuthStatus(true);
                                    }
                                    // After a successful or ERROR_6 activation the same attempt
                                    // goes on to the status request and login.
                                    bActivated = true;
                                } else {
                                    if(result.startsWith("ERROR_")) {
                                        errorMsg = result;
                                        break;
                                    }
                                }
                            }
                        }

                        if(bActivated == true) {
                            // a fresh activation always needs a full login
                            bLoggedin = (bNotActivated == false);
                            accessToken = appConfig.getAccessToken();
                            refreshToken = appConfig.getRefreshToken();
                            if(accessToken.equals("") || refreshToken.equals("")) {
                                bLoggedin = false;
                            }

                            try {
                                builder.clear();
                                builder.put("username", authCode);
                                builder.put("isMobile", MyApplicationMain.isMobile);
                                builder.put("imei", MyApplicationMain.deviceImei);

                                // The /pd status request is repeated with the auth code as the
                                // user name, refreshing the account period before any token work.
                                String result = requestData(authApiUrl + "/pd", builder.toJSONString().getBytes(), false, null);
                                if(result.equals("")) {
                                    continue;
                                } else {
                                    if(result.equals("") == false && result.startsWith("ERROR_") == false) {
                                        JSONObject resData = (JSONObject) parser.parse(result);
                                        long retCode = (long) resData.get("state");
                                        String retResult = (String) resData.get("result");
                                        if (retCode == 200 && retResult.equals("success")) {
                                            // As in the short-code branch, data is re-serialised
                                            // and parsed again. Here the optional service value is
                                            // also passed to MyApplicationMain.setService.
                                            String data = resData.get("data").toString();
                                            parser.reset();
                                            JSONObject dateData = (JSONObject) parser.parse(data);

                                            startTime = (long) dateData.get("start");
                                            endTime = (long) dateData.get("end");
                                            if (dateData.get("showExpirationDate") != null) {
                                                boolean bLogin = (boolean) dateData.get("showExpirationDate");
                                                appConfig.loggedIn = bLogin;
                                            }
                                            if (dateData.get("service") != null) {
                                                MyApplicationMain.setService((String) dateData.get("service"));
                                            }
                                            try {
                                                // sqlEscapeString wraps the code in single quotes
                                                // and doubles any quote inside it, so it enters the
                                                // statement as one string literal, while the two
                                                // times are appended as numbers. A failed write is
                                                // ignored and does not stop the login.
                                                String myCodeToInsert = DatabaseUtils.sqlEscapeString(authCode);
                                                String sqlQuery2 = "insert or replace into codelist(code,startdate,enddate) values(" + myCodeToInsert + "," + startTime + "," + endTime + ")";
                                                appConfig.authWriteDb.execSQL(sqlQuery2);
                                            } catch (Exception e) {
                                            }
                                        } else {
                                            String msg = (String) resData.get("message");
                                            errorMsg = "ERROR_0";
                                            if (msg != null) {
                                                errorMsg = msg;
                                                break;
                                            }
                                        }
                                    } else {
                                        if(result.startsWith("ERROR_")) {
                                            errorMsg = result;
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }

                            String result;
                            if (bLoggedin == true) {
                                // When tokens are on hand, /api/hello is sent with the access
                                // token. A reply of exactly "ok" means the token is still
                                // accepted.
                                result = requestData(AuthManager.altServerUrl + "/api/hello", null, false, accessToken);
                                if (result.equals("ok")) {
                                    bHelloOk = true;
                                } else {
                                    // An empty or ERROR_ reply is not parsed and goes straight to
                                    // token reissue. A JSON reply whose message is ERROR_14 ends
                                    // all attempts instead.
                                    if(result.equals("") || result.startsWith("ERROR_") == true) {

                                    } else {
                                        parser.reset();
                                        JSONObject res = (JSONObject) parser.parse(result);
                                        String retErrorCode = (String) res.get("message");
                                        if(retErrorCode.equals("ERROR_14")) {
                                            errorMsg = retErrorCode;
                                            break;
                                        }
                                    }

                                    // Reissue sends both tokens. On success both new tokens are
                                    // saved and the local copies replaced. Any other outcome, an
                                    // exception included, clears bLoggedin so the full login below
                                    // runs in this same attempt.
                                    try {
                                        builder.clear();
                                        builder.put("accessToken", accessToken);
                                        builder.put("refreshToken", refreshToken);

                                        result = requestData(AuthManager.altServerUrl + "/api/reissue", builder.toJSONString().getBytes(), false, null);
                                        if(result.equals("") == false && result.startsWith("ERROR_") == false) {
                                            parser.reset();
                                            JSONObject resData = (JSONObject) parser.parse(result);
                                            long retCode = (long) resData.get("state");
                                            String retResult = (String) resData.get("result");
                                            if (retCode == 200 && retResult.equals("success")) {
                                                JSONObject rData = (JSONObject) resData.get("data");
                                                String jwtTokenNew = (String) rData.get("accessToken");
                                                String jwtRefreshToken = (String) rData.get("refreshToken");

                                                appConfig.setAccessToken(jwtTokenNew);
                                                appConfig.setRefreshToken(jwtRefreshToken);
                                                accessToken = jwtTokenNew;
                                                refreshToken = jwtRefreshToken;
                                            } else {
                                                String retErrCode = (String) resData.get("message");
                                                errorMsg = retErrCode;
                                                bLoggedin = false;
                                            }
                                        } else {
                                            bLoggedin = false;
                                        }
                                    } catch (Exception e) {
                                        bLoggedin = false;
                                    }
                                }
                            }
                            // Full login sends the auth code as username and password, plus the
                            // device type, IMEI and MyApplicationMain.serviceName.
                            if(bLoggedin == false) {
                                builder.clear();
                                builder.put("username", authCode);
                                builder.put("password", authCode);
                                builder.put("isMobile", MyApplicationMain.isMobile);
                                builder.put("imei", MyApplicationMain.deviceImei);
                                builder.put("service", MyApplicationMain.serviceName);

                                result = requestData(authApiUrl + "/login", builder.toJSONString().getBytes(), false, null);
                                // An empty reply leaves autXml empty, so nothing is parsed,
                                // finished stays false and the attempt ends in the usual pause and
                                // retry.
                                if(result.equals("")) {

                                } else {
                                    if(result.equals("") == false && result.startsWith("ERROR_") == false) {
                                        parser.reset();
                                        JSONObject resData = (JSONObject) parser.parse(result);
                                        long retCode = (long) resData.get("state");
                                        String retResult = (String) resData.get("result");
                                        // Unlike the /pd reply, the login data value is used
                                        // directly as a JSON object without a second parse.
                                        if (retCode == 200 && retResult.equals("success")) {
                                            JSONObject rData = (JSONObject) resData.get("data");
                                            String jwtTokenNew = (String) rData.get("accessToken");
                                            String jwtRefreshToken = (String) rData.get("refreshToken");
                                            String ndata = (String) rData.get("ndata");
                                            // The settings XML arrives Base64 encoded in ndata.
                                            // The decoded copy is used now, while the
                                            // still-encoded text is encrypted and cached. That is
                                            // why the cached path below decrypts first and decodes
                                            // second.
                                            autXml = new String(Base64.decode(ndata, Base64.DEFAULT));

                                            // The end of the task looks up a public address only
                                            // when this value is not an IPv4 address.
                                            appConfig.statusMessage = (String) rData.get("public_ip");
                                            appConfig.setAccessToken(jwtTokenNew);
                                            appConfig.setRefreshToken(jwtRefreshToken);
                                            String authXmlEnc = CryptoUtils.encrypt((String) rData.get("ndata"));
                                            appConfig.setAuthXml(authXmlEnc);
                                            // expiration must be a JSON integer. If it is missing,
                                            // the cast throws after the tokens are already saved,
                                            // and the outer catch turns that into a retry.
                                            long expire = (long) rData.get("expiration");
                                            appConfig.setAuthExpire(expire);
                                            accessToken = jwtTokenNew;
                                        } else {
                                            String msg = (String) resData.get("message");
                                            // Every failed login ends all attempts, with the
                                            // server's message left in errorMsg.
                                            if(msg.equals("ERROR_2")) {
                                                errorMsg = msg;
                                                break;
                                            }
                                            errorMsg = msg;
                                            break;
                                        }
                                    } else {
                                        if(result.startsWith("ERROR_")) {
                                            errorMsg = result;
                                            break;
                                        }
                                    }

                                }
                            } else {
                                // On the token path the address comes from /api/myip and is kept
                                // only when it is a plain IPv4 address.
                                result = requestData(AuthManager.altServerUrl + "/api/myip", null, false, accessToken);
                                if (Patterns.IP_ADDRESS.matcher(result).matches() == true) {
                                    appConfig.statusMessage = result;
                                }

                                // Reverses the order used when storing after login: decrypt the
                                // cached value, then Base64 decode it into XML text.
                                String authXmlEnc = appConfig.getAuthXml();
                                autXml = CryptoUtils.decrypt(authXmlEnc);
                                autXml = new String(Base64.decode(autXml, Base64.DEFAULT));
                            }

                            // A hello carrying the current access token is sent after a fresh
                            // login, or when the earlier hello did not return "ok". Its reply is
                            // not checked.
                            if(bLoggedin == false || bHelloOk == false) {
                                requestData(AuthManager.altServerUrl + "/api/hello", null, false, accessToken);
                            }

                            if(autXml.equals("") == false) {
                                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                try {
                                    // This feature string is the Xerces switch that makes the
                                    // parser reject any document containing a DOCTYPE. A parser
                                    // that does not know the feature throws, which is ignored so
                                    // parsing still goes ahead.
                                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                                } catch (Exception e) {
                                }
                                final DocumentBuilder builder2 = factory.newDocumentBuilder();
                                final Document doc = builder2.parse(new InputSource(new StringReader(autXml)));

                                if(doc != null) {
                                    XPath xPath = XPathFactory.newInstance().newXPath();
                                    // Only the first //AUTH/Auth element is read. If none exists,
                                    // item(0) returns null and the next lines throw into the outer
                                    // catch, so the attempt is retried.
                                    String expression = "//AUTH" + "/" + "Auth";
                                    NodeList dataNode = (NodeList) xPath.evaluate(expression, doc, XPathConstants.NODESET);
                                    Node node = dataNode.item(0);

                                    // result, token, expire, subscription, poster and debug must
                                    // all be present. A missing one throws before finished is set,
                                    // so the attempt counts as failed.
                                    String data = node.getAttributes().getNamedItem("result").getNodeValue();
                                    String token = node.getAttributes().getNamedItem("token").getNodeValue();
                                    String expire = node.getAttributes().getNamedItem("expire").getNodeValue();
                                    String subscription = node.getAttributes().getNamedItem("subscription").getNodeValue();
                                    String poster = node.getAttributes().getNamedItem("poster").getNodeValue();
                                    String singleActive = node.getAttributes().getNamedItem("debug").getNodeValue();
                                    if(node.getAttributes().getNamedItem("msg") != null) {
                                        String msg = node.getAttributes().getNamedItem("msg").getNodeValue();
                                    }
                                    // p2p_backup is optional and is handed to LibLoader when
                                    // present.
                                    String key = node.getAttributes().getNamedItem("p2p_backup") != null ? node.getAttributes().getNamedItem("p2p_backup").getNodeValue() : "";

                                    // This call comes before finished is set, so an exception from
                                    // it also makes the attempt count as failed.
                                    LibLoader.on0oML88Xqb24LQSmpcu1QwrW9yeZ6jJ(key);

                                    // From here on the attempt counts as successful even if a
                                    // later required attribute or number fails. The outer catch is
                                    // followed by the finished check that breaks the loop, and the
                                    // settings after the failing line are simply left unapplied.
                                    finished = true;
                                    // lowRam is set true first, so a failing memory query leaves
                                    // the low-memory profile in force.
                                    MyApplicationMain.lowRam = true;
                                    try {
                                        ActivityManager activityManager =
                                                (ActivityManager) MainActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
                                        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                                        activityManager.getMemoryInfo(memoryInfo);
                                        // The limit is 1073741824 bytes of total memory. For
                                        // example, a device with 3 GiB gets false and one with 768
                                        // MiB gets true.
                                        MyApplicationMain.lowRam = memoryInfo.totalMem < 1024L * 1024L * 1024L;
                                    } catch(Exception ex) {

                                    }

                                    // When the auth IP saved in shared preferences differs from
                                    // the one in appConfig, appConfig takes the preference value
                                    // and records the package name as its source.
                                    String autIp = AuthManager.sharedPrefs.getString("authip", "203.0.113.10");
                                    String autIp2 = appConfig.getAuthIp();
                                    if(autIp.equals(autIp2) == false) {
                                        appConfig.setAuthIp(AuthManager.sharedPrefs.getString("authip", ""));
                                        appConfig.setAuthBy("com.jaltavan.iptvauth");
                                    }
                                    if(node.getAttributes().getNamedItem("auth_hello_interval") != null) {
                                        // Optional numbers are read with Integer.parseInt. A
                                        // non-numeric value throws NumberFormatException and skips
                                        // every setting after it, not just this one.
                                        AuthManager.connectTimeout = Integer.parseInt(node.getAttributes().getNamedItem("auth_hello_interval").getNodeValue());
                                    }
                                    if(node.getAttributes().getNamedItem("auth_hello_retry") != null) {
                                        AuthManager.retryDelay = Integer.parseInt(node.getAttributes().getNamedItem("auth_hello_retry").getNodeValue());
                                    }
                                    if(node.getAttributes().getNamedItem("onflowgo_allow_download_extend") != null) {
                                        AuthManager.verifyEnabled = node.getAttributes().getNamedItem("onflowgo_allow_download_extend").getNodeValue().equals("1");
                                    }
                                    // info is required. Without it getNamedItem returns null and
                                    // the remaining settings are skipped, although finished is
                                    // already true.
                                    appConfig.setOverrideUserId(node.getAttributes().getNamedItem("info").getNodeValue());
                                    // Absent attributes fall back to the quoted defaults, which go
                                    // through the same parsing as server values. For example, a
                                    // missing p2p_numwant_vod gives 50.
                                    String tmpNumwant = node.getAttributes().getNamedItem("p2p_numwant_vod") != null ? node.getAttributes().getNamedItem("p2p_numwant_vod").getNodeValue() : "50";
                                    AuthManager.maxRetryCount = Integer.parseInt(tmpNumwant);
                                    String tmpValidator = "100";
                                    String tmpMaxIn = "100";
                                    String tmpMaxOut = "500";
                                    String tmpTscount = "500";
                                    // Low-memory devices read the _lowram variants of these four
                                    // limits and other devices read the plain names. The defaults
                                    // are the same either way.
                                    if(MyApplicationMain.lowRam == true) {
                                        tmpMaxIn = node.getAttributes().getNamedItem("p2p_maxin_vod_lowram") != null ? node.getAttributes().getNamedItem("p2p_maxin_vod_lowram").getNodeValue() : "100";
                                        AuthManager.smallBufferSize = Integer.parseInt(tmpMaxIn);
                                        tmpMaxOut = node.getAttributes().getNamedItem("p2p_maxout_vod_lowram") != null ? node.getAttributes().getNamedItem("p2p_maxout_vod_lowram").getNodeValue() : "500";
                                        AuthManager.mediumBufferSize = Integer.parseInt(tmpMaxOut);
                                        tmpTscount = node.getAttributes().getNamedItem("p2p_worker_vod_lowram") != null ? node.getAttributes().getNamedItem("p2p_worker_vod_lowram").getNodeValue() : "500";
                                        AuthManager.largeBufferSize = Integer.parseInt(tmpTscount);
                                        tmpValidator = node.getAttributes().getNamedItem("p2p_validator_vod_lowram") != null ? node.getAttributes().getNamedItem("p2p_validator_vod_lowram").getNodeValue() : "100";
                                        AuthManager.chunkSize = Integer.parseInt(tmpValidator);
                                    } else {
                                        tmpMaxIn = node.getAttributes().getNamedItem("p2p_maxin_vod") != null ? node.getAttributes().getNamedItem("p2p_maxin_vod").getNodeValue() : "100";
                                        AuthManager.smallBufferSize = Integer.parseInt(tmpMaxIn);
                                        tmpMaxOut = node.getAttributes().getNamedItem("p2p_maxout_vod") != null ? node.getAttributes().getNamedItem("p2p_maxout_vod").getNodeValue() : "500";
                                        AuthManager.mediumBufferSize = Integer.parseInt(tmpMaxOut);
                                        tmpTscount = node.getAttributes().getNamedItem("p2p_worker_vod") != null ? node.getAttributes().getNamedItem("p2p_worker_vod").getNodeValue() : "500";
                                        AuthManager.largeBufferSize = Integer.parseInt(tmpTscount);
                                        tmpValidator = node.getAttributes().getNamedItem("p2p_validator_vod") != null ? node.getAttributes().getNamedItem("p2p_validator_vod").getNodeValue() : "100";
                                        AuthManager.chunkSize = Integer.parseInt(tmpValidator);
                                    }
                                    // Send and receive buffer sizes default to 65536 when the
                                    // server leaves them out.
                                    String tmpSendBuf = node.getAttributes().getNamedItem("p2p_sendbuf_vod") != null ? node.getAttributes().getNamedItem("p2p_sendbuf_vod").getNodeValue() : "65536";
                                    AuthManager.readBufferSize = Integer.parseInt(tmpSendBuf);
                                    String tmpRecvBuf = node.getAttributes().getNamedItem("p2p_recvbuf_vod") != null ? node.getAttributes().getNamedItem("p2p_recvbuf_vod").getNodeValue() : "65536";
                                    AuthManager.writeBufferSize = Integer.parseInt(tmpRecvBuf);
                                    String tmpDownAccel = node.getAttributes().getNamedItem("p2p_down_accel_vod") != null ? node.getAttributes().getNamedItem("p2p_down_accel_vod").getNodeValue() : "0";
                                    // Flag attributes count as on only when the value is exactly
                                    // "1". Any other text, or absence, gives false and overwrites
                                    // the earlier value.
                                    AuthManager.retryOnError = tmpDownAccel.equals("1");
                                    String tmpDownMax = node.getAttributes().getNamedItem("p2p_down_max_vod") != null ? node.getAttributes().getNamedItem("p2p_down_max_vod").getNodeValue() : "2";
                                    AuthManager.cacheVersion = Integer.parseInt(tmpDownMax);
                                    String tmpzapTout = node.getAttributes().getNamedItem("p2p_tscount_vod") != null ? node.getAttributes().getNamedItem("p2p_tscount_vod").getNodeValue() : "10";
                                    AuthManager.concurrency = Integer.parseInt(tmpzapTout);
                                    String tmpP2PCount1 = node.getAttributes().getNamedItem("p2p_p2pcount1_vod") != null ? node.getAttributes().getNamedItem("p2p_p2pcount1_vod").getNodeValue() : "2";
                                    AuthManager.maxPending = Integer.parseInt(tmpP2PCount1);
                                    String tmpP2PCount2 = node.getAttributes().getNamedItem("p2p_p2pcount2_vod") != null ? node.getAttributes().getNamedItem("p2p_p2pcount2_vod").getNodeValue() : "2";
                                    AuthManager.priority = Integer.parseInt(tmpP2PCount2);
                                    String tmpZapTOut = node.getAttributes().getNamedItem("p2p_zap_tout_vod") != null ? node.getAttributes().getNamedItem("p2p_zap_tout_vod").getNodeValue() : "30000";
                                    AuthManager.retryCount = Integer.parseInt(tmpZapTOut);
                                    String tmpAnnInterval = node.getAttributes().getNamedItem("p2p_announce_interval_vod") != null ? node.getAttributes().getNamedItem("p2p_announce_interval_vod").getNodeValue() : "10";
                                    AuthManager.maxRetries = Integer.parseInt(tmpAnnInterval);

                                    // p2p_buffer_opt wins whenever it is present.
                                    // p2p_buffer_opt_lowmem is used only in its absence, whatever
                                    // lowRam says.
                                    if(node.getAttributes().getNamedItem("p2p_buffer_opt") != null) {
                                        String bufferOpt = node.getAttributes().getNamedItem("p2p_buffer_opt").getNodeValue();
                                        LibLoader.XpNDKowSeMjfUaIGq6ylrVFxL0CtgBwZ(bufferOpt);
                                    } else if(node.getAttributes().getNamedItem("p2p_buffer_opt_lowmem") != null) {
                                        String bufferOpt = node.getAttributes().getNamedItem("p2p_buffer_opt_lowmem").getNodeValue();
                                        LibLoader.XpNDKowSeMjfUaIGq6ylrVFxL0CtgBwZ(bufferOpt);
                                    }
                                    // The share count follows the same lowRam choice as the limits
                                    // above but has no default. Without the attribute, the session
                                    // value is left as it was.
                                    if(MyApplicationMain.lowRam == true) {
                                        if(node.getAttributes().getNamedItem("p2p_share_ts_count_vod_lowram") != null) {
                                            String localTsCount = node.getAttributes().getNamedItem("p2p_share_ts_count_vod_lowram").getNodeValue();
                                            int maxLocalCount = Integer.parseInt(localTsCount);
                                            AuthManager.session.setShareTsCount(maxLocalCount);
                                        }
                                    } else {
                                        if(node.getAttributes().getNamedItem("p2p_share_ts_count_vod") != null) {
                                            String localTsCount = node.getAttributes().getNamedItem("p2p_share_ts_count_vod").getNodeValue();
                                            int maxLocalCount = Integer.parseInt(localTsCount);
                                            AuthManager.session.setShareTsCount(maxLocalCount);
                                        }
                                    }
                                    String tmpUseCache = node.getAttributes().getNamedItem("use_okhttp") != null ? node.getAttributes().getNamedItem("use_okhttp").getNodeValue() : "0";
                                    AuthManager.useCache = tmpUseCache.equals("1");
                                    String tmpUseNewAlgoVod = node.getAttributes().getNamedItem("use_new_algo_vod") != null ? node.getAttributes().getNamedItem("use_new_algo_vod").getNodeValue() : "0";
                                    MyApplicationMain.useNewAlgoVod = tmpUseNewAlgoVod.equals("1") == true;
                                    String tmpUseNewAlgoHttp2 = node.getAttributes().getNamedItem("use_new_algo_http2") != null ? node.getAttributes().getNamedItem("use_new_algo_http2").getNodeValue() : "0";
                                    MyApplicationMain.useNewAlgoHttp2 = tmpUseNewAlgoHttp2.equals("1") == true;
                                    String tmpUseNewAlgoRecreate = node.getAttributes().getNamedItem("use_new_algo_recreate") != null ? node.getAttributes().getNamedItem("use_new_algo_recreate").getNodeValue() : "0";
                                    MyApplicationMain.useNewAlgoRecreate = tmpUseNewAlgoRecreate.equals("1") == true;

                                    if(node.getAttributes().getNamedItem("iptv_port") != null) {
                                        // Ports are stored with a leading colon; for example, an
                                        // iptv_port of 8080 is kept as ":8080". Each one changes
                                        // only when its attribute is present.
                                        MyApplicationMain.iptvPort = ":" + node.getAttributes().getNamedItem("iptv_port").getNodeValue();
                                    }
                                    if(node.getAttributes().getNamedItem("iptv_port3") != null) {
                                        MyApplicationMain.iptvPort3 = ":" + node.getAttributes().getNamedItem("iptv_port3").getNodeValue();
                                    }
                                    if(node.getAttributes().getNamedItem("iptv_port_vod") != null) {
                                        MyApplicationMain.vodPort = ":" + node.getAttributes().getNamedItem("iptv_port_vod").getNodeValue();
                                    }
                                    if(node.getAttributes().getNamedItem("iptv_port2_vod") != null) {
                                        MyApplicationMain.vodPort2 = ":" + node.getAttributes().getNamedItem("iptv_port2_vod").getNodeValue();
                                    }
                                    if(node.getAttributes().getNamedItem("timeout_vod_connect_p2p") != null) {
                                        String strTimeout_com = node.getAttributes().getNamedItem("timeout_vod_connect_p2p").getNodeValue();
                                        AuthManager.pollIntervalMs = Integer.parseInt(strTimeout_com);
                                    }
                                    if(node.getAttributes().getNamedItem("timeout_vod_read_p2p") != null) {
                                        String strTimeout_read = node.getAttributes().getNamedItem("timeout_vod_read_p2p").getNodeValue();
                                        AuthManager.sessionTimeoutMs = Integer.parseInt(strTimeout_read);
                                    }
                                    if(node.getAttributes().getNamedItem("timeout_vod_prebuffer_p2p") != null) {
                                        String strTimeout_prebuffer = node.getAttributes().getNamedItem("timeout_vod_prebuffer_p2p").getNodeValue();
                                        AuthManager.tokenTimeoutMs = Integer.parseInt(strTimeout_prebuffer);
                                    }
                                    if(node.getAttributes().getNamedItem("cache_expire") != null) {
                                        String strCache_expire = node.getAttributes().getNamedItem("cache_expire").getNodeValue();
                                        // cacheExpire and cacheExpireTxt keep their previous
                                        // values when the server sends no attribute.
                                        cacheExpire = Integer.parseInt(strCache_expire);
                                    }
                                    if(node.getAttributes().getNamedItem("cache_expire_txt") != null) {
                                        String strCache_expiretxt = node.getAttributes().getNamedItem("cache_expire_txt").getNodeValue();
                                        cacheExpireTxt = Integer.parseInt(strCache_expiretxt);
                                    }
                                    String strSeedingDirect = node.getAttributes().getNamedItem("seeding_directts_vod") != null ? node.getAttributes().getNamedItem("seeding_directts_vod").getNodeValue() : "0";
                                    // Unlike the optional settings around it, this flag is reset
                                    // to false whenever seeding_directts_vod is absent.
                                    AuthManager.offlineMode = strSeedingDirect.equals("1") == true;
                                    if(node.getAttributes().getNamedItem("p2p_restart_deadline") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("p2p_restart_deadline").getNodeValue();
                                        // p2p_restart_deadline and the two reload intervals are
                                        // parsed as long, unlike the int settings around them.
                                        AuthManager.lastConnectTime = Long.parseLong(prtcl);
                                    }
                                    if(node.getAttributes().getNamedItem("p2p_restart_peer_count") != null) {
                                        String spcl = node.getAttributes().getNamedItem("p2p_restart_peer_count").getNodeValue();
                                        AuthManager.retryAttempts = Integer.parseInt(spcl);
                                    }
                                    // The three proxy flags change only when their attribute is
                                    // present; otherwise they keep their earlier values.
                                    if(node.getAttributes().getNamedItem("p2p_vod_use_proxy_for_m3u") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("p2p_vod_use_proxy_for_m3u").getNodeValue();
                                        MyApplicationMain.vodProxyForM3u = prtcl.equals("1");
                                    }
                                    if(node.getAttributes().getNamedItem("p2p_vod_use_proxy_for_ts") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("p2p_vod_use_proxy_for_ts").getNodeValue();
                                        MyApplicationMain.vodProxyForTs = prtcl.equals("1");
                                    }
                                    if(node.getAttributes().getNamedItem("p2p_vod_use_proxy_for_tracker") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("p2p_vod_use_proxy_for_tracker").getNodeValue();

                                        MyApplicationMain.vodProxyForTracker = prtcl.equals("1");
                                    }
                                    if(node.getAttributes().getNamedItem("p2p_reload_interval1") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("p2p_reload_interval1").getNodeValue();
                                        AuthManager.minDelay = Long.parseLong(prtcl);
                                    }
                                    if(node.getAttributes().getNamedItem("p2p_reload_interval2") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("p2p_reload_interval2").getNodeValue();
                                        AuthManager.maxBufferSize = Long.parseLong(prtcl);
                                    }
                                    if(node.getAttributes().getNamedItem("webview_min") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("webview_min").getNodeValue();
                                        MyApplicationMain.webviewMinVersion = Integer.parseInt(prtcl);
                                    }
                                    if(node.getAttributes().getNamedItem("webview_min_os") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("webview_min_os").getNodeValue();
                                        MyApplicationMain.webviewMinOs = Integer.parseInt(prtcl);
                                    }
                                    if(node.getAttributes().getNamedItem("ads_url_main") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("ads_url_main").getNodeValue();
                                        // commit writes the preference synchronously before the
                                        // task moves on.
                                        IptvAuthManager.prefsEditor.putString("ads_url_main", prtcl);
                                        IptvAuthManager.prefsEditor.commit();
                                    }
                                    if(node.getAttributes().getNamedItem("ads_url_play") != null) {
                                        node.getAttributes().getNamedItem("ads_url_play").getNodeValue();
                                    }
                                    //parse cert
                                    try {
                                        // cert is a JSON array of objects holding a host and a
                                        // Base64 crt. Each crt is decoded as UTF-8 text and
                                        // registered for its host. A bad entry stops the loop but
                                        // leaves earlier entries in place, and a missing cert
                                        // attribute skips the block.
                                        String certString = node.getAttributes().getNamedItem("cert").getNodeValue();
                                        parser.reset();
                                        JSONArray resList = (JSONArray) parser.parse(certString);
                                        for(int i=0; i<resList.size(); i++) {
                                            JSONObject res = (JSONObject)resList.get(i);
                                            String hostName = res.get("host").toString();
                                            String certText = res.get("crt").toString();
                                            byte[] base64decodedByte = Base64.decode(certText, 0);
                                            certText = new String(base64decodedByte, "UTF-8");
                                            appConfig.addHostCert(hostName, certText);
                                        }
                                    } catch(Exception ex) {
                                    }
                                    //update ssl
                                    appConfig.sslContext = null;
                                    // The user agent is set only when ua is present. Errors are
                                    // ignored so that applySettings still runs.
                                    try {
                                        if(node.getAttributes().getNamedItem("ua") != null) {
                                            MyApplicationMain.setUserAgent(node.getAttributes().getNamedItem("ua").getNodeValue());
                                        }
                                    } catch(Exception ex) {

                                    }
                                    // applySettings runs after the user agent is set and before
                                    // the host-to-IP pairs below are added.
                                    MyApplicationMain.applySettings();
                                    try {
                                        // iphost is a JSON array of ip and host pairs, each passed
                                        // to addHostIp. A missing attribute or the first bad entry
                                        // ends this block without affecting what follows.
                                        String ipHostString = node.getAttributes().getNamedItem("iphost").getNodeValue();
                                        parser.reset();
                                        JSONArray resList = (JSONArray) parser.parse(ipHostString);
                                        for(int i=0; i<resList.size(); i++) {
                                            JSONObject res = (JSONObject)resList.get(i);
                                            String ip = res.get("ip").toString();
                                            String hostName = res.get("host").toString();
                                            MyApplicationMain.addHostIp(ip, hostName);
                                        }
                                    } catch(Exception ex) {
                                    }
                                    try {
                                        // SyncCom is used only when exactly one such element
                                        // exists. All six of its attributes are required, and wait
                                        // and total_timeout must parse as long; otherwise
                                        // loadConfig is not called.
                                        String strExpression = "//JALTAVAN" + "/" + "SyncCom";
                                        NodeList syncComList = (NodeList) xPath.evaluate(strExpression, doc, XPathConstants.NODESET);
                                        if (syncComList != null && syncComList.getLength() == 1) {
                                            Node syncComNode = syncComList.item(0);
                                            String strWait = syncComNode.getAttributes().getNamedItem("wait").getNodeValue();
                                            long nWait = Long.parseLong(strWait);
                                            String strLastRes = syncComNode.getAttributes().getNamedItem("lastRes").getNodeValue();
                                            String strEvent = syncComNode.getAttributes().getNamedItem("event").getNodeValue();
                                            String strTotalTimeout = syncComNode.getAttributes().getNamedItem("total_timeout").getNodeValue();
                                            long nTotalTimeout = Long.parseLong(strTotalTimeout);
                                            String strSyncOr = syncComNode.getAttributes().getNamedItem("syncOr").getNodeValue();
                                            String strSyncAnd = syncComNode.getAttributes().getNamedItem("syncAnd").getNodeValue();
                                            //load event config
                                            appConfig.loadConfig(strLastRes, nWait, strEvent, nTotalTimeout, strSyncOr, strSyncAnd);
                                        }
                                    } catch(Exception ex) {

                                    }
                                }
                            }
                        }
                    } catch(Exception e) {

                    }
                }
                // Only a read Auth element ends the loop here. Every other path that reaches this
                // point waits before the next attempt.
                if(finished == true) {
                    break;
                }
                try {
                    // An interrupted sleep is ignored and the next attempt starts straight away.
                    Thread.sleep(3000);
                } catch(Exception ex) {
                }
            }
            // attempt equals 7 only when no break happened, a continue on the last attempt
            // included. The saved auth IP is then reset to its default.
            if(attempt == 7) {
                AuthManager.prefsEditor.putString("authip", "203.0.113.10");
                AuthManager.prefsEditor.commit();
            }
            if(finished == true) {
                try {
                    // After success the status text is kept if it is already an IPv4 address.
                    // Otherwise getPublicIp is tried, then getPublicIpFallback if that gives no
                    // IPv4 address, and only an IPv4 result replaces it.
                    boolean bIpApi = Patterns.IP_ADDRESS.matcher(appConfig.statusMessage).matches();
                    if(bIpApi) {
                    } else {
                        String authName = "";
                        try {
                            authName = MyApplicationMain.getPublicIp();
                        } catch(Exception ex) {

                        }
                        bIpApi = Patterns.IP_ADDRESS.matcher(authName).matches();
                        if(bIpApi == false) {
                            try {
                                authName = MyApplicationMain.getPublicIpFallback();
                            } catch(Exception ex) {

                            }
                        }
                        bIpApi = Patterns.IP_ADDRESS.matcher(authName).matches();
                        if(bIpApi == true) {
                            appConfig.statusMessage = authName;
                        }
                    }
                } catch(Exception ex) {

                }
            }
            return "";
        }


    }

    /**
     * Lists, adapters and layout managers for the screen's rows, details, search and history;
     * neither task shown here touches them.
     */
    ArrayList<CategoryItem> categories;
    FetchTask fetchTask;
    ItemAdapter hotAdapter;
    RecyclerView channelsRecycler;
    LinearLayoutManager hotLayoutManager;
    ItemAdapter channelAdapter;
    RecyclerView hotList;
    ArrayList<ListItem> channelList;
    ItemAdapter detailAdapter;
    private LinearLayoutManager channelLayoutManager;
    ItemAdapter recentAdapter;
    RecyclerView detailRecycler;
    RecyclerView newListRecycler;
    ItemAdapter newAdapter;
    ArrayList<ListItem> newList;
    private LinearLayoutManager newLayoutManager;
    RecyclerView historyRecycler;
    ItemAdapter historyAdapter;
    private LinearLayoutManager historyLayoutManager;
    MyListView listView;
    private ProgressBar progressBar;
    ArrayList<ListItem> historyList;
    private Context appContext;
    private MainActivity activity;
    /**
     * AuthTask dereferences appConfig throughout, so it must be set before the task is executed.
     */
    public AuthManager appConfig;
    private LinearLayoutManager mainLayoutManager;
    SortAdapter sortAdapter;
    RecyclerView mainList;
    SQLiteDatabase writeDb;
    ArrayList<ListItem> searchResults;
    ListLoadTask listLoadTask;
    CacheDbHelper dbHelper;
    RecyclerView searchRecycler;
    ItemAdapter searchAdapter;
    private LinearLayoutManager searchLayoutManager;
    private SearchDialog searchDialog;
    public PromoInfo detailDialog;
    private LoadingDialog progressDialog;
    AudioSelectDialog audioDialog;
    LinkTreeDialog linkTreeDialog;
    SeriesMoreDialog seriesMoreDialog;
    VodMenuDialog vodMenuDialog;
    ImageView posterView;
    ItemAdapter allSeriesAdapter;
    String cachedToken;
    LinearLayoutManager detailLayoutManager;
    Button qrScanButton;
    boolean loading = false;
    /**
     * These collections start out empty rather than null, so they can be added to right away.
     */
    ArrayList<GroupItem> menuItems = new ArrayList<>();
    String baseUrl = "";
    /**
     * A fixed set of five slots that Java fills with null until they are assigned.
     */
    final String[] slots = new String[5];
    /**
     * A boxed Integer starting at 0.
     */
    private Integer currentIndex = 0;
    ArrayList<String> favNames = new ArrayList<>();
    ArrayList<String> playlist = new ArrayList<>();
    /**
     * Room for 15 row views, all null until assigned.
     */
    RecyclerView[] rowViews = new RecyclerView[10 + 5];
    ArrayList<ListItem> hotItems = new ArrayList<>();
    ArrayList<String> fileNames = new ArrayList<>();
    ArrayList<ListItem> detailItems = new ArrayList<>();
    ArrayList<ListItem> allSeriesList;
    ArrayList<String> allItemIds;
    int[] positions;
    int[] rowOffsets;
    int[] rowSelections;
    /**
     * Set by AuthTask from cache_expire when present; otherwise the int default of 0 stays.
     */
    int cacheExpire;
    ArrayList<VODItem>[] listVods;
    /**
     * Set by AuthTask from cache_expire_txt under the same rule as cacheExpire.
     */
    int cacheExpireTxt;

    /**
     * Empties Glide's image caches: memory on the UI thread before work starts and disk on the
     * background thread, with a dialog that cannot be dismissed in between.
     */
    class ClearCacheTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // execute must be given at least one argument, because params[0] is read first and an
            // empty array throws.
            String url = params[0];
            try {
                // Glide requires disk clearing off the main thread, so it sits in doInBackground.
                // Failures are ignored so the dialog is still dismissed afterwards.
                Glide.get(MainActivity.this).clearDiskCache();
            } catch(Exception ex) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Restores the cancelability turned off in onPreExecute, then closes the dialog.
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. The message text comes from the
            // com.jaltavan.iptvauth resource set.
            progressDialog.setMessage(getString(com.jaltavan.iptvauth.R.string.cache_init) + "...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Glide's memory clearing must run on the main thread, so it happens here rather than
            // alongside the disk clearing.
            Glide.get(MainActivity.this).clearMemory();
        }
    }
}
