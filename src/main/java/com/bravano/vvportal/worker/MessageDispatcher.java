/*
 * Passes the reply to the shared executor, parses its status there and broadcasts exactly one
 * intent, whether the parse succeeds or fails.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;

import org.json.JSONObject;

/**
 * Reads the status of the server's reply to an account request (44 = change password) and
 * broadcasts it to the screen that asked: "register_modify_pass_success" with the status in
 * key_worker_data, or "register_modify_pass_fail" when the reply cannot be read. key_worker_flag
 * carries the request's flag in both.
 */
public class MessageDispatcher {

    public static void dispatch(final int flag, final String response) {
        // Parsing runs on the executor, so dispatch returns at once and can be called straight
        // from a network callback.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                try {
                    // getInt throws when status is missing or not a number, which sends the fail
                    // action. Any readable status goes out as success with its value, even a
                    // rejection.
                    int status = new JSONObject(response).getInt("status");
                    intent = new Intent("register_modify_pass_success");
                    intent.putExtra("key_worker_data", status);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    intent = new Intent("register_modify_pass_fail");
                }
                // Set after the try, so both actions carry the flag the caller passed.
                intent.putExtra("key_worker_flag", flag);
                BroadcastHelper.sendBroadcast(intent);
            }
        });
    }
}
