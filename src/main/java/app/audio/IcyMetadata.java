/*
 * Reads ICY metadata from an HTTP audio stream. fetchIcyHeaders requests the stream with
 * Icy-MetaData enabled, skips the number of audio bytes named by the icy-metaint header, reads one
 * metadata block and passes its text to parseStreamTitle. readFully and skipBytes loop over
 * partial reads, and hasIcyHeaders tests a header map for icy- entries.
 */
package app.audio;

import android.net.Uri;

import com.seltenex.spectrolizer.MediaHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class IcyMetadata {
    public static Map parseStreamTitle(String streamMeta) {
        Map metadata = new HashMap<>();
        String[] items = streamMeta.split(";");
        // Each ';'-separated item must be a letters-only key and a single-quoted value:
        // StreamTitle='A - B' yields key StreamTitle and value "A - B", while an item whose value
        // holds a quote or was cut at a ';', or trailing padding, does not match and is skipped.
        Pattern r = Pattern.compile("^([a-zA-Z]+)=\\'([^\\']*)\\'$");
        for (String item : items) {
            Matcher m = r.matcher(item);
            if(m.find())
                metadata.put(m.group(1), m.group(2));
        }

        return metadata;
    }

    public static int readFully(InputStream stream, byte[] buffer, int length) throws IOException {
        int num;
        int read = 0;
        int len = length;
        // Returns fewer than length bytes only when the stream ends first; a length of 0 reads
        // nothing and returns 0.
        while (len >= 1 && (num = stream.read(buffer, read, len)) != -1) {
            read += num;
            len -= num;
        }
        return read;
    }

    private static boolean skipBytes(InputStream stream, int count) throws IOException {
        // Example: skipping 16000 bytes reads 8192 and then 7808; false means the stream ended
        // before the count was reached.
        byte[] scratch = new byte[Math.min(count, 8192)];
        int remaining = count;
        while (remaining > 0) {
            int read = readFully(stream, scratch, Math.min(remaining, scratch.length));
            if (read <= 0)
                return false;
            remaining -= read;
        }
        return true;
    }

    // Check if the response map contains any entry starting with "icy-" prefix.
    public static boolean hasIcyHeaders(Map responses) {
        for (Object o : responses.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = (String) entry.getKey();
            // HttpURLConnection lists the status line under a null key, which this check passes
            // over.
            if (key != null && key.startsWith("icy-")) {
                return true;
            }
        }
        return false;
    }

    public static Map fetchIcyHeaders(Uri source) {
        HttpURLConnection con = null;
        Map metaData = null;
        try {
            Uri uncheckedHttpsSource = MediaHelper.upgradeToHttps(source);

            con = (HttpURLConnection)new URL(uncheckedHttpsSource.toString()).openConnection();

            con.setRequestProperty("User-Agent", "Spectrolizer/1.0");
            con.setRequestProperty("Icy-MetaData", "1");
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("Accept", null);
            con.connect();

            Map<String, List<String>> responses = con.getHeaderFields();
            InputStream stream = con.getInputStream();

            try {
                int metaDataInterval = responses.containsKey("icy-metaint") ?
                        Integer.parseInt(responses.get("icy-metaint").get(0)) : 0;
                // A missing icy-metaint header or an interval of 0 returns null; a non-numeric
                // value throws, is caught below, and also returns null.
                if (metaDataInterval > 0) {

                    // Skip the audio up to the first metadata block; the byte after it
                    // gives the metadata length in 16-byte units.
                    if (skipBytes(stream, metaDataInterval)) {

                        int lengthByte = stream.read();
                        // A length byte of 0 means this block carries no metadata, and end of
                        // stream is treated the same; the largest block is 255 × 16 = 4080 bytes.
                        int headerLen = lengthByte == -1 ? 0 : lengthByte * 16;
                        if (headerLen > 0) {
                            byte[] block = new byte[headerLen];
                            // A short read leaves metaData null rather than parsing a partial
                            // block.
                            if (readFully(stream, block, headerLen) == headerLen) {
                                String metaData_Raw = new String(block, 0, headerLen, StandardCharsets.UTF_8);
                                metaData = parseStreamTitle(metaData_Raw);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (stream != null){
                    try{
                        stream.close();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(con != null)
                con.disconnect();
        }
        // Null unless a full metadata block was read; any exception along the way is printed and
        // also yields null.
        return metaData;
    }
}
