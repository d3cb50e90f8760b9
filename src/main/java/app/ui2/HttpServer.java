/*
 * Serves files from a root directory over HTTP on a background thread. startServer stores host,
 * port and root in static fields and picks the index file name. It then constructs the server,
 * which fills the extension-to-type table and binds the listening socket, and starts the accept
 * loop in run. Each accepted socket gets a ClientHandler thread that parses the request line and a
 * few headers, reads a POST body to its declared length, and calls handleRequest under the class
 * lock. handleRequest answers "/" with the index file and other paths with files under the root
 * whose extension has a known type, or with a not-found page. The status code, content type and
 * method sit in fields shared by all requests, and the response writers read them, so
 * handleRequest sets them before writing; stopServer clears running and closes the socket to end
 * the accept loop.
 */
package app.ui2;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class HttpServer extends Thread {

    /**
     * One listening socket for the whole process: each construction replaces it, and stopServer
     * closes whichever one is current.
     */
    private static ServerSocket serverSocket;

    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern
        .compile("([ |\t]*Content-Disposition[ |\t]*:)(.*)", Pattern.CASE_INSENSITIVE);

    /**
     * Inside "[ |\t]" the bar is a literal character, so the class matches a space, a "|" or a
     * tab.
     */
    public static final Pattern CONTENT_TYPE_PATTERN = Pattern
        .compile("([ |\t]*content-type[ |\t]*:)(.*)", Pattern.CASE_INSENSITIVE);

    private static final Pattern CONTENT_PARAM_PATTERN = Pattern
        .compile("[ |\t]*([a-zA-Z]*)[ |\t]*=[ |\t]*['|\"]([^\"^']*)['|\"]");

    /**
     * These header patterns are used with find(), so they match the name anywhere in a line;
     * "X-Host: a" would also match HOST_PATTERN.
     */
    public static final Pattern CONTENT_LENGTH = Pattern.compile("Content-Length:",
        Pattern.CASE_INSENSITIVE);
    public static final Pattern USER_AGENT = Pattern.compile("User-Agent:", Pattern.CASE_INSENSITIVE);
    public static final Pattern HOST_PATTERN = Pattern.compile("Host:", Pattern.CASE_INSENSITIVE);
    public static final Pattern CONNECTION_PATTERN = Pattern.compile("Connection:", Pattern.CASE_INSENSITIVE);

    public static final Pattern ACCEPT_ENCODING = Pattern.compile("Accept-Encoding:",
        Pattern.CASE_INSENSITIVE);

    private static final Pattern MIME_PATTERN = Pattern
        .compile("[ |\t]*([^/^ ^;^,]+/[^ ^;^,]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern CHARSET_PATTERN = Pattern
        .compile("[ |\t]*(charset)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;^,]*)['|\"]?",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern BOUNDARY_PATTERN = Pattern
        .compile("[ |\t]*(boundary)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;^,]*)['|\"]?",
            Pattern.CASE_INSENSITIVE);

    /**
     * Static and overwritten per request; both response writers send it as Content-Type, so it
     * always holds the type chosen for the latest request.
     */
    public static String defaultMimeType = "text/html";

    public static String statusOk = "200";
    public static String statusNotFound = "404";

    public static String rootPath = "/";
    public static String host = "127.0.0.1";

    public static int port = 9000;
    /**
     * Controls the accept loop in run; startServer sets it to true and stopServer sets it to
     * false.
     */
    public static boolean running = true;

    /**
     * findIndexFile replaces this default when the root holds a file whose name before its first
     * dot is "index".
     */
    public static String indexFileName = "index.html";

    /**
     * Filled only by the constructor, so findMimeType returns null for every path until an
     * HttpServer has been constructed.
     */
    static Hashtable<String, String> mimeTypes = new Hashtable<String, String>();

    /**
     * Kept per instance, but one instance serves every ClientHandler, so all requests share it;
     * notFoundPage sets it to 404.
     */
    private String statusCode;

    /**
     * Only assigned in the constructor, so every response carries "Connection: keep-alive".
     */
    private boolean keepAlive;

    private String serverName = "Firefly http server v0.1";
    /**
     * setMethod replaces this only when the request line has three parts, so a malformed line
     * leaves the previous request's method in place.
     */
    private String requestMethod = "GET";

    public HttpServer(String host, int port) throws IOException {
        HashMap<String, String> headers = new HashMap<String, String>();

        statusCode = "200";
        keepAlive = true;

        // Keys are the text after the last dot and are matched case-sensitively, so "a.PNG" finds
        // no entry and is treated as text/plain.
        mimeTypes.put("js", "application/javascript");
        mimeTypes.put("php", "text/html");
        mimeTypes.put("java", "text/html");
        mimeTypes.put("json", "application/json");
        mimeTypes.put("png", "image/png");
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("html", "text/html");
        mimeTypes.put("css", "text/css");
        mimeTypes.put("mp4", "video/mp4");
        mimeTypes.put("mov", "video/quicktime");
        mimeTypes.put("wmv", "video/x-ms-wmv");

        // hls video mime types
        mimeTypes.put("m3u8", "application/vnd.apple.mpegurl");
        mimeTypes.put("ts", "application/octet-stream");
        mimeTypes.put("split0", "application/octet-stream");
        mimeTypes.put("split1", "application/octet-stream");

        InetAddress inetAddress = InetAddress.getByName(host);
        // Backlog of 100 pending connections, bound to the given address only.
        serverSocket = new ServerSocket(port, 100, inetAddress);
        // With this timeout accept throws every 30 seconds when idle, which lets run re-check
        // running even if no client connects.
        serverSocket.setSoTimeout(30000);
        serverSocket.setReuseAddress(true);
    }

    /**
     * Writes the status line with no reason phrase (for example "HTTP/1.1 200 "), the headers and
     * a blank line, all CRLF-terminated, and then the text body; the caller supplies
     * Content-Length as a string.
     */
    private void writeResponse(DataOutputStream out, String contentLength, String extras) {

        SimpleDateFormat format = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The writer wraps the socket stream without closing it, so the connection stays open;
        // with autoflush off, the flush at the end sends everything at once.
        PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)), false);
        pw.append("HTTP/1.1 ").append(statusCode).append(" \r\n");

        if (defaultMimeType != null) {
            writeHeader(pw, "Content-Type", defaultMimeType);
        }

        writeHeader(pw, "Date", format.format(new Date()));
        writeHeader(pw, "Connection", (keepAlive ? "keep-alive" : "close"));
        writeHeader(pw, "Content-Length", contentLength);
        writeHeader(pw, "Server", serverName);

        pw.append("\r\n");
        pw.append(extras);
        pw.flush();
    }

    /**
     * The text/plain fallback matters to handleRequest, which answers not found for that type.
     */
    public static String getMimeType(String path) {
        String mimetype = findMimeType(path);
        if (mimetype != null) {
            return mimetype;
        }
        return "text/plain";
    }

    public static void configure(String hst, int prt, String root) {
        host = hst;
        port = prt;
        rootPath = root;

        findIndexFile();
    }

    /**
     * For example, "index.htm" and "Index.php" both match; when several match, the last one in
     * listFiles order wins. On any exception, such as a failed listing, the previous name is kept.
     */
    public static void findIndexFile() {
        try {
            File root = new File(rootPath);

            if (root.isDirectory()) {
                for (File file : root.listFiles()) {
                    String name = file.getName().split("\\.")[0];
                    if (name.equalsIgnoreCase("index")) {
                        indexFileName = file.getName();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Trace for "a=1&b&c=": a maps to "1"; b has no "=" and keeps its raw, undecoded text as the
     * key with a null value; c maps to null because nothing follows the "=". A repeated key keeps
     * its last value, and a null query throws and returns null.
     */
    public static HashMap<String, String> parseQuery(String query) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            String[] parts = query.split("&");

            for (String param : parts) {
                String key = param;
                String value = null;
                int i = param.indexOf("=");
                if (i > 0) {
                    key = URLDecoder.decode(param.substring(0, i), "UTF-8");
                }

                // The empty-string placeholder is always overwritten at the put below, so the
                // stored value ends up as the decoded value or null.
                if (!params.containsKey(key)) {
                    params.put(key, "");
                }

                if (i > 0 && param.length() > (i + 1)) {
                    value = URLDecoder.decode(param.substring(i + 1), "UTF-8");
                }

                params.put(key, value);
            }

            return params;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * If construction fails, for example because the port is in use, the exception is swallowed
     * and no server thread starts.
     */
    public static void startServer(String host, int port, String rootPath) {

        try {

            HttpServer.running = true;
            HttpServer.configure(host, port, rootPath);

            new HttpServer(HttpServer.host, HttpServer.port).start();

        } catch (Exception e) {
        }

    }

    /**
     * Closing the socket makes a blocked accept throw, so run sees running as false and exits;
     * client threads already running are not stopped.
     */
    public static void stopServer() {

        if (running) {
            try {
                HttpServer.running = false;
                serverSocket.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * For "movies/a.mp4" the extension is "mp4", which maps to "video/mp4"; a path with no dot
     * yields null.
     */
    public static String findMimeType(String path) {
        int q = path.lastIndexOf(".");

        if (q == -1) {
            return null;
        }

        String ext = path.substring(q + 1);
        String type = mimeTypes.get(ext);
        return type != null ? type : null;
    }

    public URL toUrl(String url) {
        URL obj = null;
        try {
            obj = new URL(url);
            return obj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Besides returning the page, this sets the shared status to 404 and the type to text/html, so
     * whatever response is written next carries them.
     */
    public String notFoundPage() {
        statusCode = statusNotFound;
        defaultMimeType = "text/html";
        return "<!DOCTYPE html><html><head><title>Page not found | Firefly web server</title></head><body><h3>Requested page not found</h3></body></html>";
    }

    protected void writeHeader(PrintWriter pw, String header, String value) {
        pw.append(header).append(": ").append(value).append("\r\n");
    }

    public void handleRequest(DataOutputStream out, String path, String data) {

        switch (path) {

            case "/":

                // defaultMimeType and statusCode are static or shared fields written per request;
                // ClientHandler calls this under the class lock, so concurrent requests do not
                // overwrite each other's values before the headers are written.
                defaultMimeType = "text/html";
                statusCode = statusOk;

                // statusOk is set first, but if the index file is missing, readTextFile calls
                // notFoundPage, so the response goes out as 404 with an empty body.
                String content = readTextFile(rootPath+"/" + indexFileName);
                // Content-Length here is the byte count of the text in the default charset that
                // writeResponse encodes with.
                writeResponse(out, content.getBytes().length + "", content);

                break;

            default:

                // The fixed scheme and host only let URL split the target; "/movies/a.mp4?x=1"
                // gives path "/movies/a.mp4" and query "x=1".
                String url = "http://127.0.0.1" + path;
                URL uk = toUrl(url);

                // For "/a.png" this yields ["", "a.png"], which has length 2, so end is "a.png".
                String[] structure = uk.getPath().split("/");
                String filepath = uk.getPath();

                // A target like "/?q" split by "/" gives an empty array, and such requests are
                // answered with the not-found page.
                if (structure.length <= 1) {
                    writeNotFound(out);
                    return;
                }
                String end = structure[structure.length - 1];

                // With no query string, parseQuery returns null; for POST, a map is created so the
                // body can be stored under "_POST".
                HashMap<String, String> params = parseQuery(uk.getQuery());

                if (this.requestMethod.equals("POST")) {
                    if (params == null) {
                        params = new HashMap<String, String>();
                    }
                    params.put("_POST", data);
                }

                defaultMimeType = getMimeType(end);

                // Extensions missing from mimeTypes resolve to "text/plain", and the request is
                // then answered with the not-found page.
                if (defaultMimeType.equals("text/plain")) {
                    writeNotFound(out);
                    return;
                }

                if (!isUnderRoot(rootPath + "" + filepath)) {
                    // The not-found page is written to the socket on this path.
                    writeNotFound(out);
                    break;
                }


                // Only these four types go out as raw bytes; the other known types, including mov,
                // wmv, m3u8 and js, are read as text in the default charset.
                if (defaultMimeType.equals("image/jpeg") || defaultMimeType.equals("image/png") ||
                        defaultMimeType.equals("video/mp4") || defaultMimeType.equals("application/octet-stream")) {

                    byte[] binaryContent = readBinaryFile(rootPath+""+filepath,
                        defaultMimeType);

                    if (binaryContent != null) {
                        statusCode = statusOk;
                        writeBinaryResponse(out, binaryContent.length + "", binaryContent);
                    } else {
                        writeNotFound(out);
                    }

                } else {

                    // An empty file also reads as "", so it is answered with the not-found page as
                    // well.
                    String contentText = readTextFile(rootPath+""+filepath);

                    if (contentText.equals("")) {
                        writeNotFound(out);
                    } else {
                        statusCode = statusOk;
                        writeResponse(out, contentText.getBytes().length + "", contentText);
                    }
                }

                break;
        }
    }

    /**
     * Both paths are made absolute and normalized before comparing; with root "/srv",
     * "/srv/../etc/a.css" becomes "/etc/a.css" and fails. startsWith compares whole name elements,
     * so "/srvx/a" is not treated as under "/srv".
     */
    private static boolean isUnderRoot(String filepath) {
        try {
            Path base = new File(rootPath + "/").toPath().toAbsolutePath().normalize();
            Path target = new File(filepath).toPath().toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Content-Length counts the page's bytes in the default charset, the same encoding
     * writeResponse writes with.
     */
    private void writeNotFound(DataOutputStream out) {
        String page = notFoundPage();
        writeResponse(out, page.getBytes().length + "", page);
    }

    /**
     * Uses bytes already in buffer from the header read and pulls the rest of the body from the
     * stream; readFully throws EOFException if the stream ends before length bytes arrive.
     */
    private byte[] readBody(DataInputStream in, byte[] buffer, int read, int length)
        throws IOException {
        int start = read;
        // Searching for "\n\n" or "\n\r\n" finds the end of the header block whether lines end in
        // LF or CRLF; if neither is found, start stays at read and the whole body comes from the
        // stream.
        for (int i = 0; i + 1 < read; i++) {
            if (buffer[i] == '\n' && buffer[i + 1] == '\n') {
                start = i + 2;
                break;
            }
            if (buffer[i] == '\n' && i + 2 < read && buffer[i + 1] == '\r' && buffer[i + 2] == '\n') {
                start = i + 3;
                break;
            }
        }
        byte[] body = new byte[length];
        // Example: read 120, header end at 100, length 50: 20 bytes are copied and the other 30
        // are read from the stream. Any buffered bytes past length are ignored.
        int have = Math.min(read - start, length);
        System.arraycopy(buffer, start, body, 0, have);
        in.readFully(body, have, length - have);
        return body;
    }

    /**
     * Reads in 1024-byte chunks and decodes with the platform default charset; a missing file or
     * any error returns "" and sets the shared status to 404.
     */
    public String readTextFile(String filepath) {

        try {

            File file = new File(filepath);

            if (!file.exists()) {
                notFoundPage();
                return "";
            }

            FileInputStream inputStream = new FileInputStream(filepath);
            int nRead;
            byte[] data = new byte[1024];
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            String text = buffer.toString();
            buffer.close();
            inputStream.close();

            return text;
        } catch (Exception e) {
            notFoundPage();
        }
        return "";
    }

    /**
     * Returns null for a missing file, a type outside the listed image, video and octet-stream
     * types, or any error.
     */
    public byte[] readBinaryFile(String filepath, String defaultMimeType) {

        try {

            File file = new File(filepath);
            if (!file.exists()) {
                return null;
            }


            if (defaultMimeType.equalsIgnoreCase("image/png") || defaultMimeType
                .equalsIgnoreCase("image/jpeg") || defaultMimeType
                .equalsIgnoreCase("image/gif") || defaultMimeType
                .equalsIgnoreCase("image/jpg") || defaultMimeType
                .equalsIgnoreCase("video/mp4") || defaultMimeType
                .equals("application/octet-stream")) {
                FileInputStream inputStream = new FileInputStream(filepath);

                // The array is sized once from available() when the file is opened, and the loop
                // below stops once it is full, so no more than that count is returned.
                byte[] bytes = new byte[inputStream.available()];

                // fill the buffer until it is full or the stream ends
                int offset = 0;
                int count;
                while (offset < bytes.length
                        && (count = inputStream.read(bytes, offset, bytes.length - offset)) != -1) {
                    offset += count;
                }

                inputStream.close();

                return bytes;
            }

        } catch (Exception e) {

        }

        return null;
    }


    /**
     * The headers go through a buffered writer, but the body is written straight to out, so the
     * writer must be flushed first or the body would reach the socket ahead of the headers; any
     * error is swallowed.
     */
    private void writeBinaryResponse(DataOutputStream out, String contentLength,
                                     byte[] binaryContent) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)), false);
            pw.append("HTTP/1.1 ").append(statusCode).append(" \r\n");

            if (defaultMimeType != null) {
                writeHeader(pw, "Content-Type", defaultMimeType);
            }

            writeHeader(pw, "Date", format.format(new Date()));
            writeHeader(pw, "Connection", (keepAlive ? "keep-alive" : "close"));
            writeHeader(pw, "Content-Length", contentLength);
            writeHeader(pw, "Server", serverName);

            pw.append("\r\n");

            pw.flush();
            out.write(binaryContent);
            out.flush();
        } catch (Exception e) {

        }
    }


    /**
     * The version is discarded; responses always state HTTP/1.1.
     */
    public void setProtocol(String httpVersion) {
    }

    public void setMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    @Override
    public void run() {
        // Each accepted connection is handed to its own handler thread, so the loop returns to
        // accept at once.
        while (running) {
            // Waits for socket to be accepted
            try {
                Socket socket = serverSocket.accept();

                ClientHandler socketConnection = new ClientHandler(socket);
                socketConnection.start();

            } catch (Exception e) {
                // accept times out or fails once the server socket is closed
            }
        }
    }

    /**
     * An inner class, so every handler shares the outer instance's status, method and keep-alive
     * fields.
     */
    public class ClientHandler extends Thread {
        protected Socket socket;

        public ClientHandler(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            DataOutputStream sOutput = null; // to write on the socket
            DataInputStream sInput = null; // to read from the socket
            try {
                sOutput = null;
                sInput = null;

                if (socket.isConnected()) {
                    sInput = new DataInputStream(socket.getInputStream());
                    sOutput = new DataOutputStream(socket.getOutputStream());
                }

                // Headers are parsed only from what a single read returns, which is at most 1500
                // bytes.
                byte[] buffer = new byte[1500];
                int read;
                String payload, line;
                // The connection is kept open and each read is treated as a new request (a POST
                // body is read on until its declared length) until the client closes it.
                while (true) {

                    if ((read = sInput.read(buffer)) != -1) {

                        // Only the bytes filled by this read are decoded, and trim() strips the
                        // surrounding whitespace.
                        payload = (new String(buffer, 0, read)).trim();
                        // Splits on LF or CRLF; h[0] is the request line, such as "GET /a.png
                        // HTTP/1.1".
                        String[] h = payload.split("\\r?\\n");

                        // Request handling uses the server's shared status, type and method
                        // fields, so one request is processed at a time.
                        synchronized (HttpServer.class) {
                            String[] request = h[0].split(" ");

                            // The line counts as a request line only with exactly three
                            // space-separated parts; the method and version are taken from it.
                            if (request.length == 3) {
                                setMethod(request[0]);
                                setProtocol(request[2]);
                            }

                            String content = "";
                            String userAgent = "";
                            String mimetype = "";
                            String encoding = "";
                            String connection = "";
                            String host = "";

                            // Defaults to "0", so the body read below is skipped when no
                            // Content-Length header is present.
                            String contentLength = "0";
                            // Every line from this read is tested, including the request line and
                            // any body text, and the first pattern in this order that matches wins
                            // for that line.
                            for (int i = 0; i < h.length; i++) {
                                line = h[i].trim();

                                if (CONTENT_LENGTH.matcher(line).find()) {
                                    // Takes the text after the first colon; a line with nothing
                                    // after the colon leaves a[1] out of range, and the exception
                                    // ends the connection through the outer catch.
                                    String[] a = line.split(":");
                                    contentLength = a[1].trim();

                                } else if (CONTENT_TYPE_PATTERN.matcher(line).find()) {
                                    String[] a = line.split(":");
                                    mimetype = a[1].trim();

                                } else if (CONNECTION_PATTERN.matcher(line).find()) {
                                    String[] a = line.split(":");
                                    connection = a[1].trim();

                                } else if (HOST_PATTERN.matcher(line).find()) {
                                    // Splitting on ":" cuts off a port, so "Host: localhost:9000"
                                    // stores "localhost".
                                    String[] a = line.split(":");
                                    host = a[1].trim();

                                } else if (USER_AGENT.matcher(line).find()) {
                                    String[] a = line.split(":");
                                    for (String s : a) {
                                        if (!s.equalsIgnoreCase("User-Agent:")) {
                                            userAgent+= s.trim();
                                        }

                                    }
                                } else if (ACCEPT_ENCODING.matcher(line).find()) {
                                    String[] a = line.split(":");
                                    encoding = a[1].trim();
                                }

                            }

                            if (!requestMethod.equals("")) {
                                if (requestMethod.equalsIgnoreCase("POST")) {

                                    if (!contentLength.equals("0")) {

                                        // The body starts after the first blank line of this read;
                                        // any part not yet received is read from the stream until
                                        // the declared byte length is complete.
                                        if (contentLength.length()>0) {
                                            // Integer.valueOf throws on a non-numeric length, which
                                            // ends this connection through the outer catch.
                                            content = new String(readBody(sInput, buffer, read,
                                                Integer.valueOf(contentLength)));
                                        }
                                    }
                                }

                                // request[1] is the target from the request line; a line with a
                                // single token throws here and ends the connection through the
                                // outer catch.
                                String pathReq = request[1];

                                if (pathReq != null) {
                                    handleRequest(sOutput, pathReq, content);
                                }
                            }
                        }


                    } else {
                        // read returns -1 once the client has closed its side, which ends the loop
                        // so the finally block closes the streams and the socket.
                        break;
                    }
                }

            } catch (Exception e) {
            } finally {
                // close all connected streams
                if (sInput != null) {
                    try {
                        sInput.close();
                    } catch (Exception e) {
                    }

                }
                if (sOutput != null) {
                    try {
                        sOutput.close();
                    } catch (Exception e) {
                    }

                }
                try {
                    if (socket != null) {
                        socket.close();
                    }

                } catch (Exception e) {
                }
            }
        }
    }
}
