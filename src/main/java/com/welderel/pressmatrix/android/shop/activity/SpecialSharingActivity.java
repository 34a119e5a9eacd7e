/*
 * Shows a sharing panel with an optional list of special-interest links, and prepares an image to
 * attach to shares. onCreate sets the layout, hides frames and buttons according to stored flags,
 * reads the intent extras and starts a background thread. That thread decodes the image (or the
 * app icon), shrinks image content when needed, writes it as a JPEG and stores its file URI in
 * mImageUri. The share buttons build an ACTION_SEND intent, wait for that thread before attaching
 * the URI, then close the activity. The nested adapter fills the list from the database, queues
 * missing icons for download, and opens each entry in a web view or an external browser.
 */
package com.welderel.pressmatrix.android.shop.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.ShareFacebookActivity;
import com.welderel.pressmatrix.android.database.entity.internal.SpecialInterests;
import com.welderel.pressmatrix.android.task.DownloadEditionCoverTask;
import com.welderel.pressmatrix.android.util.BitmapLoader;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.DownloadManager;
import com.welderel.pressmatrix.android.util.FlurryHelper;
import com.welderel.pressmatrix.android.util.Sharing;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SpecialSharingActivity extends ShareFacebookActivity {

    private static final String LOG_TAG = SpecialSharingActivity.class.getSimpleName();

    /**
     * Upper bound in pixels for the longer edge of an image when scaleDownBitmap shrinks it.
     */
    private final static int IMAGE_THUMBNAIL_SIZE = 250;


    /**
     * Each key is prefixed with the class's simple name, so it cannot clash with extras that other
     * screens use under the same short name.
     */
    public final static String INTENT_KEY_EMAG_ID = SpecialSharingActivity.class.getSimpleName() + "_intent_key_emag_id";
    public final static String INTENT_KEY_PAGE_INDEX = SpecialSharingActivity.class.getSimpleName() + "_intent_key_page_index";
    public final static String INTENT_KEY_CONTENT_TYPE = SpecialSharingActivity.class.getSimpleName() + "_intent_key_content_type";
    public final static String INTENT_KEY_IMAGE_PATH = SpecialSharingActivity.class.getSimpleName() + "_intent_key_image";
    public final static String INTENT_KEY_PAGE_NUMBER = SpecialSharingActivity.class.getSimpleName() + "_intent_key_page_number";
    public final static String INTENT_KEY_SMALL_PAGE_IMAGE_PATH = SpecialSharingActivity.class.getSimpleName() + "_intent_key_page_image_path";

    /**
     * Filled by initIntentExtras; with no extras these keep their defaults of 0, 0, null and null.
     */
    private long mEmagId;
    private int mPageIndex;
    private String mContentType;
    private String mImagePath;

    /**
     * Started in onCreate and joined in createShareIntent; the join also makes the thread's write
     * to mImageUri visible to the UI thread.
     */
    private Thread mBitmapCompressThread;
    /**
     * Stays null when writing the JPEG fails, so shares then go out without an attachment.
     */
    private Uri mImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_specialinterests);

        // Only whether the preference key exists is checked, not its value; without it the list
        // frame is hidden and no adapter or database query is made.
        if (PressMatrixApplication.getPreferences().contains("special_interests_timestamp")) {
            ListView list = (ListView) findViewById(R.id.activity_specialinterests_list);
            // The adapter loads every special-interest row from the database once, in its field
            // initialiser.
            list.setAdapter(new ListAdapter());

            LinearLayout frame = (LinearLayout) findViewById(R.id.special_interests_layout);
            frame.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // consume touches inside the frame so that they
                    // don't reach the activity and close it
                    return true;
                }
            });
        }
        else {
            // hide the special interests frame
            findViewById(R.id.special_frame).setVisibility(View.GONE);
        }

        // Must run after setContentView, because it looks up views by id.
        applyBrandingSettings();

        // Extras must be read before compressBitmap, since the thread uses mImagePath as its
        // argument and reads mContentType.
        initIntentExtras(getIntent().getExtras());

        // compress the provided bitmap in a new thread,
        // as it could take some time
        compressBitmap(mImagePath);
    }

    /**
     * The whole sharing frame and its subtitle are hidden when the master flag is set, or when all
     * three per-button flags are set. For example, "all" and "mail" false with "facebook" true
     * hides only the Facebook button.
     */
    private void applyBrandingSettings() {
        boolean disableSharing = false;
        boolean disableSharingAll = PressMatrixApplication.getBooleanValue("disable_sharing_all");
        boolean disableSharingMail = PressMatrixApplication.getBooleanValue("disable_sharing_email");
        boolean disableSharingFacebook = PressMatrixApplication.getBooleanValue("disable_sharing_facebook");
        if (PressMatrixApplication.getBooleanValue("disable_sharing")
                || (disableSharingAll && disableSharingMail && disableSharingFacebook)) {
            disableSharing = true;
        }
        // remove the complete sharing frame
        if (disableSharing) {
            findViewById(R.id.sharing_frame).setVisibility(View.GONE);
            findViewById(R.id.sharing_subtitle).setVisibility(View.GONE);
        }
        // remove sharing via all button
        if (disableSharingAll) {
            findViewById(R.id.share_button_all).setVisibility(View.GONE);
        }
        // remove sharing via email button
        if (disableSharingMail) {
            findViewById(R.id.share_button_mail).setVisibility(View.GONE);
        }
        // remove sharing via facebook button
        if (disableSharingFacebook) {
            findViewById(R.id.share_button_facebook).setVisibility(View.GONE);
        }

        // put the app name into the subtitle
        TextView subtitle = (TextView) findViewById(R.id.special_interests_subtitle);
        // The subtitle string resource is a format string that takes the app name as its argument.
        subtitle.setText(getString(R.string.special_interests_subtitel, getString(R.string.app_name)));
    }

    /**
     * Get the needed extras for the sharing functionality
     *
     * @param extras
     */
    private void initIntentExtras(Bundle extras) {
        // With null extras nothing is assigned, so compressBitmap gets a null path and falls back
        // to the app icon.
        if (extras != null) {
            mEmagId = getIntent().getExtras().getLong(INTENT_KEY_EMAG_ID, 0);
            mPageIndex = getIntent().getExtras().getInt(INTENT_KEY_PAGE_INDEX, 0);
            mContentType = getIntent().getExtras().getString(INTENT_KEY_CONTENT_TYPE);
            mImagePath = getIntent().getExtras().getString(INTENT_KEY_IMAGE_PATH);
        }
    }

    /**
     * load the bitmap, decompress it and scale it down as the image
     * could be possibly very big
     *
     * @param imagePath path to the image
     */
    private void compressBitmap(final String imagePath) {

        // Steps run in order: decode, optionally scale, write the JPEG to storage, then publish
        // the URI only if the write succeeded.
        mBitmapCompressThread = new Thread(new Runnable() {

            public void run() {

                Bitmap imageBitmap;
                // A null path shares the app icon, so there is always a bitmap to write.
                if (imagePath != null) {
                    imageBitmap = BitmapLoader.getDecryptedBitmap(imagePath);
                } else {
                    imageBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.icon);
                }

                // Only image content is shrunk, and only while full-size image sharing is not
                // enabled; other content types keep their decoded size.
                if (mContentType != null &&
                        mContentType.equals("contenttype_image") &&
                        !PressMatrixApplication.getBooleanValue("enable_sharing_full_sized_image")) {

                    imageBitmap = scaleDownBitmap(imageBitmap);
                }

                if (FileHelper.exists("sharing/") != -1) {
                    new File(FileHelper.getFullPath("sharing/")).mkdir();
                }
                // The file name depends only on the app name, so each share overwrites the same
                // file.
                String bitmapPath = FileHelper.getFullPath("sharing/" + getString(R.string.app_name) + ".jpg");

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(bitmapPath);
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, Constants.COMPRESS_VALUE_MAX_QUALITY, out);
                } catch (FileNotFoundException e) {
                    // Clearing the path skips setting mImageUri below, so a failed write leaves
                    // the share without an image.
                    bitmapPath = null;
                    Log.e(LOG_TAG, "Error at compressing image to share: " + e.getMessage(), e);
                } finally {
                    // The stream is closed in finally so the file handle is released even after a
                    // failed write; a close error is only logged.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Log.e(LOG_TAG, e.toString(), e);
                        }
                    }
                }

                if (bitmapPath != null) {
                    mImageUri = Uri.parse("file://" + bitmapPath);
                }
            }
        });

        mBitmapCompressThread.start();
    }

    /**
     * Scales so that the longer edge is at most IMAGE_THUMBNAIL_SIZE, keeping the aspect ratio.
     * For example, 1000x500 gives a factor of 0.25 and a result of 250x125. A 200x100 image keeps
     * a factor of 1 but is still copied. The int casts truncate, so 999x333 gives 250x83.
     */
    private Bitmap scaleDownBitmap(Bitmap imageBitmap) {

        int imageBitmapWidth = imageBitmap.getWidth();
        int imageBitmapHeight = imageBitmap.getHeight();

        float factor = 1.0f;

        int biggestSize = Math.max(imageBitmapWidth, imageBitmapHeight);
        if (biggestSize > IMAGE_THUMBNAIL_SIZE) {
            // the bitmap is bigger than the thumbnail size,
            // scale it down
            factor = ((float) IMAGE_THUMBNAIL_SIZE / (float) biggestSize);
        }

        // Filtering is off, so pixels are sampled without smoothing.
        imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) (imageBitmapWidth * factor), (int) (imageBitmapHeight * factor), false);

        return imageBitmap;
    }

    /**
     * Builds the share intent
     *
     * @param channel
     * @return the build share intent
     */
    private Intent createShareIntent(String channel) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, Sharing.getInstance().getEmailSubject());

        if (channel == "all") {
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_TEXT, Sharing.getInstance().getSharingText(channel, mEmagId, mPageIndex, mContentType));

        } else if (channel == "email") {
            shareIntent.setType("message/*");
            shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Sharing.getInstance().getSharingText(channel, mEmagId, mPageIndex, mContentType)));
        }

        try {
            // Blocks the UI thread until the image file is written, so the URI is final before it
            // is attached. If the wait is interrupted, the intent is returned without the stream.
            mBitmapCompressThread.join();
            if (mImageUri != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, mImageUri);
            }
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Error at joining the bitmap compressing thread: " + e.getMessage());
        }
        return shareIntent;
    }


    //////////////////////////////////// onClick Event Listener ////////////////////////////////////


    /**
     * As the name says: Sharing via all services
     *
     * @param v the button
     */
    public void onClickShareAllButton(View v) {
        // The chooser lets the user pick the target app. The activity closes right after starting
        // it and logging the event.
        startActivity(Intent.createChooser(createShareIntent("all"), getString(R.string.share_chooser_text)));
        FlurryHelper.logEvent("share_all", FlurryHelper.collectParams());
        finish();
    }

    /**
     * Shares per mail ;)
     *
     * @param v the button
     */
    public void onClickShareMailButton(View v) {
        startActivity(createShareIntent("email"));
        FlurryHelper.logEvent("share_email", FlurryHelper.collectParams());
        finish();
    }

    /**
     * Let's share on FB
     *
     * @param v the button
     */
    public void onClickShareFacebookButton(View v) {
        // Facebook setup must come before the post. Unlike the other buttons, this one does not
        // finish the activity here.
        initFacebook();
        postOnFacebookWall(mEmagId, mPageIndex, mContentType);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, so returning to the screen counts again.
        FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
    }

    /**
     * Touches that no view consumes close the activity. The frame's touch listener consumes
     * touches inside the list, so only touches outside it get here.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (!super.onTouchEvent(event)) {
            finish();
            ret = true;
        }
        return ret;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The menu key closes the activity, but the event is still passed on to the
            // superclass.
            case KeyEvent.KEYCODE_MENU:
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Items and the default icon are loaded once, when the adapter is created. mCurrentIcon,
     * mCurrentItem and mHolder are scratch fields that each getView call overwrites.
     */
    private class ListAdapter extends BaseAdapter {
        private final ArrayList<SpecialInterests>    mItems = PressMatrixApplication.getDatabaseAdapter().getAllSpecialInterests();
        private final Bitmap              mDefaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.poi_default_image);

        private Bitmap                    mCurrentIcon;
        private SpecialInterests          mCurrentItem;
        private ViewHolder                mHolder;

        public ListAdapter() {
        }


        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mItems.get(position).mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled view is given; its holder is stored as
            // the tag so later reuses skip the findViewById lookups.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.activity_specialinterests_list_item, null);

                mHolder = new ViewHolder();
                mHolder.mIcon = (ImageView) convertView.findViewById(R.id.activity_specialinterests_list_item_icon);
                mHolder.mName = (TextView)  convertView.findViewById(R.id.activity_specialinterests_list_item_name);

                convertView.setTag(mHolder);
            }
            else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            mCurrentItem = mItems.get(position);
            // Icons are read from special/<id>.png, the same directory the download task below
            // writes to.
            mCurrentIcon = BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("special/" + mCurrentItem.mId + ".png"));

            if (mCurrentIcon != null) {
                mHolder.mIcon.setImageBitmap(mCurrentIcon);
            }
            else {
                // Set the default icon and download the required one
                mHolder.mIcon.setImageBitmap(mDefaultIcon);

                DownloadManager downloadManager = DownloadManager.getInstance();
                // Skips queuing when a download for this id is already queued, so scrolling past a
                // row repeatedly adds no duplicates; the fetched icon shows on a later getView.
                if (! downloadManager.isHighPrioDownloadInQueue(mCurrentItem.mId)) {
                    DownloadEditionCoverTask task = new DownloadEditionCoverTask(mCurrentItem.mIconUri, String.valueOf(mCurrentItem.mId), "special/");
                    downloadManager.addHighPrioDownload(task);
                }
            }

            mHolder.mName.setText(mCurrentItem.mName);

            // A fresh listener is set on every bind, so a recycled row always opens the item it
            // currently shows.
            convertView.setOnClickListener(new OnItemClickListener(mCurrentItem));

            return convertView;
        }


        //////////////////////////////////// Helper Classes ////////////////////////////////////


        private class ViewHolder {
            ImageView mIcon;
            TextView mName;
        }

        private class OnItemClickListener implements View.OnClickListener {
            private final SpecialInterests mItem;

            public OnItemClickListener(SpecialInterests item) {
                mItem = item;
            }

            @Override
            public void onClick(View v) {
                // Only the lowest bit of mAction is checked: even values open the in-app web view
                // and odd values open an external viewer. For example, 2 opens the web view and 3
                // opens the browser.
                if ((mItem.mAction & 1) == 0) {
                    Intent specialIntent = new Intent(SpecialSharingActivity.this, WebViewActivity.class);
                    // Passes the item's URL along with a flag that marks this screen as the
                    // origin.
                    specialIntent.putExtra("extra_webview_url", mItem.mUri);
                    specialIntent.putExtra("extra_opened_from_special_sharing", true);
                    startActivity(specialIntent);
                }
                else if ((mItem.mAction & 1) == 1){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mItem.mUri));
                    startActivity(intent);
                }

                /*
                 * _action:
                 * 0 = open in webview
                 * 1 = open in browser
                 */
                SpecialSharingActivity.this.finish();
            }
        }
    }
}
