package guru.cup.coffee.recipes.edit.process.detail;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that plays its source as soon as it is set, looping if asked to.
 */
public class MyVideoView extends VideoView {

    private boolean looping;

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(looping);
            }
        });
    }

    public void setSource(Uri uri) {
        setVideoURI(uri);
        start();
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }
}
