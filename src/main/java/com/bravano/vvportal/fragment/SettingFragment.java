/*
 * Builds the settings page and passes its row taps to a SettingListener, which does the actual
 * cache clearing, page opening and logout; back notifies both the listener and the
 * BookStoreCallback. The cache size can be pushed in through updateCacheSize at any time: it is
 * kept in a field and written to the text view once that view exists. The logout button is shown
 * only for a logged-in member.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;

/**
 * The settings page: the cache size with clear cache, the agreement, about us and log out. Back
 * goes through the callback.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

    /** What the settings rows ask the personal page to do. */
    public interface SettingListener {
        void onCacheClick();

        void onAgreementClick();

        void onAboutUsClick();

        /** The member logged out. */
        void onLogoutComplete();

        /** Back from the settings page. */
        void onPageClose();
    }

    /**
     * Both listeners are optional; when one is missing, the calls that use it do nothing.
     */
    private SettingListener settingListener;
    private BookStoreCallback callback;
    private TextView cacheSizeText;
    private View logoutButton;
    /**
     * The last size passed in, applied again whenever the view is rebuilt.
     */
    private String cacheSize;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    public void setSettingListener(SettingListener settingListener) {
        this.settingListener = settingListener;
    }

    public void setCallback(BookStoreCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting, container, false);
        PopupFragmentTitle titleBar = (PopupFragmentTitle) root.findViewById(R.id.pft_setting);
        titleBar.setPTFLis(new PopupFragmentTitle.OnBackClickListener() {
            @Override
            public void onBackClick() {
                // The listener is told first, then the callback closes the page.
                if (settingListener != null) settingListener.onPageClose();
                if (callback != null) callback.onClose();
            }
        });
        cacheSizeText = (TextView) root.findViewById(R.id.tv_setting_cache_size);
        logoutButton = root.findViewById(R.id.btn_setting_logout);
        root.findViewById(R.id.rl_setting_cache).setOnClickListener(this);
        root.findViewById(R.id.rl_setting_agreement).setOnClickListener(this);
        root.findViewById(R.id.rl_setting_about).setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        // A guest (type 2) or nobody has nothing to log out of.
        boolean member = VVPApplication.instance.user != null && VVPApplication.instance.user.type != 2;
        logoutButton.setVisibility(member ? View.VISIBLE : View.GONE);
        // A size that arrived before the view was created is shown now.
        if (cacheSize != null) cacheSizeText.setText(cacheSize);
        // Returning true consumes every touch that the page's children don't take, so none fall
        // through to the views behind it.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return root;
    }

    /** Shows the cache size, e.g. "1.50M"; kept until the view exists. */
    public void updateCacheSize(String text) {
        cacheSize = text;
        // Before onCreateView the text view is null, so only the field is updated.
        if (cacheSizeText != null) cacheSizeText.setText(text);
    }

    @Override
    public void onClick(View v) {
        // Without a listener every row tap is ignored.
        if (settingListener == null) return;
        int id = v.getId();
        if (id == R.id.rl_setting_cache) {
            settingListener.onCacheClick();
        } else if (id == R.id.rl_setting_agreement) {
            settingListener.onAgreementClick();
        } else if (id == R.id.rl_setting_about) {
            settingListener.onAboutUsClick();
        } else if (id == R.id.btn_setting_logout) {
            // The button only reports the tap; the logout itself is left to the listener.
            settingListener.onLogoutComplete();
        }
    }
}
