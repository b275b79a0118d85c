/*
 * Shows one lyric line in a list and reports taps with the line's list position. bind sets the
 * text and picks a color: the blue highlight only when highlighted is false and the line is
 * active, otherwise the lrc_def color. onClick passes the position stored by bind to
 * LrcClickListener, so bind must run on every rebind.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.viewer.lrc.LrcLine;

/**
 * 歌词 列表项view holder
 */
public class LrcHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    // 歌词点击监听器
    public interface LrcClickListener {
        void onLrcClick(int position);
    }

    // 歌词控件
    private TextView lrcView;

    // 为true时不显示高亮
    private boolean highlighted;

    // 标识当前歌词在列表中的位置
    private int position;

    // 歌词点击事件监听器
    private final LrcClickListener listener;

    public LrcHolder(View itemView, LrcClickListener listener) {
        super(itemView);
        this.listener = listener;
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        lrcView = (TextView) itemView.findViewById(R.id.tv_lrc);
        // The listener is on the text view, so only taps on the text itself are reported.
        lrcView.setOnClickListener(this);
    }

    /**
     * 绑定歌词数据
     *
     * @param lrcLine 歌词信息
     * @param position 在列表中位置信息
     * @param highlighted 为true时统一使用普通颜色
     */
    public void bind(LrcLine lrcLine, int position, boolean highlighted) {
        this.position = position;
        this.highlighted = highlighted;

        if (!highlighted) {
            if (lrcLine.active) {
                setHighlightColor();
            } else {
                setNormalColor();
            }
        } else {
            setNormalColor();
        }

        ViewTextHelper.setTextOrEmpty(lrcView,lrcLine.text);
    }

    @Override
    public void onClick(View v) {
        // The listener passed to the constructor must be non-null, since it is called here without
        // a check.
        listener.onLrcClick(position);
    }

    /**
     * 普通模式校色
     */
    public void setNormalColor() {
        lrcView.setTextColor(VVPApplication.instance.getResources().getColor(R.color.lrc_def));
    }

    /**
     * 高亮模式校色
     */
    public void setHighlightColor() {
        lrcView.setTextColor(VVPApplication.instance.getResources().getColor(R.color.blue));
    }
}
