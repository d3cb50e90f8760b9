/*
 * Shows a full-screen gallery of images listed in fetched JSON, with tappable link areas read from
 * each image's own PNG text chunks. onStart resets the index and runs fetchList on a worker
 * thread. parseList posts the URL list, start index and version to the main handler, and loadImage
 * draws the current entry with Glide. Once an image is ready, readQrMetadata downloads it again to
 * read its pixel size and the qr_urls and qr_maps texts, which become hotspots that
 * setTouchHandler opens on tap. Buttons, flings and D-pad keys all navigate through step.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.AuthManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorldCupDialog extends Dialog {

    /**
     * Replaced by the constructor with the Portuguese list when the device language is "pt",
     * otherwise the English one; because it is static, the last constructed dialog's choice
     * applies.
     */
    private static String listUrl="http://updates.example:80/ContentAPI/worldcup/list-en.json";
    private ImageView imageView;
    private ProgressBar progressBar;
    private GestureDetector gestureDetector;
    /**
     * Position of the shown image in imageUrls; it is written on the main thread by onStart, step
     * and the list post, and read there by the hotspot check.
     */
    private int index = 0;
    /**
     * Read from "ver" in parseList, defaulting to 0, and passed to Glide as the request signature.
     */
    private int version = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pixel size of the shown PNG, read from its IHDR chunk by readQrMetadata; taps are scaled
     * into this space before the hotspot test, so a wrong size shifts every hotspot.
     */
    private float imageWidth = 1280;  // Default PNG size
    private float imageHeight = 640;
    /**
     * Hotspots of the shown image in its pixel coordinates; loadImage clears them, and parseQrData
     * refills them on the main thread.
     */
    private final List<HotspotArea> areas = new ArrayList<>();
    private List<String> imageUrls=new ArrayList<>();
    private TextView indexText;


    public WorldCupDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        listUrl = Locale.getDefault().getLanguage().equals("pt") ?
                "http://updates.example:80/ContentAPI/worldcup/list-pt.json" :
                "http://updates.example:80/ContentAPI/worldcup/list-en.json";
    }

    /**
     * Downloads the list on a new thread with a 5 s connect timeout and a 10 s read timeout,
     * joining lines without separators before parsing. A non-200 reply reports "Get data error",
     * and any thrown exception reports "Network problem"; both go through showError, which also
     * hides the progress bar.
     */
    private void fetchList() {
        new Thread(() -> {
            try {
                // As rewriteApiUrl maps the legacy API host, a configured server (not the default
                // one) also serves this list; its HTTPS trusts only the app's certificate.
                URL url = new URL(AuthManager.isDefaultServer() ? listUrl : listUrl.replace("http://updates.example:80", AuthManager.primaryServerUrl));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(AuthManager.getJaltavanSslContext().getSocketFactory());
                    ((HttpsURLConnection) conn).setHostnameVerifier(AuthManager.getHostnameVerifier());
                }
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(conn.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    }
                    parseList(sb.toString());
                } else {
                    showError("Get data error");
                }
                } finally {
                    // Runs whether the request succeeded, failed or threw after the connection was
                    // opened.
                    conn.disconnect();
                }
            } catch (Exception e) {
                showError("Network problem");
            }
        }).start();
    }



    /**
     * Posted to the main handler because worker threads call it and it touches views.
     */
    private void showError(String message) {
        handler.post(() -> {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        });
    }

    private void loadImage(int index) {
        // Nothing is shown before the list arrives or when the list is empty.
        if (imageUrls==null||imageUrls.isEmpty()) return;

        progressBar.setVisibility(View.VISIBLE);
        final String url = imageUrls.get(index);
        // Old hotspots and the touch handler are removed before the new load, so taps during
        // loading cannot open the previous image's links; setTouchHandler restores the handler
        // only on success.
        areas.clear();
        imageView.setOnTouchListener(null);

        Glide.with(getContext())
                .asBitmap()
                .load(url)
                // 加版本号防止缓存
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .signature(new ObjectKey(String.valueOf(version))) 
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // Reads metadata from the same URL the bitmap came from, which lets
                        // readQrMetadata match the result against the current index.
                        readQrMetadata(url);
                        setTouchHandler();
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .error(android.R.drawable.ic_dialog_alert)
                .into(imageView);
                // Runs as soon as the request is queued, without waiting for the load.
                updateIndex();
    }

    /**
     * Moves index one step with wraparound: with five images, forward from 4 gives (4+1)%5 = 0 and
     * back from 0 gives (0-1+5)%5 = 4; adding len keeps the value non-negative.
     */
    private void step(boolean dir) {
        if (imageUrls==null||imageUrls.isEmpty()) return;
        int len = imageUrls.size();
        if (dir) {
            index = (index + 1) % len;
        } else {
            index = (index - 1 + len) % len;
        }
        loadImage(index);
    }

    private void openUrl(String url) {
        try {
            // Only values starting with "http" are opened, which covers https; the chooser lets
            // the user pick the handler, and any failure to start it is ignored.
            if (url == null || !url.startsWith("http")) return;
            Intent intent = Intent.createChooser(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)), getContext().getString(R.string.open));
            getContext().startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the fetch thread. "default" and "ver" fall back to 0, while a missing "images" array
     * throws and reports "Data error". A default outside the list starts at 0, so "default": 7
     * with three images shows the first. Fields that views read are assigned only inside handler
     * posts.
     */
    private void parseList(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            int def = json.optInt("default", 0);
            this.version = json.optInt("ver", 0);

            JSONArray arr = json.getJSONArray("images");
            final List<String> urls = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                urls.add(arr.getString(i));
            }
            if (!urls.isEmpty()) {
                final int start = (def < 0 || def >= urls.size()) ? 0 : def;
                handler.post(() -> {
                    imageUrls = urls;
                    index = start;
                    loadImage(index);
                });
            } else {
                // The empty list is stored, so step and the D-pad handling do nothing.
                handler.post(() -> imageUrls = urls);
                showError("No data");
            }
        } catch (Exception e) {
            showError("Data error");
        }
    }

    /**
     * Fetches the image a second time on its own thread, with 3 s and 5 s timeouts, and walks its
     * PNG chunks by hand. It reads width and height from IHDR, then scans for the tEXt keys
     * qr_urls and qr_maps. The scan stops at IEND, at a broken chunk, or once both keys are found.
     * Only when both are present are they handed to the main thread. A stream that does not start
     * like a PNG returns at once, and any exception ends the thread quietly.
     */
    private void readQrMetadata(String imageUrl) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(imageUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(5000);
                InputStream is = conn.getInputStream();

                byte[] sig = new byte[8];
                // Requires all eight signature bytes to arrive and compares the first two with the
                // PNG signature.
                if (is.read(sig) != 8 || sig[0] != (byte)0x89 || sig[1] != 'P') return;

                byte[] lenBuf = new byte[4];
                byte[] typeBuf = new byte[4];

                // The first chunk is expected to be IHDR
                if (is.read(lenBuf) == 4 && is.read(typeBuf) == 4
                        && "IHDR".equals(new String(typeBuf, "ISO-8859-1"))) {
                    byte[] wBuf = new byte[4];
                    byte[] hBuf = new byte[4];
                    is.read(wBuf); is.read(hBuf);
                    // Big-endian 32-bit decode: bytes 00 00 05 00 give 0x500 = 1280.
                    this.imageWidth = ((wBuf[0] & 0xFF) << 24) | ((wBuf[1] & 0xFF) << 16) | ((wBuf[2] & 0xFF) << 8) | (wBuf[3] & 0xFF);
                    this.imageHeight = ((hBuf[0] & 0xFF) << 24) | ((hBuf[1] & 0xFF) << 16) | ((hBuf[2] & 0xFF) << 8) | (hBuf[3] & 0xFF);
                    // IHDR carries 13 data bytes; after width and height 5 remain, and with the
                    // 4-byte CRC that makes 9.
                    is.skip(9); 
                }

                String qrUrls = null;
                String qrMaps = null;
                while (is.read(lenBuf) == 4) {
                    int length = ((lenBuf[0] & 0xFF) << 24) | ((lenBuf[1] & 0xFF) << 16) | ((lenBuf[2] & 0xFF) << 8) | (lenBuf[3] & 0xFF);
                    // A length with the top bit set decodes as negative and ends the scan.
                    if (length < 0) break;
                    if (is.read(typeBuf) != 4) break;
                    String type = new String(typeBuf, "ISO-8859-1");
                    
                    if (type.equals("tEXt")) {
                        byte[] data = readChunkData(is, length);
                        if (data == null) break;
                        
                        // The key runs up to the first zero byte, and the value is everything
                        // after it.
                        int i = 0;
                        while (i < length && data[i] != 0) i++;
                        // No separator found: treat the key as empty
                        if (i >= length) i = 0;
                        String key = new String(data, 0, i, "ISO-8859-1");
                        // Value bytes are decoded as UTF-8, while the key uses ISO-8859-1.
                        String val = new String(data, i + 1, length - i - 1, "UTF-8");

                        if ("qr_urls".equals(key)) qrUrls = val;
                        else if ("qr_maps".equals(key)) qrMaps = val;
                        
                        // Stops as soon as both keys are known, without reading the rest of the
                        // file.
                        if (qrUrls != null && qrMaps != null) break;

                        is.skip(4); // CRC
                    } else if (type.equals("IEND")) {
                        break;
                    } else {
                        // skip may move fewer bytes than asked, so it repeats until the whole
                        // chunk body is passed or makes no progress.
                        long totalSkipped = 0;
                        while (totalSkipped < length) {
                            long skipped = is.skip(length - totalSkipped);
                            if (skipped <= 0) break;
                            totalSkipped += skipped;
                        }
                        is.skip(4); // CRC
                    }
                }
                is.close();
                if (qrUrls != null && qrMaps != null) {
                    final String foundUrls = qrUrls;
                    final String foundMaps = qrMaps;
                    // Hotspots are attached on the UI thread, and only if this image is still shown.
                    handler.post(() -> {
                        if (index < imageUrls.size() && imageUrl.equals(imageUrls.get(index))) {
                            try {
                                parseQrData(foundUrls, foundMaps);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            } catch (Exception ignored) {
            } finally {
                // Disconnects on every path, including the early return for a stream that is not a
                // PNG.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Reads exactly length bytes in reads of up to 8192, returning null if the stream ends first.
     * The starting capacity is capped at 8192, so a large declared length does not allocate up
     * front.
     */
    private static byte[] readChunkData(InputStream is, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buf = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = is.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) return null;
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Pairs the i-th "|"-separated URL with the i-th "|"-separated map entry, dropping extras on
     * the longer side. A map entry must be four space-separated numbers, taken as left, top, right
     * and bottom in image pixels, so "10 20 110 120" covers x 10 to 110 and y 20 to 120; other
     * shapes are skipped. A non-number throws out to the caller, which keeps any areas already
     * added.
     */
    private void parseQrData(String qrUrlsStr, String qrMapsStr) {
        String[] urls = qrUrlsStr.split("\\|");
        String[] maps = qrMapsStr.split("\\|");
        int count = Math.min(urls.length, maps.length);
        for (int i = 0; i < count; i++) {
            String[] parts = maps[i].split(" ");
            if (parts.length == 4) {
                float x = Float.parseFloat(parts[0].trim());
                float y = Float.parseFloat(parts[1].trim());
                float w = Float.parseFloat(parts[2].trim());
                float h = Float.parseFloat(parts[3].trim());
                RectF rect = new RectF(x, y, w, h);
                areas.add(new HotspotArea(rect, urls[i]));
            }
        }
    }

    /**
     * Touches go to the gesture detector first, so a fling changes the image. Every other event
     * except ACTION_UP is consumed so the lift still arrives here. On lift, the point is mapped
     * from view space to image pixels, assuming the picture is scaled to fit and centred, and the
     * first hotspot containing it opens its URL.
     */
    private void setTouchHandler() {
        imageView.setOnTouchListener((v, event) -> {
            if (gestureDetector != null && gestureDetector.onTouchEvent(event)) return true;
            if (event.getAction() != MotionEvent.ACTION_UP) return true;

            float x = event.getX();
            float y = event.getY();
            if (imageView.getDrawable() == null) return false;

            Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
            Rect bmpRect = imageView.getDrawable().getBounds();
            float bmpWidth = bmpRect.width();
            float bmpHeight = bmpRect.height();
        
            // Calculate the actual displayed size of the image (with fitCenter scaling)
            float viewWidth = imageView.getWidth();
            float viewHeight = imageView.getHeight();
            float scaleX = viewWidth / bmpWidth;
            float scaleY = viewHeight / bmpHeight;
            // Example: a 1280 x 640 bitmap in a 1920 x 1080 view gives scaleX 1.5 and scaleY
            // 1.6875, so scale 1.5 and a 1920 x 960 picture.
            float scale = Math.min(scaleX, scaleY);
        
            float displayedWidth = bmpWidth * scale;
            float displayedHeight = bmpHeight * scale;
        
            // Calculate the margins (white space)
            float xOffset = (viewWidth - displayedWidth) / 2f;
            // In the example, xOffset is 0 and yOffset is (1080 - 960) / 2 = 60.
            float yOffset = (viewHeight - displayedHeight) / 2f;
        
            // Check if click is within the actual image area
            if (x >= xOffset && x <= xOffset + displayedWidth &&
                y >= yOffset && y <= yOffset + displayedHeight) {
                // Taps inside the picture are consumed even when no hotspots are loaded.
                if(areas==null||areas.isEmpty()) return true;
                // Map click to relative position 0..1
                float relX = (x - xOffset) / displayedWidth;
                float relY = (y - yOffset) / displayedHeight;
        
                // Scale to the original image's pixel coordinates
                float mapX = relX * imageWidth; 
                // In the example, a tap at (960, 540) gives relative 0.5 and 0.5, which lands on
                // pixel (640, 320) of a 1280 x 640 image.
                float mapY = relY * imageHeight;
        
                for (HotspotArea area : areas) {
                    RectF touchArea = new RectF(area.bounds.left - 0, area.bounds.top - 0, 
                                              area.bounds.right + 0, area.bounds.bottom + 0);
                    
                    if (touchArea.contains(mapX, mapY)) {
                        openUrl(area.url);
                        // Only the first matching area opens, so overlapping areas resolve in list
                        // order.
                        break;
                    }
                }
            }
            return true;
        });
    }

    /**
     * Shows a one-based position, so index 1 of 5 reads "2 / 5".
     */
    private void updateIndex(){
        if (imageUrls==null||imageUrls.isEmpty()) return;
        if(indexText!=null){
            int current=index+1;
            int total=imageUrls.size();
            indexText.setText(current + " / " + total);
        }
    }

    /**
     * Binds the views and navigation controls once; the list itself is loaded in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_wc);

        imageView = findViewById(R.id.dialog_image_view);
        progressBar = findViewById(R.id.dialog_progress_bar);
        indexText=findViewById(R.id.tv_image_index);
        imageView.setFocusable(true);
        imageView.requestFocus();






        findViewById(R.id.tvNext).setOnClickListener(v->{
            step(true);
        });


        findViewById(R.id.tvPrev).setOnClickListener(v->{
            step(false);
        });

        // Own gesture detection
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null) return false;
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();

                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            // Right swipe
                            step(false);
                        } else {
                            // Left swipe
                            step(true);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Until a non-empty list is stored, D-pad keys are not intercepted.
        if (imageUrls==null||imageUrls.isEmpty()) return super.onKeyDown(keyCode, event);
    
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            step(true);
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            step(false);
            return true;
        }
        // 其余交给系统默认
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onStart() {
        super.onStart();
        index = 0;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        fetchList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels any pending Glide load for the view and releases its image when the dialog
        // stops.
        if (imageView != null) Glide.with(getContext()).clear(imageView);
    }

    /**
     * One tappable rectangle in image pixel coordinates, together with the link it opens.
     */
    private class HotspotArea {
        RectF bounds;
        String url;

        HotspotArea(RectF bounds, String url) {
            this.bounds = bounds;
            this.url = url;
        }
    }
}
