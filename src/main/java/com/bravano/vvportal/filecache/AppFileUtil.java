/*
 * Static helpers for the app's files on the device: sizing and clearing cache folders, removing
 * downloaded books, exporting usage statistics, packing and unpacking zip archives with zip4j,
 * copying bundled assets, uploading files with HTTP PUT and writing crash logs. Statistic export
 * runs in three steps: a public entry point builds one shared name suffix, a per-kind exporter
 * turns each record into a JSON object (common fields first, then its own keys), and
 * writeStatisticFile writes the array to a ".sta" file and hands it to StatisticDao under an
 * action name chosen by a numeric type code. Several methods read shared application state from
 * VVPApplication.instance (appInfo, user, marketId), so that object must be set up before they
 * run. Folders are removed by first renaming them to a unique "_delete" sibling and then deleting
 * the renamed tree.
 */
package com.bravano.vvportal.filecache;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import com.bravano.vvportal.R;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.dao.StatisticDao;
import com.bravano.vvportal.database.helper.wrapper.DatabaseWrapper;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.download.DownloadUtils;
import com.bravano.vvportal.exception.StorageException;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.statistic.entity.AddToShelfStatistic;
import com.bravano.vvportal.statistic.entity.BookmarkStatistic;
import com.bravano.vvportal.statistic.entity.ClickLinkStatistic;
import com.bravano.vvportal.statistic.entity.FirstWakeSleepAppStatistic;
import com.bravano.vvportal.statistic.entity.MediaMovStatistic;
import com.bravano.vvportal.statistic.entity.MediaMp3Statistic;
import com.bravano.vvportal.statistic.entity.OpenCloseBookStatistic;
import com.bravano.vvportal.statistic.entity.ShareStatistic;
import com.bravano.vvportal.statistic.entity.UsedBandStatistic;
import com.bravano.vvportal.statistic.entity.ViewDetailStatistic;
import com.bravano.vvportal.statistic.entity.ViewPageStatistic;
import com.bravano.vvportal.statistic.entity.WakeSleepAppStatistic;
import com.bravano.vvportal.helper.CacheUtil;
import com.bravano.vvportal.util.StorageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; every member is static and works only through its arguments, StorageUtil and
 * VVPApplication.instance.
 */
public final class AppFileUtil {

    /**
     * Sums the byte lengths of all files below dir by recursing into each subfolder. A missing
     * folder adds 0. The task is checked once as each folder is entered, so after cancellation the
     * remaining subfolders add 0 and the total is partial. A null task is never treated as
     * cancelled. Example: a 100-byte file plus a subfolder holding a 50-byte file gives 150.
     */
    public static long directorySize(File dir, AsyncTask task) {
        long size = 0;
        if (dir.exists() && (task == null || !task.isCancelled())) {
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    size += directorySize(file, task);
                } else {
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * Deletes each cache folder in turn. A StorageException from any of them stops the remaining
     * deletes and shows a long toast.
     */
    public static void clearAllCaches() {
        try {
            StorageUtil.deleteRecursively(StorageUtil.getBookDir());
            StorageUtil.deleteRecursively(StorageUtil.getTempDir());
            StorageUtil.deleteRecursively(StorageUtil.getImageDir());
            StorageUtil.deleteRecursively(StorageUtil.getDownloadDir());
            StorageUtil.deleteRecursively(StorageUtil.getCrashLogDir());
            StorageUtil.deleteRecursively(StorageUtil.getDataDir());
        } catch (StorageException e) {
            ErrorLogger.log(e);
            Toast.makeText(VVPApplication.instance, R.string.sts_14001, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renames the book's folder to "<id>_delete" plus the current millis before deleting it. This
     * frees the original path straight away, so a folder for the same book id can be made again
     * while the old tree is removed. Example: book 42 moves to "<book dir>/42_delete" followed by
     * the millis, and that tree is then deleted.
     */
    public static void removeBookFiles(int bookId) {
        File dir = new File(StorageUtil.getBookDir().getAbsolutePath() + "/" + bookId);
        if (dir.exists()) {
            File deleteDir = new File(dir.getAbsolutePath() + "_delete" + System.currentTimeMillis());
            dir.renameTo(deleteDir);
            StorageUtil.deleteRecursively(deleteDir);
        }
    }

    /**
     * Writes the bitmap to whatever file StorageUtil.getCoverImageFile returns; the format and the
     * overwrite behaviour come from StorageUtil.saveBitmap.
     */
    public static void saveCoverImage(Bitmap imgBitmap) {
        StorageUtil.saveBitmap(imgBitmap, StorageUtil.getCoverImageFile());
    }

    /**
     * Writes only the used-band statistics, with a suffix of "_and" plus the current millis, e.g.
     * "usedBand_and" followed by the millis and ".sta". It returns the statistic folder rather
     * than the file, and it returns that folder even when the list is null or empty and nothing
     * was written.
     */
    public static File exportUsedBandFile(DatabaseWrapper db, ArrayList<UsedBandStatistic> usedBandList) throws IOException, JSONException {
        File exportFileFolder = StorageUtil.getStatisticDir();
        String app_version = "_and";
        String time = String.valueOf(System.currentTimeMillis());
        String timestamp = app_version + time;
        exportUsedBandFileOnly(db, usedBandList, exportFileFolder, timestamp);
        return exportFileFolder;
    }

    /**
     * Builds one suffix for the whole export so that every file written by this call shares the
     * same "_and<millis>" part. Each list that is null or empty is skipped. The calls run in a
     * fixed order, and a JSONException from one stops the later ones. Write failures inside
     * writeStatisticFile are logged there, so only a failing close can surface here as an
     * IOException.
     */
    public static File exportAllStatistics(DatabaseWrapper db, ArrayList<FirstWakeSleepAppStatistic> firstWakeSleepAppList, ArrayList<WakeSleepAppStatistic> wakeSleepAppList, ArrayList<AddToShelfStatistic> addToShelfList, ArrayList<ViewDetailStatistic> viewDetailList, ArrayList<OpenCloseBookStatistic> openCloseBookList, ArrayList<ViewPageStatistic> viewPageList, ArrayList<ClickLinkStatistic> clickLinkList, ArrayList<MediaMp3Statistic> mediaMp3List, ArrayList<MediaMovStatistic> mediaMovList, ArrayList<ShareStatistic> shareList, ArrayList<BookmarkStatistic> bookmarkList) throws IOException, JSONException {
        File exportFileFolder = StorageUtil.getStatisticDir();

        String app_version = "_and";
        String time = String.valueOf(System.currentTimeMillis());
        String timestamp = app_version + time;

        exportFirstWakeSleepAppFile(db, firstWakeSleepAppList, exportFileFolder, timestamp);
        exportWakeSleepAppFile(db, wakeSleepAppList, exportFileFolder, timestamp);
        exportAddToShelfFile(db, addToShelfList, exportFileFolder, timestamp);
        exportViewDetailFile(db, viewDetailList, exportFileFolder, timestamp);
        exportOpenCloseBookFile(db, openCloseBookList, exportFileFolder, timestamp);
        exportViewPageFile(db, viewPageList, exportFileFolder, timestamp);
        exportClickLinkFile(db, clickLinkList, exportFileFolder, timestamp);
        exportMediaMp3File(db, mediaMp3List, exportFileFolder, timestamp);
        exportMediaMovFile(db, mediaMovList, exportFileFolder, timestamp);
        exportShareFile(db, shareList, exportFileFolder, timestamp);
        exportBookmarkFile(db, bookmarkList, exportFileFolder, timestamp);

        return exportFileFolder;
    }

    /**
     * Type code 11 makes sendStatistic record this array under "flow_download". The keys IT and ET
     * carry the start and end time, and SZ carries the size.
     */
    private static void exportUsedBandFileOnly(DatabaseWrapper db, ArrayList<UsedBandStatistic> usedBandList, File exportFileFolder, String timestamp) throws IOException, JSONException {
        if (usedBandList != null && !usedBandList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (UsedBandStatistic statistic : usedBandList) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, statistic.operationId, statistic.userId, statistic.actionTime);
                jsonObject.put("TC", statistic.targetCompanyId);
                jsonObject.put("BI", statistic.bookId);
                jsonObject.put("IT", statistic.startTime);
                jsonObject.put("ET", statistic.endTime);
                jsonObject.put("SZ", statistic.size);
                jsonArray.put(jsonObject);
            }

            // The folder comes from the caller, and the suffix already holds "_and" and the
            // millis, so names from one export never differ except in their prefix.
            File usedBandStatisticFile = new File(exportFileFolder, "usedBand" + timestamp + ".sta");
            writeStatisticFile(db, jsonArray, usedBandStatisticFile, 11);
        }
    }

    private static void exportFirstWakeSleepAppFile(DatabaseWrapper db, ArrayList<FirstWakeSleepAppStatistic> firstWakeSleepAppList, File exportFileFolder, String timestamp) throws IOException, JSONException {
        if (firstWakeSleepAppList != null && !firstWakeSleepAppList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (FirstWakeSleepAppStatistic statistic : firstWakeSleepAppList) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, statistic.operationId, statistic.userId, statistic.actionTime);
                jsonObject.put("OC", statistic.osCode);
                jsonObject.put("OV", statistic.osVersion);
                jsonArray.put(jsonObject);
            }

            File firstWakeSleepAppStatisticFile = new File(exportFileFolder, "firstWakeSleepApp" + timestamp + ".sta");
            // Code 0 maps to "first_wake_sleep_app" in sendStatistic. The type codes are not in
            // the order the exporters run: open/close book uses 10 and used-band uses 11.
            writeStatisticFile(db, jsonArray, firstWakeSleepAppStatisticFile, 0);
        }
    }

    private static void exportWakeSleepAppFile(DatabaseWrapper db, ArrayList<WakeSleepAppStatistic> wakeSleepAppList, File exportFileFolder, String timestamp) throws IOException, JSONException {
        if (wakeSleepAppList != null && !wakeSleepAppList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (WakeSleepAppStatistic statistic : wakeSleepAppList) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, statistic.operationId, statistic.userId, statistic.actionTime);
                jsonObject.put("OO", statistic.openOrClose);
                jsonArray.put(jsonObject);
            }
            File wakeSleepAppStatisticFile = new File(exportFileFolder, "wakeSleepApp" + timestamp + ".sta");
            // Code 1 maps to "wake_sleep_app"; OO holds the record's openOrClose value.
            writeStatisticFile(db, jsonArray, wakeSleepAppStatisticFile, 1);
        }
    }

    private static void exportAddToShelfFile(DatabaseWrapper db, ArrayList<AddToShelfStatistic> addToShelfList, File exportFileFolder, String timestamp) throws IOException, JSONException {
        if (addToShelfList != null && !addToShelfList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (AddToShelfStatistic statistic : addToShelfList) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, statistic.operationId, statistic.userId, statistic.actionTime);
                jsonObject.put("TC", statistic.targetCompanyId);
                jsonObject.put("TI", statistic.targetId);
                jsonObject.put("TT", statistic.targetType);
                jsonArray.put(jsonObject);
            }
            File addToShelfFile = new File(exportFileFolder, "addToShelf" + timestamp + ".sta");
            // Code 2 maps to "add_to_shelf". This exporter writes the same keys (TC, TI, TT) as
            // the view-detail one; only the file name and the type code tell them apart.
            writeStatisticFile(db, jsonArray, addToShelfFile, 2);
        }
    }

    private static void exportViewDetailFile(DatabaseWrapper db, ArrayList<ViewDetailStatistic> viewDetailList, File exportFileFolder, String timestamp) throws IOException, JSONException {
        if (viewDetailList != null && !viewDetailList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (ViewDetailStatistic statistic : viewDetailList) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, statistic.operationId, statistic.userId, statistic.actionTime);
                jsonObject.put("TC", statistic.targetCompanyId);
                jsonObject.put("TI", statistic.targetId);
                jsonObject.put("TT", statistic.targetType);
                jsonArray.put(jsonObject);
            }
            File viewDetailFile = new File(exportFileFolder, "viewDetail" + timestamp + ".sta");
            // Code 3 maps to "browse_detail", not "view_detail", so the stored action name differs
            // from the file prefix.
            writeStatisticFile(db, jsonArray, viewDetailFile, 3);
        }
    }

    private static void exportOpenCloseBookFile(DatabaseWrapper db, ArrayList<OpenCloseBookStatistic> openCloseBookList, File exportFileFolder, String timestamp) throws IOException, JSONException {
        if (openCloseBookList != null && !openCloseBookList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (OpenCloseBookStatistic statistic : openCloseBookList) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, statistic.operationId, statistic.userId, statistic.actionTime);
                jsonObject.put("TC", statistic.targetCompanyId);
                jsonObject.put("BI", statistic.bookId);
                jsonObject.put("AP", statistic.actionPage);
                jsonObject.put("BV", statistic.bookVersion);
                jsonObject.put("IP", statistic.isPreview);
                jsonObject.put("OO", statistic.openOrClose);
                jsonArray.put(jsonObject);
            }
            File openCloseBookFile = new File(exportFileFolder, "openCloseBook" + timestamp + ".sta");
            // Code 10 maps to "open_close_book". The OO key uses the same field name as the
            // wake/sleep records.
            writeStatisticFile(db, jsonArray, openCloseBookFile, 10);
        }
    }

    private static void exportViewPageFile(DatabaseWrapper db, ArrayList<ViewPageStatistic> viewPageList, File exportFileFolder, String timestamp) throws IOException, JSONException {
        if (viewPageList != null && !viewPageList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (ViewPageStatistic statistic : viewPageList) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, statistic.operationId, statistic.userId, statistic.actionTime);
                jsonObject.put("TC", statistic.targetCompanyId);
                jsonObject.put("BI", statistic.bookId);
                jsonObject.put("BV", statistic.bookVersion);
                jsonObject.put("IP", statistic.isPreview);
                jsonObject.put("PN", statistic.pageNumber);
                jsonArray.put(jsonObject);
            }
            File viewPageFile = new File(exportFileFolder, "viewPage" + timestamp + ".sta");
            // Code 4 maps to "view_page"; PN carries the page number.
            writeStatisticFile(db, jsonArray, viewPageFile, 4);
        }
    }

    private static void exportClickLinkFile(DatabaseWrapper db, ArrayList<ClickLinkStatistic> clickLinkList, File exportFileFolder, String timestamp) throws IOException, JSONException {
        if (clickLinkList != null && !clickLinkList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (ClickLinkStatistic statistic : clickLinkList) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, statistic.operationId, statistic.userId, statistic.actionTime);
                jsonObject.put("TC", statistic.targetCompanyId);
                jsonObject.put("BI", statistic.bookId);
                jsonObject.put("BV", statistic.bookVersion);
                jsonObject.put("AP", statistic.actionPage);
                jsonObject.put("AL", statistic.actionLink);
                jsonArray.put(jsonObject);
            }
            File clickLinkFile = new File(exportFileFolder, "clickLink" + timestamp + ".sta");
            // Code 5 maps to "click_link"; AL carries the clicked link.
            writeStatisticFile(db, jsonArray, clickLinkFile, 5);
        }
    }

    private static void exportMediaMp3File(DatabaseWrapper db, ArrayList<MediaMp3Statistic> mediaMp3List, File exportFileFolder, String timestamp) throws IOException, JSONException {
        if (mediaMp3List != null && !mediaMp3List.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (MediaMp3Statistic statistic : mediaMp3List) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, statistic.operationId, statistic.userId, statistic.actionTime);
                jsonObject.put("TC", statistic.targetCompanyId);
                jsonObject.put("BI", statistic.bookId);
                jsonObject.put("BV", statistic.bookVersion);
                jsonObject.put("AP", statistic.actionPage);
                jsonObject.put("AMI", statistic.mediaId);
                jsonObject.put("IT", statistic.startTime);
                jsonArray.put(jsonObject);
            }
            File mediaMp3File = new File(exportFileFolder, "mediaMp3" + timestamp + ".sta");
            // Code 6 maps to "click_audio". Audio and video records share the same keys (AMI for
            // the media id, IT for the start time) and differ only in file prefix and code.
            writeStatisticFile(db, jsonArray, mediaMp3File, 6);
        }
    }

    private static void exportMediaMovFile(DatabaseWrapper db, ArrayList<MediaMovStatistic> mediaMovList, File exportFileFolder, String timestamp) throws IOException, JSONException {
        if (mediaMovList != null && !mediaMovList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (MediaMovStatistic statistic : mediaMovList) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, statistic.operationId, statistic.userId, statistic.actionTime);
                jsonObject.put("TC", statistic.targetCompanyId);
                jsonObject.put("BI", statistic.bookId);
                jsonObject.put("BV", statistic.bookVersion);
                jsonObject.put("AP", statistic.actionPage);
                jsonObject.put("AMI", statistic.mediaId);
                jsonObject.put("IT", statistic.startTime);
                jsonArray.put(jsonObject);
            }
            File mediaMovFile = new File(exportFileFolder, "mediaMov" + timestamp + ".sta");
            // Code 7 maps to "click_video".
            writeStatisticFile(db, jsonArray, mediaMovFile, 7);
        }
    }

    private static void exportShareFile(DatabaseWrapper db, ArrayList<ShareStatistic> shareList, File exportFileFolder, String timestamp) throws IOException, JSONException {
        if (shareList != null && !shareList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (ShareStatistic statistic : shareList) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, statistic.operationId, statistic.userId, statistic.actionTime);
                jsonObject.put("TC", statistic.targetCompanyId);
                jsonObject.put("BI", statistic.bookId);
                jsonObject.put("BV", statistic.bookVersion);
                jsonObject.put("AP", statistic.actionPage);
                jsonObject.put("SI", statistic.shareId);
                jsonArray.put(jsonObject);
            }
            File shareFile = new File(exportFileFolder, "share" + timestamp + ".sta");
            // Code 8 maps to "share"; SI carries the share id.
            writeStatisticFile(db, jsonArray, shareFile, 8);
        }
    }

    private static void exportBookmarkFile(DatabaseWrapper db, ArrayList<BookmarkStatistic> bookmarkList, File exportFileFolder, String timestamp) throws IOException, JSONException {
        if (bookmarkList != null && !bookmarkList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (BookmarkStatistic statistic : bookmarkList) {
                JSONObject jsonObject = new JSONObject();
                putCommonFields(jsonObject, statistic.operationId, statistic.userId, statistic.actionTime);
                jsonObject.put("TC", statistic.targetCompanyId);
                jsonObject.put("BI", statistic.bookId);
                jsonObject.put("BV", statistic.bookVersion);
                jsonObject.put("AP", statistic.actionPage);
                jsonObject.put("AS", statistic.actionStatus);
                jsonArray.put(jsonObject);
            }
            File bookmarkFile = new File(exportFileFolder, "bookmark" + timestamp + ".sta");
            // Code 9 maps to "bookmark"; AS carries the bookmark action status.
            writeStatisticFile(db, jsonArray, bookmarkFile, 9);
        }
    }

    /**
     * Writes the whole array as one line of JSON text, replacing any file of that name, and
     * records it in the database only after the flush succeeds. An IOException while opening or
     * writing is logged and swallowed: the caller goes on, and that array is not passed to
     * sendStatistic. The writer is closed in finally, so only an IOException from close reaches
     * the caller.
     */
    private static void writeStatisticFile(DatabaseWrapper db, JSONArray jsonArray, File statisticFile, int type) throws IOException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(statisticFile));
            writer.write(jsonArray.toString());
            writer.flush();
            sendStatistic(db, type, jsonArray);
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Turns the numeric type code into the action name stored with the array. Codes 0 to 11 each
     * map to one name, and that name, not the file name, is what StatisticDao receives.
     */
    private static void sendStatistic(DatabaseWrapper db, int type, JSONArray jsonArray) {
        String statisticAction = null;
        switch (type) {
            case 0:
                statisticAction = "first_wake_sleep_app";
                break;
            case 1:
                statisticAction = "wake_sleep_app";
                break;
            case 2:
                statisticAction = "add_to_shelf";
                break;
            case 3:
                statisticAction = "browse_detail";
                break;
            case 4:
                statisticAction = "view_page";
                break;
            case 5:
                statisticAction = "click_link";
                break;
            case 6:
                statisticAction = "click_audio";
                break;
            case 7:
                statisticAction = "click_video";
                break;
            case 8:
                statisticAction = "share";
                break;
            case 9:
                statisticAction = "bookmark";
                break;
            case 10:
                statisticAction = "open_close_book";
                break;
            case 11:
                statisticAction = "flow_download";
                break;
        }
        StatisticDao.getInstance().saveStatistic(db, statisticAction, jsonArray);
    }

    /**
     * The parameters map onto keys as follows: time goes to "OI" (callers pass the operation id),
     * uid goes to "UI" and ac goes to "AT" (callers pass the action time). AI and DO are fixed
     * numbers, DI is 912 on a tablet and 911 otherwise, and the remaining keys come from
     * VVPApplication.instance.appInfo and marketId, so appInfo must be non-null when this runs.
     */
    private static void putCommonFields(JSONObject jsonObject, String time, int uid, long ac) throws JSONException {
        jsonObject.put("AC", VVPApplication.instance.appInfo.appCode);
        jsonObject.put("AI", 1481513426);
        jsonObject.put("AM", VVPApplication.instance.appInfo.type);
        jsonObject.put("AR", VVPApplication.instance.appInfo.appRelease);
        jsonObject.put("UI", uid);
        jsonObject.put("DT", VVPApplication.instance.appInfo.token);
        jsonObject.put("DO", 902);
        jsonObject.put("DV", VVPApplication.instance.appInfo.deviceVersion);
        jsonObject.put("AT", ac);
        jsonObject.put("DI", ScreenUtil.isTablet() ? 912 : 911);
        jsonObject.put("OI", time);
        jsonObject.put("MK", VVPApplication.instance.marketId);
    }

    /**
     * Checks the archive before doing anything else, so a file that zip4j does not accept as a zip
     * fails with a ZipException before any folder is created or anything is extracted. The target
     * folder, including its parents, is made if missing. The password is applied only when the
     * archive reports encryption, so pwd is ignored for plain archives. Everything is then
     * extracted under the target's absolute path.
     */
    public static void unzipFile(File zipFile, File targetDir, String pwd) throws ZipException, CloneNotSupportedException {
        ZipFile zipFile1 = new ZipFile(zipFile);
        if (!zipFile1.isValidZipFile()) {
            throw new ZipException("压缩文件不合法,可能被损坏.");
        }
        if (!targetDir.exists()) targetDir.mkdirs();
        if (zipFile1.isEncrypted()) {
            zipFile1.setPassword(pwd.toCharArray());
        }
        zipFile1.extractAll(targetDir.getAbsolutePath());
    }

    /**
     * Packs every top-level entry of dir into targetFile, then deletes dir itself. An empty folder
     * produces no archive but is still deleted. If dir is not a folder, it is simply deleted and
     * nothing is zipped. If zipFiles throws, the exception leaves before the delete, so the
     * folder's contents survive a failed zip.
     */
    public static void zipAndClearDir(File dir, File targetFile, String pwd) throws ZipException, CloneNotSupportedException {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            ArrayList<File> list = new ArrayList<>();
            if (files != null) {
                Collections.addAll(list, files);
                if (!list.isEmpty()) {
                    zipFiles(targetFile, pwd, list);
                }
            }
            StorageUtil.deleteRecursively(dir);
        } else {
            dir.delete();
        }
    }

    /**
     * Packs at most three entries, then empties dir but keeps the folder itself. Example with five
     * entries: i = 0, 1 and 2 are added, and the loop breaks at i == 2, so the list holds three.
     * File.listFiles gives no guaranteed order, so which three are packed is not fixed.
     */
    public static void zipFirstFiles(File dir, File targetFile, String pwd) throws ZipException, CloneNotSupportedException {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            ArrayList<File> list = new ArrayList<>();
            if (files != null) {
                // only the first three entries are packed
                for (int i = 0; i < files.length; i++) {
                    list.add(files[i]);
                    if (i == 2) break;
                }
                if (!list.isEmpty()) {
                    zipFiles(targetFile, pwd, list);
                }
            }
            // Lists the folder again and deletes every entry, including those beyond the third
            // that were not packed.
            for (File file : dir.listFiles()) {
                StorageUtil.deleteRecursively(file);
            }
        } else {
            dir.delete();
        }
    }

    /**
     * In zip4j's constants, compression method 8 is deflate, level 5 is the normal deflate level
     * and encryption method 0 is standard zip encryption. An empty or null pwd leaves the entries
     * unencrypted. All files in the list are added in one addFiles call to the archive at
     * targetFile.
     */
    private static void zipFiles(File targetFile, String pwd, ArrayList<File> list) throws ZipException, CloneNotSupportedException {
        ZipParameters zip4jParameters = new ZipParameters();
        zip4jParameters.setCompressionMethod(8);
        zip4jParameters.setCompressionLevel(5);
        if (!TextUtils.isEmpty(pwd)) {
            zip4jParameters.setEncryptFiles(true);
            zip4jParameters.setEncryptionMethod(0);
            zip4jParameters.setPassword(pwd);
        }
        ZipFile zipFile = new ZipFile(targetFile);
        zipFile.addFiles(list, zip4jParameters);
    }

    /**
     * Copies the asset with the same name into destFileDir one byte at a time through buffered
     * streams. The output file is opened before the asset, so a missing asset still leaves an
     * empty file at the destination before the exception is rethrown. Both streams are closed in
     * finally, output first, so the buffered bytes are written before the input is released.
     */
    public static void copyAssetToFile(String destFileDir, String assetFileName) throws IOException {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        AssetManager assets = VVPApplication.instance.getAssets();
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(destFileDir + File.separator + assetFileName));
            inputStream = new BufferedInputStream(assets.open(assetFileName));
            int hasReadByte = 0;
            while ((hasReadByte = inputStream.read()) != -1) {
                outputStream.write(hasReadByte);
            }
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Runs only when the target file is missing, so repeat calls are cheap and just return the
     * path. Example: toDir "/d" and asset "a.db" copy the asset "a.db.zip" to "/d/a.db.zip", and
     * DownloadUtils.decryptFile then produces "/d/a.db", whose absolute path is returned.
     */
    public static String ensureUnzippedAsset(String toDir, String asset) throws ZipException, IOException, CloneNotSupportedException {
        File dictFile = new File(toDir + File.separator + asset);
        if (!dictFile.exists()) {
            copyAssetToFile(toDir, asset + ".zip");
            DownloadUtils.decryptFile(new File(dictFile.getAbsolutePath() + ".zip"), dictFile);
        }
        return dictFile.getAbsolutePath();
    }

    /**
     * Replaces any existing content, because FileWriter is opened without append, and uses the
     * platform default charset. Unlike writeStatisticFile, errors reach the caller; the writer is
     * still closed in finally.
     */
    public static void writeTextFile(String text, File dictFile) throws IOException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(dictFile));
            writer.write(text);
            writer.flush();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Works on a copy of source, so removing matched names does not change the caller's map. Each
     * target is uploaded first and its source second, and thanks to && a failed first upload skips
     * the second. Both files are deleted only when both uploads succeed, so failed pairs stay on
     * disk. Example: source {a, b} and target [a, c] delete c, upload the pair a, then delete b.
     * An IOException from uploadFile ends the whole method, and the leftover sources are then not
     * deleted.
     */
    public static void syncFiles(String uploadUrl, HashMap<String, File> source, ArrayList<File> target) throws IOException {
        HashMap<String, File> temp = new HashMap<>(source);

        // each target file is uploaded together with its source file of the same name; unpaired files are deleted
        for (File tFile : target) {
            String tempFileName = tFile.getName();
            File sFile = source.get(tempFileName);
            if (sFile == null) {
                tFile.delete();
            } else {
                temp.remove(tempFileName);
                if (AppFileUtil.uploadFile(uploadUrl + tempFileName, tFile) && AppFileUtil.uploadFile(uploadUrl + sFile.getName(), sFile)) {
                    tFile.delete();
                    sFile.delete();
                }
            }
        }
        for (String key : temp.keySet()) {
            File file = temp.get(key);
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * Sends the file body as an HTTP PUT with 30-second connect and read timeouts, copying it byte
     * by byte. The form-urlencoded content type is sent whatever the file holds. The output stream
     * is closed before getResponseCode so that the request body is complete before the reply is
     * read. Any 2xx status counts as success, e.g. 204 becomes "204", which starts with "2".
     */
    public static boolean uploadFile(String uploadUrl, File file) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(uploadUrl).openConnection();
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setConnectTimeout(30000);
        urlConnection.setReadTimeout(30000);
        urlConnection.setRequestMethod("PUT");
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        int hasReadByte;
        BufferedOutputStream outputStream = null;
        BufferedInputStream inputStream = null;
        try {
            outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
            inputStream = new BufferedInputStream(new FileInputStream(file));
            while ((hasReadByte = inputStream.read()) != -1) {
                outputStream.write(hasReadByte);
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
        String responseCode = String.valueOf(urlConnection.getResponseCode());
        return responseCode.startsWith("2");
    }

    /**
     * Empties the temp folder by renaming it aside, deleting the renamed tree and making a fresh
     * folder. When the folder does not exist, nothing happens and it is not created.
     */
    public static void recreateDir() {
        File dir = StorageUtil.getTempDir();
        if (dir.exists()) {
            File deleteDir = new File(dir.getAbsolutePath() + "_delete" + System.currentTimeMillis());
            dir.renameTo(deleteDir);
            StorageUtil.deleteRecursively(deleteDir);

            dir.mkdirs();
        }
    }

    /**
     * Unlike removeBookFiles, renames the book folder without checking that it exists, then
     * recreates an empty one. It returns whatever StorageUtil.deleteRecursively reports for the
     * renamed tree.
     */
    public static int clearFileCache() {
        int deleteCount = 0;
        File dir = StorageUtil.getBookDir();
        File deleteDir = new File(dir.getAbsolutePath() + "_delete" + System.currentTimeMillis());
        dir.renameTo(deleteDir);
        deleteCount = StorageUtil.deleteRecursively(deleteDir);
        dir.mkdirs();
        return deleteCount;
    }

    /**
     * Uses the external cache folder when external storage is available and the app's internal
     * cache folder otherwise. Only the folder's contents are deleted; the folder stays. A null or
     * empty listing does nothing.
     */
    public static void clearCacheDir() {
        File dir = StorageUtil.isExternalStorageAvailable() ? StorageUtil.getExternalCacheDir() : VVPApplication.instance.getCacheDir();
        File[] files = dir.listFiles();
        if (files != null && files.length != 0) {
            for (File f : files) {
                StorageUtil.deleteRecursively(f);
            }
        }
    }

    /**
     * Returns false only for a null throwable. Otherwise it returns true even when external
     * storage is unavailable and no log is written, or when writing fails, because those
     * IOExceptions are only printed.
     */
    public static boolean saveCrashLog(Throwable e) {
        if (e == null) {
            return false;
        }
        FileWriter fileWriter = null;
        e.printStackTrace();
        StackTraceElement[] stack = e.getStackTrace();
        String exceptionStr = e.getMessage();
        String exceptionStr2 = e.getLocalizedMessage();
        if (StorageUtil.isExternalStorageAvailable()) {
            // A random UUID run through CacheUtil.toCacheKey gives each crash log its own name, so logs
            // never overwrite one another.
            String crashFileName = CacheUtil.toCacheKey(UUID.randomUUID().toString()) + ".slog";
            File crashFolder = StorageUtil.getCrashLogDir();
            if (!crashFolder.exists()) crashFolder.mkdirs();
            File crashFile = new File(crashFolder, crashFileName);
            try {
                fileWriter = new FileWriter(crashFile);
                writeCrashHeader(stack, exceptionStr, exceptionStr2, fileWriter);
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes one "key:value" line per header field, then the message, the localized message and
     * one line per stack frame. A null message is written as the text "null", as
     * StringBuilder.append does for a null String. When appInfo or user is not yet set, the
     * matching field falls back to -1 or "-1", so a crash early in startup can still be logged.
     * The date uses the pattern yyyy-MM-dd_HH:mm:ss, and os_version joins the model and release
     * with "_", e.g. "M_10".
     */
    private static void writeCrashHeader(StackTraceElement[] stack, String exceptionStr, String exceptionStr2, FileWriter fileWriter) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis()));
        int appType = VVPApplication.instance.appInfo == null ? -1 : VVPApplication.instance.appInfo.type;
        String packageName = VVPApplication.instance.getPackageName();
        String appBundleId = "1481513426";
        String versionName = DemoTool.socialETeemo();
        String appToken = VVPApplication.instance.appInfo == null ? "-1" : VVPApplication.instance.appInfo.token;
        String deviceToken = VVPApplication.instance.appInfo == null ? "-1" : VVPApplication.instance.appInfo.deviceToken;
        int userId = VVPApplication.instance.user == null ? -1 : VVPApplication.instance.user.id;
        StringBuilder builder = new StringBuilder();
        builder.append("date:").append(timeStamp).append("\n");
        builder.append("app_name:").append(VVPApplication.instance.getString(R.string.app_name)).append("\n");
        builder.append("app_id:").append(appBundleId).append("\n");
        builder.append("app_version:").append(versionName).append("\n");
        builder.append("app_package_name:").append(packageName).append("\n");
        builder.append("app_type:").append(appType).append("\n");
        builder.append("app_market:").append(VVPApplication.instance.marketId).append("\n");
        builder.append("app_token:").append(appToken).append("\n");
        builder.append("device_token:").append(deviceToken).append("\n");
        builder.append("user_id:").append(userId).append("\n");
        builder.append("os_version:").append(Build.MODEL).append("_").append(Build.VERSION.RELEASE).append("\n");
        builder.append("device_pad_type:").append(ScreenUtil.isTablet()).append("\n");
        builder.append(exceptionStr).append("\n");
        builder.append(exceptionStr2).append("\n");
        for (StackTraceElement element : stack) {
            builder.append(element.toString()).append("\n");
        }
        fileWriter.write(builder.toString());
        fileWriter.flush();
    }

    /**
     * Deletes only the files directly inside the book's folder whose names end in ".cdhh" (a
     * case-sensitive match). Subfolders and the folder itself stay. A missing folder or a null
     * listing does nothing.
     */
    public static void deleteCdhhFiles(int bookId) {
        File dir = new File(StorageUtil.getBookDir().getAbsolutePath() + "/" + bookId);
        if (dir.exists()) {
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(".cdhh");
                }
            });
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }
}
