package com.quavotec.iFast;

import android.os.Bundle;
import android.webkit.WebView;

import com.bratania.android.logs.Al;
import com.quavotec.iFastLite.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The privacy policy: the bundled page res/raw/privacy_policy.html in a WebView made in code.
 */
public class WebViewActivity extends BaseActionBarActivity {
    private static final String CLASSNAME = WebViewActivity.class.getName();

    /**
     * Base of the page's relative links, the folder the page itself is served from.
     */
    private static final String BASE_URL = "file:///android_res/raw/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadDataWithBaseURL(BASE_URL, readRawText(R.raw.privacy_policy), "text/html",
                "UTF-8", null);
    }

    /**
     * @return the raw resource as UTF-8 text, or an empty string when it cannot be read.
     */
    private String readRawText(int resId) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        try {
            final InputStream in = getResources().openRawResource(resId);
            try {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Al.e(e, this, CLASSNAME, "cannot read the privacy policy page");
            return "";
        }
    }
}
