/*
 * Builds one reader page as three stacked layers in a RelativeLayout: the left and right page
 * views side by side, a tile view for the rendered page above them, and a link layer on top.
 * showPage resets the tile, loads the thumbnails and asks the base loader to render the page.
 * onPageReady later places the rendered bitmap, scaled to the view, with any search hits marked on
 * it. The page's links and question boxes are rebuilt on every showPage. The fragment listens on
 * the EventBus only between onStart and onStop, and it refreshes the question boxes when a page's
 * answers are checked. The page size, spread mode and page numbers all come from the activity's
 * page info.
 */
package com.bravano.vvportal.viewer.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.audio.PageImageLoader;
import com.bravano.vvportal.viewer.audio.ViewerRetainFragment;
import com.bravano.vvportal.viewer.pdf.event.PageAnswerEvent;
import com.bravano.vvportal.viewer.pdf.mediacontroll.data.MediaControlData;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkDetailItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaControlProvider;
import com.bravano.vvportal.viewer.pdf.search.model.SearchHit;
import com.bravano.vvportal.viewer.questionbank.QuestionSelectionItem;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;
import com.bravano.vvportal.worker.ViewerManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The page (or two-page spread) shown by the pdf reader: the page thumbnails (or a blank page)
 * until the page file is rendered over them, the search hits of the page, and the page's links
 * and questions. A tap on the left or right third, or a swipe, turns the page; a tap in the
 * middle shows or hides the toolbar.
 */
public class PdfPageFragment extends PageImageLoader implements PageImageLoader.PageReadyListener {

    /**
     * Set when the context is attached and used by every callback, so the host must be a
     * BookActivity.
     */
    private BookActivity activity;
    private ImageView tileView;
    private RelativeLayout linkLayer;
    /**
     * Holds one entry per link view now on the link layer, in the order the views were added. It
     * is rebuilt together with the layer and passed on when answers are refreshed.
     */
    private final ArrayList<MediaControlData> linkData = new ArrayList<>();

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
        tileView = new ImageView(context);
        // FIT_XY stretches the rendered bitmap to whatever size onPageReady gives the view.
        tileView.setScaleType(ImageView.ScaleType.FIT_XY);
        linkLayer = new RelativeLayout(context);
        pages.addView(leftPageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        pages.addView(rightPageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        pageContainer.addView(pages, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the page views and before the link layer, so the render covers the
        // thumbnails and the links stay above both and get their own taps.
        pageContainer.addView(tileView);
        pageContainer.addView(linkLayer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector receive the rest of the gesture, so
                // taps and flings are recognised.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float x = e.getX();
                // Splits the width into thirds: on a 900-pixel page, x below 300 goes back, x
                // above 600 goes forward, and the middle toggles the toolbar.
                if (x < pageContainer.getWidth() / 3f) turnPage(-1);
                else if (x > pageContainer.getWidth() * 2 / 3f) turnPage(1);
                else activity.toggleToolbar();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only mostly horizontal flings turn the page, and a leftward swipe has negative
                // velocity and goes forward; vertical flings are consumed with no effect.
                if (Math.abs(velocityX) > Math.abs(velocityY)) turnPage(velocityX < 0 ? 1 : -1);
                return true;
            }
        });
        pageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        return pageContainer;
    }

    private void turnPage(int direction) {
        // pageCount holds the page shown, as set by showPage. Spreads move two pages, so from page
        // 5 a forward turn asks for page 7; single pages ask for page 6.
        activity.gotoPage(pageCount + direction * (pdfInfo.singlePageOnly ? 1 : 2));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The page info must be taken before showPage, which reads it for the page mode and size.
        pdfInfo = activity.pageInfo;
        showPage(pdfInfo.currentPageNo);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so answer events reach the fragment only while it is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /** Shows the page (the left page of a spread); the right view is used only for spreads. */
    public void showPage(int pageNo) {
        pageCount = pageNo;
        // In single mode the right view leaves the layout, so the left view's weight gives it the
        // full width.
        rightPageView.setVisibility(pdfInfo.singlePageOnly ? View.GONE : View.VISIBLE);
        // Clearing the previous render first lets the thumbnails show through until the new page
        // is ready.
        tileView.setImageDrawable(null);
        loadThumbnails();
        // The result comes back through onPageReady, because this fragment is passed as the
        // listener.
        requestPage(this, new int[]{pdfInfo.pageWidth, pdfInfo.pageHeight, 0, 0, 0, 0, pdfInfo.pageWidth, pdfInfo.pageHeight});
        // Link views are rebuilt at once, without waiting for the render.
        showLinks();
    }

    /** The rendered page goes over the thumbnails, with the search hits of the page marked on it. */
    @Override
    public void onPageReady(int pageX, int pageY, int width, int height, Bitmap tile) {
        ViewerRetainFragment data = activity.getDataFragment();
        HashMap<Integer, RectF> hits = data.getPageRects().get(pageCount);
        // Hits are painted into the tile itself, so they are drawn only in single-page mode and
        // only on a mutable bitmap. The current search result's positions are added only when that
        // result is on this page.
        if (pdfInfo.singlePageOnly && hits != null && tile.isMutable()) {
            SearchHit current = data.getCurrentSearchResult();
            ViewerManager.getInstance().drawHighlights(tile, data.getRects().get(pageCount), hits,
                    current != null && current.getIndex() == pageCount ? current.getPositions() : null);
        }
        // Scales from render pixels to view pixels. Before layout the container width is 0, so the
        // render width is used and the scale is 1.
        int viewWidth = pageContainer.getWidth() > 0 ? pageContainer.getWidth() : width;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tile.getWidth() * viewWidth / width,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // For example, a render 1000 wide shown in a 500-wide view, with a 400-wide tile at x 200,
        // gets a view 200 wide placed 100 pixels from the left.
        params.leftMargin = pageX * viewWidth / width;
        tileView.setLayoutParams(params);
        tileView.setImageBitmap(tile);
    }

    /** The links of the page (both pages of a spread) at their places on it. */
    private void showLinks() {
        linkLayer.removeAllViews();
        // Both are cleared together so that linkData keeps matching the views on the layer.
        linkData.clear();
        addLinks(pdfInfo.leftPage, 0);
        // Slot 0 is the left page; in a spread, the right page's links go in slot 1.
        if (!pdfInfo.singlePageOnly) addLinks(pdfInfo.rightPage, 1);
    }

    private void addLinks(int page, int slot) {
        // Link coordinates are fractions of one page, so in a spread each page is half the view
        // width.
        int width = pdfInfo.singlePageOnly ? pdfInfo.pageWidth : pdfInfo.pageWidth / 2;
        for (final MediaControlProvider link : activity.loadPageLinks(page).links) {
            MediaControlData item = new MediaControlData(link);
            // A link with showType 7 and a question section becomes an answer box instead of a
            // tappable area.
            if (link.showType == 7 && link.questionSection != null) {
                item.view = buildQuestion(link.questionSection);
            } else {
                item.view = new View(activity);
                // Drawn as the book's setting for the link's kind gives (a hidden one still takes a
                // tap); a link with no setting has the default fill.
                LinkDetailItem setting = link.linkSetting;
                if (setting == null) {
                    item.view.setBackgroundColor(0x333399FF);
                } else if (setting.getDisplay() != 0) {
                    GradientDrawable area = new GradientDrawable();
                    area.setColor(linkColor(setting.getFillColor(), setting.getFillOpacity()));
                    area.setStroke(2, linkColor(setting.getBorderColor(), setting.getBorderOpacity()));
                    item.view.setBackground(area);
                }
                item.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.openLink(link);
                    }
                });
            }
            // For example, in a spread 1000 wide each page is 500 wide, so a link at x 0.2 with
            // width 0.1 on the right page sits at 500 + 100 = 600 and is 50 wide.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (link.width * width),
                    (int) (link.height * pdfInfo.pageHeight));
            params.leftMargin = slot * width + (int) (link.x * width);
            params.topMargin = (int) (link.y * pdfInfo.pageHeight);
            linkLayer.addView(item.view, params);
            linkData.add(item);
        }
    }

    /** A setting's colour ("#RRGGBB") at its opacity (a percentage). */
    private static int linkColor(String color, int opacity) {
        // Keeps the RGB bits and replaces the alpha with the opacity scaled to 0..255. An opacity
        // of 50 gives alpha 127, because the integer division rounds down.
        return Color.parseColor(color) & 0xFFFFFF | opacity * 255 / 100 << 24;
    }

    /**
     * A question's answer box: a text field for a fill-in (type 4), a box per option for a choice;
     * once answered it shows whether the answer was right.
     */
    private View buildQuestion(final QuestionSection question) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        final EditText text = new EditText(activity);
        final ArrayList<CheckBox> options = new ArrayList<>();
        // An endTime of 4 selects the single text field; any other value builds one check box per
        // item.
        if (question.endTime == 4) {
            box.addView(text);
        } else {
            for (int i = 0; i < question.items.size(); i++) {
                CheckBox option = new CheckBox(activity);
                option.setText(question.items.get(i).content);
                // Check boxes are stored in item order, so index i in options matches
                // question.items.get(i) when the answer is submitted.
                options.add(option);
                box.addView(option);
            }
        }
        final Button submit = new Button(activity);
        submit.setText(R.string.viewer_submit);
        final TextView result = new TextView(activity);
        box.addView(submit);
        box.addView(result);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (question.endTime == 4) {
                    QuestionPageHelper.addAnswer(question, text.getText().toString());
                } else {
                    ArrayList<QuestionSelectionItem> selection = new ArrayList<>();
                    for (int i = 0; i < options.size(); i++) {
                        selection.add(new QuestionSelectionItem(question.items.get(i), options.get(i).isChecked()));
                    }
                    // Every option is passed with its checked state, including the unchecked ones.
                    QuestionPageHelper.applySelection(question, selection);
                }
                // The box is locked and the result shown before the page is marked, so a second
                // tap cannot submit again.
                showAnswered(question, submit, result);
                // The page is marked checked; the page's answers are then saved (onPageAnswer).
                QuestionPageHelper.setPageAnswer(false, pdfInfo.singlePageOnly, pdfInfo, true);
            }
        });
        // A question that already has answers opens locked, with its result shown.
        if (!question.owner.answers.isEmpty()) showAnswered(question, submit, result);
        return box;
    }

    private void showAnswered(QuestionSection question, Button submit, TextView result) {
        submit.setEnabled(false);
        // The result text follows the owner's correct flag, not the text just submitted.
        result.setText(question.owner.correct ? R.string.viewer_answer_right : R.string.viewer_answer_wrong);
    }

    @Subscribe
    public void onPageAnswer(PageAnswerEvent event) {
        // Passes this page's link entries so the question views can be refreshed in place.
        QuestionPageHelper.refreshQuestionItems(pdfInfo.rightPage, event, linkData, pdfInfo);
    }
}
