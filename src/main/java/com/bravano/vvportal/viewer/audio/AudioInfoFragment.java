/*
 * Shows the current course's author, the current and next track names and a background cover for
 * ContentAudioActivity. The background comes from the memory cache; failing that, from the file
 * cache on the application executor; failing that, from a Volley download. Each file hit or
 * download is written back to the caches. The image view's tag holds the cache key, and a network
 * result is shown only if the tag still matches. The host is told through onAudioInfoReady after
 * every refresh.
 */
package com.bravano.vvportal.viewer.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.download.DownloadUtils;
import com.bravano.vvportal.helper.CacheUtil;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.course.model.CourseData;

public class AudioInfoFragment extends BaseFragment {

    /**
     * Set in onContextAttached by casting the host, so this fragment works only inside
     * ContentAudioActivity.
     */
    private ContentAudioActivity activity;
    private TextView authorView;
    private TextView curTrackView;
    private TextView nextTrackView;
    private ImageView bgImage;

    /**
     * The arguments bundle stays empty; all data is read from the host activity's courseData.
     */
    public static AudioInfoFragment newInstance() {
        AudioInfoFragment fragment = new AudioInfoFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void bindViews(View view) {
        authorView = (TextView) view.findViewById(R.id.tv_audio_author);
        curTrackView = (TextView) view.findViewById(R.id.tv_audio_cur_track);
        nextTrackView = (TextView) view.findViewById(R.id.tv_audio_next_track);
        bgImage = (ImageView) view.findViewById(R.id.iv_audio_bg);
    }

    // loads the background from the disk cache, falls back to the network
    class BackgroundLoadTask extends AsyncTask {

        /**
         * cacheKey addresses both the memory and the file cache; imageUrl is used only when the
         * file cache misses.
         */
        private final String cacheKey;
        private final String imageUrl;

        public BackgroundLoadTask(String cacheKey, String imageUrl) {
            this.cacheKey = cacheKey;
            this.imageUrl = imageUrl;
        }

        /**
         * Runs off the main thread through doInBackground; the varargs are ignored and only the
         * stored key is read.
         */
        protected Bitmap loadCachedBitmap(String... params) {
            return VVPApplication.instance.fileCache.getBitmap(cacheKey);
        }

        /**
         * Runs on the main thread. A hit is promoted into the memory cache, so the next
         * refreshInfo finds it without a disk read; a miss falls back to the network.
         */
        protected void onBitmapLoaded(Bitmap bitmap) {
            if (bitmap != null) {
                VVPApplication.instance.memoryCache.put(cacheKey, bitmap);
                bgImage.setImageBitmap(bitmap);
            } else {
                loadBackground(imageUrl, cacheKey);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The raw AsyncTask passes Object[]; the cast succeeds because refreshInfo executes it
            // with a String array.
            return loadCachedBitmap((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onBitmapLoaded((Bitmap) o);
        }
    }


    /**
     * With width and height 0, Volley decodes the image at full size. The result is cached in
     * memory and on disk even if the view has since moved on to another key.
     */
    private void loadBackground(String imageUrl, final String cacheKey) {
        ImageRequest imageRequest = new ImageRequest(
                imageUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        String tag = (String) bgImage.getTag();
                        VVPApplication.instance.memoryCache.put(cacheKey, response);
                        VVPApplication.instance.fileCache.putBitmap(cacheKey, response);
                        // Draws only if the view is still waiting for this key, so a slow response
                        // cannot overwrite a newer background.
                        if (!TextUtils.isEmpty(tag) && tag.equals(cacheKey)) {
                            bgImage.setImageBitmap(response);
                        }
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String tag = (String) bgImage.getTag();
                if (!TextUtils.isEmpty(tag) && tag.equals(cacheKey)) {
                    // On failure the bundled course background is shown, again only for a matching
                    // tag.
                    bgImage.setImageResource(R.mipmap.bg_course_audio);
                }
            }
        }
        );
        VVPApplication.instance.requestQueue.add(imageRequest);
    }

    private void refreshInfo() {
        CourseData courseData = activity.courseData;
        // Without courseData the views are left as they are, but onAudioInfoReady is still called
        // below.
        if (courseData != null) {
            ViewTextHelper.setTextOrEmpty(authorView, courseData.author);
            // An empty cover URL uses the bundled background; coverUrl must be non-null here.
            if (courseData.coverUrl.isEmpty()) {
                bgImage.setImageResource(R.mipmap.bg_course_audio);
            } else {
                String bookPath = DownloadUtils.getBookPath(courseData.coverUrl);
                // The .audio suffix makes this key differ from one built from the bare book path.
                String cacheKey = CacheUtil.toCacheKey(bookPath + ".audio");
                Bitmap bitmap = VVPApplication.instance.memoryCache.get(cacheKey);
                if (bitmap != null) {
                    bgImage.setImageBitmap(bitmap);
                } else {
                    // The tag is set before the load starts, so the network callbacks can compare
                    // against it.
                    bgImage.setTag(cacheKey);
                    // The book path, not the raw cover URL, becomes the URL for the network
                    // fallback.
                    new BackgroundLoadTask(cacheKey, bookPath).executeOnExecutor(VVPApplication.instance.executor, new String[0]);
                }
            }
        }
        activity.onAudioInfoReady(null);
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (ContentAudioActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_info, container, false);
        bindViews(view);
        // refreshInfo needs the views bound first, and the activity set earlier by
        // onContextAttached.
        refreshInfo();
        return view;
    }

    /**
     * Returns false and changes nothing when called before onCreateView has bound the views.
     */
    public boolean setCurrentTrack(String trackName) {
        if (curTrackView != null) {
            ViewTextHelper.setTextOrEmpty(curTrackView, trackName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same contract as setCurrentTrack, for the next-track label.
     */
    public boolean setNextTrack(String trackName) {
        if (nextTrackView != null) {
            ViewTextHelper.setTextOrEmpty(nextTrackView, trackName);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
