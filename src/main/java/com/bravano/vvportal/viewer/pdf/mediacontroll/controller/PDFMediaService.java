/*
 * Plays one link's media entries in order, one MediaPlayer at a time. Each play call releases the
 * previous player and its poller. It then decrypts the entry, prepares it synchronously, seeks to
 * the entry's start and starts it. From then on progressRunnable polls every 200 ms until the
 * position reaches endTime or the file completes, and either one moves on to the next index.
 * urlIndex, startOffset and endTime are reset per entry and shared by the poller, the seek
 * receiver and reportProgress. onCreate registers the seek receiver before any command can start
 * playback, and onDestroy unregisters it.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.controller;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.pdf.util.PdfDecryptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The service the PDF reader keeps running while a page's media plays; ViewerManager stops it
 * when the reader closes. It plays the media list of one link (KEY_MEDIA_LIST: the link's
 * entries, each decrypted into the book's media cache and played from its start to its end time,
 * one after another), reports the position every 200 ms and after each seek, and seeks on the
 * reader's seek request. Nothing binds to it, and it is not restarted once killed.
 */
public class PDFMediaService extends Service {

    /**
     * The progress broadcast carries startOffset, the position, endTime, a ratio, the link id and
     * the entry index; the seek request is matched against the same link id and entry index.
     */
    public static final String ACTION_AUDIO_PROGRESS = "com.bravano.vvportal.viewer.media.audio.progress.response";
    public static final String ACTION_AUDIO_SEEK = "com.bravano.vvportal.viewer.media.audio.seek.request";

    /**
     * Built on the thread that creates the service, so polling and the progress broadcasts run on
     * that thread's looper.
     */
    private final Handler handler = new Handler();
    private MediaPlayer player;
    private ArrayList<HashMap<String, String>> mediaList;
    private int bookId;
    private int linkId;
    /**
     * Index, start and end (ms) of the entry now playing; play sets them and the poller, the seek
     * receiver and reportProgress read them.
     */
    private int urlIndex;
    private int startOffset;
    private int endTime;

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            // Reaching endTime ends the entry even when the file runs longer; play releases this
            // player and removes this runnable before starting the next entry, so it is not
            // reposted here.
            if (player.getCurrentPosition() >= endTime) {
                play(urlIndex + 1);
            } else {
                reportProgress();
                handler.postDelayed(this, 200);
            }
        }
    };

    private final BroadcastReceiver seekReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A request for another link or another entry is dropped, so a seek aimed at the
            // previous entry can't move the current one; with no time extra it seeks back to the
            // entry's start.
            if (player != null && intent.getIntExtra("KEY_AUDIO_PARAM_LINK_ID", -1) == linkId
                    && intent.getIntExtra("KEY_AUDIO_PARAM_URL_INDEX", -1) == urlIndex) {
                player.seekTo(intent.getIntExtra("KEY_AUDIO_PARAM_CURRENT_TIME", startOffset));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        BroadcastHelper.registerReceiver(seekReceiver, new IntentFilter(ACTION_AUDIO_SEEK));
    }

    @SuppressWarnings("unchecked")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without a list leaves playback as it is; a new list replaces the
        // current one, because play(0) releases the running player.
        if (intent != null && intent.hasExtra("KEY_MEDIA_LIST")) {
            bookId = intent.getIntExtra("KEY_BOOK_ID", 0);
            linkId = intent.getIntExtra("KEY_AUDIO_PARAM_LINK_ID", 0);
            mediaList = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("KEY_MEDIA_LIST");
            play(0);
        }
        return START_NOT_STICKY;
    }

    /** Plays entry index of the list; past its end the service stops. */
    private void play(int index) {
        // Releasing first keeps a single player alive and stops the old poller; it also runs when
        // the list is exhausted, just before stopSelf.
        release();
        if (index >= mediaList.size()) {
            stopSelf();
            return;
        }
        urlIndex = index;
        HashMap<String, String> media = mediaList.get(index);
        String path = PdfDecryptor.decrypt(bookId, media.get("KEY_FILE_NAME"), media.get("KEY_MEDIA_PWD"));
        // An entry that can't be decrypted is skipped by going straight to the next index.
        if (path == null) {
            play(index + 1);
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            // prepare is synchronous, so getDuration below is already valid.
            player.prepare();
        } catch (IOException | RuntimeException e) {
            ErrorLogger.log(e);
            play(index + 1);
            return;
        }
        startOffset = toInt(media.get("KEY_START_TIME"));
        // Times are millisecond strings, and an empty or missing one counts as 0. E.g. start
        // "5000" and end "" give 5000 and 0, and the next line then sets endTime to the file's
        // duration.
        endTime = toInt(media.get("KEY_END_TIME"));
        // An end of 0 (or one before the start) plays the file to its end.
        if (endTime <= startOffset || endTime > player.getDuration()) endTime = player.getDuration();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A file that ends before endTime advances here, because the poller would never
                // see a position at or past endTime.
                play(urlIndex + 1);
            }
        });
        // Reports right after every seek, so the reader's position updates without waiting for the
        // next 200 ms tick.
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                reportProgress();
            }
        });
        // The seek happens before start, so playback begins at the entry's start time and not at
        // 0.
        player.seekTo(startOffset);
        player.start();
        handler.post(progressRunnable);
    }

    private static int toInt(String value) {
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    private void reportProgress() {
        Intent intent = new Intent(ACTION_AUDIO_PROGRESS);
        intent.putExtra("KEY_AUDIO_PARAM_START_OFFSET", startOffset);
        intent.putExtra("KEY_AUDIO_PARAM_CURRENT_TIME", player.getCurrentPosition());
        // endTime is sent as the duration: it is a position in the file, not a length. E.g. start
        // 5000 and end 20000 send a duration of 20000.
        intent.putExtra("KEY_AUDIO_PARAM_DURATION", endTime);
        intent.putExtra("KEY_AUDIO_PARAM_TIME_RATIO", 1f);
        intent.putExtra("KEY_AUDIO_PARAM_LINK_ID", linkId);
        intent.putExtra("KEY_AUDIO_PARAM_URL_INDEX", urlIndex);
        BroadcastHelper.sendBroadcast(intent);
    }

    private void release() {
        handler.removeCallbacks(progressRunnable);
        if (player != null) player.release();
        player = null;
    }

    @Override
    public void onDestroy() {
        // Unregistered before releasing, mirroring onCreate, so no seek can reach the player while
        // it is being released.
        BroadcastHelper.unregisterReceiver(seekReceiver);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
