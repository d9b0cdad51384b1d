/*
 * Shows one recipe step as a page: its text, its note and a looping step video drawn on a
 * TextureView. Data arrives through init/setParams or, after re-creation, from the saved Bundle.
 * onCreateView picks steps[position] and builds the text. When the texture surface appears, a
 * MediaPlayer is set up and prepared asynchronously. onPrepared then starts or parks the player,
 * depending on whether playVideo came during preparation, and runs videoCallback to square the
 * view. Outside callers drive playVideo, pauseVideo and inProcess, which all read and move the
 * shared volatile state.
 */
package guru.cup.coffee;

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

import guru.cup.db.model.IngredientModel;
import guru.cup.db.model.StepModel;
import guru.cup.settings.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentVideo extends FragmentFont implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {

	private final static String TAG = FragmentVideo.class.getName();
	private TextureView videoContainer;
	private MediaPlayer mMediaPlayer;
	private HashMap<String, IngredientModel> ingredients = new HashMap<>();
	private List<StepModel> steps = new ArrayList<>();
	private int position;
	private String remainingWater = "";
	/**
	 * Built in onCreateView and run from each onPrepared; null until the view exists.
	 */
	private Runnable videoCallback = null;
	private View progressView;
	/**
	 * Set only by playVideo while PREPARING. Once true it is not reset here, so each later
	 * preparation starts playback too.
	 */
	private boolean needToPlay = false;
	/**
	 * Volatile so a write on one thread is seen by reads on any other.
	 */
	private volatile VideoState state = VideoState.PREPARING;

	public FragmentVideo() {
	}

	public void setParams(int position, List<StepModel> steps, HashMap<String, IngredientModel> allIngredients, String remainingWater) {
		this.position = position;
		this.remainingWater = remainingWater;
		this.steps = steps;
		this.ingredients = allIngredients;
	}


	/**
	 * Fragments the system re-creates use the empty constructor instead, so they get their data
	 * back from onSaveInstanceState.
	 */
	public static FragmentVideo init(int position, List<StepModel> steps, HashMap<String, IngredientModel> allIngredients, String remainingWater) {
		FragmentVideo fr = new FragmentVideo();
		fr.setParams(position, steps, allIngredients, remainingWater);
		return fr;
	}

	/**
	 * The page's position, steps, ingredients and remaining water are saved, so a page the system
	 * re-creates shows its step again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("positionKey", position);
		// putParcelableArrayList needs an ArrayList, so the list is copied into one.
		outState.putParcelableArrayList("stepsKey", new ArrayList<>(steps));
		outState.putSerializable("ingredientsKey", ingredients);
		outState.putString("remainingWaterKey", remainingWater);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a saved "stepsKey" the values from setParams are kept.
		if (savedInstanceState != null && savedInstanceState.containsKey("stepsKey")) {
			position = savedInstanceState.getInt("positionKey");
			steps = savedInstanceState.getParcelableArrayList("stepsKey");
			ingredients = (HashMap<String, IngredientModel>) savedInstanceState.getSerializable("ingredientsKey");
			remainingWater = savedInstanceState.getString("remainingWaterKey");
		}
		View view = inflater.inflate(R.layout.fragment_video, container, false);
		videoContainer = (TextureView) view.findViewById(R.id.textureView);
		videoContainer.setSurfaceTextureListener(this);

		progressView = view.findViewById(R.id.progress);

		TextView textView = (TextView) view.findViewById(R.id.stepInfo);
		TextView subTextView = (TextView) view.findViewById(R.id.stepSubInfo);
		StepModel model;
		try {
			model = steps.get(position);
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
			return null;
		}
		textView.setText(model.getPrettyText(ingredients, remainingWater));
		subTextView.setText(model.getNote());
		final View rootView = view;
		// The resize is posted on the root view, so it runs on the UI thread 550 ms after the
		// player is prepared.
		videoCallback = new Runnable() {
			@Override
			public void run() {
				rootView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// make the video view square, sized by its height
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
						// For a measured height of 600 px, both width and height become 600.
						lp.width = videoContainer.getMeasuredHeight();
						lp.height = videoContainer.getMeasuredHeight();
						videoContainer.setLayoutParams(lp);
						rootView.findViewById(R.id.progress).setVisibility(View.GONE);
					}
				}, 550);
			}
		};
		setTypefaceToAll(view);
		return view;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// The texture is wrapped in a Surface that the player draws its frames onto.
		Surface videoSurface = new Surface(surface);
		Log.d(TAG, "P:" + position + " state changed state : " + state);
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.release();
				mMediaPlayer.reset();
			} catch (IllegalStateException e) {
				mMediaPlayer = new MediaPlayer();
			}
		} else {
			mMediaPlayer = new MediaPlayer();
		}
		// The new player is not prepared yet, so playVideo only records the request until
		// onPrepared.
		state = VideoState.PREPARING;
		mMediaPlayer.setSurface(videoSurface);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// A detached fragment gets no data source, so the player is never prepared and state stays
		// PREPARING.
		if (getActivity() != null) {
			try {
				StepModel model = steps.get(position);
				// The step's video name is turned into a path by Settings and parsed as a Uri.
				mMediaPlayer.setDataSource(getActivity(), Uri.parse(Settings.getVideoPath(getActivity(), model.getVideo())));
				mMediaPlayer.prepareAsync();
			} catch (IllegalArgumentException | IllegalStateException | IOException | NullPointerException | SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mMediaPlayer != null) {
			mMediaPlayer.setLooping(true);
			// The player loops and is placed at 50 ms whether it starts now or waits in PAUSED.
			mMediaPlayer.seekTo(50);
			if (needToPlay) {
				state = VideoState.PLAYING;
				mMediaPlayer.start();
			} else {
				state = VideoState.PAUSED;
			}
			Log.d(TAG, "P:" + position + " state changed state : " + state);
			// Null only when onCreateView returned before building the callback.
			if (videoCallback != null) {
				videoCallback.run();
			}
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		return false;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is released first. Once DESTROYED is set, later inProcess calls throw.
		clean();
		state = VideoState.DESTROYED;
	}

	/**
	 * Stops the player only while it is playing and resets and releases it only once it is past
	 * PREPARING. state always ends as RELEASED.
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
			// Asks for a garbage collection once the player reference has been dropped.
			System.gc();
		}
		state = VideoState.RELEASED;
		Log.d(TAG, "P:" + position + " state changed state : " + state);
	}

	/**
	 * Returns true while the player is being prepared or has been released, and false in PLAYING
	 * or PAUSED. After onDestroy it throws instead.
	 */
	public boolean inProcess() throws IllegalStateException {
		Log.d(TAG, "P:" + position + " in process  state : " + state);
		if (state == VideoState.PREPARING || state == VideoState.RELEASED) {
			return true;
		}
		if (state == VideoState.DESTROYED) {
			throw new IllegalStateException("I'm done");
		}
		return false;
	}

	/**
	 * From PAUSED it restarts at 50 ms, hides the progress view and moves to PLAYING. From
	 * PREPARING it only records the request. In any other state nothing happens.
	 */
	public void playVideo() {
		Log.d(TAG, "P:" + position + " playVideo  state : " + state);
		if (state == VideoState.PAUSED) {
			mMediaPlayer.seekTo(50);
			mMediaPlayer.start();
			progressView.setVisibility(View.GONE);
			state = VideoState.PLAYING;
			Log.d(TAG, "P:" + position + " state changed state : " + state);
		} else if (state == VideoState.PREPARING) {
			needToPlay = true;
		}
	}

	/**
	 * Works only from PLAYING. The progress view reappears only if the player really was playing,
	 * but state becomes PAUSED either way.
	 */
	public void pauseVideo() {
		Log.d(TAG, "P:" + position + " pauseVideo  state : " + state);
		if (state == VideoState.PLAYING) {
			Log.d(TAG, "P:" + position + " pausing " + mMediaPlayer.isPlaying());
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				progressView.setVisibility(View.VISIBLE);
			}
			state = VideoState.PAUSED;
			Log.d(TAG, "P:" + position + " state changed state : " + state);
		}
	}

	public Integer getPosition() {
		return position;
	}

	/**
	 * A new surface sets PREPARING, and onPrepared sets PAUSED or PLAYING. playVideo and
	 * pauseVideo switch between those two. clean sets RELEASED, and onDestroy then sets DESTROYED.
	 */
	enum VideoState {
		PREPARING,
		RELEASED,
		PLAYING,
		PAUSED,
		DESTROYED
	}
}
