/*
 * Clears Glide's image caches behind a progress dialog, and resolves a host name to an IPv4
 * address through DNS over HTTPS. resolveAddress builds a binary A query with dnsjava, encodes it
 * as unpadded base64url, appends it to one of several server strings chosen by the current time,
 * fetches it with the shared ApiClient and reads the address out of the reply bytes by hand. Any
 * failure along the way makes it return the name unchanged, so callers always get a host string
 * they can use. ClearCacheTask clears the memory cache on the UI thread and the disk cache on a
 * worker thread, keeping a non-cancelable dialog open for the whole run.
 */
package com.jaltavan.vodauth;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import http.ApiClient;
import http.HttpRequest;
import http.HttpResponse;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import com.bumptech.glide.Glide;
import java.util.ArrayList;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

public class MainActivity extends Activity implements DownloadService.ProgressListener {
    LinearLayout containerLayout;

    MyListView listView2;
    LinearLayoutManager layoutManager2;
    
    /**
     * Shared HTTP client used for the DNS requests; resolveAddress creates it on the first call
     * and reuses it for later lookups.
     */
    ApiClient httpClient;

    int[] connectTimeouts;
    ArrayList<VODItem>[] pendingItems;
    
    /**
     * Clears both Glide caches while progressDialog is shown; the dialog's cancelable flag is
     * switched off in onPreExecute and switched back on in onPostExecute, so the two callbacks
     * must stay paired.
     */
    class ClearCacheTask extends AsyncTask<String, Void, String>{
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground returns, which happens even if clearing
            // the disk cache failed, because that failure is swallowed.
            super.onPostExecute(result);
            // Makes the dialog cancelable again before dismissing it, so it does not stay
            // non-cancelable the next time it is shown.
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // The message is set before show() so the dialog opens with the cache text, and it is
            // made non-cancelable so the user cannot close it while the disk cache is still being
            // cleared.
            progressDialog.setMessageText(getString(com.jaltavan.iptvauth.R.string.cache_init) + "...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Glide requires clearMemory on the main thread, which is why it runs here and not in
            // doInBackground.
            Glide.get(MainActivity.this).clearMemory();
        }

        @Override
        protected String doInBackground(String... params) {
            String clear=params[0];
            try {
                // Glide requires clearDiskCache off the main thread; any exception is caught and
                // ignored, so the task always completes and the dialog is always dismissed.
                Glide.get(MainActivity.this).clearDiskCache();
            } catch (Exception e) {
            }

            // The null result is only passed on to super.onPostExecute, which ignores it.
            return null;
        }
    }

    /**
     * Returns the dotted IPv4 address from the last A record in the DoH reply, or domainName
     * itself if the reply is not 200, has a non-zero rcode, has no A record or anything throws.
     */
    private String resolveAddress(String domainName) {
        try {
            // Built once on first use; later calls reuse the same client.
            if (httpClient == null) {
                httpClient = buildHttpClient();
            }
            
            // The name is made absolute with a trailing dot; the question asks for type A in class
            // IN.
            Message queryMsg = Message.newQuery(
                Record.newRecord(
                    Name.fromString(domainName + "."), 
                    Type.A, 
                    DClass.IN
                )
            );
            byte[] dnsQueryBytes = queryMsg.toWire();
            // DoH GET requests carry the message as base64url without padding, so every "=" is
            // stripped after encoding.
            String dnsQueryBase64 = Base64.encodeToString(dnsQueryBytes, Base64.URL_SAFE).replace("=", "");
            
            // Candidate server strings; each one is built at run time from bytes shifted out of
            // integer constants.
            ArrayList<String> dnsServers = new ArrayList<>();
            new Object(){int t;public String toString(){byte[] buf = new byte[42];t = 1537640577;buf[0] = (byte) (t >>> 12);t = 977482395;buf[1] = (byte) (t >>> 23);t = -1916260909;buf[2] = (byte) (t >>> 2);t = -1205487105;buf[3] = (byte) (t >>> 23);t = -1740256221;buf[4] = (byte) (t >>> 10);t = 1710523311;buf[5] = (byte) (t >>> 4);t = 394575418;buf[6] = (byte) (t >>> 23);t = 1635391468;buf[7] = (byte) (t >>> 19);t = 1276109543;buf[8] = (byte) (t >>> 1);t = -1423173269;buf[9] = (byte) (t >>> 19);t = 40573805;buf[10] = (byte) (t >>> 11);t = 40491947;buf[11] = (byte) (t >>> 3);t = 1491370246;buf[12] = (byte) (t >>> 17);t = 852924502;buf[13] = (byte) (t >>> 23);t = -1830647148;buf[14] = (byte) (t >>> 20);t = -557581929;buf[15] = (byte) (t >>> 17);t = -1207560352;buf[16] = (byte) (t >>> 4);t = 1173709179;buf[17] = (byte) (t >>> 8);t = -1247778586;buf[18] = (byte) (t >>> 1);t = 1958719403;buf[19] = (byte) (t >>> 24);t = -1408460595;buf[20] = (byte) (t >>> 13);t = 768230073;buf[21] = (byte) (t >>> 21);t = 279274215;buf[22] = (byte) (t >>> 1);t = -440070998;buf[23] = (byte) (t >>> 21);t = -496297423;buf[24] = (byte) (t >>> 11);t = 1035936948;buf[25] = (byte) (t >>> 18);t = -119835526;buf[26] = (byte) (t >>> 17);t = -915919032;buf[27] = (byte) (t >>> 8);t = -6927592;buf[28] = (byte) (t >>> 12);t = -1764099875;buf[29] = (byte) (t >>> 1);t = -1221276260;buf[30] = (byte) (t >>> 20);t = 190269622;buf[31] = (byte) (t >>> 2);t = -1273972961;buf[32] = (byte) (t >>> 4);t = -2049666242;buf[33] = (byte) (t >>> 18);t = -711490310;buf[34] = (byte) (t >>> 18);t = 146344010;buf[35] = (byte) (t >>> 15);t = 765726505;buf[36] = (byte) (t >>> 5);t = 1677132648;buf[37] = (byte) (t >>> 20);t = -1289231382;buf[38] = (byte) (t >>> 19);t = 1063029620;buf[39] = (byte) (t >>> 3);t = 1557850203;buf[40] = (byte) (t >>> 22);t = -370172542;buf[41] = (byte) (t >>> 19);return new String(buf);}}.toString();
            dnsServers.add(new Object(){int t;public String toString(){byte[] buf = new byte[39];t = -371210624;buf[0] = (byte) (t >>> 4);t = 784132254;buf[1] = (byte) (t >>> 9);t = -829195177;buf[2] = (byte) (t >>> 21);t = -616101829;buf[3] = (byte) (t >>> 12);t = -1654417089;buf[4] = (byte) (t >>> 11);t = -1678528910;buf[5] = (byte) (t >>> 12);t = 1982541701;buf[6] = (byte) (t >>> 8);t = 244833453;buf[7] = (byte) (t >>> 15);t = 1998838684;buf[8] = (byte) (t >>> 3);t = 554244485;buf[9] = (byte) (t >>> 2);t = 859404137;buf[10] = (byte) (t >>> 23);t = -2124034945;buf[11] = (byte) (t >>> 16);t = 1797056794;buf[12] = (byte) (t >>> 14);t = -849663850;buf[13] = (byte) (t >>> 11);t = 776456787;buf[14] = (byte) (t >>> 21);t = 1992561916;buf[15] = (byte) (t >>> 24);t = 749888914;buf[16] = (byte) (t >>> 21);t = 1435732638;buf[17] = (byte) (t >>> 18);t = -2042553419;buf[18] = (byte) (t >>> 6);t = -2032339532;buf[19] = (byte) (t >>> 14);t = -728269728;buf[20] = (byte) (t >>> 15);t = 1637410377;buf[21] = (byte) (t >>> 14);t = -94635228;buf[22] = (byte) (t >>> 14);t = -843700998;buf[23] = (byte) (t >>> 21);t = 648163293;buf[24] = (byte) (t >>> 8);t = 423346173;buf[25] = (byte) (t >>> 22);t = -1837638757;buf[26] = (byte) (t >>> 6);t = -331291035;buf[27] = (byte) (t >>> 9);t = 1910881603;buf[28] = (byte) (t >>> 13);t = -820492857;buf[29] = (byte) (t >>> 2);t = -478862281;buf[30] = (byte) (t >>> 16);t = -499997361;buf[31] = (byte) (t >>> 15);t = 1043800884;buf[32] = (byte) (t >>> 12);t = 1320893608;buf[33] = (byte) (t >>> 7);t = 1059990972;buf[34] = (byte) (t >>> 24);t = -644661927;buf[35] = (byte) (t >>> 18);t = -1221985228;buf[36] = (byte) (t >>> 23);t = 1939793150;buf[37] = (byte) (t >>> 24);t = -1980978162;buf[38] = (byte) (t >>> 19);return new String(buf);}}.toString());
            dnsServers.add(new Object(){int t;public String toString(){byte[] buf = new byte[38];t = -778042625;buf[0] = (byte) (t >>> 18);t = 1909483784;buf[1] = (byte) (t >>> 18);t = -1897283935;buf[2] = (byte) (t >>> 17);t = -2050260439;buf[3] = (byte) (t >>> 11);t = 1488402311;buf[4] = (byte) (t >>> 12);t = 1148539293;buf[5] = (byte) (t >>> 17);t = -81109381;buf[6] = (byte) (t >>> 9);t = 1281253383;buf[7] = (byte) (t >>> 17);t = -1396093187;buf[8] = (byte) (t >>> 17);t = -1844577163;buf[9] = (byte) (t >>> 13);t = 646683206;buf[10] = (byte) (t >>> 20);t = 161242377;buf[11] = (byte) (t >>> 9);t = -1917634679;buf[12] = (byte) (t >>> 7);t = -1638080037;buf[13] = (byte) (t >>> 9);t = -434001109;buf[14] = (byte) (t >>> 3);t = 1611065886;buf[15] = (byte) (t >>> 12);t = -1155453675;buf[16] = (byte) (t >>> 19);t = 1810544352;buf[17] = (byte) (t >>> 4);t = -28880436;buf[18] = (byte) (t >>> 2);t = 98001879;buf[19] = (byte) (t >>> 21);t = 417884113;buf[20] = (byte) (t >>> 22);t = 1244753913;buf[21] = (byte) (t >>> 8);t = 687648190;buf[22] = (byte) (t >>> 5);t = -938280214;buf[23] = (byte) (t >>> 12);t = -1865407088;buf[24] = (byte) (t >>> 2);t = 1524414268;buf[25] = (byte) (t >>> 7);t = 184284978;buf[26] = (byte) (t >>> 4);t = -753792141;buf[27] = (byte) (t >>> 6);t = 734468329;buf[28] = (byte) (t >>> 12);t = 988730919;buf[29] = (byte) (t >>> 23);t = 483064828;buf[30] = (byte) (t >>> 17);t = 634108206;buf[31] = (byte) (t >>> 7);t = 2029252982;buf[32] = (byte) (t >>> 17);t = 1504180985;buf[33] = (byte) (t >>> 13);t = -1725145238;buf[34] = (byte) (t >>> 22);t = 384314810;buf[35] = (byte) (t >>> 2);t = 2070510028;buf[36] = (byte) (t >>> 2);t = 1911516887;buf[37] = (byte) (t >>> 19);return new String(buf);}}.toString());
            dnsServers.add(new Object(){int t;public String toString(){byte[] buf = new byte[37];t = -1319943563;buf[0] = (byte) (t >>> 11);t = 1037242269;buf[1] = (byte) (t >>> 18);t = -1173031160;buf[2] = (byte) (t >>> 23);t = 1723342220;buf[3] = (byte) (t >>> 15);t = 860648328;buf[4] = (byte) (t >>> 8);t = -1729744427;buf[5] = (byte) (t >>> 3);t = -1748606217;buf[6] = (byte) (t >>> 4);t = 1710790531;buf[7] = (byte) (t >>> 7);t = 1925818554;buf[8] = (byte) (t >>> 17);t = 1748875529;buf[9] = (byte) (t >>> 10);t = 972993235;buf[10] = (byte) (t >>> 23);t = 41823879;buf[11] = (byte) (t >>> 8);t = -868509905;buf[12] = (byte) (t >>> 21);t = -1743670965;buf[13] = (byte) (t >>> 10);t = 1822056210;buf[14] = (byte) (t >>> 14);t = -481266911;buf[15] = (byte) (t >>> 3);t = 928612464;buf[16] = (byte) (t >>> 23);t = -190367825;buf[17] = (byte) (t >>> 12);t = -1201810801;buf[18] = (byte) (t >>> 17);t = -701353214;buf[19] = (byte) (t >>> 20);t = -217192215;buf[20] = (byte) (t >>> 13);t = -401117746;buf[21] = (byte) (t >>> 8);t = 2019522646;buf[22] = (byte) (t >>> 17);t = 1797267789;buf[23] = (byte) (t >>> 19);t = -1914787222;buf[24] = (byte) (t >>> 21);t = -1142567099;buf[25] = (byte) (t >>> 10);t = -1061911781;buf[26] = (byte) (t >>> 18);t = -1615281592;buf[27] = (byte) (t >>> 15);t = 1964719271;buf[28] = (byte) (t >>> 24);t = 2142155447;buf[29] = (byte) (t >>> 7);t = -253900364;buf[30] = (byte) (t >>> 10);t = -270670585;buf[31] = (byte) (t >>> 10);t = -463827842;buf[32] = (byte) (t >>> 1);t = 1580356551;buf[33] = (byte) (t >>> 15);t = 618523546;buf[34] = (byte) (t >>> 17);t = -1125663775;buf[35] = (byte) (t >>> 17);t = -1684331559;buf[36] = (byte) (t >>> 4);return new String(buf);}}.toString());
            
            // This entry is added only on API 25 (N_MR1) and later, so the list holds 6 entries
            // there and 5 on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                dnsServers.add(new Object(){int t;public String toString(){byte[] buf = new byte[30];t = 1736130717;buf[0] = (byte) (t >>> 11);t = -1738793667;buf[1] = (byte) (t >>> 6);t = 2142281010;buf[2] = (byte) (t >>> 6);t = -1199896159;buf[3] = (byte) (t >>> 23);t = -1664975088;buf[4] = (byte) (t >>> 22);t = -1763224544;buf[5] = (byte) (t >>> 13);t = 739343209;buf[6] = (byte) (t >>> 11);t = -247676955;buf[7] = (byte) (t >>> 10);t = 783757653;buf[8] = (byte) (t >>> 8);t = 365059124;buf[9] = (byte) (t >>> 9);t = 832782728;buf[10] = (byte) (t >>> 24);t = 1707933695;buf[11] = (byte) (t >>> 21);t = 1891903813;buf[12] = (byte) (t >>> 18);t = 1328427896;buf[13] = (byte) (t >>> 16);t = 828958229;buf[14] = (byte) (t >>> 24);t = -1641041177;buf[15] = (byte) (t >>> 16);t = -1727242828;buf[16] = (byte) (t >>> 22);t = -1226201924;buf[17] = (byte) (t >>> 20);t = -722567348;buf[18] = (byte) (t >>> 13);t = 1436018088;buf[19] = (byte) (t >>> 5);t = -1446364955;buf[20] = (byte) (t >>> 7);t = -1159082137;buf[21] = (byte) (t >>> 23);t = 748913690;buf[22] = (byte) (t >>> 21);t = 2000238625;buf[23] = (byte) (t >>> 15);t = -891041776;buf[24] = (byte) (t >>> 11);t = -325169166;buf[25] = (byte) (t >>> 6);t = -87253340;buf[26] = (byte) (t >>> 13);t = 1480292103;buf[27] = (byte) (t >>> 11);t = 1106540339;buf[28] = (byte) (t >>> 4);t = -1571853205;buf[29] = (byte) (t >>> 14);return new String(buf);}}.toString());
            }
            
            dnsServers.add(new Object(){int t;public String toString(){byte[] buf = new byte[33];t = 1307815168;buf[0] = (byte) (t >>> 5);t = 1884088129;buf[1] = (byte) (t >>> 4);t = 731911343;buf[2] = (byte) (t >>> 19);t = -93453222;buf[3] = (byte) (t >>> 13);t = 1092282830;buf[4] = (byte) (t >>> 2);t = 1775604741;buf[5] = (byte) (t >>> 19);t = -1391737441;buf[6] = (byte) (t >>> 14);t = -1543308643;buf[7] = (byte) (t >>> 12);t = 276382501;buf[8] = (byte) (t >>> 3);t = -344531616;buf[9] = (byte) (t >>> 19);t = 486064780;buf[10] = (byte) (t >>> 22);t = -767982871;buf[11] = (byte) (t >>> 4);t = 645648395;buf[12] = (byte) (t >>> 20);t = -1422968939;buf[13] = (byte) (t >>> 7);t = 1539533804;buf[14] = (byte) (t >>> 22);t = 718164047;buf[15] = (byte) (t >>> 17);t = -619980026;buf[16] = (byte) (t >>> 6);t = 488200301;buf[17] = (byte) (t >>> 14);t = 1567249145;buf[18] = (byte) (t >>> 4);t = -2082060817;buf[19] = (byte) (t >>> 12);t = -1376906020;buf[20] = (byte) (t >>> 1);t = -1603053019;buf[21] = (byte) (t >>> 16);t = 787956447;buf[22] = (byte) (t >>> 4);t = 476427146;buf[23] = (byte) (t >>> 3);t = -1311485498;buf[24] = (byte) (t >>> 18);t = 1468216046;buf[25] = (byte) (t >>> 7);t = 2056942210;buf[26] = (byte) (t >>> 8);t = -185101248;buf[27] = (byte) (t >>> 12);t = -301467122;buf[28] = (byte) (t >>> 13);t = -1895144340;buf[29] = (byte) (t >>> 8);t = -2096926378;buf[30] = (byte) (t >>> 11);t = -1036399398;buf[31] = (byte) (t >>> 10);t = 1675447274;buf[32] = (byte) (t >>> 20);return new String(buf);}}.toString());
            dnsServers.add(new Object(){int t;public String toString(){byte[] buf = new byte[36];t = -1915946590;buf[0] = (byte) (t >>> 2);t = -328753906;buf[1] = (byte) (t >>> 6);t = 1658664627;buf[2] = (byte) (t >>> 14);t = 2072169933;buf[3] = (byte) (t >>> 19);t = 999405368;buf[4] = (byte) (t >>> 4);t = 1372861617;buf[5] = (byte) (t >>> 19);t = -137077569;buf[6] = (byte) (t >>> 2);t = -1806500554;buf[7] = (byte) (t >>> 12);t = -1686431344;buf[8] = (byte) (t >>> 2);t = 1911187896;buf[9] = (byte) (t >>> 2);t = 789001201;buf[10] = (byte) (t >>> 12);t = 392541524;buf[11] = (byte) (t >>> 23);t = -861696007;buf[12] = (byte) (t >>> 11);t = 820296384;buf[13] = (byte) (t >>> 7);t = -696472518;buf[14] = (byte) (t >>> 5);t = -1304933351;buf[15] = (byte) (t >>> 23);t = 1836355147;buf[16] = (byte) (t >>> 6);t = 704738094;buf[17] = (byte) (t >>> 11);t = -1235513667;buf[18] = (byte) (t >>> 14);t = 1960405225;buf[19] = (byte) (t >>> 14);t = 773663349;buf[20] = (byte) (t >>> 14);t = 1891529468;buf[21] = (byte) (t >>> 4);t = -246514910;buf[22] = (byte) (t >>> 3);t = 530200301;buf[23] = (byte) (t >>> 4);t = 1014721766;buf[24] = (byte) (t >>> 1);t = -497339489;buf[25] = (byte) (t >>> 17);t = -1597083196;buf[26] = (byte) (t >>> 8);t = 91592834;buf[27] = (byte) (t >>> 16);t = 731268697;buf[28] = (byte) (t >>> 4);t = 957242259;buf[29] = (byte) (t >>> 3);t = -1639654940;buf[30] = (byte) (t >>> 22);t = 1837367255;buf[31] = (byte) (t >>> 12);t = -781956573;buf[32] = (byte) (t >>> 16);t = -1142043923;buf[33] = (byte) (t >>> 13);t = 442294515;buf[34] = (byte) (t >>> 14);t = 1406917458;buf[35] = (byte) (t >>> 20);return new String(buf);}}.toString());
            new Object(){int t;public String toString(){byte[] buf = new byte[41];t = -320051130;buf[0] = (byte) (t >>> 8);t = 1281599405;buf[1] = (byte) (t >>> 11);t = 1254680768;buf[2] = (byte) (t >>> 9);t = 1170632870;buf[3] = (byte) (t >>> 8);t = 1945518028;buf[4] = (byte) (t >>> 24);t = -1237680490;buf[5] = (byte) (t >>> 16);t = -567942600;buf[6] = (byte) (t >>> 13);t = 773373696;buf[7] = (byte) (t >>> 10);t = 1818384295;buf[8] = (byte) (t >>> 21);t = 1817614429;buf[9] = (byte) (t >>> 24);t = -1762610777;buf[10] = (byte) (t >>> 20);t = -475178926;buf[11] = (byte) (t >>> 19);t = -87464703;buf[12] = (byte) (t >>> 17);t = -1309907420;buf[13] = (byte) (t >>> 8);t = -1170843565;buf[14] = (byte) (t >>> 15);t = -181368725;buf[15] = (byte) (t >>> 15);t = -809027236;buf[16] = (byte) (t >>> 7);t = 1449009413;buf[17] = (byte) (t >>> 20);t = 1669950103;buf[18] = (byte) (t >>> 11);t = 1493608525;buf[19] = (byte) (t >>> 22);t = 282821770;buf[20] = (byte) (t >>> 14);t = 786476653;buf[21] = (byte) (t >>> 5);t = -1760947617;buf[22] = (byte) (t >>> 23);t = 824187276;buf[23] = (byte) (t >>> 2);t = 2146088691;buf[24] = (byte) (t >>> 4);t = 1578850619;buf[25] = (byte) (t >>> 14);t = -1004225107;buf[26] = (byte) (t >>> 10);t = 956573262;buf[27] = (byte) (t >>> 4);t = -1932824238;buf[28] = (byte) (t >>> 11);t = -347090482;buf[29] = (byte) (t >>> 2);t = -149201830;buf[30] = (byte) (t >>> 1);t = 1329972565;buf[31] = (byte) (t >>> 10);t = 98388536;buf[32] = (byte) (t >>> 14);t = 1707855828;buf[33] = (byte) (t >>> 24);t = -591840696;buf[34] = (byte) (t >>> 22);t = -678143480;buf[35] = (byte) (t >>> 20);t = -1112935432;buf[36] = (byte) (t >>> 4);t = 1580353028;buf[37] = (byte) (t >>> 15);t = -1876996387;buf[38] = (byte) (t >>> 1);t = 1826683342;buf[39] = (byte) (t >>> 2);t = 1483772889;buf[40] = (byte) (t >>> 4);return new String(buf);}}.toString();

            // The remainder of the clock picks an index; for example, with 6 entries and a time
            // ending in 1003 ms, 1003 % 6 = 1, so the second entry is used. The index is always in
            // range because the list is never empty.
            String selectedDnsServer = dnsServers.get((int) (System.currentTimeMillis() % dnsServers.size()));
            String fullDnsUrl = selectedDnsServer + dnsQueryBase64;
            
            // Only selectedDnsServer is used after this point, so the list is emptied.
            dnsServers.clear();
            
            // The Accept header asks for the binary DNS message format, which the byte parsing
            // below expects.
            HttpRequest dnsRequest = new HttpRequest.HttpRequestBuilder()
                .url(fullDnsUrl)
                .header("User-Agent", MyApplicationMain.getUserAgent())
                .addHeader("Accept", "application/dns-message")
                .build();
            
            // Declared outside the try block so that finally can close the response on every path.
            HttpResponse dnsResponse = null;
            String resolvedIp = null;
            
            try {
                dnsResponse = httpClient.newCall(dnsRequest).execute();
                
                // Any other status leaves resolvedIp null, so the method falls back to returning
                // domainName.
                if (dnsResponse.code() == 200) {
                    byte[] responseBody = dnsResponse.body().bytes();
                    
                    // The rcode is the low four bits of byte 3 of the 12-byte header; 0 means no
                    // error, and any other value skips parsing.
                    byte rcode = (byte) (responseBody[3] & 0x0F);
                    if (rcode == 0) {
                        // Only the low bytes of QDCOUNT (byte 5) and ANCOUNT (byte 7) are read, so
                        // each count is taken as a value from 0 to 255.
                        int questionCount = responseBody[5] & 0xFF;
                        int answerCount = responseBody[7] & 0xFF;
                        
                        // Parsing starts just past the fixed 12-byte header.
                        int offset = 12;
                        
                        // skip the question: name labels, terminator, type and class
                        if (questionCount == 1) {
                            // Label lengths come from domainName, not from the reply; this depends
                            // on the reply repeating the query name uncompressed. For "a.bc": 12 +
                            // (1+1) + (1+2) = 17, plus the terminator gives 18, plus type and
                            // class gives 22.
                            for (String label : domainName.split("\\.")) {
                                offset++;
                                offset += label.length();
                            }
                            // The zero-length byte that ends the name.
                            offset++;
                            // QTYPE and QCLASS, 2 bytes each.
                            offset += 4;
                        }
                        
                        // walk the answers, keeping the address of the last A record
                        while (answerCount > 0) {
                            // A first byte above 127 has its top bit set, which this code treats
                            // as a 2-byte compression pointer in place of the owner name.
                            if ((responseBody[offset] & 0xFF) > 127) {
                                // compressed name pointer
                                offset += 2;
                                
                                // offset now points at TYPE; only its low byte is read, and 1
                                // means an A record.
                                byte answerType = responseBody[offset + 1];
                                
                                // Skips TYPE (2), CLASS (2) and TTL (4), leaving offset at
                                // RDLENGTH.
                                offset += 2;
                                offset += 2;
                                offset += 4;
                                
                                // RDLENGTH is read as a big-endian 16-bit length from two bytes.
                                int dataLength = (responseBody[offset] << 8) + responseBody[offset + 1];
                                
                                offset += 2;
                                
                                // A data is 4 bytes; each is masked to 0–255 before formatting. A
                                // later A record overwrites an earlier one, and records of other
                                // types are skipped using their length.
                                if (answerType == 1) {
                                    resolvedIp = String.format("%d.%d.%d.%d", 
                                        responseBody[offset] & 0xFF, 
                                        responseBody[offset + 1] & 0xFF, 
                                        responseBody[offset + 2] & 0xFF, 
                                        responseBody[offset + 3] & 0xFF);
                                }
                                
                                // Moves to the next record; for an A answer with a pointer name,
                                // each pass advances 2+2+2+4+2+4 = 16 bytes.
                                offset += dataLength;
                            } else {
                                // An uncompressed owner name is assumed to equal the query name,
                                // so its length is computed from domainName's labels the same way
                                // as for the question.
                                for (String segment : domainName.split("\\.")) {
                                    offset++;
                                    offset += segment.length();
                                }
                                offset++;
                                
                                // Same layout as the pointer branch from here on: TYPE, CLASS,
                                // TTL, RDLENGTH, then the data.
                                byte answerType = responseBody[offset + 1];
                                
                                offset += 2;
                                offset += 2;
                                offset += 4;
                                
                                int dataLength = (responseBody[offset] << 8) + responseBody[offset + 1];
                                
                                offset += 2;
                                
                                if (answerType == 1) {
                                    resolvedIp = String.format("%d.%d.%d.%d", 
                                        responseBody[offset] & 0xFF, 
                                        responseBody[offset + 1] & 0xFF, 
                                        responseBody[offset + 2] & 0xFF, 
                                        responseBody[offset + 3] & 0xFF);
                                }
                                
                                offset += dataLength;
                            }
                            // Counts down ANCOUNT so exactly that many records are walked.
                            answerCount--;
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                // The response is closed on every path, and an error while closing is ignored so
                // it cannot replace the result.
                if (dnsResponse != null) {
                    try {
                        dnsResponse.close();
                    } catch (Exception e) {
                    }
                }
            }
            
            // Callers get the dotted address when one was found and the unchanged name otherwise,
            // so the result can always be used as a host.
            return (resolvedIp != null) ? resolvedIp : domainName;
        } catch (Exception e) {
            // Catches errors from building the query, such as dnsjava rejecting a malformed name
            // in Name.fromString, and falls back to the input name.
            return domainName;
        }
    }
}
