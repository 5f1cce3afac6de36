package com.alvilin.plugincenter.filter;

import android.content.Context;

import org.json.JSONObject;

/**
 * A filter that checks a playback URL and reports the result to its listener.
 */
public abstract class AbstractUrlFilter {

    public interface OnFilterListener {
        void onCheckResult(String url, boolean result);
    }

    public AbstractUrlFilter(Context context) {
    }

    public abstract void checkUrl(String url);

    public abstract void setOnFilterListener(OnFilterListener l);

    public abstract void setBooleanExtra(String key, boolean value);

    public abstract void setJsonExtra(String key, JSONObject extra);
}
