package com.bravano.vvportal.viewer.pdf;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.audio.PageImageLoader;

/**
 * The page (or two-page spread) shown by the pdf reader: page thumbnails, with a tap on the left
 * or right third of the screen turning back or forward.
 */
public class PdfPageFragment extends PageImageLoader {

    private BookActivity activity;

    public static PdfPageFragment newInstance() {
        return new PdfPageFragment();
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (BookActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        pageContainer = new RelativeLayout(context);
        LinearLayout pages = new LinearLayout(context);
        leftPageView = new ImageView(context);
        rightPageView = new ImageView(context);
        pages.addView(leftPageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        pages.addView(rightPageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        pageContainer.addView(pages, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        pageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    int step = pdfInfo.singlePageOnly ? 1 : 2;
                    if (x < v.getWidth() / 3f) {
                        activity.gotoPage(pageCount - step);
                    } else if (x > v.getWidth() * 2 / 3f) {
                        activity.gotoPage(pageCount + step);
                    }
                }
                return true;
            }
        });
        return pageContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pdfInfo = activity.pageInfo;
        showPage(pdfInfo.currentPageNo);
    }

    /** Shows the page (the left page of a spread); the right view is used only for spreads. */
    public void showPage(int pageNo) {
        pageCount = pageNo;
        rightPageView.setVisibility(pdfInfo.singlePageOnly ? View.GONE : View.VISIBLE);
        loadThumbnails();
    }
}
