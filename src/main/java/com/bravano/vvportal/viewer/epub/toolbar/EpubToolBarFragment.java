/*
 * Builds the EPUB reader's toolbar on top of MediaControlFragment. It inflates the layout, takes
 * the activity's ViewerSettings as shared state, and wires the section, theme, font-size,
 * brightness and page-progress controls. Font and theme changes update settings, are saved through
 * ViewerSettingStat and are reported to the ToolBarCallback listener. The collapsible font/theme
 * footer keeps its open state in settings.fontSettingVisible, which the show, hide, toggle and
 * switch-tool methods all read. onCreateView has to bind views before anything that touches the
 * bound fields.
 */
package com.bravano.vvportal.viewer.epub.toolbar;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.audio.MediaControlFragment;
import com.bravano.vvportal.viewer.epub.model.EpubPosition;
import com.bravano.vvportal.viewer.epub.model.SectionItem;
import com.bravano.vvportal.viewer.epub.menu.EpubMenuFragment;
import com.bravano.vvportal.viewer.epub.page.EpubPageManager;
import com.bravano.vvportal.viewer.epub.brightness.ScreenBrightness;
import com.bravano.vvportal.viewer.epub.settings.ViewerSettings;
import com.bravano.vvportal.worker.ContentDialogs;
import com.bravano.vvportal.worker.ViewerSettingStat;

/**
 * Section, theme, font and seek events are sent by casting the inherited listener to
 * ToolBarCallback, so the listener given to setCallback must implement that interface.
 */
public class EpubToolBarFragment extends MediaControlFragment implements View.OnClickListener, View.OnTouchListener {

    private TextView progressTextView;
    private Button nextSectionButton;
    private Button prevSectionButton;
    private ImageButton nightModeButton;
    private ImageButton fontSettingButton;
    private SeekBar progressSeekBar;
    private SeekBar brightnessSeekBar;

    private ImageButton zoomOutButton;
    private ImageButton zoomInButton;
    private ImageButton systemFontButton;
    private ImageButton kaiFontButton;
    private ImageButton songFontButton;
    private ImageButton heiFontButton;

    private ImageButton colorAButton;
    private ImageButton colorBButton;
    private ImageButton colorCButton;
    private ImageButton colorDButton;
    private ImageButton colorEButton;
    private ImageButton colorFButton;

    private RelativeLayout footerLayout;

    /**
     * The same object as the activity's viewerSettings, and also assigned to viewerState, so every
     * change made here is visible to the activity.
     */
    private ViewerSettings settings;
    /**
     * Copied from settings.dualPage once in onCreateView; a later change to dualPage only takes
     * effect when the view is created again.
     */
    private boolean showPageRange;
    /**
     * Upper bound of the brightness seek bar. Its progress is passed straight to
     * ScreenBrightness.setBrightness, so values run from 0 to 255.
     */
    private final float maxBrightness = 255.0f;

    public static EpubToolBarFragment newInstance() {
        return new EpubToolBarFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_epub_tool_bar,
                container, false);

        // The cast requires the host to be an EpubActivity, and viewerActivity must already be set
        // when the view is created.
        settings = ((EpubActivity) viewerActivity).viewerSettings;
        viewerState = settings;
        showPageRange = settings.dualPage;

        // Binding comes first because initFooter, restoreBarState and bindListeners all
        // dereference the fields filled in here.
        bindViews(view);
        initFooter();
        initVolleyTag(savedInstanceState);
        restoreBarState();
        bindListeners();

        // The footer state saved in settings is restored first, so showSwitchTool can see whether
        // the font panel is open.
        updateFooterVisibility();
        showSwitchTool();

        bookNameView.setText(settings.book.name);
        return view;
    }

    @Override
    protected void bindViews(View view) {
        // The superclass binds its own views before this class looks up the EPUB-specific
        // controls.
        super.bindViews(view);
        nightModeButton = (ImageButton) view.findViewById(R.id.btn_footer_night_mode);
        fontSettingButton = (ImageButton) view.findViewById(R.id.btn_footer_font_setting);
        prevSectionButton = (Button) view.findViewById(R.id.btn_prev_section);
        nextSectionButton = (Button) view.findViewById(R.id.btn_next_section);
        progressSeekBar = (SeekBar) view.findViewById(R.id.progress_seek_bar);
        progressTextView = (TextView) view.findViewById(R.id.progress_text_info);
        footerLayout = (RelativeLayout) view.findViewById(R.id.ll_footer_setting_bar);
        brightnessSeekBar = (SeekBar) view.findViewById(R.id.brightness_seek_bar);

        zoomOutButton = (ImageButton) view.findViewById(R.id.font_zoom_out);
        zoomInButton = (ImageButton) view.findViewById(R.id.font_zoom_in);
        systemFontButton = (ImageButton) view.findViewById(R.id.font_system);
        kaiFontButton = (ImageButton) view.findViewById(R.id.font_kai);
        songFontButton = (ImageButton) view.findViewById(R.id.font_song);
        heiFontButton = (ImageButton) view.findViewById(R.id.font_hei);

        colorAButton = (ImageButton) view.findViewById(R.id.color_a);
        colorBButton = (ImageButton) view.findViewById(R.id.color_b);
        colorCButton = (ImageButton) view.findViewById(R.id.color_c);
        colorDButton = (ImageButton) view.findViewById(R.id.color_d);
        colorEButton = (ImageButton) view.findViewById(R.id.color_e);
        colorFButton = (ImageButton) view.findViewById(R.id.color_f);
    }

    private void initFooter() {
        // Stays hidden until showProgress supplies a page count.
        progressSeekBar.setVisibility(View.INVISIBLE);
        // The maximum is set before restoreBrightness. Otherwise a SeekBar's default maximum of
        // 100 would clamp a saved brightness of 200 down to 100.
        brightnessSeekBar.setMax((int) maxBrightness);
        restoreBrightness();
        updateThemeSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stored in the inherited listener field. A listener that only implements the base listener
     * type would fail with a ClassCastException when a section, theme, font or seek event fires.
     */
    public void setCallback(EpubToolBarFragment.ToolBarCallback listener) {
        this.listener = listener;
    }

    public void setBookmarkSelected(boolean isBookmarked) {
        if (isBookmarked) {
            btnBookMark.setSelected(true);
        } else {
            btnBookMark.setSelected(false);
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        setupProgressListener();
        setupBrightnessListener();
        prevSectionButton.setOnClickListener(this);
        nextSectionButton.setOnClickListener(this);
        nightModeButton.setOnClickListener(this);
        fontSettingButton.setOnClickListener(this);
        footerLayout.setOnTouchListener(this);

        zoomOutButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        systemFontButton.setOnClickListener(this);
        kaiFontButton.setOnClickListener(this);
        songFontButton.setOnClickListener(this);
        heiFontButton.setOnClickListener(this);

        colorAButton.setOnClickListener(this);
        colorBButton.setOnClickListener(this);
        colorCButton.setOnClickListener(this);
        colorDButton.setOnClickListener(this);
        colorEButton.setOnClickListener(this);
        colorFButton.setOnClickListener(this);
    }

    @Override
    protected void onFooterMenuClick() {
        // An existing menu fragment found by its tag is shown again; a new one is created only
        // when none is registered.
        FragmentManager fm = viewerActivity.getFragmentManager();
        EpubMenuFragment frag = (EpubMenuFragment) fm.findFragmentByTag("tag_frag_epub_menu");
        if (frag != null) {
            frag.show(fm, "tag_frag_epub_menu");
        } else {
            EpubMenuFragment.newInstance().show(fm, "tag_frag_epub_menu");
        }
        // hideOverlay clears this selected state again.
        btnFooterMenu.setSelected(true);
        // 隐藏设置底栏
        hideFontSetting();
    }

    /**
     * Search has no action in the EPUB toolbar.
     */
    @Override
    protected void onSearchClick() {

    }

    @Override
    protected void onShareClick() {
        // The cover URL comes from DeviceUtil.getCoverUrl, using the book's type, company
        // identifier, identifier and stored cover URL.
        ContentDialogs.showShareDialog(DeviceUtil.getCoverUrl(settings.book.type, settings.book.companyIdentifier,
                        settings.book.identifier, settings.book.coverUrl, false), settings.book.id, settings.book.name,
                viewerActivity.getFragmentManager(), settings.companyId, settings.book.type, settings.shareDomain,
                settings.bookUrl);
    }

    /**
     * Only hides the progress seek bar.
     */
    public void hideAudioDownloadInfo() {
        progressSeekBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The superclass sees every click, and only then does the fast-click guard drop repeated
        // taps. Clicks that handleToolbarClick consumes skip the local switch.
        super.onClick(v);
        if (ClickUtil.isFastClick()) return;

        if (handleToolbarClick(v)) return;

        switch (v.getId()) {
            case R.id.btn_prev_section:
                if (listener != null) {
                    ((ToolBarCallback) listener).onPrevSection();
                }
                break;
            case R.id.btn_next_section:
                if (listener != null) {
                    ((ToolBarCallback) listener).onNextSection();
                }
                break;
            // Night mode and all six colour swatches share one handler, which tells them apart by
            // view id.
            case R.id.btn_footer_night_mode:
            case R.id.color_a:
            case R.id.color_b:
            case R.id.color_c:
            case R.id.color_d:
            case R.id.color_e:
            case R.id.color_f:
                onThemeClicked(v);
                break;
            case R.id.btn_footer_font_setting:
                toggleFontSetting();
                break;
            case R.id.font_zoom_out:
                zoomOut();
                break;
            case R.id.font_zoom_in:
                zoomIn();
                break;
        }
    }

    /**
     * Steps the size down by 2 within the ladder 18–30, for example 24 to 22. At 18 nothing
     * changes and fontChanged is false. Any size off the ladder, such as 25, resets to 24 instead
     * of stepping.
     */
    private void zoomOut() {
        boolean fontChanged = true;
        switch (settings.fontSize) {
            case 30:
                settings.fontSize = 28;
                break;
            case 28:
                settings.fontSize = 26;
                break;
            case 26:
                settings.fontSize = 24;
                break;
            case 24:
                settings.fontSize = 22;
                break;
            case 22:
                settings.fontSize = 20;
                break;
            case 20:
                settings.fontSize = 18;
                break;
            case 18:
                fontChanged = false;
                break;
            default:
                settings.fontSize = 24;
                break;
        }
        updateFontSize(fontChanged);
    }

    /**
     * Mirror of zoomOut: it steps up by 2, stops at 30 without a change, and resets any off-ladder
     * size to 24.
     */
    private void zoomIn() {
        boolean fontChanged = true;
        switch (settings.fontSize) {
            case 18:
                settings.fontSize = 20;
                break;
            case 20:
                settings.fontSize = 22;
                break;
            case 22:
                settings.fontSize = 24;
                break;
            case 24:
                settings.fontSize = 26;
                break;
            case 26:
                settings.fontSize = 28;
                break;
            case 28:
                settings.fontSize = 30;
                break;
            case 30:
                fontChanged = false;
                break;
            default:
                settings.fontSize = 24;
                break;
        }
        updateFontSize(fontChanged);
    }

    /**
     * The limit toast appears whenever the size sits at a bound, including the step that just
     * reached it; going from 28 to 30 shows the toast and still notifies the listener. The
     * listener is called and the size saved only for a real change, and only when a listener is
     * set.
     */
    private void updateFontSize(boolean fontSizeChanged) {
        if (settings.fontSize == 30) {
            viewerActivity.showToast(R.string.sts_10015);
        } else if (settings.fontSize == 18) {
            viewerActivity.showToast(R.string.sts_10016);
        }
        updateFontButtons();
        if (fontSizeChanged && listener != null) {
            ((ToolBarCallback) listener).onFontSizeChanged();
            ViewerSettingStat.saveFontSize(settings.fontSize);
        }
    }

    /**
     * With no listener the whole method does nothing, including refreshing the swatch selection.
     */
    private void onThemeClicked(View v) {
        if (listener != null) {
            if (v.getId() == R.id.btn_footer_night_mode) {
                hideFontSetting();
                String bgColor;
                // Leaving night mode restores the saved bgColor with dark text. Entering it sends
                // black with grey text but leaves settings.bgColor untouched, so that colour can
                // be restored later.
                if (viewerActivity.nightMode) {
                    bgColor = settings.bgColor;
                    settings.textColor = "#333333";
                    viewerActivity.setNightMode(false);
                } else {
                    settings.textColor = "#666666";
                    viewerActivity.setNightMode(true);
                    bgColor = "#000000";
                }

                ((ToolBarCallback) listener).onBackgroundChanged(bgColor);
            } else {
                // Starts from the current colour, so an id that matches no swatch produces no
                // change.
                String newBgColor = settings.bgColor;
                switch (v.getId()) {
                    case R.id.color_a:
                        newBgColor = "#f6f5f1";
                        break;
                    case R.id.color_b:
                        newBgColor = "#f1ece1";
                        break;
                    case R.id.color_c:
                        newBgColor = "#f0e2cd";
                        break;
                    case R.id.color_d:
                        newBgColor = "#c6dfc8";
                        break;
                    case R.id.color_e:
                        newBgColor = "#cadeef";
                        break;
                    case R.id.color_f:
                        newBgColor = "#a4a4a4";
                        break;
                }

                //如果背景色不同或是夜间模式,则更新背景色
                if (!newBgColor.equals(settings.bgColor) || viewerActivity.nightMode) {
                    // The check above means that picking the already-current swatch in night mode
                    // still resends the colour, moving the page off the black background.
                    settings.bgColor = newBgColor;
                    settings.textColor = "#333333";
                    ((ToolBarCallback) listener).onBackgroundChanged(settings.bgColor);
                    ViewerSettingStat.saveBgColor(settings.bgColor);
                }
                // Night mode is cleared after the colour has been sent, and only when it was on.
                if (viewerActivity.nightMode) {
                    viewerActivity
                            .setNightMode(false);
                }
            }
            // Reflects the new night-mode or colour state in the swatch buttons.
            updateThemeSelection();
        }
    }

    /**
     * Events the toolbar reports to the reader, on top of the media-control events of the base
     * listener.
     */
    public interface ToolBarCallback extends MediaControlFragment.MediaControlListener {
        void onPrevSection();
        void onNextSection();
        void onBackgroundChanged(String color);
        void onFontSizeChanged();
        void onPageSeek(int pageIndex);
    }

    private void setupProgressListener() {
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Starting a drag closes the font panel and shows the section title for the
                // current position.
                hideFontSetting();
                updateProgressText();
                progressTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgressText();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                progressTextView.setVisibility(View.GONE);
                // Progress is a zero-based page index. updateProgressText adds 1 to turn it into a
                // page number, so progress 0 looks up page 1.
                int pageIndex = progressSeekBar.getProgress();
                if (listener != null) {
                    ((ToolBarCallback) listener).onPageSeek(pageIndex);
                }
            }
        });
    }

    private void updateProgressText() {
        // Until pages are ready the title is not updated, so the previous text stays.
        if(((EpubActivity) viewerActivity).isPageReady()) {
            int pageNo = progressSeekBar.getProgress() + 1;
            EpubPosition p = EpubPageManager.getInstance().getPositionByPage(pageNo);
            int sectionListSize = settings.sectionList.size();

            // title of the section that contains the page
            String sectionTitle = "";
            // Linear search for the section whose index equals the position's sectionNo. If no
            // section matches, the label becomes empty.
            for (int i = 0; i < sectionListSize; i++) {
                SectionItem item = settings.sectionList.get(i);
                if (item.index == p.sectionNo) {
                    sectionTitle = item.title;
                    break;
                }
            }
            progressTextView.setText(sectionTitle);
        }
    }

    /**
     * Brightness is applied and saved only when the drag ends; intermediate values are ignored.
     */
    private void setupBrightnessListener() {
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Applies the brightness to the window, stores it in the shared settings and saves
                // it.
                ScreenBrightness.setBrightness(viewerActivity.getWindow(), progress);
                settings.brightness = progress;
                ViewerSettingStat.saveBrightness(progress);
            }
        });
    }

    /**
     * Only moves the bar to the stored value; it does not apply the brightness to the window.
     */
    private void restoreBrightness() {
        int brightness = settings.brightness;
        brightnessSeekBar.setProgress(brightness);
    }

    public EpubToolBarFragment() {
        super();
    }

    /**
     * INVISIBLE keeps the footer laid out, so its height is available for the slide-in animation
     * in showFontSetting.
     */
    private void updateFooterVisibility() {
        if (settings.fontSettingVisible) {
            footerLayout.setVisibility(View.VISIBLE);
        } else {
            footerLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void toggleFontSetting() {
        if (settings.fontSettingVisible) {
            hideFontSetting();
        } else {
            showFontSetting();
        }
    }

    private void showFontSetting() {
        footerLayout.setVisibility(View.VISIBLE);
        // Slides the panel up from its own height to 0 over 200 ms.
        animateTranslationY(footerLayout, footerLayout.getHeight(), 0, 200, false);
        settings.fontSettingVisible = true;
        fontSettingButton.setSelected(true);
        // On phones the main footer and the switch-tool button are hidden while the panel is open,
        // and showSwitchTool respects this.
        if (!ScreenUtil.isTablet()) {
            footerBar.setVisibility(View.INVISIBLE);
            btnSwitchTool.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears every swatch and then selects at most one. A bgColor that matches none of the six
     * listed colours leaves all swatches unselected.
     */
    private void updateThemeSelection() {
        colorAButton.setSelected(false);
        colorBButton.setSelected(false);
        colorCButton.setSelected(false);
        colorDButton.setSelected(false);
        colorEButton.setSelected(false);
        colorFButton.setSelected(false);
        nightModeButton.setSelected(false);

        if (viewerActivity.nightMode) {
            nightModeButton.setSelected(true);
        } else {
            String currentBg = settings.bgColor;
            switch (currentBg) {
                case "#f6f5f1":
                    colorAButton.setSelected(true);
                    break;
                case "#f1ece1":
                    colorBButton.setSelected(true);
                    break;
                case "#f0e2cd":
                    colorCButton.setSelected(true);
                    break;
                case "#c6dfc8":
                    colorDButton.setSelected(true);
                    break;
                case "#cadeef":
                    colorEButton.setSelected(true);
                    break;
                case "#a4a4a4":
                    colorFButton.setSelected(true);
                    break;
            }
        }
    }

    /**
     * At 18 only zoom-out is disabled, and at 30 only zoom-in. The else branch enables both again
     * once the size moves off a bound.
     */
    private void updateFontButtons() {
        if (18 == settings.fontSize) {
            zoomOutButton.setEnabled(false);
        } else if (30 == settings.fontSize) {
            zoomInButton.setEnabled(false);
        } else {
            zoomOutButton.setEnabled(true);
            zoomInButton.setEnabled(true);
        }
    }

    @Override
    protected void showHeaderFooter() {
        super.showHeaderFooter();
    }

    @Override
    protected void hideHeaderFooter() {
        super.hideHeaderFooter();
        // Collapsing the header and footer also closes the font panel.
        hideFontSetting();
    }

    /**
     * The panel is animated only when it is marked open. The button and flag are reset in every
     * case, so calling this twice is harmless.
     */
    private void hideFontSetting() {
        if (settings.fontSettingVisible) {
            animateTranslationY(footerLayout, 0, footerLayout.getHeight(), 200, true);
        }
        fontSettingButton.setSelected(false);
        settings.fontSettingVisible = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setPageProgress(int pageIndex) {
        progressSeekBar.setProgress(pageIndex);
    }

    /**
     * The maximum is totalPage, so progress can range from 0 to totalPage.
     */
    public void showProgress(int totalPage, int currIndex) {
        progressSeekBar.setMax(totalPage);
        progressSeekBar.setProgress(currIndex);
        progressSeekBar.setVisibility(View.VISIBLE);
    }

    /**
     * With dual pages, left to right: curr 0 with count 1 and total 10 shows "1/10". Curr 3, count
     * 4, total 10 shows "3-4/10". Curr 10, count 11, total 10 shows "10/10". Right-to-left skips
     * the curr ≤ 0 case, and single-page mode always shows "curr/total".
     */
    public void showPageNumber(int currPageInt, int pageCountInt, int totalPageInt) {
        if (showPageRange) {
            if (!settings.rightToLeft) {
                if (currPageInt <= 0) {
                    pageNumberView.setText(String.format("%d/%d", pageCountInt, totalPageInt));
                } else {
                    if (pageCountInt > totalPageInt) {
                        pageNumberView.setText(String.format("%d/%d", currPageInt, totalPageInt));
                    } else {
                        pageNumberView.setText(String.format("%d-%d/%d", currPageInt, pageCountInt, totalPageInt));
                    }
                }
            } else {
                if (pageCountInt > totalPageInt) {
                    pageNumberView.setText(String.format("%d/%d", currPageInt, totalPageInt));
                } else {
                    pageNumberView.setText(String.format("%d-%d/%d", currPageInt, pageCountInt, totalPageInt));
                }
            }
        } else {
            pageNumberView.setText(String.format("%d/%d", currPageInt, totalPageInt));
        }
    }

    /**
     * Only clears the page-number text.
     */
    public void scheduleFooterHide() {
        pageNumberView.setText("");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void showSwitchTool() {
        // On phones the switch tool stays hidden while the font panel is open.
        if (ScreenUtil.isTablet() || !settings.fontSettingVisible) {
            super.showSwitchTool();
        }
    }

    /**
     * Clears the menu button state set in onFooterMenuClick.
     */
    public void hideOverlay() {
        btnFooterMenu.setSelected(false);
    }

}
