package com.welderel.pressmatrix.android.util;

import android.content.Context;
import android.util.Log;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.entity.internal.Emag;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Singleton that builds the sharing subject and texts. A text comes from the sharing templates the
 * server sent (stored by ParseProfileTask), else from the share_* strings. The templates file looks like
 * {"sharing_templates": {"email_subject": "...", "app": {"all": "...", "email": "...", "facebook": "..."},
 * "emag": {...}, "page": {...}, "content": {...}}}; a template names its parts {app}, {title}, {page},
 * {content} and {store}, where the strings take %1$s to %5$s in that order.
 */
public final class Sharing {
    private static final String LOG_TAG = Sharing.class.getSimpleName();
    private static final String TEMPLATES_FILE = "sharing/sharing_templates.json";
    private static final String[] PLACEHOLDERS = { "{app}", "{title}", "{page}", "{content}", "{store}" };

    private static final List<String> KINDS = Arrays.asList("app", "emag", "page", "content");
    private static final List<String> CHANNELS = Arrays.asList("all", "email", "facebook");
    private static final int[][] TEXTS = {
            { R.string.share_app_all, R.string.share_app_mail, R.string.share_app_facebook },
            { R.string.share_emag_all, R.string.share_emag_mail, R.string.share_emag_facebook },
            { R.string.share_page_all, R.string.share_page_mail, R.string.share_page_facebook },
            { R.string.share_content_all, R.string.share_content_mail, R.string.share_content_facebook } };

    private static Sharing mInstance = new Sharing();

    private Sharing() {
    }

    public static Sharing getInstance() {
        return mInstance;
    }

    public String getEmailSubject() {
        return getText(null, "email_subject", R.string.share_email_subject, 0, 0, "");
    }

    /**
     * @param channel "all", "email" (an HTML text) or "facebook"
     * @param emagId 0 shares the app
     * @param contentType null shares the edition, else the content of that type on the page
     */
    public String getSharingText(String channel, long emagId, int pageIndex, String contentType) {
        String kind;
        int placeholder = 0;
        if (emagId == 0) {
            kind = "app";
        } else if (contentType == null) {
            kind = "emag";
        } else {
            placeholder = getPlaceholder(contentType);
            kind = placeholder == 0 ? "page" : "content";
        }
        return getText(kind, channel, TEXTS[KINDS.indexOf(kind)][CHANNELS.indexOf(channel)], emagId, pageIndex,
                placeholder == 0 ? "" : PressMatrixApplication.getApplicationInstance().getString(placeholder));
    }

    private int getPlaceholder(String contentType) {
        if (contentType.equals("contenttype_image")) {
            return R.string.share_placeholder_image;
        } else if (contentType.equals("contenttype_text")) {
            return R.string.share_placeholder_text;
        } else if (contentType.equals("contenttype_widget")) {
            return R.string.share_placeholder_widget;
        } else if (contentType.equals("contenttype_video")) {
            return R.string.share_placeholder_video;
        } else if (contentType.equals("contenttype_audio")) {
            return R.string.share_placeholder_audio;
        } else if (contentType.equals("contenttype_link")) {
            return R.string.share_placeholder_link;
        }
        return 0;
    }

    private String getText(String group, String key, int resId, long emagId, int pageIndex, String content) {
        Context context = PressMatrixApplication.getApplicationInstance();
        String title = "";
        if (emagId != 0) {
            Emag emag = PressMatrixApplication.getDatabaseAdapter().getEmag(emagId);
            if (emag != null && emag.titleName != null) {
                title = emag.titleName;
            }
        }
        String[] values = { context.getString(R.string.app_name), title, String.valueOf(pageIndex + 1), content,
                context.getString(R.string.share_store_name) };

        String text = getTemplate(group, key);
        if (text == null) {
            return context.getString(resId, (Object[]) values);
        }
        for (int i = 0; i < PLACEHOLDERS.length; i++) {
            text = text.replace(PLACEHOLDERS[i], values[i]);
        }
        return text;
    }

    /**
     * @return the server's template under group/key (group null for a top-level key), null if none
     */
    private String getTemplate(String group, String key) {
        File file = new File(FileHelper.getFullPath(TEMPLATES_FILE));
        if (!file.exists()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            StringBuilder json = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            JSONObject templates = new JSONObject(json.toString()).optJSONObject("sharing_templates");
            if (templates != null && group != null) {
                templates = templates.optJSONObject(group);
            }
            if (templates != null && templates.optString(key, "").length() > 0) {
                return templates.getString(key);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error at reading the sharing templates: " + e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.toString(), e);
                }
            }
        }
        return null;
    }
}
