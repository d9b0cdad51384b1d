/*
 * Shows a looping, randomly chosen video for the recipe passed in, then moves on to
 * CreateLogActivity with the same recipe. The player is created only once the TextureView's
 * surface exists, and it starts in onPrepared. One Runnable ends the screen through goLog.
 * onResume posts it after 8 s, and the swipe detector is given the same Runnable. The back button
 * does nothing. A static counter goes up on each onCreate and is read and reset through the static
 * methods.
 */
package guru.cup.coffee;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import guru.cup.db.model.RecipeModel;
import guru.cup.helper.SwipeLeftDetector;
import guru.cup.settings.Analytics;
import guru.cup.settings.Settings;

import java.io.IOException;

public class FinishActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener,
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnVideoSizeChangedListener {

  /**
   * Shared by all instances and not reset by this class on its own; only resetFinish sets it back
   * to 0.
   */
  private static int finish = 0;

  RecipeModel recipe;
  int minimum = 1;
  int maximum = 4;
  private String videoPath;
  private MediaPlayer mMediaPlayer;
  private TextureView video;
  private GestureDetectorCompat mDetector;

  public static int getFinish() {
    return finish;
  }

  public static void resetFinish() {
    FinishActivity.finish = 0;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    // Either action bar may be null; the NullPointerException is swallowed so the layout still
    // loads.
    try { getActionBar().hide(); } catch (NullPointerException e) { }
    try { getSupportActionBar().hide(); } catch (NullPointerException e) { e.printStackTrace(); }
    setContentView(R.layout.activity_activity_finish);
    init(savedInstanceState);
    // The detector gets the same callback as the timer, so both end in goLog.
    mDetector = new GestureDetectorCompat(this,new SwipeLeftDetector(callback));
    // Without a recipe MainActivity is started and this screen finishes, but this onCreate still
    // runs to the end and counts toward finish.
    if(recipe == null) {
      Intent intent = new Intent(FinishActivity.this, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
    }
    FinishActivity.finish++;
    System.gc();
    // Math.random() is in [0,1), so randVid is 1 + [0,4) truncated, giving 1 to 4. For example,
    // 0.99 gives 4.96 → 4, which names "step_04_enjoy".
    int randVid = (int)(minimum + Math.random() * maximum);

    try{
      videoPath = Settings.getVideoPath(this,"step_0"+randVid+"_enjoy");
      video = (TextureView) findViewById(R.id.resultVideo);
      video.setSurfaceTextureListener(this);
    } catch (NullPointerException ignored) {
      goLog();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    Analytics.setScreenName(this,FinishActivity.class.getSimpleName());
    // After 8 s on screen goLog runs whether or not the video ever played.
    handler.postDelayed(callback,8000);
  }

  private void init(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // The "recipeId" key holds the whole parcelable RecipeModel; onSaveInstanceState and goLog
      // use the same key.
      recipe = savedInstanceState.getParcelable("recipeId");
    } else {
      recipe = getIntent().getParcelableExtra("recipeId");
    }
  }
  @Override public boolean onTouchEvent(MotionEvent event){
    this.mDetector.onTouchEvent(event);
    return super.onTouchEvent(event);
  }

  /**
   * Back is ignored, so the screen ends only through goLog or the missing-recipe path.
   */
  @Override public void onBackPressed() {}
  /**
   * Every event is passed to onTouchEvent before normal dispatch, so the swipe detector also sees
   * touches that child views consume.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent me) {
    this.onTouchEvent(me);
    return super.dispatchTouchEvent( me );
  }

  @Override protected void onPause() {
    super.onPause();
    // Once paused, the timer is removed; onResume posts it again.
    if (handler != null) handler.removeCallbacks(callback);
  }

  @Override public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putParcelable("recipeId",recipe);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    init(savedInstanceState);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // onSurfaceTextureDestroyed usually releases the player and sets the field to null first; this
    // covers the case where it has not.
    if (mMediaPlayer != null) mMediaPlayer.release();
  }

  private Handler handler = new Handler();
  private Runnable callback = new Runnable() {
    @Override public void run() { goLog(); }
  };

  private void goLog() {
    finish();
    // The timer is removed so a gesture followed by the timer does not start CreateLogActivity
    // twice.
    handler.removeCallbacks(callback);
    Intent log = new Intent(FinishActivity.this, CreateLogActivity.class);
    log.putExtra("recipeId", recipe);
    startActivity(log);
  }

  @Override public void onBufferingUpdate(MediaPlayer mp, int percent) {}

  @Override public void onCompletion(MediaPlayer mp) {}

  @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    Surface s = new Surface(surface);
    try {
      // Preparation is asynchronous; playback begins only in onPrepared.
      mMediaPlayer = new MediaPlayer();
      mMediaPlayer.setDataSource(this, Uri.parse(videoPath));
      mMediaPlayer.setSurface(s);
      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mMediaPlayer.prepareAsync();
      mMediaPlayer.setOnBufferingUpdateListener(this);
      mMediaPlayer.setOnCompletionListener(this);
      mMediaPlayer.setOnPreparedListener(this);
      mMediaPlayer.setOnVideoSizeChangedListener(this);

    } catch (IllegalArgumentException | IllegalStateException | IOException | SecurityException e) {
      // If setup fails, no video plays, but the 8 s timer still moves the screen on.
      e.printStackTrace();
    }
  }

  @Override public void onPrepared(MediaPlayer mp) {
    mp.setLooping(true);
    mp.start();
    // Playback loops and jumps to 100 ms in before the first frame is shown.
    mp.seekTo(100);

    final View container = findViewById(R.id.container);
    // After 550 ms the view has been measured: its height is set to its width to make it square,
    // and the progress view is made almost fully transparent.
    container.postDelayed(new Runnable() {
      @Override public void run() {
        ViewGroup.LayoutParams lp = video.getLayoutParams();
        lp.height = video.getMeasuredWidth();
        video.setLayoutParams(lp);
        final View bar = findViewById(R.id.progress);
        bar.setAlpha(.001f);
      }
    }, 550);
  }
  @Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {}
  @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    if (mMediaPlayer != null) {
      // Each call has its own try, so an IllegalStateException from stop still lets reset and
      // release run.
      try { mMediaPlayer.stop(); } catch (IllegalStateException ignored) {}
      try { mMediaPlayer.reset(); } catch (IllegalStateException ignored) {}
      try { mMediaPlayer.release(); } catch (IllegalStateException ignored) {}
      mMediaPlayer = null;
      System.gc();
    }
    // Returning true lets the TextureView release the SurfaceTexture itself.
    return true;
  }

  @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
}
