/*
 * Builds the status page address from the stream URI's scheme and authority, fetches the page in
 * doInBackground, and hands the whole page text to TrackInfo.parse.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from the 7.html page at its server's root.
 */
public class HtmlTrackInfoLoader extends TrackInfoLoader<String> {

    public HtmlTrackInfoLoader(ShowTrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            // Only the first URI is used, and its path, query and fragment are dropped, so a
            // stream on port 8000 at /stream gives /7.html on the same host and port.
            Uri stream = Uri.parse(uris[0]);
            URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast answers browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                // The whole body is buffered before decoding, so a multibyte character that is
                // split across two reads stays intact.
                ByteArrayOutputStream html = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    html.write(buffer, 0, count);
                }
                // The page is decoded as UTF-8, whatever charset the server declares.
                return TrackInfo.parse(html.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            // Any network failure, or a URI whose missing scheme or host makes the URL invalid,
            // yields null instead of an exception.
            return null;
        }
    }
}
