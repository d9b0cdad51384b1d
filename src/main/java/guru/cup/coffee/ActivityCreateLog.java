/*
 * Lets the user write or edit a brew log entry: a note, an optional camera photo and a 1 to 5
 * smile rating, saved against a recipe in the log table. init fills the recipe and log from saved
 * state or from intent extras. On its first run, onResume copies an edited log's values onto the
 * recipe and views, wires the five smiles and re-applies the rating. The camera flow runs
 * dispatchTakePictureIntent, then createImageFile, which moves the current photo path into the
 * previous one, then onActivityResult, which shows the new photo or puts the previous path back.
 * saveLog updates the log's row or inserts a new one, then opens the log list.
 */
package guru.cup.coffee;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import androidx.core.view.GestureDetectorCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import guru.cup.db.model.LogModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.ImageHelper;
import guru.cup.helper.SwipeDownDetector;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analitics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityCreateLog extends ActivityState {

    /**
     * Chooses where onBackPressed goes. onResume sets LOG when an existing log is edited and
     * RECIPES when only a recipe came in; while it is still null, the method screen is used, as
     * for RECIPES.
     */
    private enum BackKeyAction {
        RECIPES, LOG
    }

    ;

    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Request code for the three-permission request, matched in onRequestPermissionsResult.
     */
    static final int REQUEST_PERMISSION_CODE = 200;
    private BackKeyAction back;
    private Button mButton;
    private ImageButton mImageButton;
    private GestureDetectorCompat mDetector;

    private ImageView mImageView;
    private ImageView mTakePhotoView;
    private EditText mTextInfo;
    private RecipeModel recipe = null;
    private LogModel log = null;
    /**
     * Chosen smile, 1 to 5, or null until one is tapped or restored; saveLog writes it unchanged
     * to the rating column.
     */
    private Integer selectedImage = null;
    /**
     * Either a "file:" URI string built by createImageFile or the path stored on the log; an empty
     * string means no photo, which setPic skips and saveLog stores as is.
     */
    private String mCurrentPhotoPath = "";
    /** The photo before the camera was opened, which a cancelled camera gives back. */
    private String mPreviousPhotoPath = "";
    /**
     * Limits the setup in onResume to the first resume of this instance. Without it, coming back
     * from the camera would rerun that setup and, when editing, overwrite the new photo path with
     * the log's stored one.
     */
    private boolean firstCall = true;
    /** Set when the screen is re-created from saved state, whose note, photo and rating then stand over the log's. */
    private boolean restored = false;
    boolean cameraAccepted = false, writeAccepted = false, audioAccepted = false;
    /**
     * Requested together in onCreate; dispatchTakePictureIntent needs all three granted.
     */
    String perms[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.older_activity_create_log);
        mImageView = (ImageView) findViewById(R.id.photo);
        mTakePhotoView = (ImageView) findViewById(R.id.takePhoto);
        mTextInfo = (EditText) findViewById(R.id.coffee_comment);
        mButton = (Button) findViewById(R.id.save_log);
        mImageButton = (ImageButton) findViewById(R.id.clear_photo);
        // Tapping the placeholder starts the camera flow; nothing happens when no camera app
        // resolves or a permission is missing.
        mTakePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent();
            }
        });
        // Clearing only empties the current path and hides the image and this button, so saveLog
        // then stores an empty image for the entry.
        mImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageView.setBackground(null);
                mImageView.setVisibility(View.GONE);
                mCurrentPhotoPath = "";
                mImageButton.setVisibility(View.GONE);
            }
        });
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLog();
            }
        });
        // Runs before onResume, which needs recipe and log already filled from the saved bundle or
        // the intent extras.
        init(savedInstanceState);

        // A request is made when any of the three permissions is missing, as the camera needs
        // all three.
        if (
                shouldAskPermission() && (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            // Only the storage permission's rationale decides whether the explanatory dialog comes
            // first; its OK button sends the same request as the else branch.
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageOKCancel(R.string.permissions_camera,
                        new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(perms, REQUEST_PERMISSION_CODE);
                            }
                        });
            } else {
                requestPermissions(perms, REQUEST_PERMISSION_CODE);
            }
        }

        // Gets every touch from dispatchTouchEvent; when SwipeDownDetector runs its Runnable, the
        // screen leaves the same way as with the back key.
        mDetector = new GestureDetectorCompat(this, new SwipeDownDetector(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analitics.trackAppScreen(((CoffeeApplication) getApplication()).getDefaultTracker(), ActivityCreateLog.class.getName());
        if (firstCall) {
            firstCall = false;
            // With neither a recipe nor a log there is nothing to edit, so the user is told and
            // sent to the method screen. The return skips the setup below, which reads recipe.
            if (recipe == null && log == null) {
                Toast.makeText(this, R.string.activity_recipes_search_empty, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(ActivityCreateLog.this, ActivityMethod.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
                finish();
                return;
            }

            if (recipe != null) {
                back = BackKeyAction.RECIPES;
            }

            // When editing, the log's stored cups, coffee amount, text and photo replace the
            // recipe's values; a photo path restored from saved state is kept.
            if (log != null) {
                back = BackKeyAction.LOG;
                recipe = log.getRecipe();
                if (!restored) {
                    mTextInfo.setText(log.getMessage());
                }
                // saveLog reads cups and coffee from recipe, so copying the log's values here
                // makes a save with no changes write them back as they were.
                recipe.setCountOfCups(log.getCups());
                recipe.setCountOfCoffee(log.getCoffee());
                if (!restored) {
                    mCurrentPhotoPath = log.getImagePath();
                }
            }
            // Shows the photo only for a non-empty path; otherwise the image and clear button keep
            // their current visibility.
            setPic(mImageView);

            setTitle(recipe.getName());

            // One listener serves all five smiles: it resolves smile_1 to smile_5 by name and
            // compares each id with the tapped view. For a tap on smile_3, that view gets its
            // active drawable and selectedImage becomes 3, while smiles 1, 2, 4 and 5 get their
            // inactive drawables.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 1; i <= 5; i++) {
                        int id = getResources().getIdentifier("smile_" + i, "id", getPackageName());
                        if (id == v.getId()) {
                            int imageResource = getResources().getIdentifier("ic_recipe_result_smile_active_" + i, "drawable", getPackageName());
                            ((ImageView) v).setImageResource(imageResource);
                            selectedImage = i;
                        } else {
                            int imageResource = getResources().getIdentifier("ic_recipe_result_smile_inactive_" + i, "drawable", getPackageName());
                            ImageView view = (ImageView) findViewById(id);
                            view.setImageResource(imageResource);
                        }
                    }
                }
            };

            // The layout must define all five smile ids, because a missing name resolves to id 0
            // and a null view here.
            for (int i = 1; i <= 5; i++) {
                int id = getResources().getIdentifier("smile_" + i, "id", getPackageName());
                ImageView v = (ImageView) findViewById(id);
                v.setOnClickListener(listener);
            }

            // Restores the stored (or saved) rating by simulating a tap, so selectedImage is set the
            // same way a user tap sets it. A rating with no matching view (id 0) is ignored.
            Integer rating = restored ? selectedImage : log != null ? log.getRating() : null;
            // For example, a restored selectedImage of 4 taps smile_4, which sets it to 4 again. A
            // rating of 0 or null leaves every smile as laid out.
            if (rating != null && rating > 0) {
                int id = getResources().getIdentifier("smile_" + rating, "id", getPackageName());
                if (id > 0) {
                    findViewById(id).performClick();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys hold whole parcelables, not ids, and init reads the same keys back, with the
        // photo path, which the camera may still be writing to.
        outState.putParcelable("recipeId", recipe);
        outState.putParcelable("logId", log);
        outState.putString("photoPath", mCurrentPhotoPath);
        outState.putString("previousPhotoPath", mPreviousPhotoPath);
        // Stored as a Serializable so that a null rating survives; init casts it back to Integer.
        outState.putSerializable("rating", selectedImage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // init reads the same bundle onCreate already passed it, so the fields end up the same.
        // This runs before onResume, where restored makes the saved note, photo and rating take
        // precedence.
        init(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera has already written to the file from createImageFile, whose path is in
        // mCurrentPhotoPath. A cancelled camera leaves that file empty, so the photo before it stays.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            Analitics.trackLogEvent(
                    ((CoffeeApplication) getApplication()).getDefaultTracker(),
                    Analitics.Event.LOG_PHOTO_TAKEN,
                    recipe
            );
            // mCurrentPhotoPath already names the file the camera wrote, so setPic only has to
            // reload it.
            setPic(mImageView);
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            // Any non-OK result for the camera request puts back the path that createImageFile
            // replaced, such as an earlier photo or the log's stored one.
            mCurrentPhotoPath = mPreviousPhotoPath;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_create_log, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            // The cancel item goes through onBackPressed, so it leads to the same screen as the
            // back key.
            case R.id.cancel:
                onBackPressed();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public void onRequestPermissionsResult(
            int permsRequestCode, String[] permissions, int[] grantResults) {

        switch (permsRequestCode) {
            case REQUEST_PERMISSION_CODE:
                // Android delivers empty results when the request is interrupted; the flags then
                // keep their earlier values.
                if (grantResults != null && grantResults.length > 0) {
                    cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    audioAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                }
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // The default back handling runs first; then the chosen screen is started with CLEAR_TOP
        // and NEW_TASK and this one is finished. The swipe and the cancel item also come through
        // here.
        super.onBackPressed();
        Intent intent;
        if (back == BackKeyAction.LOG) {
            intent = new Intent(ActivityCreateLog.this, ActivityLog.class);
        } else {
            intent = new Intent(ActivityCreateLog.this, ActivityMethod.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event goes to onTouchEvent, and so to the gesture detector, before normal
        // dispatch, so a swipe is seen even over child views that consume touches.
        onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Saved state takes precedence over the intent: the bundle also restores both photo paths and
     * the rating and sets restored, while the intent path leaves these at their defaults. Both
     * sources use the keys recipeId and logId, each holding a whole parcelable.
     */
    private void init(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            recipe = savedInstanceState.getParcelable("recipeId");
            log = savedInstanceState.getParcelable("logId");
            mCurrentPhotoPath = savedInstanceState.getString("photoPath", "");
            mPreviousPhotoPath = savedInstanceState.getString("previousPhotoPath", "");
            selectedImage = (Integer) savedInstanceState.getSerializable("rating");
            restored = true;
        } else {
            recipe = getIntent().getParcelableExtra("recipeId");
            log = getIntent().getParcelableExtra("logId");
        }
    }

    private void saveLog() {
        if (this.log != null) {
            ContentValues editData = new ContentValues();
            // Timestamps are whole seconds: 1234567 ms becomes 1234 by integer division.
            editData.put("lastUpdatedAt", System.currentTimeMillis() / 1000);
            editData.put("image", mCurrentPhotoPath);
            editData.put("recipeId", recipe.getId());
            editData.put("methodId", recipe.getMethod());
            editData.put("cups", recipe.getCountOfCups());
            editData.put("coffee", recipe.getCountOfCoffee());
            editData.put("message", mTextInfo.getText().toString());
            editData.put("rating", selectedImage);
            // The update matches the row by the log's _id as a bound argument and leaves createdAt
            // untouched.
            String mSectionUpdate = "_id = ?";
            String[] mArgsUpdate = {log.getId().toString()};

            Analitics.trackLogEvent(
                    ((CoffeeApplication) getApplication()).getDefaultTracker(),
                    Analitics.Event.LOG_UPDATED,
                    recipe
            );
            db.update("log", editData, mSectionUpdate, mArgsUpdate);
        } else {
            // Without a log, a new row gets both createdAt and lastUpdatedAt plus the same fields
            // an update writes.
            ContentValues values = new ContentValues();
            values.put("createdAt", System.currentTimeMillis() / 1000);
            values.put("lastUpdatedAt", System.currentTimeMillis() / 1000);
            values.put("image", mCurrentPhotoPath);
            values.put("recipeId", recipe.getId());
            values.put("methodId", recipe.getMethod());
            values.put("cups", recipe.getCountOfCups());
            values.put("coffee", recipe.getCountOfCoffee());
            values.put("message", mTextInfo.getText().toString());
            values.put("rating", selectedImage);

            Analitics.trackLogEvent(
                    ((CoffeeApplication) getApplication()).getDefaultTracker(),
                    Analitics.Event.LOG_CREATED,
                    recipe
            );
            db.insert("log", null, values);
        }
        // If an ActivityLog is already in the task, CLEAR_TOP brings it forward and clears the
        // activities above it.
        Intent log = new Intent(ActivityCreateLog.this, ActivityLog.class);
        log.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(log);
    }

    private File createImageFile() throws IOException {
        // createTempFile adds a unique part after the JPEG_<yyyyMMdd_HHmmss>_ prefix, so two
        // photos taken in the same second get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File image;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
            );
        } catch (IOException e) {
            // If the app's external pictures folder cannot take the file, the same name pattern is
            // tried in a Pictures folder under internal storage, created if missing. A second
            // failure is thrown to the caller.
            File dir = new File((getFilesDir() + File.separator + Environment.DIRECTORY_PICTURES));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    dir      /* directory */
            );
        }

        // The paths change only after a file exists, so a failed creation leaves both as they
        // were; the "file:" prefix makes a URI string that setPic can parse.
        mPreviousPhotoPath = mCurrentPhotoPath;
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }


    private void dispatchTakePictureIntent() {
        // The camera is started only when an app resolves the intent and either
        // shouldAskPermission is false or all three permissions are granted.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null &&
                (!shouldAskPermission() ||
                        checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared for the app; the content URI
                // lets the camera app write into this app's file.
                Uri contentUri = FileProvider.getUriForFile(this, "guru.cup.coffee", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private void setPic(ImageView mImageView) {
        setPic(mImageView, 0);
    }

    /**
     * On OutOfMemoryError or a missing file, this runs the garbage collector and calls itself with
     * count + 1 until count 3. That gives attempts at 0, 1, 2 and 3, four in all, after which the
     * view is left as it was.
     */
    private void setPic(ImageView mImageView, int count) {
        try {
            if (mCurrentPhotoPath != null && mCurrentPhotoPath.length() != 0) {

                // The image is decoded through ImageHelper with a 0.2 factor rather than at full
                // size.
                Bitmap bitmap = ImageHelper.scaledBitmapUri(this, Uri.parse(mCurrentPhotoPath), 0.2f);
                mImageView.setImageBitmap(bitmap);
                mImageView.setVisibility(View.VISIBLE);
                mImageButton.setVisibility(View.VISIBLE);
            }
        } catch (java.lang.OutOfMemoryError | FileNotFoundException e) {
            if (count < 3) {
                System.gc();
                setPic(mImageView, count + 1);
            }
        }
    }
}
