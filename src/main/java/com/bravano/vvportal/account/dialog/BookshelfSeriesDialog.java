/*
 * Shows one bookshelf series in a paged dialog. It sends its series id and authorized flag as a
 * local bs_series_get_data broadcast, and SeriesDataReceiver fills the title and pager from the
 * bs_series_return_data reply. Item-update broadcasts about the series, or about one of its books,
 * trigger the same request again. The receiver lives from onCreate to onDestroy, the request is
 * first sent from onCreateView once the views exist, and onStart sizes the window: fixed
 * dimensions on tablets, full width and anchored to the bottom on phones.
 */
package com.bravano.vvportal.account.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.adapter2.PackageListPagerAdapter;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.device.ScreenUtil;
import com.viewpagerindicator.CirclePageIndicator;

public class BookshelfSeriesDialog extends BaseDialogFragment {
    private TextView titleView;
    private BaseActivity2 activity;
    private SeriesDataReceiver receiver;
    private PackageListPagerAdapter adapter;
    private View blankTips;

    private int seriesId;
    private boolean authorized;
    /**
     * Last series delivered by the data broadcast. It stays null until the first reply arrives, so
     * handleItemUpdate ignores book-level updates until then.
     */
    private Series seriesData;

    /**
     * Both values go into the fragment arguments, so onCreate reads them back even when the dialog
     * is recreated. A seriesId of -1 makes onCreate dismiss the dialog.
     */
    public static BookshelfSeriesDialog newInstance(int seriesId, boolean authorized) {
        BookshelfSeriesDialog dialog = new BookshelfSeriesDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_SERIES_ID", seriesId);
        bundle.putBoolean("KEY_AUTHORIZED", authorized);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected void onContextAttached(Context context) {
        // The cast requires the host activity to be a BaseActivity2. showToast, and the
        // window-frame query in adjustWindowSize, depend on it.
        activity = (BaseActivity2) getActivity();
    }

    /**
     * The app-wide LocalBroadcastManager carries the request, and the answer comes back
     * asynchronously as bs_series_return_data. It is sent once after the views are built and again
     * for every relevant item update.
     */
    private void broadcastSeriesData() {
        Intent intent = new Intent("bs_series_get_data");
        intent.putExtra("key_bookshelf_series_id", seriesId);
        intent.putExtra("key_bookshelf_pay_status", authorized);
        android.support.v4.content.LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(intent);
    }

    class SeriesDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after the host activity is gone, so handling stops before any
            // view is touched or any toast is shown.
            if (BroadcastHelper.isActivityDestroyed(activity))
                return;

            switch (intent.getAction()) {
                case "bs_series_return_data":
                    seriesData = (Series) intent.getSerializableExtra("key_data_frag_data");
                    // A missing payload means the series could not be delivered. The user gets a
                    // toast and the dialog closes instead of waiting for another reply.
                    if (seriesData == null) {
                        activity.showToast(R.string.sts_13037);
                        dismissAllowingStateLoss();
                    } else {
                        ViewTextHelper.setTextOrEmpty(titleView, seriesData.name);
                        // setData's return value alone decides whether the blank tip is shown over
                        // the pager or hidden.
                        boolean isBlank = adapter.setData(seriesData);
                        if (isBlank) {
                            blankTips.setVisibility(View.VISIBLE);
                        } else {
                            blankTips.setVisibility(View.GONE);
                        }
                    }
                    break;
                case "update_not_exist_item_success":
                case "update_item_success":
                    handleItemUpdate(intent);
                    break;
            }
        }
    }

    private void handleItemUpdate(Intent intent) {
        // -1 is used when an extra is absent. It matches neither branch below, so such an intent
        // causes no reload.
        int itemType = intent.getIntExtra("bundle_key_item_key", -1);
        int itemId = intent.getIntExtra("bundle_key_item_id", -1);

        // type 2 is the series itself, type 1 a book inside it
        if (itemType == 2 && itemId == seriesId) {
            broadcastSeriesData();
        } else if (itemType == 1 && seriesData != null && seriesData.bookIds.contains(String.valueOf(itemId))) {
            broadcastSeriesData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // These defaults apply when no arguments were set. -1 marks the case where there is no
        // series to show.
        seriesId = -1;
        authorized = false;
        if (bundle != null) {
            seriesId = bundle.getInt("KEY_SERIES_ID");
            authorized = bundle.getBoolean("KEY_AUTHORIZED");
        }

        // Without a series id there is nothing to request, so the receiver is registered only on
        // the other branch.
        if (seriesId == -1) {
            dismissAllowingStateLoss();
            activity.showToast(R.string.sts_13010);
        } else {
            registerReceiver();
        }
    }

    private void registerReceiver() {
        receiver = new SeriesDataReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bs_series_return_data");
        intentFilter.addAction("update_not_exist_item_success");
        intentFilter.addAction("update_item_success");
        BroadcastHelper.registerReceiver(receiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // The title feature has to be requested before the content view is attached, which is why
        // it happens here and not in onStart.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setDimAmount(0.8f);

        View view = inflater.inflate(R.layout.dialog_bookshelf_series, container, false);
        initViews(view);

        // The request goes out only after initViews, so the adapter, title and blank tip all exist
        // when the reply is handled.
        broadcastSeriesData();

        // Returning true consumes every touch that reaches the root view, so taps on empty parts
        // of the content stop here.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return view;
    }

    private void initViews(View root) {
        ViewPager pager = (ViewPager) root.findViewById(R.id.pager_series_dialog);
        blankTips = root.findViewById(R.id.bs_series_blank_tips);
        CirclePageIndicator indicator = (CirclePageIndicator) root.findViewById(R.id.series_dialog_pager_indicator);
        // The adapter is created with null as its second argument. Pages arrive later, through
        // setData in the receiver.
        adapter = new PackageListPagerAdapter(getChildFragmentManager(), null);
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        titleView = (TextView) root.findViewById(R.id.series_dialog_name);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so no reply is delivered to a destroyed dialog.
        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing happens in onStart because the dialog's window has been created and shown by
        // then.
        adjustWindowSize();
    }

    private void adjustWindowSize() {
        // 获取屏幕的宽和高
        Resources resources = getResources();
        float width; //宽度
        float height; //高度
        Window window = getDialog().getWindow();
        // Tablets take fixed sizes from dimension resources. In full-screen mode, a dialog taller
        // than the display gets a height of 1000 instead.
        if (ScreenUtil.isTablet()) {
            height = resources.getDimension(R.dimen.series_dialog_height);
            width = resources.getDimension(R.dimen.series_dialog_width);
            if (ScreenUtil.isFullScreen()) {
                int screenHeight = ScreenUtil.getDisplayMetrics().heightPixels;
                if (screenHeight < height ) {
                    height = 1000;
                }
            }
        } else {
            Rect outRect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            // outRect.top is the space at the top that the visible frame leaves out.
            int deviceTopBar = outRect.top;

            float bsSeriesHeadHeight = resources.getDimension(R.dimen.bs_head_height);
            float seriesDialogNameHeight = resources.getDimension(R.dimen.bs_series_dialog_name_height);
            float nameMarginTop = resources.getDimension(R.dimen.bs_series_dialog_name_margin);
            // Phones use the full screen width. The height is the screen height, minus the header
            // and the top offset, plus the name row and its margin. For example, 1920 - 150 - 60 +
            // 120 + 30 gives 1860 pixels.
            height = nameMarginTop + (ScreenUtil.getScreenHeight() - bsSeriesHeadHeight - deviceTopBar + seriesDialogNameHeight);
            width = ScreenUtil.getScreenWidth();
            window.setGravity(Gravity.BOTTOM);
        }
        // The float-to-int casts drop fractions, so 1860.7 becomes 1860.
        window.setLayout((int) width, (int) height);
    }
}
