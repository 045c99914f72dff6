package velverix.context.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Stream helpers, and opening a URL in the browser once until reset.
 */
public class FileUtils {

	private static final Set<String> openedUrls = new HashSet<String>();

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * A URL already opened is not opened again until reset() is called.
	 */
	public static synchronized void openUrl(Context context, String url) {
		if (!openedUrls.add(url)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static synchronized void reset() {
		openedUrls.clear();
	}
}
