/*
 * Shows one recipe step's text and note above a looping video played through a TextureView, and
 * lets the host start or pause that video as the user moves between steps. The step list,
 * ingredients and position come from init or setParams and are restored from saved state in
 * onCreateView. When the texture's surface becomes available, a MediaPlayer is prepared
 * asynchronously. onPrepared then either starts playback or parks it, depending on whether
 * playVideo was called meanwhile, and runs a callback that squares the video view. A single
 * VideoState field, shared by the playback methods and the lifecycle callbacks, keeps these calls
 * in order.
 */
package guru.cup.coffee.video;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.RecipePrepareActivity;
import guru.cup.coffee.recipes.data.StepHelper;
import guru.cup.db.model.IngredientModel;
import guru.cup.db.model.StepModel;
import guru.cup.settings.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoFragment extends Fragment implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {
    private static final String TAG = VideoFragment.class.getName();

    private HashMap<String, IngredientModel> ingredients = new HashMap<>();
    /**
     * Empty until setParams or a restore fills it; with an empty list onCreateView returns no
     * view.
     */
    private List<StepModel> steps = new ArrayList<>();
    private MediaPlayer mMediaPlayer;
    private TextureView videoContainer;
    private int position;
    private View progressView;
    private Runnable videoCallback = null;


    /**
     * Set by playVideo while the player is still preparing and read by onPrepared to decide
     * whether to start; nothing in this class sets it back to false.
     */
    private boolean needToPlay = false;

    /**
     * volatile makes each write visible to reads made from other threads.
     */
    private volatile VideoState state = VideoState.PREPARING;


    public void setParams(int position, List<StepModel> steps, HashMap<String, IngredientModel> ingredients) {
        this.position = position;
        this.steps = steps;
        this.ingredients = ingredients;
    }

    /**
     * Builds the fragment with its no-argument constructor and then hands it its data through
     * setParams.
     */
    public static VideoFragment init(int position, List<StepModel> steps, HashMap<String, IngredientModel> ingredients) {
        VideoFragment fragment = new VideoFragment();
        fragment.setParams(position, steps, ingredients);
        return fragment;
    }


    /**
     * The page's position, steps and ingredients are saved, so a page the system re-creates shows
     * its step again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("positionKey", position);
        // Copied into an ArrayList because putParcelableArrayList takes one; the ingredient map
        // goes in as a Serializable HashMap.
        outState.putParcelableArrayList("stepsKey", new ArrayList<>(steps));
        outState.putSerializable("ingredientsKey", ingredients);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved values replace those from setParams only when the saved bundle carries the steps
        // key.
        if (savedInstanceState != null && savedInstanceState.containsKey("stepsKey")) {
            position = savedInstanceState.getInt("positionKey");
            steps = savedInstanceState.getParcelableArrayList("stepsKey");
            ingredients = (HashMap<String, IngredientModel>) savedInstanceState.getSerializable("ingredientsKey");
        }
        final View view = inflater.inflate(R.layout.fragment_video, container, false);
        videoContainer = view.findViewById(R.id.textureView);
        videoContainer.setSurfaceTextureListener(this);
        progressView = view.findViewById(R.id.progress);

        TextView stepInfo = view.findViewById(R.id.stepInfo);
        TextView stepSubInfo = view.findViewById(R.id.stepSubInfo);

        final StepModel step;
        // A position outside the step list logs the trace and returns no view, so the text views
        // and video callback below are never set up.
        try {
            step = steps.get(position);
        } catch (IndexOutOfBoundsException oob) {
            oob.printStackTrace();
            return null;
        }
        // The host must be a RecipePrepareActivity; the remaining-water figure is computed with
        // proportion 1.0f and a cup count of 1.0.
        RecipePrepareActivity activity = (RecipePrepareActivity) getActivity();
        stepInfo.setText(step.getPrettyText(ingredients, StepHelper.getRemainingWater(getContext(),
                position, activity.getRecipe(), steps, 1.0f, 1.0)));
        stepSubInfo.setText(step.getNote());

        // Run by onPrepared once the video is ready. After 550 ms it sets the texture view's width
        // and height to its measured height and hides the progress view; for a view measured 600
        // px high, both sides become 600 px.
        videoCallback = new Runnable() {
            @Override
            public void run() {

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final RelativeLayout.LayoutParams layoutParams =
                                (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
                        layoutParams.width = videoContainer.getMeasuredHeight();
                        layoutParams.height = videoContainer.getMeasuredHeight();
                        videoContainer.setLayoutParams(layoutParams);
                        view.findViewById(R.id.progress).setVisibility(View.GONE);
                    }
                }, 550);
            }
        };
        return view;
    }

    /**
     * Creates or reuses the player, binds it to the new surface and starts async preparation.
     * The state goes back to PREPARING and onPrepared carries on from there.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        final Surface s = new Surface(surface);
        Log.d(TAG, "P:" + position + " state changed" + " state : " + state);
        // A player left from an earlier surface is released and reset for reuse; if either call
        // throws IllegalStateException, a fresh player takes its place.
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.release();
                mMediaPlayer.reset();
            } catch (IllegalStateException ise) {
                mMediaPlayer = new MediaPlayer();
            }
        } else {
            mMediaPlayer = new MediaPlayer();
        }
        // The new player is not prepared yet, so playVideo only records the request until
        // onPrepared.
        state = VideoState.PREPARING;
        mMediaPlayer.setSurface(s);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);

        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Without an attached activity there is no context for the data source, so the player
        // stays configured but unprepared, with state PREPARING.
        if (getActivity() == null)
            return;
        try {
            StepModel step = steps.get(position);
            // Any failure while setting the source or preparing is only logged, which leaves state
            // at PREPARING, so playVideo just records requests.
            mMediaPlayer.setDataSource(getActivity(), Uri.parse(Settings.getVideoPath(getActivity(), step.getVideo())));

            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | IllegalStateException | IOException | NullPointerException | SecurityException ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture on its own.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mMediaPlayer != null) {
            // Playback loops and begins at 50 ms; playVideo seeks to the same point when resuming
            // from PAUSED.
            mMediaPlayer.setLooping(true);
            mMediaPlayer.seekTo(50);
            if (needToPlay) {
                state = VideoState.PLAYING;
                mMediaPlayer.start();
            } else {
                state = VideoState.PAUSED;
            }
            Log.d(TAG, "P:" + position + " state changed" + " state : " + state);
            // videoCallback is null when onCreateView never reached its assignment, for example
            // after returning early.
            if (videoCallback != null)
                videoCallback.run();

        }

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clean runs first because it sets state to RELEASED; the assignment after it leaves
        // DESTROYED, which makes inProcess throw from then on.
        clean();
        state = VideoState.DESTROYED;
    }

    /**
     * stop runs only while PLAYING, and reset and release are skipped while PREPARING. The player
     * reference is cleared, and state always ends RELEASED.
     */
    private void clean() {
        if (mMediaPlayer != null) {
            if (state == VideoState.PLAYING) {
                mMediaPlayer.stop();
            }
            if (state != VideoState.PREPARING) {
                mMediaPlayer.reset();
                mMediaPlayer.release();

            }
            mMediaPlayer = null;
            System.gc();
        }
        state = VideoState.RELEASED;
        Log.d(TAG, "P:" + position + " state changed" + " state : " + state);
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Tells the host whether the page is not ready for playback control: true while PREPARING or
     * RELEASED, false while PLAYING or PAUSED, and an IllegalStateException once DESTROYED.
     */
    public boolean inProcess() throws IllegalStateException {
        Log.d(TAG, "P:" + position + " in process" + " state : " + state);
        if (state == VideoState.PREPARING || state == VideoState.RELEASED) {
            return true;
        } else if (state == VideoState.DESTROYED) {
            throw new IllegalStateException("I'm done");
        }
        return false;
    }

    public void playVideo() {
        Log.d(TAG, "P:" + position + " playVideo" + " state : " + state);
        // From PAUSED it seeks to 50 ms, starts and hides the progress view. From PREPARING it
        // only sets needToPlay for onPrepared. In PLAYING, RELEASED or DESTROYED nothing happens.
        if (state == VideoState.PAUSED) {

            mMediaPlayer.seekTo(50);

            mMediaPlayer.start();
            progressView.setVisibility(View.GONE);
            state = VideoState.PLAYING;
            Log.d(TAG, "P:" + position + " state changed" + " state : " + state);
        } else if (state == VideoState.PREPARING) {
            needToPlay = true;
        }
    }

    public void pauseVideo() {
        Log.d(TAG, "P:" + position + " pauseVideo" + " state : " + state);

        // Only a PLAYING page changes. The player is paused and the progress view shown if it is
        // actually playing, and state becomes PAUSED either way; a request made during PREPARING
        // leaves needToPlay set.
        if (state == VideoState.PLAYING) {

            Log.d(TAG, "P:" + position + " pausing " + mMediaPlayer.isPlaying());
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                progressView.setVisibility(View.VISIBLE);
            }
            state = VideoState.PAUSED;

            Log.d(TAG, "P:" + position + " state changed" + " state : " + state);
        }
    }


    /**
     * PREPARING and RELEASED count as busy for inProcess, and DESTROYED as finished.
     */
    enum VideoState {
        PREPARING,
        RELEASED,
        PLAYING,
        PAUSED,
        DESTROYED

    }

    public Integer getPosition() {
        return position;
    }
}
