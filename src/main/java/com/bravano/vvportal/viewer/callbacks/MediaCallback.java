/*
 * Declares the calls between a media controller and its host: passing in media data, downloaded
 * ids with an optional play list, and playing state; transport actions; a load-finished notice;
 * and access to the provider.
 */
package com.bravano.vvportal.viewer.callbacks;

import com.bravano.vvportal.viewer.pdf.mediacontroll.data.MediaControlData;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaControlProvider;

import java.util.ArrayList;
import java.util.HashSet;

public interface MediaCallback {
    void setMediaData(MediaControlData mediaData);
    void setDownloadedIds(HashSet<Integer> idSet);
    void setDownloadedIds(HashSet<Integer> idSet, ArrayList<Integer> playList);
    void setPlaying(boolean playing);
    void onPlay();
    void onPause();
    void onNext();
    void onPrevious();
    void onStop();
    MediaControlProvider getMediaProvider();
    void onMediaLoaded();
}
