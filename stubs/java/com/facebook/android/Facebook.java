// Stands in for the Facebook SDK (com.facebook.android.Facebook): there is no network and no Facebook
// sign-in. authorize() signs in at once and request() records the post, so a test can read it.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onCancel();
    }

    private static final List<Bundle> sPosts = new ArrayList<Bundle>();

    private final String mAppId;
    private boolean mSessionValid;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public boolean isSessionValid() {
        return mSessionValid;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        mSessionValid = true;
        listener.onComplete(new Bundle());
    }

    /**
     * Records the request's parameters with "graph_path", "method" and "app_id" added; answers like
     * the Graph API with the new post's id.
     */
    public String request(String graphPath, Bundle parameters, String httpMethod) {
        Bundle post = new Bundle(parameters);
        post.putString("graph_path", graphPath);
        post.putString("method", httpMethod);
        post.putString("app_id", mAppId);
        synchronized (sPosts) {
            sPosts.add(post);
            return "{\"id\":\"" + sPosts.size() + "\"}";
        }
    }

    /** The posts recorded so far. */
    public static List<Bundle> getPosts() {
        synchronized (sPosts) {
            return new ArrayList<Bundle>(sPosts);
        }
    }

    public static void clearPosts() {
        synchronized (sPosts) {
            sPosts.clear();
        }
    }
}
