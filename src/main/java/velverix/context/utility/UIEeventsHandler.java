/*
 * Full-screen activity that shows one in-app campaign in one of three layouts: full, mini or
 * rating. The layout is chosen by matching the "resid" extra against layout ids resolved by name.
 * Each bind method parses the "cmpdata" JSON, fills views, starts image downloads and attaches
 * listeners that open a browser and report a click, delete or rating for the "cmpid" extra through
 * BulkResponseTask. The static isCmpgVisible flag is true from onCreate until onStop or onDestroy.
 * Back presses are swallowed, so only the campaign's own buttons close it.
 */
package velverix.context.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import velverix.model.CmpType;
import velverix.ruleengine.campaign.BulkResponseTask;

public class UIEeventsHandler extends Activity {

    /**
     * Holds the "resid" extra. Bundle.getInt returns 0 when the key is absent, so the -1 start
     * value survives only when there are no extras at all.
     */
    long resId = -1;
    String cmpId = "";
    String cmpData = "";
    int rating = 0;

    /**
     * Star button ids in order, one slot per star. A slot stays -1 until its button is bound.
     */
    int[] buttonIds = new int[]{-1, -1, -1, -1, -1};

    TextView rateText = null;
    /**
     * Drawable resource ids for the star images. They are used only while the matching downloaded
     * bitmap is null.
     */
    int emptyStarRes = -1;
    int hoverStarRes = -1;
    /**
     * Filled by the star-image downloads in bindRatingView. Once set, they take precedence over
     * the resources.
     */
    Bitmap emptyStarBitmap = null;
    Bitmap hoverStarBitmap = null;

    /**
     * Indexed by rating-1: rating 1 gives "Hated it" and rating 5 gives "loved it".
     */
    String ratingLabels[] = {"Hated it", "Dislike it", "its ok", "liked it", "loved it"};
    /**
     * Static, so any code in the process can check whether a campaign screen is showing.
     */
    public static boolean isCmpgVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isCmpgVisible = true;
        // requestWindowFeature must be called before setContentView, which runs below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Without extras, cmpId and cmpData stay "" and resId stays -1.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            resId = extras.getInt("resid");
            cmpId = extras.getString("cmpid");
            cmpData = extras.getString("cmpdata");
        }

        int fullViewLayout = NotificationHelper.getResourceId(this, "layout", "sdkinappfullview");
        int miniViewLayout = NotificationHelper.getResourceId(this, "layout", "sdkinappminiview");
        int ratingViewLayout = NotificationHelper.getResourceId(this, "layout", "sdkratingview");

        // If resId matches none of the three layouts, no content view is set and nothing is bound.
        if (fullViewLayout != -1 && resId == fullViewLayout) {
            setContentView(fullViewLayout);
            bindFullView(cmpData);
        } else if (miniViewLayout != -1 && resId == miniViewLayout) {
            setContentView(miniViewLayout);
            bindMiniView(cmpData);
        } else if (ratingViewLayout != -1 && resId == ratingViewLayout) {
            setContentView(ratingViewLayout);
            bindRatingView(cmpData);
        }
    }

    /**
     * Empty body without calling super, so the back key does nothing while a campaign is shown.
     */
    public void onBackPressed() {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on stop as well as on destroy, so the flag also drops when the activity is
        // merely hidden.
        isCmpgVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isCmpgVisible = false;
    }

    /**
     * Each send method wraps the single cmpId in a list and runs the task asynchronously. The
     * application context lets the call work after finish().
     */
    final void sendDeleteEvent() {
        ArrayList<String> cmpIds = new ArrayList<String>();
        cmpIds.add(cmpId);
        BulkResponseTask bulkTask = new BulkResponseTask(getApplicationContext(), cmpIds, CmpType.CmpTypeDeleted);
        bulkTask.execute();
    }

    final void sendClickEvent() {
        ArrayList<String> cmpIds = new ArrayList<String>();
        cmpIds.add(cmpId);
        BulkResponseTask bulkTask = new BulkResponseTask(getApplicationContext(), cmpIds, CmpType.CmpTypeClicked);
        bulkTask.execute();
    }

    final void sendRatingEvent() {
        ArrayList<String> cmpIds = new ArrayList<String>();
        cmpIds.add(cmpId);
        // The rating goes out as a string; for example, rating 3 becomes "3".
        BulkResponseTask bulkTask = new BulkResponseTask(getApplicationContext(), cmpIds, CmpType.CmpTypeRating, "" + rating);
        bulkTask.execute();
    }

    //Full View Binding
    private void bindFullView(String data) {

        // On a parse failure json stays null, and every field below falls back to "" or its
        // default.
        JSONObject json = null;
        try {
            json = new JSONObject(data);
        } catch (Exception e) {
        }

        int headerTitle = NotificationHelper.getResourceId(this, "id", "headerTitle");
        if (headerTitle != -1) {
            TextView text = ((TextView) findViewById(headerTitle));
            String nh = "";
            if (json != null) {
                try {
                    // Uses the same short payload keys as the notification ("nh", "nd", "ni").
                    nh = json.getString("nh");
                } catch (Exception e) {
                }
            }
            text.setText(nh);
        }

        int headerSubTitle = NotificationHelper.getResourceId(this, "id", "headerSubTitle");
        if (headerSubTitle != -1) {
            TextView text = ((TextView) findViewById(headerSubTitle));
            String nd = "";
            if (json != null) {
                try {
                    nd = json.getString("nd");
                } catch (Exception e) {
                }
            }
            text.setText(nd);
        }

        int expandedImg = NotificationHelper.getResourceId(this, "id", "expandedImg");
        if (expandedImg != -1) {
            ImageView imageView = ((ImageView) findViewById(expandedImg));
            String img = "";
            if (json != null) {
                try {
                    img = json.getString("ni");
                } catch (Exception e) {
                }

                // only relative image paths are loaded, prefixed with the server address
                if (img != null && img.length() > 0 && !img.startsWith("http")) {
                    int len = "https://a.cdn.example/".length();
                    // Drops the base URL's last character before appending the relative path. The
                    // download then sets the image view's background when it finishes.
                    img = "https://a.cdn.example/".substring(0, len - 1) + img;
                    new ImageLoadTask(imageView).execute(img);
                }
            }
        }

        int action = NotificationHelper.getResourceId(this, "id", "actionButton");
        if (action != -1) {
            // The button's tag holds the "aurl" link, which its click listener reads back.
            Button button = ((Button) findViewById(action));
            String val = "";
            if (json != null) {
                try {
                    val = json.getString("aurl");
                } catch (Exception e) {
                }
            }
            button.setTag(val);

            val = "";
            if (json != null) {
                try {
                    val = json.getString("at");
                } catch (Exception e) {
                }
            }
            // The "at" label replaces the layout's text only when it is non-empty.
            if (val != null && val.length() > 0) {
                button.setText(val);
            }

            // "sa" defaults to shown. INVISIBLE keeps the button's space in the layout, unlike
            // GONE.
            boolean flag = true;
            if (json != null) {
                try {
                    flag = json.getBoolean("sa");
                } catch (Exception e) {
                }
            }

            int visibility = flag ? View.VISIBLE : View.INVISIBLE;
            button.setVisibility(visibility);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button button = (Button) view;
                    String url = ((String) button.getTag());
                    // An empty tag skips the browser, but the click is still reported. The
                    // activity stays open.
                    if (url != null && url.length() > 0) {
                        openBrowser(url);
                    }
                    sendClickEvent();
                }
            });
        }

        int cancel = NotificationHelper.getResourceId(this, "id", "cancelButton");
        if (cancel != -1) {
            ImageView button = ((ImageView) findViewById(cancel));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // finish() runs before the delete event is sent.
                    UIEeventsHandler.this.finish();
                    sendDeleteEvent();
                }
            });
        }
    }

    //MiniView Binding
    private void bindMiniView(String data) {

        JSONObject json = null;
        try {
            json = new JSONObject(data);
        } catch (Exception e) {
        }

        int headerImg = NotificationHelper.getResourceId(this, "id", "headerImg");
        if (headerImg != -1) {
            ImageView imageView = ((ImageView) findViewById(headerImg));
            String img = "";
            if (json != null) {
                try {
                    // The mini view takes its image from "ii", and its single text line below
                    // comes from "nd".
                    img = json.getString("ii");
                } catch (Exception e) {
                }

                if (img != null && img.length() > 0 && !img.startsWith("http")) {
                    int len = "https://a.cdn.example/".length();
                    img = "https://a.cdn.example/".substring(0, len - 1) + img;
                    new ImageLoadTask(imageView).execute(img);
                }
            }
        }

        int headerTitle = NotificationHelper.getResourceId(this, "id", "headerTitle");
        if (headerTitle != -1) {
            TextView text = ((TextView) findViewById(headerTitle));
            String nh = "";
            if (json != null) {
                try {
                    nh = json.getString("nd");
                } catch (Exception e) {
                }
            }
            text.setText(nh);
        }

        int rootLayout = NotificationHelper.getResourceId(this, "id", "rootlayout");
        if (rootLayout != -1) {
            RelativeLayout relativeLayout = ((RelativeLayout) findViewById(rootLayout));
            // A tap on the root layout closes the campaign and reports it as deleted.
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIEeventsHandler.this.finish();
                    sendDeleteEvent();
                }
            });
        }

        int infoLayout = NotificationHelper.getResourceId(this, "id", "infolayout");
        if (infoLayout != -1) {
            RelativeLayout relativeLayout = ((RelativeLayout) findViewById(infoLayout));
            String val = "";
            if (json != null) {
                try {
                    val = json.getString("aurl");
                } catch (Exception e) {
                }
            }
            // Same tag-as-link pattern as the full view's action button, applied to the info
            // layout.
            relativeLayout.setTag(val);

            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RelativeLayout relativeLayout = (RelativeLayout) view;
                    String url = ((String) relativeLayout.getTag());

                    if (url != null && url.length() > 0) {
                        openBrowser(url);
                    }
                    sendClickEvent();
                }
            });
        }
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final void setButtonBackground(boolean isEmpty, Button button) {
       if(isEmpty) {
           if(emptyStarBitmap != null) {
               button.setBackground(new BitmapDrawable(emptyStarBitmap));
           } else if(emptyStarRes != -1) {
               button.setBackgroundResource(emptyStarRes);
           }
       } else {
           if(hoverStarBitmap != null) {
               button.setBackground(new BitmapDrawable(hoverStarBitmap));
           } else if(hoverStarRes != -1) {
               button.setBackgroundResource(hoverStarRes);
           }
       }
    }

    //Rating View Binding
    private void bindRatingView(String data) {
        JSONObject json = null;
        try {
            json = new JSONObject(data);
        } catch (Exception e) {
        }

        int headerTitle = NotificationHelper.getResourceId(this, "id", "headerTitle");
        if (headerTitle != -1) {
            TextView text = ((TextView) findViewById(headerTitle));
            String val = "";
            if (json != null) {
                try {
                    // The question text comes from "q".
                    val = json.getString("q");
                } catch (Exception e) {
                }
            }
            text.setText(val);
        }

        int headerRateTxt = NotificationHelper.getResourceId(this, "id", "headerRateTxt");
        if (headerTitle != -1) {
            rateText = ((TextView) findViewById(headerRateTxt));
            // Starts empty and shows a rating label once a star is tapped.
            rateText.setText("");
        }

        // The resource id is resolved first, so the empty star has an image before, or without,
        // the "di" download.
        emptyStarRes = NotificationHelper.getResourceId(this, "drawable", "starempty");
        String val = "";
        if (json != null) {
            try {
                val = json.getString("di");
            } catch (Exception e) {
            }
            if (val != null && val.length() > 0 && !val.startsWith("http")) {
                int len = "https://a.cdn.example/".length();
                val = "https://a.cdn.example/".substring(0, len-1) + val;
                // The anonymous subclass overrides showBitmap to store the result in the field
                // instead of a view. A failed download stores null, which leaves the resource in
                // use.
                new ImageLoadTask(emptyStarBitmap) {
                    @Override
                    protected void showBitmap(Bitmap bitmap) {
                        emptyStarBitmap = bitmap;
                    }
                }.execute(val);
            }
        }

        hoverStarRes = NotificationHelper.getResourceId(this, "drawable", "starhover");
        val = "";
        if (json != null) {
            try {
                val = json.getString("ai");
            } catch (Exception e) {
            }
            if (val != null && val.length() > 0 && !val.startsWith("http")) {
                int len = "https://a.cdn.example/".length();
                val = "https://a.cdn.example/".substring(0, len-1) + val;
                // Same pattern as the empty star, fed by the "ai" key.
                new ImageLoadTask(hoverStarBitmap) {
                    @Override
                    protected void showBitmap(Bitmap bitmap) {
                        hoverStarBitmap = bitmap;
                    }
                }.execute(val);
            }
        }

        int button1Id = NotificationHelper.getResourceId(this, "id", "button1");
        if (button1Id != -1) {
            buttonIds[0] = button1Id;
            Button button = ((Button) findViewById(button1Id));
            // Every star is tagged 0 and its listener adds its own position. For example, the
            // third button gives 0+3 = 3 and shows ratingLabels[2], "its ok".
            button.setTag(new Integer(0));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button button = (Button) view;
                    // All five stars are reset to the empty image first. Then only the tapped star
                    // gets the hover image.
                    for (int i = 0; i < buttonIds.length; i++) {
                        Button btn = (Button) findViewById(buttonIds[i]);
                        setButtonBackground(true, btn);

                    }
                    setButtonBackground(false, button);

                    rating = (int) button.getTag() + 1;
                    rateText.setText(ratingLabels[rating-1]);
                }
            });
        }

        int button2Id = NotificationHelper.getResourceId(this, "id", "button2");
        if (button2Id != -1) {
            buttonIds[1] = button2Id;
            Button button = ((Button) findViewById(button2Id));
            button.setTag(new Integer(0));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button button = (Button) view;
                    for (int i = 0; i < buttonIds.length; i++) {
                        Button btn = (Button) findViewById(buttonIds[i]);
                        setButtonBackground(true, btn);
                    }
                    setButtonBackground(false, button);

                    rating = (int) button.getTag() + 2;
                    rateText.setText(ratingLabels[rating-1]);
                }
            });
        }


        int button3Id = NotificationHelper.getResourceId(this, "id", "button3");
        if (button3Id != -3) {
            buttonIds[2] = button3Id;
            Button button = ((Button) findViewById(button3Id));
            button.setTag(new Integer(0));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button button = (Button) view;
                    for (int i = 0; i < buttonIds.length; i++) {
                        Button btn = (Button) findViewById(buttonIds[i]);
                        setButtonBackground(true, btn);
                    }
                    setButtonBackground(false, button);

                    rating = (int) button.getTag() + 3;
                    rateText.setText(ratingLabels[rating-1]);
                }
            });
        }

        int button4Id = NotificationHelper.getResourceId(this, "id", "button4");
        if (button4Id != -4) {
            buttonIds[3] = button4Id;
            Button button = ((Button) findViewById(button4Id));
            button.setTag(new Integer(0));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button button = (Button) view;
                    for (int i = 0; i < buttonIds.length; i++) {
                        Button btn = (Button) findViewById(buttonIds[i]);
                        setButtonBackground(true, btn);
                    }
                    setButtonBackground(false, button);

                    rating = (int) button.getTag() + 4;
                    rateText.setText(ratingLabels[rating-1]);
                }
            });
        }

        int button5Id = NotificationHelper.getResourceId(this, "id", "button5");
        if (button5Id != -5) {
            buttonIds[4] = button5Id;
            Button button = ((Button) findViewById(button5Id));
            button.setTag(new Integer(0));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button button = (Button) view;
                    for (int i = 0; i < buttonIds.length; i++) {
                        Button btn = (Button) findViewById(buttonIds[i]);
                        setButtonBackground(true, btn);
                    }
                    setButtonBackground(false, button);

                    rating = (int) button.getTag() + 5;
                    rateText.setText(ratingLabels[rating-1]);
                }
            });
        }

        // The action button submits the current rating and then closes. The rating is still 0 if
        // no star was tapped.
        int action = NotificationHelper.getResourceId(this, "id", "actionButton");
        if (action != -1) {
            Button button = ((Button) findViewById(action));
            val = "";
            if (json != null) {
                try {
                    json.getString("m");
                } catch (Exception e) {
                }
            }
            button.setTag(val);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendRatingEvent();
                    UIEeventsHandler.this.finish();
                }
            });
        }

        int cancel = NotificationHelper.getResourceId(this, "id", "cancelButton");
        if (cancel != -1) {
            Button button = ((Button) findViewById(cancel));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing through cancel reports a delete rather than a rating.
                    UIEeventsHandler.this.finish();
                    sendDeleteEvent();
                }
            });
        }
    }

    public void openBrowser(String url) {
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = "http://" + url;
        }
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
        launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchBrowser.setData(Uri.parse(url));
        startActivity(launchBrowser);
    }

}
