/*
 * Resolves the launcher activity through the package manager and opens it by class name with
 * AppRun. It then reads the title from the activity AppRun.follow returns and renders that
 * activity's window. Robolectric's native graphics mode lets the decor view's draw call put real
 * pixels into the bitmap.
 */
package guru.cup.coffee;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: runs the app in Robolectric from the manifest's launcher, follows it
 * to the screen it opens, prints that screen's title and writes a PNG of it (target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // get(0) takes the first activity that answers MAIN/LAUNCHER for this package; with none
        // it throws IndexOutOfBoundsException before anything opens.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // setClassName pins the intent to the resolved activity, so AppRun.open starts that exact
        // class instead of resolving the launcher filter again.
        Activity activity = AppRun.follow(AppRun.open(launch.setClassName(context, launcher.activityInfo.name)));
        // AppCompat screens that have a support action bar show their title there; any other
        // screen falls back to the window title.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " — title: " + title);
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the window to the bitmap's 1080×1920 size whatever its content asks
        // for, so the drawing fills the picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The system property start.png can redirect the output; FileOutputStream creates no
        // missing parent directory.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
