/*
 * Builds the request parameters for the app's server API calls. Each builder starts a JSON body
 * from shared app state in VVPApplication.instance, adds its own fields, and passes the serialized
 * JSON plus a five-digit call code to one of the put*Params helpers. Every helper ends in
 * putSignedParams, which writes the same sixteen X-* fields into either a HashMap or a loopj
 * RequestParams through putParam, picks signing keys, and advances and persists the shared request
 * sequence counter. The builders read appInfo, marketId and user when they are called, so that
 * state must be set first. All builders except buildBaseRequest and buildDeviceRequest read
 * user.id and user.type without a null check.
 */
package com.bravano.vvportal.api;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.device.ScreenUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestBuilder {

    /**
     * Shared static formatter whose output fills X-DATE in putSignedParams for every signed
     * request.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.US);

    /**
     * Picks the field to update from updateType: 0 birthday, 1 province, 2 gender, 3 nickname, 4
     * head image file. For example, updateType 2 with param 1 gives "gender":"1". Signed fields
     * are added only when a JSON body was built. An empty birthday or nickname, or an unknown
     * type, returns an empty RequestParams with no X-* fields.
     */
    static RequestParams buildProfileUpdate(final int updateType, Object param) throws UnsupportedEncodingException, JSONException {
        // Stays null unless case 4 finds a logo file; the null check after the switch supplies an
        // empty container otherwise.
        RequestParams requestParams = null;
        // Stays null for skipped cases, which is what stops the signing step at the end.
        JSONObject jsonParams = null;
        switch (updateType) {
            case 2:
                jsonParams = buildUserBaseJson();
                jsonParams.put("gender", String.valueOf(param));
                break;
            case 1:
                jsonParams = buildUserBaseJson();
                jsonParams.put("province", String.valueOf(param));
                break;
            case 0:
                // The cast requires param to be a String or null for this case; TextUtils.isEmpty
                // then treats null and "" the same.
                String birthStr = (String) param;
                if (!TextUtils.isEmpty(birthStr)) {
                    // Expects "yyyy-MM-dd"; the result is midnight of that day in the device's
                    // default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    Date d = null;
                    try {
                        // On a ParseException d stays null, and the current time is sent instead
                        // of failing the request.
                        d = sdf.parse(birthStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    long currentTime = System.currentTimeMillis();
                    // The server gets whole seconds. For example, 1000000000000 ms becomes
                    // "1000000000", and any leftover milliseconds are dropped by integer division.
                    long timeInSec = (d != null ? d.getTime() : currentTime) / 1000;
                    jsonParams = buildUserBaseJson();
                    jsonParams.put("birthday", String.valueOf(timeInSec));
                }
                break;
            case 3:
                String nickStr = (String) param;
                if (!TextUtils.isEmpty(nickStr)) {
                    jsonParams = buildUserBaseJson();
                    jsonParams.put("nickname", nickStr);
                }
                break;
            case 4:
                // The JSON body is built whether or not the file exists, so the signed call is
                // still made without an image.
                File logo = FileCacheHelper.getHeadImgFile();
                jsonParams = buildUserBaseJson();
                if (logo.exists()) {
                    requestParams = new RequestParams();
                    try {
                        // Attaches the file itself as a multipart part. If it has vanished since
                        // the exists() check, the part is skipped and the signed fields are still
                        // added.
                        requestParams.put("logo", logo);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }

        // make sure the requestParams is not null
        if (requestParams == null) {
            requestParams = new RequestParams();
        }

        if (jsonParams != null) {
            // Signs with the default keys and the logged-in user's id and type, so user must be
            // non-null here.
            putBaseParams(requestParams, jsonParams.toString(), "72918");
        }
        return requestParams;
    }

    /**
     * Decimal milliseconds with no formatting. For example, 1500000000123 becomes "1500000000123",
     * which is used as X-TS.
     */
    private static String formatTimestamp(long timeInMs) {
        return String.valueOf(timeInMs);
    }

    /**
     * Hands the token, a DemoTool value, the timestamp and "2" to DemoTool.socialESona and returns
     * its result.
     */
    public static String signSimple(String timestamp) {
        return DemoTool.socialESona(signDataSimple(timestamp));
    }

    /**
     * Same as signSimple but over the longer field array from signDataFull. The parameter order
     * here sets each value's position in that array.
     */
    static String signFull(String timestamp, String platformId, String loginToken, String signedId) {
        return DemoTool.socialESona(signDataFull(timestamp, platformId, loginToken, signedId));
    }

    /**
     * The only builder that signs with empty user id and type and an empty X-API, so it works
     * before any user is set. It still needs appInfo and marketId.
     */
    static HashMap<String, String> buildBaseRequest() throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildBaseJson();
        HashMap<String, String> params = new HashMap<>();
        putDefaultSignedParams(params, "", "", jsonParams.toString(), "");
        return params;
    }

    static HashMap<String, String> buildPageRequest(int page) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        // Fixed at "0" for every page request; only pageId varies.
        jsonParams.put("time", "0");
        jsonParams.put("pageId", String.valueOf(page));

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72903");
        return params;
    }

    static HashMap<String, String> buildNewsRequest(int newsId, int source) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        jsonParams.put("newsId", String.valueOf(newsId));
        jsonParams.put("service_type", String.valueOf(source));

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72933");
        return params;
    }

    static HashMap<String, String> buildServiceRequest(int logId, int service, int serviceStatus) throws UnsupportedEncodingException, JSONException {
        // userId comes from logId, not from the current user. User-derived fields are still added
        // only when a user is present.
        JSONObject jsonParams = buildUserJson(logId);
        jsonParams.put("serviceId", String.valueOf(service));
        jsonParams.put("serviceType", String.valueOf(serviceStatus));

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72930");
        return params;
    }

    /**
     * All four ids are sent as strings; the call code for this request is "72942".
     */
    static HashMap<String, String> buildPayRequest(final int payType, int packageId, int productType, int extra) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        jsonParams.put("payMethod", String.valueOf(payType));
        jsonParams.put("itemId", String.valueOf(packageId));
        jsonParams.put("itemType", String.valueOf(productType));
        jsonParams.put("goodsId", String.valueOf(extra));

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72942");
        return params;
    }

    static HashMap<String, String> buildCategoryRequest(int channelId, int categoryId, int page, boolean onlyNode) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        jsonParams.put("categoryId", String.valueOf(categoryId));
        jsonParams.put("channelId", String.valueOf(channelId));
        jsonParams.put("page", String.valueOf(page));
        // Booleans are sent as codes: true gives "1", false gives "2".
        if (onlyNode) {
            jsonParams.put("onlyNode", String.valueOf(1));
        } else {
            jsonParams.put("onlyNode", String.valueOf(2));
        }

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72908");
        return params;
    }

    static HashMap<String, String> buildSeriesPageRequest(int seriesId, String seriesIdentifier, int page) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        jsonParams.put("seriesId", String.valueOf(seriesId));
        jsonParams.put("seriesIdentifier", seriesIdentifier);
        jsonParams.put("page", String.valueOf(page));

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72906");
        return params;
    }

    /**
     * Unlike most builders, these values keep their JSON number types, and the one-element array
     * is nested as a string under "list", not as a JSON array.
     */
    public static HashMap<String, String> buildBookTimeRequest(int bookId, String bookIdentifier, int companyId, String companyIdentifier, long time) throws UnsupportedEncodingException, JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject o = new JSONObject();
        o.put("bookId", bookId);
        o.put("bookIdentifier", bookIdentifier);
        o.put("companyId", companyId);
        o.put("companyIdentifier", companyIdentifier);
        o.put("time", time);
        jsonArray.put(o);

        JSONObject jsonParams = buildUserBaseJson();
        jsonParams.put("list", jsonArray.toString());
        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72934");
        return params;
    }

    public static HashMap<String, String> buildBookRequest(int bookId, String bookIdentifier, String companyIdentifier) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        jsonParams.put("companyIdentifier", companyIdentifier);
        jsonParams.put("bookIdentifier", bookIdentifier);
        jsonParams.put("bookId", String.valueOf(bookId));

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72935");
        return params;
    }

    static HashMap<String, String> buildTimeRequest(final long timeInMs, final int userId) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserJson(userId);
        jsonParams.put("time", String.valueOf(timeInMs));

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72926");
        return params;
    }

    static HashMap<String, String> buildAccountActionRequest(String loginAccount, int accountType) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildBaseJson();
        jsonParams.put("account", loginAccount);
        jsonParams.put("action", String.valueOf(accountType));

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72912");
        return params;
    }

    static HashMap<String, String> buildDeviceRequest(final String deviceToken, String oldDeviceToken) throws UnsupportedEncodingException, JSONException {
        // Signs with "-1" for both user id and type through the alternate keys, so this call needs
        // no logged-in user.
        String signedId = VVPApplication.instance.marketId;

        String deviceAlias = DemoTool.socialETeemo();

        JSONObject bodyJson = new JSONObject();
        bodyJson.put("token", deviceToken);
        // Built from scratch, not from buildBaseJson, so token, companyId and the other base
        // fields are absent from this body.
        bodyJson.put("osType", "2");
        bodyJson.put("osEdition", VVPApplication.instance.appInfo.osEdition);
        // "2" when ScreenUtil reports a tablet, otherwise "1".
        bodyJson.put("deviceType", ScreenUtil.isTablet() ? "2" : "1");
        bodyJson.put("deviceModel", VVPApplication.instance.appInfo.osEdition);
        bodyJson.put("screenSize", String.valueOf(ScreenUtil.getScreenSize()));
        bodyJson.put("market", signedId);
        bodyJson.put("appId", String.valueOf(1481513426));
        // Sends an empty old token unless AppPreferences.isAppEnabled() returns true.
        bodyJson.put("oldToken", !AppPreferences.isAppEnabled() ? "" : oldDeviceToken);

        bodyJson.put("appVersion", deviceAlias);

        HashMap<String, String> params = new HashMap<>();
        // Uses the alternate key pair, so the X-SIGN, X-CSIGN and encoded X-DATA branches of
        // putSignedParams run for this call, unlike with putBaseParams.
        putMissParams(params, "-1", "-1", bodyJson.toString(), "72901");
        return params;
    }

    static HashMap<String, String> buildLoginRequest(String loginAccount, String loginPw, final int loginType, String thirdPlatformId) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildBaseJson();
        jsonParams.put("account", loginAccount);
        jsonParams.put("password", loginPw);
        // The third-party platform id is sent under "user_login_token", and the login type as a
        // string under "user_type".
        jsonParams.put("user_login_token", thirdPlatformId);
        jsonParams.put("user_type", String.valueOf(loginType));

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72920");
        return params;
    }

    static HashMap<String, String> buildChangePasswordRequest(String loginAccount, String loginPw, String confirmLoginPw) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        jsonParams.put("account", loginAccount);
        jsonParams.put("old", loginPw);
        jsonParams.put("password", confirmLoginPw);

        HashMap<String, String> params = new HashMap<>();
        // Shares call code "72917" with buildAccountRequest; they differ only in body fields and
        // in this one using buildUserBaseJson.
        putBaseParams(params, jsonParams.toString(), "72917");
        return params;
    }

    /**
     * Builds one item per keyMap entry, in HashMap iteration order, which is unspecified. A key
     * missing from timesMap gives a null value, and org.json's put drops the "times" name from
     * that item.
     */
    static HashMap<String, String> buildBookKeyRequest(HashMap<String, String> keyMap, HashMap<String, String> timesMap) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        JSONArray jsonArray = new JSONArray();
        for (String key : keyMap.keySet()) {
            String value = keyMap.get(key);
            String times = timesMap.get(key);
            JSONObject item = new JSONObject();
            item.put("key", key);
            item.put("value", value);
            item.put("times", times);
            jsonArray.put(item);
        }

        // The array is serialized and sent as a string value, not as nested JSON.
        jsonParams.put("book_key_str", jsonArray.toString());

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72940");
        return params;
    }

    static HashMap<String, String> buildSeriesNerfRequest(boolean like, final int seriesId, String seriesIdentifier) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        jsonParams.put("seriesId", String.valueOf(seriesId));
        jsonParams.put("seriesIdentifier", seriesIdentifier);
        // like = true sends nerf "2", false sends "1"; buildCompanyBookRequest uses the same
        // mapping.
        if (like) {
            jsonParams.put("nerf", String.valueOf(2));
        } else {
            jsonParams.put("nerf", String.valueOf(1));
        }

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72905");
        return params;
    }

    static HashMap<String, String> buildCompanyBookRequest(boolean like, String companyIdentifier, String bookIdentifier, int bookId, int companyId) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        jsonParams.put("companyId", String.valueOf(companyId));
        jsonParams.put("companyIdentifier", companyIdentifier);
        // Sends the app's own company id alongside the book's companyId, so the two can differ.
        jsonParams.put("appCompanyId", String.valueOf(VVPApplication.instance.appInfo.companyId));
        jsonParams.put("bookId", String.valueOf(bookId));
        jsonParams.put("bookIdentifier", bookIdentifier);
        if (like) {
            jsonParams.put("nerf", String.valueOf(2));
        } else {
            jsonParams.put("nerf", String.valueOf(1));
        }

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72904");
        return params;
    }

    /**
     * Does nothing for a null bitmap. PNG is lossless, so the quality argument of 100 has no
     * effect. Any failure is passed to ErrorLogger and leaves the request without a "logo" part.
     */
    private static void attachLogo(Bitmap bitmap, RequestParams requestParams) {
        if (bitmap != null) {
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                // Stores the encoded bytes as an in-memory stream, so the upload does not depend
                // on a file on disk.
                requestParams.put("logo", new ByteArrayInputStream(bos.toByteArray()));
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                // bos is null only if its constructor failed; closing a ByteArrayOutputStream
                // releases nothing but is kept for symmetry with the try.
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Lets the signing code fill either container type. Any other object is ignored without error,
     * so a wrong type silently yields no fields.
     */
    private static void putParam(Object requestParams, String key, String value) {
        if (requestParams instanceof HashMap) {
            // Unchecked cast: a HashMap with non-String types would fail only later, when values
            // are read.
            HashMap<String, String> params = (HashMap<String, String>) requestParams;
            params.put(key, value);
        } else if (requestParams instanceof RequestParams) {
            RequestParams formParams = (RequestParams) requestParams;
            formParams.put(key, value);
        }
    }

    /**
     * Default keys with caller-supplied ids. With the default key pair, X-SIGN and X-CSIGN come
     * out empty and X-DATA carries the raw JSON.
     */
    private static void putDefaultSignedParams(Object requestParams, String loginPlatformId, String loginToken, String jsonParams, String stampExtra) throws UnsupportedEncodingException {
        putSignedParams(requestParams, loginPlatformId, loginToken
                , DemoTool.socialESivir(), DemoTool.socialELux()
                , jsonParams, stampExtra);
    }

    /**
     * Writes the same sixteen X-* fields for every call. X-TS and X-DATE come from a single
     * currentTimeMillis reading, so they describe the same instant. Which signature branches run
     * depends only on whether keyCompany and keyWind equal the DemoTool default values.
     */
    private static void putSignedParams(Object requestParams, String loginPlatformId, String loginToken, String keyCompany, String keyWind, String jsonParams, String stampExtra) throws UnsupportedEncodingException {
        long timeInMs = System.currentTimeMillis();
        String timeStamp = formatTimestamp(timeInMs);

        String appId = String.valueOf(1481513426);
        String signedId = VVPApplication.instance.marketId;
        String deviceAlias = DemoTool.socialETeemo();
        putParam(requestParams, "X-APPID", appId);
        putParam(requestParams, "X-UID", loginPlatformId);
        putParam(requestParams, "X-UTYPE", loginToken);
        putParam(requestParams, "X-VER", deviceAlias);
        putParam(requestParams, "X-RES", "");
        putParam(requestParams, "X-MARKET", signedId);
        // The same timeStamp string is reused in every signature computed below; a fresh time here
        // would make X-TS disagree with them.
        putParam(requestParams, "X-TS", timeStamp);
        putParam(requestParams, "X-DATE", dateFormat.format(new Date(timeInMs)));
        putParam(requestParams, "X-TOKEN", VVPApplication.instance.appInfo.token);
        putParam(requestParams, "X-K1", keyCompany);
        putParam(requestParams, "X-K2", keyWind);

        // request sequence number, persisted after each increment
        putParam(requestParams, "X-SEQ", String.valueOf(VVPApplication.instance.requestSeq++));
        // Persists the advanced counter right away so the sequence continues after the process
        // restarts.
        AppPreferences.setSeq(VVPApplication.instance.requestSeq);

        putParam(requestParams, "X-API", stampExtra);

        String signId = "";
        // X-SIGN is computed when either key differs from its default. Because signDataWithUuid
        // mixes in a random UUID, two builds with equal inputs still get different signatures.
        if (!keyCompany.equals(DemoTool.socialESivir()) || !keyWind.equals(DemoTool.socialELux())) {
            // Arguments go in as token, timestamp, platform id; signDataWithUuid places them
            // first, third and fifth in its array.
            signId = signWithUuid(VVPApplication.instance.appInfo.token, timeStamp, loginPlatformId);
        }

        putParam(requestParams, "X-SIGN", signId);

        String signCompany;
        if (!keyCompany.equals(DemoTool.socialESivir())) {
            // X-CSIGN depends on signId, so X-SIGN must be computed first.
            signCompany = signWithCompany(loginPlatformId, timeStamp, appId, signId);
        } else {
            signCompany = "";
        }

        putParam(requestParams, "X-CSIGN", signCompany);

        String signTeemo;
        if (!keyWind.equals(DemoTool.socialELux())) {
            // The result goes through DemoTool.socialECaitlyn together with the JSON body and is
            // then URL-encoded as UTF-8 before it is sent as X-DATA.
            signTeemo = signFull(loginPlatformId, timeStamp, appId, signId);
            signTeemo = DemoTool.socialECaitlyn(signTeemo, jsonParams);
            signTeemo = URLEncoder.encode(signTeemo, "UTF-8");
        } else {
            // With the default keyWind, the DemoTool.socialEDee call is made with the app key and
            // token, and X-DATA carries the JSON body unchanged.
            DemoTool.socialEDee(VVPApplication.instance, VVPApplication.instance.appInfo.appKey, VVPApplication.instance.appInfo.token, false);
            signTeemo = jsonParams;
        }

        putParam(requestParams, "X-DATA", signTeemo);
    }

    private static String signWithUuid(String platformId, String timeStamp, String jsonParams) {
        return DemoTool.socialESona(signDataWithUuid(platformId, timeStamp, jsonParams));
    }

    /**
     * A thin wrapper that only forwards to getSignStrWithCompany.
     */
    private static String signWithCompany(String loginToken, String timeStamp, String appId, String signId) {
        return getSignStrWithCompany(loginToken, timeStamp, appId, signId);
    }

    private static String getSignStrWithCompany(String loginToken, String timeStamp, String appId, String signId) {

        return DemoTool.socialESona(signDataWithCompany(loginToken, timeStamp, appId, signId));
    }

    /**
     * The array order sets the input order for DemoTool.socialESona, so reordering these elements
     * changes the signature.
     */
    private static String[] signDataSimple(String timestamp) {
        return new String[]{VVPApplication.instance.appInfo.token
                , DemoTool.socialEQuinn(), timestamp
                , "2"};
    }

    private static String[] signDataFull(String timestamp, String platformId, String loginToken, String signedId) {
        return new String[]{VVPApplication.instance.appInfo.token
                , signedId, DemoTool.socialEQuinn(), platformId
                , loginToken, timestamp, DemoTool.socialETeemo()
                , "2"
                , VVPApplication.instance.marketId};
    }

    /**
     * Element order is significant for the same reason; signId is second, so X-SIGN has to exist
     * before this array is built.
     */
    private static String[] signDataWithCompany(String loginToken, String timeStamp, String appId, String signId) {
        return new String[]{DemoTool.socialECassiopeia(VVPApplication.instance)
                , signId, DemoTool.socialEVayne(), timeStamp
                , appId, loginToken, DemoTool.socialETeemo(), "2"
                , VVPApplication.instance.marketId};
    }

    /**
     * The random UUID makes the output differ on every call, even with identical arguments.
     */
    private static String[] signDataWithUuid(String platformId, String timeStamp, String loginToken) {
        return new String[]{platformId
                , UUID.randomUUID().toString(), timeStamp
                , String.valueOf(1481513426), loginToken, DemoTool.socialETeemo(), "2", VVPApplication.instance.marketId};
    }

    /**
     * Signs once into a HashMap, then copies the same sixteen fields into a RequestParams that may
     * already hold the logo part. Both returned containers therefore share one timestamp and one
     * sequence number. Element 0 is the RequestParams and element 1 the HashMap. versionPrefix
     * must be non-null.
     */
    public static Object[] buildRegisterUpload(final String thirdUserToken, final int userType, final int provinceId, final int userAttribute, final String thirdUserNick, Bitmap headImg, String phoneNumber, String validateCode, String versionPrefix) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonObject = buildBaseJson();
        jsonObject.put("thirdUserToken", thirdUserToken);
        jsonObject.put("userType", userType);
        jsonObject.put("province", provinceId);
        jsonObject.put("attribute", userAttribute);
        jsonObject.put("nickname", thirdUserNick);
        // Optional fields are added only when non-empty, so the server never receives an empty
        // code or phone.
        if (!TextUtils.isEmpty(validateCode)) {
            jsonObject.put("code", validateCode);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            jsonObject.put("phone", phoneNumber);
        }

        String keyCompany, keyWind;
        // Only the code "72922" uses the default key pair. Any other prefix, including the ""
        // passed by buildResourceUpload, uses the alternate pair and so gets X-SIGN, X-CSIGN and
        // encoded X-DATA.
        if (versionPrefix.equals("72922")) {
            keyCompany = DemoTool.socialESivir();
            keyWind = DemoTool.socialELux();
        } else {
            keyCompany = DemoTool.socialEMissFortune();
            keyWind = DemoTool.socialEAshe();
        }

        RequestParams baseParams = new RequestParams();
        attachLogo(headImg, baseParams);
        HashMap<String, String> params = new HashMap<>();
        // User id and type are read here without a null check, so VVPApplication.instance.user
        // must be set.
        putSignedParams(params, String.valueOf(VVPApplication.instance.user.id), String.valueOf(VVPApplication.instance.user.type), keyCompany, keyWind, jsonObject.toString(), versionPrefix);

        baseParams.put("X-APPID", params.get("X-APPID"));
        baseParams.put("X-UID", params.get("X-UID"));
        baseParams.put("X-UTYPE", params.get("X-UTYPE"));
        baseParams.put("X-VER", params.get("X-VER"));
        baseParams.put("X-RES", params.get("X-RES"));
        baseParams.put("X-MARKET", params.get("X-MARKET"));
        baseParams.put("X-TS", params.get("X-TS"));
        baseParams.put("X-DATE", params.get("X-DATE"));
        baseParams.put("X-TOKEN", params.get("X-TOKEN"));
        baseParams.put("X-K1", params.get("X-K1"));
        baseParams.put("X-K2", params.get("X-K2"));
        baseParams.put("X-SEQ", params.get("X-SEQ"));
        baseParams.put("X-API", params.get("X-API"));
        baseParams.put("X-SIGN", params.get("X-SIGN"));
        baseParams.put("X-CSIGN", params.get("X-CSIGN"));
        baseParams.put("X-DATA", params.get("X-DATA"));

        return new Object[]{baseParams, params};
    }

    /**
     * Shares call code "72928" with buildCodeRequest; this one returns a RequestParams form, the
     * other a HashMap.
     */
    static RequestParams buildCodeUpload(String account) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();

        jsonParams.put("code", account);

        RequestParams requestParams = new RequestParams();
        putBaseParams(requestParams, jsonParams.toString(), "72928");
        return requestParams;
    }

    static HashMap<String, String> buildRegisterRequest(String account, String password) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildBaseJson();

        jsonParams.put("account", account);
        jsonParams.put("password", password);

        HashMap<String, String> params = new HashMap<>();
        // Uses the alternate key pair with the user's id and type, unlike the similar
        // account-and-password builders that use putBaseParams.
        putSecondaryParams(params, jsonParams.toString(), "72915");
        return params;
    }

    /**
     * Default key pair with the current user's id and type; used by most builders.
     */
    private static void putBaseParams(Object requestParams, String jsonParams, String stampExtra) throws UnsupportedEncodingException {
        putSignedParams(requestParams, String.valueOf(VVPApplication.instance.user.id), String.valueOf(VVPApplication.instance.user.type), DemoTool.socialESivir(), DemoTool.socialELux()
                , jsonParams, stampExtra);
    }

    private static void putSecondaryParams(Object requestParams, String jsonParams, String stampExtra) throws UnsupportedEncodingException {
        putMissParams(requestParams, String.valueOf(VVPApplication.instance.user.id), String.valueOf(VVPApplication.instance.user.type), jsonParams, stampExtra);
    }

    /**
     * Alternate key pair from DemoTool.socialEMissFortune and socialEAshe, which turns on the
     * signature branches of putSignedParams.
     */
    private static void putMissParams(Object requestParams, String loginPlatformId, String loginToken, String jsonParams, String stampExtra) throws UnsupportedEncodingException {
        putSignedParams(requestParams, loginPlatformId, loginToken, DemoTool.socialEMissFortune(), DemoTool.socialEAshe(), jsonParams, stampExtra);
    }

    /**
     * Returns null when there is no third-party user. Otherwise it builds the registration upload
     * with an empty versionPrefix and keeps only element 0, the RequestParams.
     */
    static RequestParams buildResourceUpload(String phoneNumber, String validateCode) throws UnsupportedEncodingException, JSONException {
        if (VVPApplication.instance.thirdUser != null) {
            return (RequestParams) ApiRequestBuilder.buildRegisterUpload(VVPApplication.instance.thirdUser.token, VVPApplication.instance.thirdUser.userType, VVPApplication.instance.thirdUser.province, VVPApplication.instance.thirdUser.attribute, VVPApplication.instance.thirdUser.nickname, VVPApplication.instance.thirdUserLogo, phoneNumber, validateCode, "")[0];
        } else {
            return null;
        }
    }

    /**
     * Sends only the base and user fields; buildSyncRequest, buildCheckRequest, buildListRequest,
     * buildDetailRequest and buildSimpleRequest build the same body and differ only in call code.
     */
    static HashMap<String, String> buildRefreshRequest() throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72916");
        return params;
    }

    static HashMap<String, String> buildMessageRequest(final int serverLastId) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        // The id is passed through unchecked and sent as a string.
        jsonParams.put("message_id", String.valueOf(serverLastId));

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72927");
        return params;
    }

    static HashMap<String, String> buildSeriesRequest(String seriesIdentifier) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        jsonParams.put("series", seriesIdentifier);

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72911");
        return params;
    }

    static HashMap<String, String> buildPasswordRequest(String loginAccount, String loginPw) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildBaseJson();
        jsonParams.put("account", loginAccount);
        jsonParams.put("password", loginPw);

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72914");
        return params;
    }

    static HashMap<String, String> buildSyncRequest() throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72919");
        return params;
    }

    static HashMap<String, String> buildCodeRequest(String code) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        jsonParams.put("code", code);

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72928");
        return params;
    }

    static HashMap<String, String> buildSeriesKeyRequest(HashMap<String, String> keyMap, HashMap<String, String> timesMap) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        JSONArray jsonArray = new JSONArray();
        // Same item layout and null-times behaviour as buildBookKeyRequest, but sent under
        // "series_key_str" with its own call code.
        for (String key : keyMap.keySet()) {
            String value = keyMap.get(key);
            String times = timesMap.get(key);
            JSONObject item = new JSONObject();
            item.put("key", key);
            item.put("value", value);
            item.put("times", times);
            jsonArray.put(item);
        }

        jsonParams.put("series_key_str", jsonArray.toString());
        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72941");
        return params;
    }

    static HashMap<String, String> buildAccountRequest(String loginAccount, String loginPw) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildBaseJson();
        jsonParams.put("account", loginAccount);
        jsonParams.put("password", loginPw);

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72917");
        return params;
    }

    static HashMap<String, String> buildCheckRequest() throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72925");
        return params;
    }

    static HashMap<String, String> buildListRequest() throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72931");
        return params;
    }

    static HashMap<String, String> buildDetailRequest() throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72932");
        return params;
    }

    static HashMap<String, String> buildSearchRequest(String keyword) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        jsonParams.put("keyword", keyword);

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72910");
        return params;
    }

    static HashMap<String, String> buildUserIdRequest(final int userId) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserJson(userId);

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72929");
        return params;
    }

    public static HashMap<String, String> buildUserKeyRequest(final int itemId, final String itemIdentifier, final String extraValue) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();
        jsonParams.put("bookId", String.valueOf(itemId));
        jsonParams.put("bookIdentifier", itemIdentifier);
        jsonParams.put("companyIdentifier", extraValue);
        // Puts userIdentifier again, which overwrites the same value set by buildUserBaseJson when
        // a user exists. Without a user, this line itself would fail before signing.
        jsonParams.put("userIdentifier", VVPApplication.instance.user.identifier);

        HashMap<String, String> params = new HashMap<>();
        putSecondaryParams(params, jsonParams.toString(), "72936");
        return params;
    }

    static HashMap<String, String> buildVerifyCodeRequest(String loginAccount, String verifyCode) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildBaseJson();
        jsonParams.put("account", loginAccount);
        jsonParams.put("code", verifyCode);

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72913");
        return params;
    }

    static HashMap<String, String> buildSimpleRequest() throws UnsupportedEncodingException, JSONException {
        JSONObject jsonParams = buildUserBaseJson();

        HashMap<String, String> params = new HashMap<>();
        putBaseParams(params, jsonParams.toString(), "72909");
        return params;
    }

    /**
     * Like buildUserBaseJson, but userId comes from the argument while identifier and type come
     * from the current user. Without a user, none of the three fields are added.
     */
    private static JSONObject buildUserJson(final int userId) throws JSONException {
        JSONObject jsonObject = buildBaseJson();
        if (VVPApplication.instance.user != null) {
            jsonObject.put("userId", String.valueOf(userId));
            jsonObject.put("userIdentifier", VVPApplication.instance.user.identifier);
            jsonObject.put("userType", String.valueOf(VVPApplication.instance.user.type));
        }
        return jsonObject;
    }

    /**
     * Common body fields for every builder except buildDeviceRequest. Numeric values are sent as
     * strings, and appVersion comes from DemoTool.socialETeemo, the same value used for X-VER.
     */
    private static JSONObject buildBaseJson() throws JSONException {
        JSONObject baseJson = new JSONObject();
        baseJson.put("token", VVPApplication.instance.appInfo.token);
        baseJson.put("companyId", String.valueOf(VVPApplication.instance.appInfo.companyId));
        baseJson.put("companyIdentifier", VVPApplication.instance.appInfo.companyIdentifier);
        baseJson.put("appId", String.valueOf(1481513426));
        baseJson.put("appIdentifier", VVPApplication.instance.appInfo.appIdentifier);
        baseJson.put("marketId", VVPApplication.instance.marketId);

        baseJson.put("appVersion", DemoTool.socialETeemo());
        return baseJson;
    }

    /**
     * Adds the current user's id, identifier and type when a user exists; otherwise it returns
     * only the base fields.
     */
    private static JSONObject buildUserBaseJson() throws JSONException {
        JSONObject baseJson = buildBaseJson();
        if (VVPApplication.instance.user != null) {
            baseJson.put("userId", String.valueOf(VVPApplication.instance.user.id));
            baseJson.put("userIdentifier", VVPApplication.instance.user.identifier);
            baseJson.put("userType", String.valueOf(VVPApplication.instance.user.type));
        }

        return baseJson;
    }
}
