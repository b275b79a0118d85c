/*
 * A two-button switch row with a read side and a join side. The mode decides which side is drawn
 * highlighted: -1 highlights read, and every other value highlights join. Clicks go straight to
 * ReadJoinListener without changing the mode, so the owner must call setMode to move the
 * highlight.
 */
package com.bravano.vvportal.holder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;

public class ReadJoinHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public interface ReadJoinListener {
        void onReadClick();
        void onJoinClick();
    }

    private final ReadJoinListener listener;

    private TextView readButton;
    private TextView joinButton;
    /**
     * -1 selects the read side; every other value selects the join side.
     */
    private int mode;

    public ReadJoinHolder(View itemView, int mode, ReadJoinListener listener) {
        super(itemView);
        this.mode = mode;
        this.listener = listener;
        initViews(itemView);
        setupButtons();
    }

    private void initViews(View itemView) {
        readButton = (TextView) itemView.findViewById(R.id.tv_service_read);
        joinButton = (TextView) itemView.findViewById(R.id.tv_service_join);
    }

    private void setupButtons() {
        // Styles the buttons before attaching listeners so the first frame already matches the
        // constructor's mode.
        applyButtonStyle();

        readButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
    }

    private void applyButtonStyle() {
        Resources res = VVPApplication.instance.getResources();

        // The two branches are mirror images: the selected side gets the selected background and
        // white text, the other side blue text.
        if (mode == -1) {
            readButton.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_left_selected));
            joinButton.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_right));
            readButton.setTextColor(res.getColor(R.color.white));
            joinButton.setTextColor(res.getColor(R.color.blue));
        } else {
            readButton.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_left));
            joinButton.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_right_selected));
            readButton.setTextColor(res.getColor(R.color.blue));
            joinButton.setTextColor(res.getColor(R.color.white));
        }
    }

    /**
     * Restyles in place; the click listeners set in the constructor stay attached.
     */
    public void setMode(int mode) {
        this.mode = mode;
        applyButtonStyle();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_service_read:
                listener.onReadClick();
                break;
            case R.id.tv_service_join:
                listener.onJoinClick();
                break;
        }
    }
}
