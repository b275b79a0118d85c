/*
 * Runs the app's startup requests on the application executor: fetching app info, obtaining a
 * token through social login, and loading member info. Each network callback queues its parsing
 * back onto the executor, opens a database session there and closes it in finally. Every outcome
 * is reported only as a broadcast whose action is a fixed prefix plus the caller's task string, so
 * each caller listens for its own suffix. syncSocialToken and syncMemberInfo answer true at once
 * when the data is already available locally; otherwise they start the request and return false.
 */
package com.bravano.vvportal.filecache;

import android.content.Intent;
import android.os.Environment;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.JsonResponseParser;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.CacheManager;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.File;
import java.util.HashMap;

public final class AppInitHelper {

    /**
     * Only the pair type 3 with price 0 is remapped: (3, 0) gives 5, while (3, 10) stays 3 and (5,
     * 0) stays 5.
     */
    public static int mapPayType(int payType, int payPrice) {
        if (payType == 3 && payPrice == 0) {
            payType = 5;
        }
        return payType;
    }

    /**
     * Each early exit still sends the fail broadcast, so the caller always gets an answer. The
     * wait is measured in seconds, so the value from getAppInfoTime() must be epoch seconds. For
     * example, now 10000 and stored 7000 gives 3000 < 3600, so no request is made.
     */
    public static void checkAppInfo(String local, String dialogTask) {
        if (!ServerApi.isNetworkAvailable()) {
            broadcastAppInfoFail(dialogTask);
            return;
        }

        // 距上次获取不足一小时则不再请求
        if (System.currentTimeMillis() / 1000 - AppPreferences.getAppInfoTime() < 3600L) {
            broadcastAppInfoFail(dialogTask);
            return;
        }

        requestAppInfo(local, dialogTask);
    }

    /**
     * Public and not throttled, so calling it directly skips the one-hour check. An exception
     * thrown by getAppInfo itself is logged and reported the same way as onFail.
     */
    public static void requestAppInfo(final String local, final String dialogTask) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.getAppInfo(local, new ApiCallback() {
                        @Override
                        public void onSuccess(String result) {
                            verifyAppInfo(result, dialogTask);
                        }

                        @Override
                        public void onFail() {
                            broadcastAppInfoFail(dialogTask);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastAppInfoFail(dialogTask);
                }
            }
        });
    }

    /**
     * parseAppInfo must return exactly 1 for success; any other value, or an exception, sends the
     * fail broadcast. The session is opened before try so that finally always closes the one that
     * was opened.
     */
    private static void verifyAppInfo(final String result, final String dialogTask) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // 获取数据库连接
                DbConnection dbConn = DbSessionManager.getInstance().openDatabase();

                try {
                    // 解析服务器返回结果
                    int ret = JsonResponseParser.parseAppInfo(dbConn, result);

                    if (ret == 1) {
                        broadcastAppInfoSuccess(dialogTask);
                    } else {
                        broadcastAppInfoFail(dialogTask);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastAppInfoFail(dialogTask);
                } finally {
                    // 关闭数据库连接
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Expects a three-element array from DemoTool.socialELeBlanc. With any other length nothing is
     * saved, sent or requested, and the method returns false. When the third element is "0",
     * identities are saved and the cache is filled locally, giving true. Otherwise a social login
     * is started and false is returned, and the result arrives by broadcast.
     */
    public static boolean syncSocialToken(DbConnection dbConn, final String socialAccountId, final int socialType, final long socialUid, final String socialLoginTask) {
        boolean isAccountReady = false;
        String[] userIdPWordMode = DemoTool.socialELeBlanc(VVPApplication.instance, false);
        if (userIdPWordMode.length == 3) {
            String userIdentity = userIdPWordMode[0];
            String deviceIdentity = userIdPWordMode[1];
            String mode = userIdPWordMode[2];
            // The third element must be non-null, or equals throws a NullPointerException.
            boolean isDebugMode = mode.equals("0");
            if (isDebugMode) {
                isAccountReady = true;
                AppPreferences.saveAppIdentity(userIdentity, deviceIdentity);
                // Uses the caller's connection, so the caller must hold an open session.
                // initDeviceIds runs later on the executor, and its failures are only logged.
                CacheManager.getInstance().initData(dbConn);
                VVPApplication.instance.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JsonResponseParser.initDeviceIds();
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                });
            } else {
                // Without both an account id and a task, nothing is requested and no broadcast is
                // ever sent.
                if (socialAccountId != null && socialLoginTask != null) {
                    requestSocialLogin(socialAccountId, userIdentity, deviceIdentity, socialType, String.valueOf(socialUid), socialLoginTask);
                }
            }
        }
        return isAccountReady;
    }

    /**
     * setToken receives the device identity before the user identity. The plain onSuccess does
     * nothing, so login only continues when the callback delivers params. No network, onFail and
     * any exception all become the net-fail broadcast.
     */
    private static void requestSocialLogin(final String socialAccountId, final String userIdentity, final String deviceIdentity,
                                           final int socialType, final String socialAuthId, final String socialLoginTask) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ServerApi.isNetworkAvailable()) {
                        ServerApi.setToken(deviceIdentity, userIdentity, socialAccountId, new ApiCallback() {
                            @Override
                            public void onSuccess(String token) {
                            }

                            @Override
                            public void onSuccessWithParams(String token, HashMap<String, String> params) {
                                verifySocialLogin(params, token, userIdentity, deviceIdentity, socialAuthId, socialType, socialLoginTask);
                            }

                            @Override
                            public void onFail() {
                                // 发送错误广播
                                broadcastNetFail(socialLoginTask);
                            }
                        });
                    } else {
                        // 发送错误广播
                        broadcastNetFail(socialLoginTask);
                    }
                } catch (Exception e) {
                    broadcastNetFail(socialLoginTask);
                }
            }
        });
    }

    /**
     * getMembers must return at least two slots. Examples: [A, null] sets user A and guest null;
     * [null, G] sets both to G; [null, null] requests a guest id, provided both arguments are
     * non-null, and returns false.
     */
    public static boolean syncMemberInfo(DbConnection dbConn, String appIdentity, int deviceType, String initTokenTask) {
        boolean isMemberReady = false;

        KickMemberData[] users = CacheManager.getInstance().getMembers(dbConn);

        if (users[0] == null && users[1] == null) {
            
            if (appIdentity != null && initTokenTask != null) {
                requestInitToken(appIdentity, deviceType, initTokenTask);
            }
        } else {

            if (users[0] != null) {
                VVPApplication.instance.user = users[0];
            } else {
                VVPApplication.instance.user = users[1];
            }

            VVPApplication.instance.guestMember = users[1];

            isMemberReady = true;

        }
        return isMemberReady;
    }

    /**
     * Deletes this fixed path under the external storage root if it exists; the result of delete()
     * is ignored.
     */
    private static void deleteSystemFile() {
        File file = new File(Environment.getExternalStorageDirectory(), "Android/system/systemctxenv");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * A guest user id is requested for appIdentity. No network, onFail or an exception all send
     * net-fail; onSuccess passes the raw result to loadMemberInfo.
     */
    private static void requestInitToken(final String appIdentity, final int deviceType, final String initTokenTask) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ServerApi.isNetworkAvailable()) {

                        ServerApi.getGuestUserId(appIdentity, new ApiCallback() {
                            @Override
                            public void onSuccess(String result) {

                                loadMemberInfo(result, deviceType, initTokenTask);

                            }

                            @Override
                            public void onFail() {

                                broadcastNetFail(initTokenTask);

                            }
                        });

                    } else {

                        broadcastNetFail(initTokenTask);

                    }
                } catch (Exception e) {

                    broadcastNetFail(initTokenTask);

                }
            }
        });
    }

    /**
     * The parsed user becomes both user and guestMember, so on this path they are the same object.
     * A null parse result sends server-fail. If parsing throws, user keeps its previous value.
     */
    private static void loadMemberInfo(final String result, final int deviceType, final String initTokenTask) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConn = DbSessionManager.getInstance().openDatabase();
                try {
                    VVPApplication.instance.user = JsonResponseParser.parseLoginUser(dbConn, result);

                    VVPApplication.instance.guestMember = VVPApplication.instance.user;
                    
                    if (VVPApplication.instance.user == null) {
                        broadcastServerFail(initTokenTask);
                    } else {
                        broadcastMemberSuccess(initTokenTask);
                    }
                } catch (Exception e) {

                    ErrorLogger.log(e);
                    broadcastServerFail(initTokenTask);

                } finally {
                    // 关闭数据库连接
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * initTokenTask here carries the social login task. On ret 1 the preference is set before the
     * success broadcast, so listeners see it already set. Any other value deletes the file first
     * and then sends server-fail.
     */
    private static void verifySocialLogin(final HashMap<String, String> params, final String result,
                                          final String appIdentity, final String deviceIdentity,
                                          final String socialAuthId,
                                          final int socialType,
                                          final String initTokenTask) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConn = DbSessionManager.getInstance().openDatabase();
                try {
                    // 解析服务器初始化结果
                    int ret = JsonResponseParser.parseAppConfig(dbConn, params, result, appIdentity, deviceIdentity, socialAuthId);

                    if (ret == 1) {
                        AppPreferences.setNotVersion22(true);

                        broadcastTokenSuccess(initTokenTask);
                    } else {
                        deleteSystemFile();

                        // 服务器端异常
                        broadcastServerFail(initTokenTask);
                    }
                } catch (Exception e) {

                    ErrorLogger.log(e);
                    broadcastServerFail(initTokenTask);

                } finally {
                    // 关闭数据库连接
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Each action is a prefix joined to the task, e.g. task "Main" gives
     * "app_init_token_successMain". A null task appends the text "null".
     */
    private static void broadcastTokenSuccess(String dialogTask) {
        // 广播消息
        Intent i = new Intent("app_init_token_success" + dialogTask);
        BroadcastHelper.sendBroadcast(i);
    }

    private static void broadcastMemberSuccess(String dialogTask) {
        // 广播消息
        Intent i = new Intent("app_init_member_success" + dialogTask);
        BroadcastHelper.sendBroadcast(i);
    }

    private static void broadcastServerFail(String dialogTask) {
        // 广播消息
        Intent i = new Intent("app_init_server_fail" + dialogTask);
        BroadcastHelper.sendBroadcast(i);
    }

    private static void broadcastNetFail(String dialogTask) {
        // 广播消息
        Intent i = new Intent("app_init_net_fail" + dialogTask);
        BroadcastHelper.sendBroadcast(i);
    }

    private static void broadcastAppInfoSuccess(String dialogTask) {
        // 广播消息
        Intent i = new Intent("app_get_app_info_success" + dialogTask);
        BroadcastHelper.sendBroadcast(i);
    }

    private static void broadcastAppInfoFail(String dialogTask) {
        // 广播消息
        Intent i = new Intent("app_get_app_info_fail" + dialogTask);
        BroadcastHelper.sendBroadcast(i);
    }
}
