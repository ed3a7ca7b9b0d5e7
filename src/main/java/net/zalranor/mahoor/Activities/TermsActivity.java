/*
 * Shows the terms and conditions as a web page under a fixed localized title, loading a set URL
 * into a WebView with JavaScript turned on.
 */
package net.zalranor.mahoor.Activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.widget.TextView;

import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.AppController;

public class TermsActivity extends AppActivity {

    WebView termsWebView;
    TextView pageTitleTextView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        AppController.currentActivity = this;

        pageTitleTextView = findViewById(R.id.pageTitleTextView);
        pageTitleTextView.setText(getResources().getString(R.string.termsAndConditions));

        termsWebView = findViewById(R.id.termsWebView);
        // Settings are applied before loadUrl so the page's scripts can run on the first load.
        termsWebView.getSettings().setJavaScriptEnabled(true);
        termsWebView.loadUrl("https://app.example/terms");
    }
}
