/*
 * Shows one feed item in a web view: either its stored HTML body beneath a title and date header,
 * or, when the OPEN_LINK_IN_APP argument is set, the item's link loaded directly with the header
 * hidden. newInstance packs the values into the fragment's arguments, and onCreateView reads them
 * back by the same keys, so the fragment has to be made through newInstance.
 */
package com.mivorio.dev485702.app442561;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One page of the classic pager: the item's title, date and body, or, when links open in the app,
 * the item's link itself, which Refresh loads again.
 */
public class RSSContentFragment extends Fragment {
    /**
     * Kept so the options handler can reach the web view made in onCreateView.
     */
    private ExtendedWebView body;

    public static Fragment newInstance(String title, String link, String body, String when, boolean openLinkInApp) {
        RSSContentFragment fragment = new RSSContentFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("body", body);
        args.putString("when", when);
        args.putBoolean("OPEN_LINK_IN_APP", openLinkInApp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment gets no onOptionsItemSelected calls, so Refresh would never
        // reach it.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View root = inflater.inflate(R.layout.rss_content_fragment, container, false);
        body = (ExtendedWebView) root.findViewById(R.id.body);
        // Links followed from the page open in this web view, not in a browser.
        body.setWebViewClient(new WebViewClient());
        if (args.getBoolean("OPEN_LINK_IN_APP")) {
            root.findViewById(R.id.header).setVisibility(View.GONE);
            body.loadUrl(args.getString("link"));
        } else {
            ((TextView) root.findViewById(R.id.title)).setText(args.getString("title"));
            ((TextView) root.findViewById(R.id.date)).setText(args.getString("when"));
            // The item's link is the base URL, so relative links and images in the body resolve
            // against the item's page.
            body.loadDataWithBaseURL(args.getString("link"), args.getString("body"), "text/html", "utf-8", null);
        }
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            body.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
