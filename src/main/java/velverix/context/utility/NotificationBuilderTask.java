/*
 * Builds and posts one custom system notification from a JSON payload on a background thread.
 * Payload keys are read with fallbacks into local strings, and image URLs are downloaded
 * synchronously into bitmaps. Two RemoteViews layouts, collapsed and expanded, are then filled and
 * coloured by platform version. Taps and dismissals broadcast to DataBackupReceiver with the rule
 * id. NotificationHelper.notificationId is the notification id and PendingIntent request code, and
 * is incremented after each post, so successive notifications get their own ids.
 */
package velverix.context.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONObject;

import velverix.context.counthandler.DataBackupReceiver;

/**
 * Each instance carries the inputs for one build and is started once with execute().
 */
class NotificationBuilderTask extends AsyncTask<Void, Void, Void> {


    /**
     * A non-empty title overrides the payload's header text.
     */
    private String title = "";
    /**
     * JSON text that supplies every other field of the notification.
     */
    private String payload = "";
    /**
     * Passed back in both broadcast intents, so the receiver knows which rule produced the
     * notification.
     */
    private String ruleId = "";
    /**
     * Supplies the context that NotificationHelper stored before starting this task.
     */
    final NotificationHelper owner;

    public NotificationBuilderTask(NotificationHelper owner, String title, String text, String ruleid) {
        this.owner = owner;
        this.title = title;
        payload = text;
        ruleId = ruleid;
    }


    /**
     * Called from doInBackground, so the image downloads below run off the main thread.
     */
    protected Void buildInBackground(final Void... params) {
        buildNotification(owner.context);
        return null;
    }

    /**
     * Defaults are empty strings. If the payload is not valid JSON, every field stays empty and
     * the view-type checks below hide the text, header image and expanded view.
     */
    private void buildNotification(Context context) {

        NotificationManager mgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String notificationView = "";
        String notificationTitle = "";
        String notificationDescription = "";
        String notificationImage = "";

        String notificationExpandedView = "";
        String notificationExpandedViewText = "";
        String notificationExpandedViewImage = "";
        String redirect = "";
        String exturl = "";

        Intent resultIntent = new Intent(context,
                DataBackupReceiver.class);
        resultIntent.setAction("com.velverix.NotificationEvent");

        // "For" tells the receiver whether the broadcast came from a tap or a dismissal; the
        // delete intent below sends "DeleteHandle".
        resultIntent.putExtra("For", "ClickHandle");
        try {
            // Any failure to parse jumps to the outer catch. In that case RedirectFor and the
            // other payload extras are never set.
            JSONObject json = new JSONObject(this.payload);
            try {
                // A missing "simpleview" becomes "default", which shows both the text and the
                // header image.
                notificationView = json.getString("simpleview");
            } catch (Exception exception) {
                notificationView = "default";
            }


            try {
                // The long key is tried first, then the short key. If both are missing the text
                // stays "".
                notificationTitle = json.getString("header");
            } catch (Exception exception) {
                try {
                    notificationTitle = json.getString("nh");
                } catch (Exception ignored) {
                }
            }


            try {
                notificationDescription = json.getString("desc");
            } catch (Exception exception) {
                try {
                    notificationDescription = json.getString("nd");
                } catch (Exception ignored) {
                }
            }

            try {
                // Only a value from the short key "ni" gets the base-URL prefix. A value from
                // "img" is used exactly as given.
                notificationImage = json.getString("img");
            } catch (Exception exception) {
                try {
                    notificationImage = json.getString("ni");

                    if (notificationImage != null && notificationImage.length() > 0 && !notificationImage.startsWith("http")) {
                        // Dropping the base URL's last character lets a relative path that begins
                        // with its own separator join without doubling it. Values already starting
                        // with "http" are left as they are.
                        int len = "https://a.cdn.example/".length();
                        notificationImage = "https://a.cdn.example/".substring(0, len - 1) + notificationImage;
                    }
                } catch (Exception ignored) {
                }
            }

            try {
                // A missing "expandview" becomes "textimage", which shows both the expanded image
                // and the expanded text.
                notificationExpandedView = json.getString("expandview");
            } catch (Exception exception) {
                notificationExpandedView = "textimage";
            }

            try {
                notificationExpandedViewText = json.getString("expandtext");
            } catch (Exception exception) {
                try {
                    notificationExpandedViewText = json.getString("end");
                } catch (Exception ignored) {
                }
            }

            try {
                notificationExpandedViewImage = json.getString("expandimg");
            } catch (Exception exception) {
                try {
                    notificationExpandedViewImage = json.getString("eni");
                    // Same prefix rule as the header image: only the short key "eni" gets the base
                    // URL.
                    if (notificationExpandedViewImage != null && notificationExpandedViewImage.length() > 0 && !notificationExpandedViewImage.startsWith("http")) {
                        int len = "https://a.cdn.example/".length();
                        notificationExpandedViewImage = "https://a.cdn.example/".substring(0, len - 1) + notificationExpandedViewImage;
                    }
                } catch (Exception ignored) {
                }
            }

            try {
                // RedirectFor is set whenever parsing succeeds, either to the payload value or to
                // "default".
                redirect = json.getString("redirect");
                resultIntent.putExtra("RedirectFor", redirect);
            } catch (Exception exception) {
                redirect = "default";
                resultIntent.putExtra("RedirectFor", redirect);
            }

            try {
                // The "eurl" fallback is not wrapped in its own try. If both keys are missing, the
                // outer catch is reached and exturl stays "". A non-empty "eurl" also switches
                // RedirectFor to "exturl".
                exturl = json.getString("exturl");
            } catch (Exception exception) {
                exturl = json.getString("eurl");
                if (exturl != null && exturl.length() > 0) {
                    redirect = "exturl";
                    resultIntent.putExtra("RedirectFor", redirect);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A title that the caller gives takes the place of the payload's.
        if (title != null && title.length() > 0) {
            notificationTitle = title;
        }

        // These extras are set even when parsing failed, in which case exturl is "".
        resultIntent.putExtra("ExtUrl", exturl);
        resultIntent.putExtra("RuleId", ruleId);

        // Extras are not part of PendingIntent matching, and flag 0 returns an existing match
        // unchanged. The per-notification request code keeps each notification's click extras
        // separate.
        PendingIntent clickIntent = PendingIntent.getBroadcast(context,
                NotificationHelper.notificationId,
                resultIntent, 0);

        Intent delIntent = new Intent(context,
                DataBackupReceiver.class);
        delIntent.setAction("com.velverix.NotificationEvent");
        delIntent.putExtra("For", "DeleteHandle");
        delIntent.putExtra("RuleId", ruleId);

        // Negating the id keeps this request code apart from the click intent's, because both
        // intents share the same action and component. For example, id 10342 gives 10342 for a
        // click and -10342 for a dismissal.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, -NotificationHelper.notificationId, delIntent, 0);


        Bitmap bitmap = null;
        // The download runs synchronously on this worker thread. Any failure leaves bitmap null,
        // which hides the header image further down.
        if (notificationImage != null && !notificationImage.isEmpty()) {

            try {
                URL imageurl = new URL(notificationImage);
                URLConnection urlConn = imageurl.openConnection();
                InputStream mIn = (InputStream) urlConn.getContent();
                bitmap = BitmapFactory.decodeStream(mIn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Layouts are looked up by name at run time rather than through R constants.
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                NotificationHelper.getResourceId(context, "layout", "sdkcollapsedview"));

        RemoteViews expandView = new RemoteViews(context.getPackageName(),
                NotificationHelper.getResourceId(context, "layout", "sdkexpandedview"));

        // On Lollipop and later the notification has a white background with black text. Older
        // versions get a transparent background with white text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contentView.setInt(NotificationHelper.getResourceId(context, "id", "rootlayout"), "setBackgroundColor", Color.WHITE);
            contentView.setInt(NotificationHelper.getResourceId(context, "id", "headerTitle"), "setTextColor", Color.BLACK);
            contentView.setInt(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), "setTextColor", Color.BLACK);

            expandView.setInt(NotificationHelper.getResourceId(context, "id", "rootlayout"), "setBackgroundColor", Color.WHITE);
            expandView.setInt(NotificationHelper.getResourceId(context, "id", "headerTitle"), "setTextColor", Color.BLACK);
            expandView.setInt(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), "setTextColor", Color.BLACK);
            expandView.setInt(NotificationHelper.getResourceId(context, "id", "bottomSubTitle"), "setTextColor", Color.BLACK);
        } else {
            contentView.setInt(NotificationHelper.getResourceId(context, "id", "rootlayout"), "setBackgroundColor", Color.TRANSPARENT);
            contentView.setInt(NotificationHelper.getResourceId(context, "id", "headerTitle"), "setTextColor", Color.WHITE);
            contentView.setInt(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), "setTextColor", Color.WHITE);

            expandView.setInt(NotificationHelper.getResourceId(context, "id", "rootlayout"), "setBackgroundColor", Color.TRANSPARENT);
            expandView.setInt(NotificationHelper.getResourceId(context, "id", "headerTitle"), "setTextColor", Color.WHITE);
            expandView.setInt(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), "setTextColor", Color.WHITE);
            expandView.setInt(NotificationHelper.getResourceId(context, "id", "bottomSubTitle"), "setTextColor", Color.WHITE);
        }

        //Title and Description setup
        if (notificationView.equalsIgnoreCase("default") || notificationView.equalsIgnoreCase("line")) {
            contentView.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerTitle"), notificationTitle);
            contentView.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), notificationDescription);

            expandView.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerTitle"), notificationTitle);
            expandView.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), notificationDescription);
        } else {
            // Any view type other than "default" or "line", including "", blanks both texts.
            contentView.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerTitle"), "");
            contentView.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), "");

            expandView.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerTitle"), "");
            expandView.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), "");
        }

        //Header Image setup

        if (notificationView.equalsIgnoreCase("default") || notificationView.equalsIgnoreCase("image")) {
            // A failed or skipped download hides the image view instead of leaving it empty.
            if (bitmap != null) {
                contentView.setImageViewBitmap(NotificationHelper.getResourceId(context, "id", "headerImg"), bitmap);
                expandView.setImageViewBitmap(NotificationHelper.getResourceId(context, "id", "headerImg"), bitmap);
            } else {
                contentView.setViewVisibility(NotificationHelper.getResourceId(context, "id", "headerImg"), View.GONE);
                expandView.setViewVisibility(NotificationHelper.getResourceId(context, "id", "headerImg"), View.GONE);
            }
        } else {
            contentView.setViewVisibility(NotificationHelper.getResourceId(context, "id", "headerImg"), View.GONE);
            expandView.setViewVisibility(NotificationHelper.getResourceId(context, "id", "headerImg"), View.GONE);
        }

        // Both the view type and redirect must be non-empty. After a successful parse, redirect is
        // non-empty unless the payload's "redirect" value is itself "".
        boolean hasExpandedView = false;
        if (notificationExpandedView != null && !notificationExpandedView.isEmpty()) {
            if (redirect != null && !redirect.isEmpty()) {
                hasExpandedView = true;
            }
        }

        if (hasExpandedView) {
            Bitmap bitmapE = null;
            // The expanded image is downloaded only when the expanded view will be attached.
            if (notificationExpandedViewImage != null && !notificationExpandedViewImage.isEmpty()) {
                try {
                    URL imageurl = new URL(notificationExpandedViewImage);
                    URLConnection urlConn = imageurl.openConnection();
                    InputStream mIn = (InputStream) urlConn.getContent();
                    bitmapE = BitmapFactory.decodeStream(mIn);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // "image" and "textimage" show the expanded image. "text" and "textimage" show the
            // bottom text. Any other value hides the image and clears the text.
            if (notificationExpandedView.equalsIgnoreCase("image")
                    || notificationExpandedView.equalsIgnoreCase("textimage")) {
                if (bitmapE != null) {
                    expandView.setImageViewBitmap(NotificationHelper.getResourceId(context, "id", "expandedImg"), bitmapE);
                } else {
                    expandView.setViewVisibility(NotificationHelper.getResourceId(context, "id", "expandedImg"), View.GONE);
                }
            } else {
                expandView.setViewVisibility(NotificationHelper.getResourceId(context, "id", "expandedImg"), View.GONE);
            }
            if (notificationExpandedView.equalsIgnoreCase("text")
                    || notificationExpandedView.equalsIgnoreCase("textimage")) {
                expandView.setTextViewText(NotificationHelper.getResourceId(context, "id", "bottomSubTitle"), notificationExpandedViewText);
            } else {
                expandView.setTextViewText(NotificationHelper.getResourceId(context, "id", "bottomSubTitle"), "");
            }
        }

        // Scans installed packages for this app's own entry to take its icon. If the app has no
        // icon, it falls back to the banner on API 20 and later. If neither is found, the platform
        // btn_default drawable is used. The loop stops at the first match.
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
        String packageName = context.getApplicationContext().getPackageName();
        int iconId = android.R.drawable.btn_default;
        for (PackageInfo pi : packageInfoList) {

            if (packageName == null || !pi.applicationInfo.packageName.equalsIgnoreCase(packageName)) {
                continue;
            }
            int icon = pi.applicationInfo.icon;
            if (icon != 0) {
                iconId = icon;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    try {
                        int banner = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).banner;
                        if (banner != 0)
                            iconId = banner;
                    } catch (Exception e) {

                    }
                }
            }
            break;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);
        // Auto-cancel removes the notification when it is tapped.
        builder.setAutoCancel(true);
        builder.setSmallIcon(iconId);
        builder.setContent(contentView);
        builder.setContentIntent(clickIntent);
        builder.setDeleteIntent(deleteIntent);

        Notification notification = builder.build();
        // Vibration is added to the defaults only when hasPermission reports the VIBRATE
        // permission.
        boolean isPermited = CampaignDisplay.hasPermission(context,
                android.Manifest.permission.VIBRATE);

        if (isPermited) {
            // Assigned after build(), so these defaults replace whatever the builder set.
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        } else {
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        }

        try {
            // bigContentView exists only from API 16. The NoSuchFieldError catch covers runtimes
            // where the field is missing.
            if (hasExpandedView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView = expandView;
            }
        } catch (NoSuchFieldError fe) {

        } catch (Exception e) {

        }

        // The id is used first and then incremented. The next notification, and its two request
        // codes, therefore get a new value.
        mgr.notify(NotificationHelper.notificationId, notification);
        NotificationHelper.notificationId++;
    }

    /**
     * AsyncTask's required background hook; it delegates to buildInBackground.
     */
    @Override
    protected Void doInBackground(Void... params) {
        return buildInBackground(params);
    }
}
