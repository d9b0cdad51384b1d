/*
 * Shows one recipe step above a looping video in a TextureView, with amounts scaled by a
 * proportion and a cup count, and play and pause driven by the host as pages change. setParams
 * supplies the step, ingredients, position and scaling values, and onCreateView restores them from
 * saved state. Each time the texture surface appears, a new MediaPlayer is prepared
 * asynchronously. onPrepared starts it if play was requested meanwhile, otherwise marks it paused,
 * and later squares and centres the video. The int videoState and the shouldPlay flag carry
 * requests across preparation, and onInfo rebuilds the player when the source reports that it
 * cannot seek.
 */
package guru.cup.coffee.video;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import guru.cup.coffee.R;
import guru.cup.coffee.databinding.FragmentVideoRBinding;
import guru.cup.coffee.recipes.RecipePrepareRActivity;
import guru.cup.coffee.recipes.data.StepHelper;
import guru.cup.db.model.IngredientModel;
import guru.cup.db.model.StepModel;
import guru.cup.settings.Settings;

import java.io.IOException;
import java.util.HashMap;

public class VideoRFragment extends Fragment implements TextureView.SurfaceTextureListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * These three constants are the only values videoState takes.
     */
    public static final int PREPARING = 0;
    public static final int PLAYING = 2;
    public static final int PAUSED = 3;

    /**
     * Starts at PREPARING, so a play before the first onPrepared is only recorded.
     */
    private int videoState = PREPARING;
    private Surface surface;
    private MediaPlayer mediaPlayer;
    private FragmentVideoRBinding binding;
    private StepModel stepModel;
    private HashMap<String, IngredientModel> ingredients;
    private int position;
    private double countOfCups;
    private float proportion;
    /**
     * Set by play and forced true by the rebuild in onInfo; onPrepared reads it to start or park
     * the player, and pause clears it.
     */
    private boolean shouldPlay = false;

    public void setParams(float proportion, double countOfCups, StepModel stepModel, HashMap<String, IngredientModel> ingredients, int position) {
        this.stepModel = stepModel;
        this.ingredients = ingredients;
        this.position = position;
        this.countOfCups = countOfCups;
        this.proportion = proportion;
    }

    /**
     * The step, ingredients, position, proportion and countOfCups are saved, so a recreated page
     * shows the same amounts.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("stepKey", stepModel);
        outState.putSerializable("ingredientsKey", ingredients);
        outState.putInt("positionKey", position);
        outState.putFloat("proportionKey", proportion);
        outState.putDouble("countOfCupsKey", countOfCups);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Runtime.getRuntime().gc();
        // Saved values replace the setParams ones only when the bundle holds a step.
        if (savedInstanceState != null && savedInstanceState.getParcelable("stepKey") != null) {
            stepModel = savedInstanceState.getParcelable("stepKey");
            ingredients = (HashMap<String, IngredientModel>) savedInstanceState.getSerializable("ingredientsKey");
            position = savedInstanceState.getInt("positionKey");
            proportion = savedInstanceState.getFloat("proportionKey");
            countOfCups = savedInstanceState.getDouble("countOfCupsKey");
        }

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_video_r, container, false);
        // Without a step no surface listener is set, so no player is ever built and the step texts
        // are not filled.
        if (stepModel != null) {
            binding.video.setSurfaceTextureListener(this);

            // The host must be a RecipePrepareRActivity; its recipe and full step list feed the
            // remaining-water figure, scaled by the same proportion and countOfCups as the step
            // text.
            RecipePrepareRActivity activity = (RecipePrepareRActivity) getActivity();
            binding.stepInfo.setText(stepModel.getPrettyText(ingredients, proportion, countOfCups, StepHelper.getRemainingWater(getContext(),
                    position, activity.getRecipe(), activity.getStepsList(), proportion, countOfCups)));
            binding.stepSubInfo.setText(stepModel.getNote());
        }
        return binding.getRoot();
    }


    /**
     * A new player is built each time a surface becomes available. The state goes back to
     * PREPARING, so play only records the request until onPrepared.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = new Surface(surface);

        videoState = PREPARING;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(this.surface);
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        try {
            // Only IOException is caught here, and no error listener is set on this player, unlike
            // the one rebuilt in onInfo.
            mediaPlayer.setDataSource(getContext(), Uri.parse(Settings.getVideoPath(getContext(), stepModel.getVideo())));
            mediaPlayer.prepareAsync();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        // Pairs with onSurfaceTextureAvailable, which builds a new player for the next surface;
        // returning false tells TextureView not to release the SurfaceTexture on its own.
        mediaPlayer.release();
        Runtime.getRuntime().gc();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // After 500 ms, once the container has its size, the video is drawn as a centred square
        // whose side is the container's height, and then the loader is hidden. For a 1080×720
        // container: side 720, xTranslation (1080-720)/2 = 180, yTranslation 0, scaleX 720/1080 ≈
        // 0.667, scaleY 1.
        binding.video.postDelayed(new Runnable() {
            @Override
            public void run() {
                Matrix matrix = new Matrix();
                binding.video.getTransform(matrix);

                int height = binding.container.getHeight();
                int width = binding.container.getHeight();

                int xTranslation = (binding.container.getWidth() - width) / 2;
                int yTranslation = (binding.container.getHeight() - height) / 2;

                // Compute relative scale.
                float scaleX = (float) width / binding.container.getWidth();
                float scaleY = (float) height / binding.container.getHeight();

                // Scale first (scale inherently occurs with respect to [0, 0]).
                matrix.setScale(scaleX, scaleY);

                // Translate to center.
                matrix.postTranslate(xTranslation, yTranslation);

                // Apply transformations to our TextureView.
                binding.video.setTransform(matrix);
                binding.loader.setVisibility(View.INVISIBLE);
            }

        }, 500);

        // The state changes at once, before the delayed layout work runs.
        if (shouldPlay) {
            mp.start();
            videoState = PLAYING;
        } else
            videoState = PAUSED;
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to report
     * completion; this listener is registered only on the player rebuilt by onInfo.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        return true;
    }

    /**
     * On MEDIA_INFO_NOT_SEEKABLE, rebuilds the player on the same surface, prepares it again and
     * forces playback. The rebuilt player reports no info, so the same notice does not rebuild it
     * again. Every other info code returns false.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                videoState = PREPARING;
                if (mediaPlayer != null) {
                    // reset returns the existing player to its idle state so it can take the data
                    // source again.
                    mediaPlayer.reset();
                } else {
                    mediaPlayer = new MediaPlayer();
                }
                shouldPlay = true;


                mediaPlayer.setSurface(surface);
                mediaPlayer.setLooping(true);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnInfoListener(null);
                mediaPlayer.setOnErrorListener(this);
                try {
                    mediaPlayer.setDataSource(getContext(), Uri.parse(Settings.getVideoPath(getContext(), stepModel.getVideo())));
                    mediaPlayer.prepareAsync();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                return true;
        }
        return false;
    }

    public void play() {
        // During PREPARING the request is only recorded. Otherwise a paused player that is not
        // playing restarts from 0 ms; a player already playing is left alone, and an
        // IllegalStateException from the player is only logged.
        if (videoState == PREPARING)
            shouldPlay = true;
        else {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying())
                        return;
                    if (videoState == PAUSED) {
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                        videoState = PLAYING;
                        shouldPlay = true;
                    }
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
            }
        }
    }

    /**
     * Always leaves shouldPlay false. During PREPARING the state stays PREPARING, so onPrepared
     * parks the player and a later play is recorded; otherwise it leaves state PAUSED.
     */
    public void pause() {
        if (videoState == PLAYING) {
            try {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.pause();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        } else if (videoState == PREPARING) {
            shouldPlay = false;
            return;
        }
        videoState = PAUSED;
        shouldPlay = false;
    }

    public int getPosition() {
        return position;
    }
}
