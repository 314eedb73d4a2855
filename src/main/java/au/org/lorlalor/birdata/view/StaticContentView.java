package au.org.lorlalor.birdata.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.util.ViewUtil;

import com.renlevan.android.NavigationView;
import com.renlevan.android.TitleBar;

public class StaticContentView extends FrameLayout implements NavigationView.HasTitleBar {

    public static StaticContentView localHTMLContentView(final Context ctx, String path, String title) {
        StaticContentView staticContentView = new StaticContentView(ctx);
        staticContentView.setTitle(title);
        staticContentView.contentView().loadUrl("file:///android_asset/html/" + path);
        staticContentView.contentView().setWebViewClient(new WebViewClient() {

            // Returning true keeps the WebView on the current page while the URL opens in
            // whichever app handles it, started from ctx.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                ctx.startActivity(intent);
                return true;
            }
        });
        return staticContentView;
    }

    public StaticContentView(Context context) {
        super(context);
        init();
    }

    public StaticContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The constructor calls init, so titleBar exists before setTitle can run; the title starts
     * empty.
     */
    void init() {
        inflate(getContext(), R.layout.static_content, this);

        titleBar = new TitleBar(getContext());
        titleBar.setTitle("");
        titleBar.icon().setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                ViewUtil.root(v).pop(true);
            }
        });
    }

    public void setTitle(String title) {
        titleBar.setTitle(title);
    }

    public WebView contentView() {
        return (WebView) findViewById(R.id.content);
    }

    /**
     * Assigned in init, which both constructors run.
     */
    private TitleBar titleBar;

    public TitleBar getTitleBar() {
        return titleBar;
    }
}
