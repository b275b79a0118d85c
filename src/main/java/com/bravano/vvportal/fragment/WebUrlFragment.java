/*
 * Shows a single web page for a store row: newInstance stores the channel and series in the
 * arguments, and onCreateView reads them back to set the title and load the first news item's
 * address into a WebView. Back goes through the BookStoreCallback.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.listener.ClickHandler;

/**
 * The web page that a store row links to: the address of the series' first news row (web_url) is
 * loaded in the page, under the series' (or else the channel's) name. Back closes the page.
 */
public class WebUrlFragment extends BaseFragment {
    private static final String KEY_CHANNEL = "KEY_CHANNEL";
    private static final String KEY_SERIES = "KEY_SERIES";

    private BookStoreCallback callback;
    private ClickHandler clickHandler;
    private WebView webView;

    public static WebUrlFragment newInstance(Channel channel, Series series) {
        WebUrlFragment fragment = new WebUrlFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_CHANNEL, channel);
        args.putSerializable(KEY_SERIES, series);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The callback must be set before back is tapped, since the back button calls it without a
     * null check.
     */
    public void setListeners(BookStoreCallback callback, ClickHandler clickHandler) {
        this.callback = callback;
        this.clickHandler = clickHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_url, container, false);
        Channel channel = (Channel) getArguments().getSerializable(KEY_CHANNEL);
        final Series series = (Series) getArguments().getSerializable(KEY_SERIES);
        PopupFragmentTitle title = (PopupFragmentTitle) view.findViewById(R.id.pft_web_url);
        // The title falls back from the series name to the channel name, then to an empty string.
        title.setTitle(series != null ? series.name : channel != null ? channel.name : "");
        title.setPTFLis(new PopupFragmentTitle.OnBackClickListener() {
            @Override
            public void onBackClick() {
                callback.onClose();
            }
        });
        webView = (WebView) view.findViewById(R.id.wv_web_url);
        // With a WebViewClient set, links tapped in the page load inside this WebView instead of
        // opening another app.
        webView.setWebViewClient(new WebViewClient());
        // Only the first news item's address is used; without a series or news items the WebView
        // stays blank.
        if (series != null && !series.newsList.isEmpty()) webView.loadUrl(series.newsList.get(0).url);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The reference is dropped together with the view, so the fragment doesn't keep a
        // destroyed WebView.
        webView = null;
        super.onDestroyView();
    }
}
