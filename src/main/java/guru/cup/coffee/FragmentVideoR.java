/*
 * Shows one recipe step, its text, its note and a looping video, for a single StepModel handed in
 * by setParams. onCreateView restores the step from the Bundle and wires the surface listener only
 * when a step is present. Once the texture is available, a MediaPlayer is built and prepared
 * asynchronously. onPrepared crops the picture to a square and starts or parks the player
 * according to shouldPlay. play and pause, called from outside, move videoState between PREPARING,
 * PLAYING and PAUSED, and onSurfaceTextureDestroyed releases the player.
 */
package guru.cup.coffee;

import androidx.databinding.DataBindingUtil;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

import guru.cup.coffee.databinding.FragmentVideoRBinding;
import guru.cup.db.model.IngredientModel;
import guru.cup.db.model.StepModel;
import guru.cup.settings.Settings;

import java.io.IOException;
import java.util.HashMap;

public class FragmentVideoR extends Fragment implements TextureView.SurfaceTextureListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	private FragmentVideoRBinding binding;
	/**
	 * videoState only ever holds one of these three values.
	 */
	public static final int PREPARING = 0;
	public static final int PLAYING = 2;
	public static final int PAUSED = 3;
	private int position;
	private StepModel stepModel;
	private Surface videoSurface;
	private MediaPlayer mediaPlayer;
	private int videoState = PREPARING;
	private HashMap<String, IngredientModel> ingredients;
	private String remainingWater = "";
	/**
	 * Set by play and cleared by pause while PREPARING, forced true by the not-seekable rebuild,
	 * and read by onPrepared.
	 */
	private boolean shouldPlay = false;

	/**
	 * Call this before the view is created. The step, ingredients and remaining water are written
	 * to the saved state; position is not restored.
	 */
	public void setParams(StepModel stepModel, HashMap<String, IngredientModel> allIngredients, int position, String remainingWater) {
		this.stepModel = stepModel;
		this.remainingWater = remainingWater;
		this.ingredients = allIngredients;
		this.position = position;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys must match the ones read in onCreateView.
		outState.putParcelable("stepKey", stepModel);
		outState.putSerializable("ingredientsKey", ingredients);
		outState.putString("remainingWaterKey", remainingWater);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Asks for a garbage collection before the new view is inflated.
		Runtime.getRuntime().gc();
		// The step is restored only when the Bundle carries one; otherwise the value from
		// setParams stays.
		if (savedInstanceState != null && savedInstanceState.getParcelable("stepKey") != null) {
			stepModel = savedInstanceState.getParcelable("stepKey");
			ingredients = (HashMap<String, IngredientModel>) savedInstanceState.getSerializable("ingredientsKey");
			remainingWater = savedInstanceState.getString("remainingWaterKey");
		}
		binding = DataBindingUtil.inflate(inflater, R.layout.fragment_video_r, container, false);
		// Without a step no player is ever built. videoState then stays PREPARING, so play and
		// pause only toggle shouldPlay.
		if (stepModel != null) {
			binding.video.setSurfaceTextureListener(this);
			binding.stepInfo.setText(stepModel.getPrettyText(ingredients, remainingWater));
			binding.stepSubInfo.setText(stepModel.getNote());
		}
		return binding.getRoot();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The transform waits 500 ms, by which time the container has its size; the loader is
		// hidden afterwards.
		binding.video.postDelayed(new Runnable() {
			@Override
			public void run() {
				Matrix txform = new Matrix();
				binding.video.getTransform(txform);
				int newWidth = binding.container.getHeight();
				int newHeight = binding.container.getHeight();
				// For a 1080 x 600 container: newWidth is 600, the x scale is 600/1080 and xoff is
				// (1080 - 600) / 2 = 240. That gives a centred 600 px square, with the y scale at
				// 1 and yoff at 0.
				int xoff = (binding.container.getWidth() - newWidth) / 2;
				int yoff = (newHeight - newHeight) / 2;
				txform.setScale((float) newWidth / binding.container.getWidth(), (float) newHeight / newHeight);
				txform.postTranslate(xoff, yoff);
				binding.video.setTransform(txform);
				binding.loader.setVisibility(View.INVISIBLE);
			}
		}, 500);
		// mp is the player that finished preparing, which is also the one held in mediaPlayer.
		if (shouldPlay) {
			mp.start();
			videoState = PLAYING;
		} else {
			videoState = PAUSED;
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Only MEDIA_INFO_NOT_SEEKABLE is acted on; every other info code returns false.
		switch (what) {
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				// A source that cannot be seeked is rebuilt on a reset player with the same data.
				// shouldPlay is forced so the video starts as soon as it is prepared again. The
				// rebuilt player reports no info, so the same notice does not rebuild it again.
				videoState = PREPARING;
				if (mediaPlayer != null) {
					mediaPlayer.reset();
				} else {
					mediaPlayer = new MediaPlayer();
				}
				shouldPlay = true;
				mediaPlayer.setSurface(videoSurface);
				mediaPlayer.setLooping(true);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnInfoListener(null);
				mediaPlayer.setOnErrorListener(this);
				try {
					mediaPlayer.setDataSource(getContext(), Uri.parse(Settings.getVideoPath(getContext(), stepModel.getVideo())));
					mediaPlayer.prepareAsync();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true tells MediaPlayer that every error is handled here.
		return true;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		videoSurface = new Surface(surface);
		// A new player is made each time the surface becomes available. onSurfaceTextureDestroyed
		// releases it. Until it is prepared, play only records the request.
		videoState = PREPARING;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setSurface(videoSurface);
		mediaPlayer.setLooping(true);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnInfoListener(this);
		try {
			mediaPlayer.setDataSource(getContext(), Uri.parse(Settings.getVideoPath(getContext(), stepModel.getVideo())));
			mediaPlayer.prepareAsync();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		mediaPlayer.release();
		Runtime.getRuntime().gc();
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	/**
	 * From PAUSED, and only if the player is not already playing, it restarts from 0 and moves to
	 * PLAYING. An IllegalStateException from the player is logged to Crashlytics instead of being
	 * thrown.
	 */
	public void play() {
		if (videoState == PREPARING) {
			shouldPlay = true;
		} else if (mediaPlayer != null) {
			try {
				if (!mediaPlayer.isPlaying() && videoState == PAUSED) {
					mediaPlayer.seekTo(0);
					mediaPlayer.start();
					videoState = PLAYING;
				}
			} catch (IllegalStateException ex) {
				Crashlytics.logException(ex);
			}
		}
	}

	/**
	 * From PLAYING it pauses the player and sets PAUSED. From PREPARING it only withdraws the play
	 * request. From PAUSED the state stays PAUSED.
	 */
	public void pause() {
		if (videoState == PLAYING) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
			} catch (IllegalStateException ex) {
				Crashlytics.logException(ex);
			}
		} else if (videoState == PREPARING) {
			shouldPlay = false;
			// Still preparing: onPrepared parks the player, and a later play is recorded.
			return;
		}
		videoState = PAUSED;
	}

	public int getPosition() {
		return position;
	}
}
