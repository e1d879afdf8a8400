/*
 * Fetches the current track title for a stream URL, all inside the constructor, which does
 * blocking network I/O. It first downloads URL+".vclt" and reads its TITLE line. If that yields
 * nothing, it connects to the stream with Icy-MetaData set, reads the first metadata block after
 * icy-metaint audio bytes, and parses its key='value' entries. StreamTitle becomes the title and,
 * when it contains a hyphen, is split into artist and shorttitle. Failures are swallowed, so
 * getTitle falls back to the playing status label.
 */
package com.tordero;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParsingHeaderData {

    private static final String CHAR_ENCODING = "UTF-8";

    /**
     * getTitle returns this when no title was found, so the status view shows the playing label
     * instead of an empty title.
     */
    private static final String DEFAULT_TITLE = PlayerStatus.STATUS_PLAYING.toString();

    private static final String ICY_METADATA_NAME = "Icy-MetaData";
    private static final String ICY_METADATA_VALUE = "1";
    private static final String ICY_METAINT_NAME = "icy-metaint";
    private static final int ICY_METADATA_ALIGN = 16;

    /**
     * A length byte is at most 255, so 255 blocks of 16 bytes is the longest possible block; this
     * serves as the limit until the length byte is read.
     */
    private static final int ICY_MAX_METADATA_LENGTH = 255 * ICY_METADATA_ALIGN; // 4080;
    private static final String ICY_META_TITLE = "StreamTitle";
    private static final String ICY_SPLIT_CHAR = ";";
    private static final String ICY_SEP = "-";
    /**
     * Matches one ICY entry such as StreamTitle='Artist - Song', giving key StreamTitle and value
     * Artist - Song; a value that contains an apostrophe does not match.
     */
    private static final String ICY_METADATA_PATTERN = "^([a-zA-Z]+)=\\'([^\\']*)\\'$";

    private static final String VCLT_EXT = ".vclt";
    private static final String VCLT_TITLE = "TITLE";
    private static final String VCLT_SPLIT_CHAR = "\n";
    /**
     * Matches one line such as TITLE=Song, which needs an upper-case key and a non-empty value.
     */
    private static final String VCLT_METADATA_PATTERN = "^([A-Z]+)=(.+)$";

    private TrackData trackData = new TrackData();
    private Map<String, String> metadata = null;

    public ParsingHeaderData(String streamURL) {
        // After reInit the title is empty, so the .vclt attempt below runs on every construction.
        trackData.reInit();
        String text = "";

        if (TextUtils.isEmpty(trackData.title)) {
            try {
                // A non-200 reply yields an empty string, which parses to an empty map; get then
                // returns null and the ICY attempt follows.
                text = downloadURL(streamURL + VCLT_EXT);
                setMetadata(text, VCLT_SPLIT_CHAR, VCLT_METADATA_PATTERN);
                trackData.title = this.metadata.get(VCLT_TITLE);
            } catch (IOException e) {
            }
        }

        if (TextUtils.isEmpty(trackData.title)) {
            try {
                // executeToFetchIcyData leaves metadata null when the server sends no usable
                // icy-metaint header.
                executeToFetchIcyData(new URL(streamURL));
                if (this.metadata != null) {
                    if (this.metadata.containsKey(ICY_META_TITLE)) {
                        trackData.title = this.metadata.get(ICY_META_TITLE).trim();
                        text = trackData.title;
                    }
                    if (!TextUtils.isEmpty(text) && text.contains(ICY_SEP)) {
                        // For "Artist - Song", artist becomes "Artist" and shorttitle becomes
                        // "Song", split at the first hyphen.
                        trackData.artist = text.substring(0, text.indexOf(ICY_SEP)).trim();
                    }
                    if (!TextUtils.isEmpty(text) && text.contains(ICY_SEP)) {
                        trackData.shorttitle = text.substring(text.indexOf(ICY_SEP) + 1).trim();
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    public String getTitle() {
        return trackData.getTitle();
    }

    private void executeToFetchIcyData(URL mURL) throws IOException {
        int metadataOffset = 0;
        final URLConnection urlConnection;
        InputStream inputStream = null;
        // Resetting here means a stream without icy-metaint leaves null instead of the map left by
        // the .vclt parse.
        metadata = null;

        try {
            urlConnection = mURL.openConnection();
            // Asks an ICY server to put metadata blocks into the audio; the server then sends
            // icy-metaint, the number of audio bytes between blocks.
            urlConnection.setRequestProperty(ICY_METADATA_NAME, ICY_METADATA_VALUE);
            urlConnection.connect();

            Map<String, List<String>> headers = urlConnection.getHeaderFields();
            inputStream = urlConnection.getInputStream();
            if (headers.containsKey(ICY_METAINT_NAME)) {
                List<String> metaintValues = headers.get(ICY_METAINT_NAME);
                if (metaintValues != null && metaintValues.size() > 0) {
                    // A non-numeric value throws here, and the catch below swallows it, leaving
                    // metadata null.
                    metadataOffset = Integer.parseInt(metaintValues.get(0));
                }
            }
            if (metadataOffset > 0) {
                int count = 0;
                int metaDataLength = ICY_MAX_METADATA_LENGTH;
                int nextByte;
                boolean inmetaData = false;
                final ByteArrayOutputStream metaBuffer = new ByteArrayOutputStream();
                while ((nextByte = inputStream.read()) != -1) {
                    count++;
                    if (count == metadataOffset + 1) {
                        //L'octet suivant est un code qui multiplie par 16 la longueur des metadata
                        metaDataLength = nextByte * ICY_METADATA_ALIGN;
                    }
                    // With icy-metaint 16000 and a length byte of 2, bytes 16002 to 16033 are
                    // collected and reading stops after byte 16033. Zero padding bytes are skipped.
                    inmetaData = (count > metadataOffset + 1) && (count <= (metadataOffset + 1 + metaDataLength));
                    if (inmetaData && nextByte != 0) {
                        metaBuffer.write(nextByte);
                    }
                    // With a length byte of 0 the block is empty: reading stops at the length byte
                    // itself and the parse gives an empty map.
                    if (count > metadataOffset + metaDataLength) {
                        break;
                    }
                }
                String metaDataString = metaBuffer.toString(CHAR_ENCODING);
                setMetadata(metaDataString, ICY_SPLIT_CHAR, ICY_METADATA_PATTERN);
                inputStream.close();
            }
        } catch (Exception ex) {
        } finally {
            // Exceptions inside the try are swallowed, so only this close can throw out of the
            // method.
            if (inputStream != null)
                inputStream.close();
        }
    }

    private void setMetadata(String toParse, String splitChar, String patternToApply) {
        // Each call replaces the map; a key repeated in the input keeps its last value, and
        // entries that don't match the pattern are dropped.
        this.metadata = new HashMap<>();
        String[] params = toParse.split(splitChar);
        Pattern p = Pattern.compile(patternToApply);
        for (String param : params) {
            Matcher m = p.matcher(param);
            if (m.find())
                this.metadata.put(m.group(1), m.group(2));
        }
    }

    /**
     * On a 200 reply the whole body is read as UTF-8 text; any other code returns an empty string.
     */
    private String downloadURL(String strUrl) throws IOException {
        InputStream is = null;
        String result = "";
        URL url = new URL(strUrl);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            if (c.getResponseCode() == 200) {
                is = c.getInputStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = is.read(buffer)) != -1)
                    os.write(buffer, 0, bytesRead);
                result = os.toString("UTF-8");
                if (is != null) {
                    is.close();
                    os.close();
                }
            }
        } finally {
            c.disconnect();
        }
        return result;
    }

    private static class TrackData {
        private String artist = "";
        private String shorttitle = "";
        private String title = "";

        TrackData() {
            reInit();
        }

        private void reInit() {
            artist = "";
            shorttitle = "";
            title = "";
        }

        public String getTitle() {
            if (TextUtils.isEmpty(title)) {
                return DEFAULT_TITLE;
            }
            return title;
        }
    }
}
