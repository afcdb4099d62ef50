package mkc.drivelinq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The central screen. Its WebView shows the driver's pages; main and the other screens open it
 * with the page to show in the "url" extra.
 */
public class web extends Activity {
    public static String PACKAGE_NAME = "mkc.drivelinq";
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        NewIntent(getIntent());
    }

    /**
     * Reached when a screen brings web forward with REORDER_TO_FRONT.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        NewIntent(intent);
    }

    /**
     * Loads the page named by the "url" extra. A missing or empty extra leaves the page as it is.
     */
    protected void NewIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        if (url != null && url.length() > 0)
            webView.loadUrl(url);
    }
}
