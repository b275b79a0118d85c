/*
 * Binds one service message into a row with title, date and content text. A tap on the accessory
 * area reports the bound item to ServiceListener.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.entity.ServiceDataItem;
import com.bravano.vvportal.helper.ViewTextHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ServiceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final ServiceListener listener;

    private TextView titleText;
    private TextView dateText;
    private TextView contentText;
    private View accessoryLayout;

    private ServiceDataItem item;

    public interface ServiceListener {
        void onServiceClick(ServiceDataItem item);
    }

    public ServiceHolder(View itemView, ServiceListener listener) {
        super(itemView);
        this.listener = listener;
        initViews(itemView);
        setClickListeners();
    }

    private void initViews(View itemView) {
        titleText = (TextView) itemView.findViewById(R.id.tv_service_title);
        dateText = (TextView) itemView.findViewById(R.id.tv_service_date);
        contentText = (TextView) itemView.findViewById(R.id.tv_service_content);
        accessoryLayout = itemView.findViewById(R.id.rl_service_accessory);
    }

    private void setClickListeners() {
        // Only the accessory area is clickable, not the whole row.
        accessoryLayout.setOnClickListener(this);
    }

    public void bind(ServiceDataItem item) {
        this.item = item;

        ViewTextHelper.setTextOrEmpty(titleText, item.title);

        // 秒转毫秒
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
        // Multiplying by 1000L keeps the product in long arithmetic even if date is an int; for
        // example 86400 seconds becomes 86400000 ms before formatting as yyyy/MM/dd.
        ViewTextHelper.setTextOrEmpty(dateText, sdf.format(new Date(item.date * 1000L)));

        ViewTextHelper.setTextOrEmpty(contentText, item.content);
    }

    @Override
    public void onClick(View view) {
        // Reports the item stored by the last bind; before any bind this is null.
        listener.onServiceClick(item);
    }
}
