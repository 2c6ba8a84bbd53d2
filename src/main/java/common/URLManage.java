/*
 * Fetches a URL with HTTP GET and decodes the whole body with the charset named in the
 * Content-Type header, falling back to UTF-8. An error status gives null, and the connection is
 * always disconnected.
 */
package common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLManage {

	/** HTTP GET; returns the body as text (charset from the reply, else UTF-8), or null on an error status. */
	public static String readURL(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() >= 400)
				return null;
			String charset = "UTF-8";
			String type = conn.getContentType();
			if (type != null && type.toLowerCase().contains("charset="))
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).replace("\"", "").split(";")[0].trim();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
			}
			return out.toString(charset);
		} finally {
			conn.disconnect();
		}
	}
}
