/*
 * Wires the PDF toolbar in onCreateView. It takes the state and listener from BookActivity, binds
 * the shared views, restores the bar state and sets listeners. Then it fills the book name and
 * calls onToolbarReady. The public setters let the activity push the page number, bookmark and
 * music state later. Clicks go to the base class first, then to its toolbar handling, and the page
 * music switch is forwarded to the activity.
 */
package com.bravano.vvportal.viewer.pdf.toolbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.audio.MediaControlFragment;
import com.bravano.vvportal.viewer.pdf.menu.PdfMenuFragment;
import com.bravano.vvportal.worker.ContentDialogs;

/**
 * Reader toolbar for PDF books: the shared header and footer (quit, search, share, sign in or buy
 * for a limited book, contents, bookmark) with the page number and a page music switch.
 */
public class PdfToolBarFragment extends MediaControlFragment {

    private BookActivity activity;
    private ImageButton btnPageMusic;

    public static PdfToolBarFragment newInstance() {
        return new PdfToolBarFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_pdf_tool_bar, container, false);
        // viewerState and listener are set before bindViews and bindListeners run.
        activity = (BookActivity) viewerActivity;
        viewerState = activity.viewerState;
        listener = activity;

        bindViews(view);
        // This button belongs only to the PDF layout, so it is found here and not by bindViews.
        btnPageMusic = (ImageButton) view.findViewById(R.id.btn_page_music);
        initVolleyTag(savedInstanceState);
        restoreBarState();
        bindListeners();
        btnPageMusic.setOnClickListener(this);
        showSwitchTool();

        bookNameView.setText(viewerState.book.name);
        // Called last, after every view is found and the name is set, so the activity can call the
        // setters below straight away.
        activity.onToolbarReady();
        return view;
    }

    /**
     * These setters use views found in onCreateView, so they only work once onToolbarReady has
     * been called.
     */
    public void showPageNumber(String text) {
        pageNumberView.setText(text);
    }

    public void setBookmarkSelected(boolean marked) {
        btnBookMark.setSelected(marked);
    }

    public void setPageMusicSelected(boolean on) {
        btnPageMusic.setSelected(on);
    }

    /** Hides sign-in and buying once the whole book may be read. */
    public void updateAccess() {
        // Only ever hides the buttons; nothing here shows them again.
        if (!viewerState.limitedAccess) {
            btnLogin.setVisibility(View.GONE);
            btnBuy.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSearchClick() {
        activity.showSearch();
    }

    @Override
    protected void onFooterMenuClick() {
        // A new menu fragment is created on every click and shown through the activity's fragment
        // manager under this tag.
        PdfMenuFragment.newInstance().show(viewerActivity.getFragmentManager(), "tag_frag_pdf_menu");
    }

    @Override
    protected void onShareClick() {
        // Passes the book's cover URL, id, name, company, type and share domain to the share
        // dialog.
        ContentDialogs.showShareDialog(DeviceUtil.getCoverUrl(viewerState.book.type, viewerState.book.companyIdentifier,
                        viewerState.book.identifier, viewerState.book.coverUrl, false), viewerState.book.id, viewerState.book.name,
                viewerActivity.getFragmentManager(), viewerState.book.companyId, viewerState.book.type,
                ContentDialogs.shareDomain(), String.valueOf(viewerState.book.id));
    }

    @Override
    public void onClick(View v) {
        // super runs before the fast-click check, so the base handling still happens for a
        // repeated click.
        super.onClick(v);
        // Repeated fast clicks stop here, before the login dialog or a forwarded click.
        if (ClickUtil.isFastClick()) return;
        // Signing in is asked from the viewer, so its success comes back as viewer_login_success.
        if (v.getId() == R.id.btn_login) {
            VVPApplication.instance.loginFromViewer = true;
            viewerActivity.showLoginDialog();
        }
        // A true result means the base toolbar handled the click; the login button also reaches
        // this point after its dialog is opened.
        if (handleToolbarClick(v)) return;
        // The page music switch is forwarded to the listener, which onCreateView set to the
        // BookActivity.
        if (v.getId() == R.id.btn_page_music && listener != null) listener.onMediaControlButtonClicked(v);
    }
}
