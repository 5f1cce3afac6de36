/*
 * Classifies a media URL for an OnFilterListener by reporting a boolean through onCheckResult.
 * checkUrl decides synchronously from the source JSON, the carousel and live flags, a device check
 * and an online parameter, and otherwise hands the URL to checkUrlAsync. checkUrlAsync runs
 * judgeUrl on a new thread. judgeUrl fetches the URL over HTTP, trying HttpDnsClient first and
 * then a plain DefaultHttpClient, and decides either from the content length or by parsing the
 * body as an HLS playlist in judgeM3u8. The listener, the source JSON and the flags need to be set
 * through setOnFilterListener, setJsonExtra and setBooleanExtra before checkUrl runs, and the
 * worker thread reads them later.
 */
package com.alvilin.plugincenter.filter.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.base.setting.OnlineParamsLoader;
import com.alvilin.plugincenter.filter.AbstractUrlFilter;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.util.dnscache.HttpDnsClient;
import com.alvilin.util.dnscache.HttpDnsGet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AdFilter extends AbstractUrlFilter {

    /**
     * Online parameter read in checkUrl; only an explicit 0 counts as disabled, because the
     * default 1 applies when the parameter is absent.
     */
    private static final String KEY_ENABLE_ADVERTISING = "enable_advertising";

    private static final String TAG = "AdFilter";

    /**
     * HLS tags matched by judgeM3u8: the header identifies a playlist, EXTINF lines carry segment
     * durations, and ENDLIST marks a finished playlist.
     */
    private static final String TARGET_M3U8 = "#EXTM3U";
    private static final String TARGET_EXTINF = "#EXTINF";
    private static final String TARGET_ENDLIST = "#EXT-X-ENDLIST";

    /**
     * Seven days in milliseconds (7*24*3600*1000 = 604,800,000), compared by checkInstallTime
     * against the elapsed time that getInstallTime returns.
     */
    private static final long NEW_USER_TIME = 7 * 24 * 3600 * 1000L;

    /**
     * Body size thresholds used by judgeUrl: 10,485,760 and 1,048,576 bytes.
     */
    private static final int SIZE_10_M = 10 * 1024 * 1024;
    private static final int SIZE_1_M = 1 * 1024 * 1024;

    /**
     * Flags argument for getPackageInfo; 0 requests no optional fields, and firstInstallTime does
     * not need any.
     */
    private static final int PACKAGE_INFO_INDEX = 0;

    private Context mContext;
    /**
     * Source JSON set by setJsonExtra("source"); its "qq_vid" and "duration" values steer
     * checkUrl, and "duration" is also compared against 600 in judgeUrl.
     */
    private JSONObject mSources;
    /**
     * Set through setBooleanExtra with the keys "carousel" and "live_program"; either one forces
     * the network check and changes how judgeUrl and judgeM3u8 decide.
     */
    private boolean mIsCarousel;
    private boolean mIsLiveProgram;

    private OnFilterListener mListener;

    public AdFilter(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void checkUrl(final String url) {
        try {
            if(mListener == null) {
                Log.d(TAG, "you are lost set OnFilterListener ???");
                return;
            }
            Log.d(TAG, "check url : " + url);
            if(TextUtils.isEmpty(url) || mSources == null) {
                mListener.onCheckResult(url, true);
                return;
            }

            boolean isAdvertisingDisabled = OnlineParamsLoader.getInt(KEY_ENABLE_ADVERTISING, 1) == 0;

            if(BasicMediaPlayer.isWeboxDevice() || isAdvertisingDisabled || mIsCarousel || mIsLiveProgram) {
                String vid = mSources.optString("qq_vid");
                String cid = mSources.optString("qq_cid");
                Log.d(TAG, "cid : " + cid + "   vid :   " + vid);

                boolean isProgram = false;
                // An empty vid would match every URL, since contains("") is true, so the test runs
                // only for a non-empty vid.
                if(!TextUtils.isEmpty(vid)) {
                    isProgram = url.contains(vid);
                }

                if(isProgram) {
                    mListener.onCheckResult(url, true);
                } else {

                    long duration = mSources.optLong("duration", 0);
                    Log.d(TAG, "duration = " + duration);

                    // For example, a duration of 90 with neither flag set reports true without a
                    // request, while a duration of 150 starts the asynchronous check.
                    if(mIsCarousel || mIsLiveProgram || duration >= 120) {
                        // exe check.
                        checkUrlAsync(url);
                    } else {
                        mListener.onCheckResult(url, true);
                    }
                }
            } else {
                mListener.onCheckResult(url, true);
            }

        }catch (Throwable e) {
            e.printStackTrace();
            if(mListener != null) {
                mListener.onCheckResult(url, true);
            }
        }
    }

    /**
     * Takes an elapsed time, not a timestamp; the -1 that getInstallTime returns on failure also
     * falls inside the window, because -1 < NEW_USER_TIME.
     */
    private boolean checkInstallTime(long currentTime) {
        // 7天 -- 毫秒
        return currentTime < NEW_USER_TIME;
    }

    /**
     * Returns the milliseconds since first install, or -1 when the package lookup fails or the
     * clock is not past the install time.
     */
    private long getInstallTime() {
        long ret = -1;
        Context context = mContext.getApplicationContext();
        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PACKAGE_INFO_INDEX);
            long installTime = info.firstInstallTime;
            long currentTime = getCurrentTime();
            if(currentTime > installTime) {
                ret = currentTime - installTime;
            }
            Log.d(TAG, "getInstallTime: " + ret + " ---> currentTime: " + currentTime + " - installTime: " + installTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Starts a new thread per call, so the listener is invoked on that thread rather than the
     * caller's; mListener is read when the thread runs, so a listener replaced in the meantime
     * receives the result.
     */
    private void checkUrlAsync(final String url) {
        new Thread() {
            @Override
            public void run() {

                mListener.onCheckResult(url, judgeUrl(url));
            }
        }.start();
    }

    @Override
    public void setOnFilterListener(OnFilterListener l) {
        mListener = l;
    }

    @Override
    public void setBooleanExtra(String key, boolean value) {
        if("carousel".equals(key)) {
            mIsCarousel = value;
        } else if("live_program".equals(key)) {
            mIsLiveProgram = value;
        }
    }

    @Override
    public void setJsonExtra(String key, JSONObject extra) {
        if("source".equals(key)) {
            mSources = extra;
        }
    }

    /**
     * Every failure yields true: a client that fails to be created, a null response, a non-200
     * status, or any exception. Both clients use 10-second connect and read timeouts.
     */
    private boolean judgeUrl(String url) {

        boolean ads = false;
        HttpDnsClient  client = null;
        DefaultHttpClient defaultClient = null;
        try {
            client = createHttpClient(10000);
            if (client == null)
            {
                Log.e(TAG, "createHttpClient create failed.");
                return true;
            }

            // m3u8 urls may contain '|', encode it before requesting
            url = url.replaceAll("\\|", URLEncoder.encode("|"));

            HttpDnsGet hg = new HttpDnsGet(url);
            HttpResponse httpresponse = null;
            // If the HttpDnsClient throws an IOException, the same request object is retried on a
            // plain client, which the finally block also shuts down.
            try {
                httpresponse = client.execute(hg);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "Http dns get error, use default http client. err msg: " + e.getMessage());
                defaultClient = createDefaultHttpClient(10000);
                httpresponse = defaultClient.execute(hg);
            }

            if (httpresponse != null)
            {

                int statusCode = httpresponse.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK)
                {
                    HttpEntity e = httpresponse.getEntity();
                    long contentLength = e.getContentLength();
                    Log.d(TAG, "judgeUrl: content length : " + contentLength);
                    // Bodies of at least 1 MiB are never read. With a duration of 700, a 5 MiB
                    // body gives false and a 12 MiB body gives true; under a carousel or live
                    // flag, any large body gives false, because the empty branch leaves ads false.
                    if(contentLength >= SIZE_1_M) {
                        // > 10m , > 10min == 600s
                        long duration = mSources.optLong("duration", 0);
                        if(mIsCarousel || mIsLiveProgram ||
                                (duration >= 600 && contentLength < SIZE_10_M)) {

                        } else {
                            ads = true;
                        }
                    } else {
                        // A content length of -1 (unknown, for example chunked) or 0 takes the
                        // stream path, which reads at most 5000 lines.
                        if (contentLength > 0) {
                            String result = EntityUtils.toString(e);
                            ads = judgeM3u8(result, url);
                        } else {
                            InputStream content = e.getContent();
                            String result = readString(content);
                            ads = judgeM3u8(result, url);
                        }


                    }
                } else {
                    Log.e(TAG, "judgeUrl: response error statusCode = " + statusCode);
                    ads = true;
                }
            }
            else {
                Log.e(TAG, "judgeUrl: response is null.");
                ads = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            ads = true;
        } finally {
            // Both connection managers are shut down whichever client answered; each call builds
            // its own managers, so no connections are pooled across calls.
            if (client != null) {
                try {
                    client.getConnectionManager().shutdown();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (defaultClient != null) {
                try {
                    defaultClient.getConnectionManager().shutdown();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        return ads;
    }

    /**
     * readLine strips line terminators and each line gets "\n" back, which gives judgeM3u8 uniform
     * lines to split. Reading stops after 5000 lines, and a read error returns "".
     */
    private String readString(InputStream is) {

        String ret = "";
        BufferedReader bf = null;

        try {
            bf = new BufferedReader(new InputStreamReader(is));

            String line = null;
            int count = 0;

            while ((line = bf.readLine()) != null) {
                if (count < 5000) {
                    ret += line + "\n";
                    count++;
                } else {
                    break;
                }
            }

            Log.d(TAG, "readString: line num : " + count);



            ret = ret.trim();
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        } finally {
            try {
                is.close();
                if (bf != null) {
                    bf.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;

    }

    private boolean judgeM3u8(String m3u8Str, String url) {
        // An empty body gives true, and a body without the playlist header gives false. For
        // carousel or live sources the result is false only when ENDLIST is present; otherwise the
        // EXTINF durations are summed.
        boolean ads = true;
        if (!TextUtils.isEmpty(m3u8Str)) {
            if(!m3u8Str.contains(TARGET_M3U8)) {
                ads = false;
            } else {
                if(mIsCarousel || mIsLiveProgram) {

                    if(m3u8Str.contains(TARGET_ENDLIST)) {
                        ads = false;
                    }

                } else {
                    String[] splits = m3u8Str.split("\n");
                    int totalDuration = 0;

                    for (String str : splits) {
                        if (!TextUtils.isEmpty(str) && str.startsWith(TARGET_EXTINF)) {
                            try {
                                // For "#EXTINF:10.000000, title", the comma split leaves
                                // "#EXTINF:10.000000" and the colon split yields "10.000000",
                                // which adds 10000 ms. Malformed lines are logged and skipped.
                                String[] tmpInfo = str.split(",\\s*");
                                // duration line like #EXTINF:10.000000, <LF>.
                                String[] info = tmpInfo[0].split(":");
                                // info:10.000000
                                float duration = Float.valueOf(info[1]);
                                // The compound assignment converts the float product back to int.
                                // Summing stops at 120000 ms because the outcome cannot change
                                // after that.
                                totalDuration += duration * 1000.0F;
                                if(totalDuration >= 120 * 1000) {
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    // Under 120 s the result is false unless checkId(url) is true.
                    if(totalDuration < 120 * 1000) {
                        // Twelve 10-second segments reach 120000 and stop, so the result stays
                        // true; five segments total 50000, which gives false unless checkId
                        // returns true.
                        if(!checkId(url)) {
                            ads = false;
                            Log.d(TAG, "judgeM3u8: total duration : " + totalDuration);
                        }
                    }
                }
            }
        }
        return ads;

    }

    private boolean checkId(String url) {
        boolean ret = false;
        try {
            if(!"".equals(url)) {
                String[] splits = url.split("/");
                if(splits != null && splits.length > 4) {
                    Log.d(TAG, "split4=" + splits[4]);
                    ret = splits[4].startsWith("1");
                }
            }
        }catch (Exception e ){
            Log.d(TAG, "Check id error msg: " + e.getMessage());
        }

        return ret;
    }

    /**
     * Stale checking is off, one timeout covers both connecting and reading, and the socket buffer
     * is 8192 bytes.
     */
    private HttpParams createHttpParams(int timeout)
    {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        return params;
    }

    private HttpDnsClient createHttpClient(int timeout)
    {
        DefaultHttpClient defHc = createDefaultHttpClient(timeout);
        if (defHc == null)
        {
            Log.e("ziv", "defaultHttpClient create failed.");
            return null;
        }

        return new HttpDnsClient(defHc);
    }

    private DefaultHttpClient createDefaultHttpClient(int timeout)
    {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        // Only plain http on port 80 is registered with the connection manager.
        schemeRegistry.register(new Scheme("http", sf, 80));
        HttpParams params = createHttpParams(timeout);
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
                schemeRegistry);
        return new DefaultHttpClient(cm, params);

    }

}
