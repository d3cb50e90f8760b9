/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and renders text as a
 * barcode bitmap through ZXing. Both cipher methods ask LibLoader for a token on every call, using
 * the token's bytes as the key and its first 16 characters as the IV. If any step inside their try
 * block throws, they return an empty string. createQrCode asks utf8CharsetHint whether the writer
 * needs a character-set hint.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.Base64;

import com.jaltavan.iptvauth.LibLoader;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Returns the UTF-8 plaintext of a Base64 string in the form encrypt writes. Empty input, and
     * any failure inside the try, both yield "", so an empty result can mean either.
     */
    public static String decrypt( String secret) {
        if( secret.isEmpty() ) {
            return "";
        }
        try {
            // key comes from the native loader; the IV is its first 16 characters
            String token = LibLoader.QA0X9LSvSFIPcL6frLIVdURoEi6wH2AT(MyApplicationMain.getInstance());
            // The token must have at least 16 characters or substring throws, and its full byte
            // length must be a valid AES key size (16, 24 or 32 bytes) or init throws; both end in
            // the catch. Example: a 32-character ASCII token gives a 256-bit key whose first 16
            // characters also serve as the IV.
            String iv = token.substring(0, 16);
            byte[] raw = token.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes("UTF-8")));

            // DEFAULT decoding accepts the single unwrapped line that encrypt produces with
            // NO_WRAP.
            byte[] data = Base64.decode(secret.getBytes(), Base64.DEFAULT);
            return new String(cipher.doFinal(data), "UTF-8");
        }
        catch(Exception ex) {
            return "";
        }
    }

    /**
     * Uses the same key and IV derivation as decrypt and returns one unwrapped Base64 line. A
     * failure anywhere in the try, including a null plaintext, leaves ret at its initial "".
     */
    public static String encrypt( String plaintext ) {

        String ret = "";

        try {

            String token = LibLoader.QA0X9LSvSFIPcL6frLIVdURoEi6wH2AT(MyApplicationMain.getInstance());
            String iv = token.substring(0, 16);
            byte[] raw = token.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));

            // PKCS5 padding always adds 1 to 16 bytes, so a 5-byte plaintext becomes 16 bytes of
            // ciphertext and 24 Base64 characters, and a 16-byte plaintext becomes 32 bytes.
            byte[] data = cipher.doFinal(plaintext.getBytes("UTF-8"));
            ret = Base64.encodeToString(data, Base64.NO_WRAP);
        }
        catch(Exception ex) {}

        return ret;


    }

    /**
     * Returns null for null contents or when the writer rejects the input with
     * IllegalArgumentException. WriterException is left to the caller.
     */
    public static Bitmap createQrCode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        if (contents == null) {
            return null;
        } else {
            Map<EncodeHintType, Object> hints = null;
            // The hint map is built only when some character is above 255; otherwise the writer
            // gets null hints.
            String encoding = utf8CharsetHint(contents);
            if (encoding != null) {
                hints = new EnumMap(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, encoding);
            }

            MultiFormatWriter writer = new MultiFormatWriter();

            BitMatrix result;
            try {
                result = writer.encode(contents, format, width, height, hints);
            } catch (IllegalArgumentException ex) {
                return null;
            }

            // The bitmap takes its size from the matrix, not from the requested width and height,
            // so the pixel array always matches what the writer produced.
            int thewidth = result.getWidth();
            int theheight = result.getHeight();
            int[] pixels = new int[thewidth * theheight];

            for(int y = 0; y < theheight; ++y) {
                int offset = y * thewidth;

                for(int x = 0; x < thewidth; ++x) {
                    // Row-major layout: module (x, y) lands at index y*width+x, so x=3, y=2 in a
                    // 10-wide matrix is index 23. Set modules get -16777216 and unset ones get -1.
                    pixels[offset + x] = result.get(x, y) ? -16777216 : -1;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(thewidth, theheight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, thewidth, 0, 0, thewidth, theheight);
            return bitmap;
        }
    }

    /**
     * Returns "UTF-8" at the first character above 255, outside the ISO-8859-1 range, and null
     * otherwise. For "café" it returns null because é is 233.
     */
    private static String utf8CharsetHint(CharSequence contents) {
        for(int i = 0; i < contents.length(); ++i) {
            if (contents.charAt(i) > 255) {
                return "UTF-8";
            }
        }

        return null;
    }
}
