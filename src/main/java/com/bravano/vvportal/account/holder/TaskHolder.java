/*
 * Keeps one PayOrderTask reference in a fragment that the framework keeps alive when its activity
 * is recreated. A host finds or adds it under TAG, then reads or replaces the task; nothing here
 * starts, cancels or clears it.
 */
package com.bravano.vvportal.account.holder;

import android.app.Fragment;
import android.os.Bundle;

import com.bravano.vvportal.task.PayOrderTask;

/**
 * A retained, view-less fragment that the activity keeps, so a running payment task outlives a
 * pay dialog that is recreated (for example on rotation) and can report to the new one.
 */
public class TaskHolder extends Fragment {
    public static final String TAG = "FRAG_TASK_HOLDER";

    private PayOrderTask payOrderTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, a recreated activity would get a new holder whose task is null.
        setRetainInstance(true);
    }

    public PayOrderTask getPayOrderTask() {
        return payOrderTask;
    }

    public void setPayOrderTask(PayOrderTask payOrderTask) {
        this.payOrderTask = payOrderTask;
    }
}
