/*
 * Downloads one image from a URL on a background thread and passes the decoded bitmap to
 * showBitmap on the UI thread. With the ImageView constructor, showBitmap sets the bitmap as that
 * view's background. Subclasses override showBitmap to receive the bitmap themselves.
 */
package velverix.context.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.net.URL;

/*
 An implemenation to download remote image asyncronously.

 */
public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
	ImageView imageView = null;
    Bitmap bitmap = null;

    public ImageLoadTask(ImageView imageView) {
		this.imageView = imageView;
	}

    public ImageLoadTask(Bitmap bitmap) {
        this.bitmap = bitmap;
    }


    /**
     * Only params[0] is read. A bad URL, a network error or an undecodable stream is printed and
     * gives null.
     */
    protected Bitmap downloadBitmap(String... params) {
		String urlString = params[0];
 
		Bitmap bitmap = null;
		try {
			URL url = new URL(urlString);
			bitmap = BitmapFactory.decodeStream(url.openStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
 
		return bitmap;
	}
 
	/**
	 * When a view was given, its background is set. Otherwise the bitmap field is replaced only if
	 * it was already non-null.
	 */
	protected void showBitmap(Bitmap bitmap) {
        if(imageView != null) {
            imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
        } else if(this.bitmap != null) {
            this.bitmap = bitmap;
        }

	}
 
	/**
	 * Runs on the worker thread, so the network read stays off the UI thread.
	 */
	@Override
	protected Bitmap doInBackground(String... params) {
		return downloadBitmap(params);
	}
 
	/**
	 * AsyncTask calls this on the main thread, where views may be changed.
	 */
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		showBitmap(bitmap);
	}

}
