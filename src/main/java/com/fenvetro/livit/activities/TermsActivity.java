/*
 * Shows a web page in a WebView, chosen by the "mode" intent extra: "terms" and "privacy" map to
 * fixed pages and titles, and any other value is loaded as a URL itself, shown under the "title"
 * extra in a two-line toolbar title. Both onCreate and setupActionBar call mode.equals, so the
 * extra must be present and is read before the toolbar is built.
 */
package com.fenvetro.livit.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvetro.livit.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TermsActivity extends AppCompatActivity {

    WebView webView;
    String mode;
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        mode = getIntent().getStringExtra("mode");
        title = getIntent().getStringExtra("title");
        setupActionBar();
        webView=(WebView) findViewById(R.id.web_view);

// this will stop the url from redirecting to native android browser
        webView.setWebViewClient(new WebViewClient() {
            // Loads each followed link in this same view and returns true to tell the WebView the
            // app has handled navigation.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        if(mode.equals("terms")){
            webView.loadUrl("http://www.streamapp.example/terms");
        }else if(mode.equals("privacy")) {
            webView.loadUrl("http://www.streamapp.example/privacy");
        }else{
            // Any mode other than the two keywords is passed to loadUrl unchanged.
            webView.loadUrl(mode);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorLivit)));

            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);

            //to remove the default insets on the left
            Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
            parent.setContentInsetsAbsolute(0, 0);
            TextView textviewTitle = (TextView) findViewById(R.id.actionbar_textview);
            if (mode.equals("terms")) {
                textviewTitle.setText(R.string.title_activity_terms_and_service);
            }else if(mode.equals("privacy")) {
                textviewTitle.setText(R.string.title_activity_privacy_policy);
            }else{
                // For a custom page the title wraps to two lines, the title on top and the loaded
                // URL below, at 18sp so both fit.
                textviewTitle.setSingleLine(false);
                textviewTitle.setText(String.format("%s\n%s",title, mode));
                textviewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            }

            ImageView leftIcon = (ImageView) findViewById(R.id.actionbar_lefticon);
            ImageView rightIcon = (ImageView) findViewById(R.id.actionbar_righticon);
            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.GONE);
            leftIcon.setImageResource(R.drawable.button_navigation_back);
            leftIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The back icon runs the same path as the system back key.
                    TermsActivity.this.onBackPressed();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish ends the activity after the default back handling.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its fonts apply to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
