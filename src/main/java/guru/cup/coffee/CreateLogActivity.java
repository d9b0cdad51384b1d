/*
 * Lets the user write a new brew log for a recipe or edit an existing one, with a comment, a
 * camera photo, a one-to-five smile rating and a map position. onCreate wires the views and calls
 * init, which takes recipe and log from saved state or from the launching intent. The first
 * onResume fills the form from the log, draws the rating and requests the map, whose onMapReady
 * pins the log's stored position or, with location permission, starts fused location updates that
 * move the current-position marker. saveLog updates the log's row in the "log" table or inserts a
 * new one, then leaves the screen.
 */
package guru.cup.coffee;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import guru.cup.db.model.LogModel;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.layout.ActivityState;
import guru.cup.settings.Analytics;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CreateLogActivity extends ActivityState implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	/**
	 * Records whether the screen came from a recipe or from a log; onResume sets it, and LOG
	 * overrides RECIPES when both are present.
	 */
	private enum BackKeyAction {
		RECIPES,
		LOG;
	}

	/**
	 * Request code sent with the fine-location permission request and matched in
	 * onRequestPermissionsResult.
	 */
	public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
	/**
	 * Request code sent with the camera permission request, from the rationale dialog or directly.
	 */
	static final int REQUEST_PERMISSION_CODE = 200;

	/**
	 * Request code of the camera intent, matched in onActivityResult to keep or roll back the
	 * photo path.
	 */
	static final int REQUEST_TAKE_PHOTO = 1;

	private BackKeyAction back;

	private TextView mMethodName;
	private View mTakePhotoView;
	private ImageView mImageView;
	private EditText mTextInfo;
	private Button mButton;
	private ImageView mImageButton;
	/**
	 * At least one of recipe and log must be set after init, or the first onResume sends the user
	 * back to MainActivity; when log is set, onResume replaces recipe with the log's recipe.
	 */
	private RecipeModel recipe = null;
	private LogModel log = null;
	private TextView mCreated;
	/**
	 * Chosen smile rating from 1 to 5, null until one is tapped or replayed; saveLog writes it as
	 * the rating column.
	 */
	private Integer selectedImage = null;


	GoogleApiClient mGoogleApiClient;
	Location mLastLocation;
	LocationRequest mLocationRequest;
	/**
	 * Marker whose position saveLog stores as lat and long for a new log; onLocationChanged
	 * replaces it on each update.
	 */
	Marker mCurrLocationMarker;
	SupportMapFragment mapFrag;
	GoogleMap mGoogleMap;


	private LinearLayout mMainHolder;
	private View mPictureHolder;
	private View mMapHolder;

	/**
	 * URI string of the shown photo, either the log's stored image path or a "file:" path from
	 * createImageFile; empty means no photo, and setPicture then does nothing.
	 */
	private String mCurrentPhotoPath = "";
	/**
	 * The photo before the camera was opened, which a cancelled camera gives back.
	 */
	private String mPreviousPhotoPath = "";
	/**
	 * Makes onResume fill the form only once per instance, so returning from the camera or a
	 * permission dialog does not overwrite what the user has typed or picked.
	 */
	private boolean firstCall = true;
	/**
	 * Set when the screen is re-created from saved state, whose text, photo and rating then stand
	 * over the log's.
	 */
	private boolean restored = false;
	/**
	 * Holds the outcome of the camera permission request.
	 */
	boolean cameraAccepted = false;
	String[] perms = {Manifest.permission.CAMERA};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_log);

		this.mMethodName = findViewById(R.id.logMethod);
		this.mImageView = findViewById(R.id.photo);
		this.mTakePhotoView = findViewById(R.id.takePhoto);
		this.mTextInfo = findViewById(R.id.coffee_comment);
		this.mButton = (Button) findViewById(R.id.save_log);
		this.mImageButton = findViewById(R.id.clear_photo);

		mPictureHolder = findViewById(R.id.pictureHolder);
		mCreated = findViewById(R.id.created);
		mMapHolder = findViewById(R.id.mapHolder);


		mMainHolder = (LinearLayout) findViewById(R.id.mainHolder);
		mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

		mTakePhotoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dispatchTakePictureIntent();
				hideKeyboard();
			}
		});

		// Posted so the keyboard is hidden after the first layout pass, when the text field has a
		// window token.
		mMainHolder.post(new Runnable() {
			@Override
			public void run() {
				hideKeyboard();
			}
		});

		mMainHolder.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				hideKeyboard();
				return false;
			}
		});

		// Clearing the photo empties the path, so saveLog stores an empty image and setPicture
		// skips loading.
		this.mImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mImageView.setBackground(null);
				mCurrentPhotoPath = "";
				mPictureHolder.setVisibility(View.GONE);
				mTakePhotoView.setVisibility(View.VISIBLE);
				hideKeyboard();
			}
		});

		this.mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				saveLog();
			}
		});

		// init must run before the log check below, because it is what fills log; the up arrow is
		// shown only when editing.
		init(savedInstanceState);

		if (log != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mMainHolder.post(new Runnable() {
			@Override
			public void run() {
				mMainHolder.requestLayout();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.setScreenName(this, CreateLogActivity.class.getSimpleName());

		// Everything below runs on the first resume only; later resumes keep the form as the user
		// left it.
		if (firstCall) {
			firstCall = false;
			if (recipe == null && log == null) {
				Toast.makeText(this, R.string.activity_recipes_search_empty, Toast.LENGTH_LONG).show();

				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(intent);
				finish();
			}

			if (recipe != null) {
				back = BackKeyAction.RECIPES;
			}

			// The map is shown by default and hidden only for an existing log that has no stored
			// location.
			mMapHolder.setVisibility(View.VISIBLE);

			if (log != null) {
				back = BackKeyAction.LOG;
				// The log's recipe takes over, with its cups and coffee set from the log, so
				// saveLog writes the logged amounts back unchanged.
				recipe = log.getRecipe();

				if (!restored) {
					mTextInfo.setText(log.getMessage());
					if (!android.text.TextUtils.isEmpty(log.getMessage())) {
						mTextInfo.setSelection(log.getMessage().length());
					}
				}
				recipe.setCountOfCups(log.getCups());
				recipe.setCountOfCoffee(log.getCoffee());

				if (!restored) {
					this.mCurrentPhotoPath = this.log.getImagePath();
				}
				setPicture(mImageView);


				// created is held in seconds, so it is multiplied by 1000 for Date's milliseconds:
				// 1,500,000,000 becomes 1,500,000,000,000 ms.
				mCreated.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(Long.valueOf(log.getCreated()) * 1000)));

				if (log.containsLocation()) {
					mMapHolder.setVisibility(View.VISIBLE);
				} else {
					mMapHolder.setVisibility(View.GONE);
				}
			}
			// onMapReady is called later, once the map fragment has its map.
			mapFrag.getMapAsync(this);

			// A new log has no created text yet, so it shows the current date and time.
			if (mCreated.getText().length() <= 0) {
				mCreated.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date()));
			}

			if (recipe != null) {
				this.mMethodName.setText(recipe.getName());
			}

			// Resolves smile_1 to smile_5 by name and gives the tapped view the active drawable
			// and the other four the inactive one; tapping smile_3 sets selectedImage to 3.
			final View.OnClickListener selectSmile = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideKeyboard();
					for (int i = 1; i <= 5; i++) {
						int resId = getResources().getIdentifier("smile_" + i, "id", getPackageName());
						if (resId == view.getId()) {
							int resIdImg = getResources().getIdentifier("ic_recipe_result_smile_active_" + i, "drawable", getPackageName());
							((ImageView) view).setImageResource(resIdImg);
							selectedImage = i;
						} else {
							int resIdImg = getResources().getIdentifier("ic_recipe_result_smile_inactive_" + i, "drawable", getPackageName());
							((ImageView) findViewById(resId)).setImageResource(resIdImg);
						}
					}

				}
			};

			for (int i = 1; i <= 5; i++) {
				int resId = getResources().getIdentifier("smile_" + i, "id", getPackageName());
				((ImageView) findViewById(resId)).setOnClickListener(selectSmile);
			}
			// Replays a click so the stored (or restored) rating gets the same highlight and
			// selectedImage as a tap. resId > 0 skips ratings with no matching smile view.
			Integer rating = restored ? selectedImage : log != null ? log.getRating() : null;
			if (rating != null && rating > 0) {
				int resId = getResources().getIdentifier("smile_" + rating, "id", getPackageName());
				if (resId > 0) {
					(findViewById(resId)).performClick();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys here are the ones init reads back; the rating goes in as a Serializable so a null
		// rating survives.
		savedInstanceState.putParcelable("recipeId", this.recipe);
		savedInstanceState.putParcelable("logId", this.log);
		savedInstanceState.putString("photoPath", this.mCurrentPhotoPath);
		savedInstanceState.putString("previousPhotoPath", this.mPreviousPhotoPath);
		savedInstanceState.putSerializable("rating", this.selectedImage);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// init runs again with the saved bundle, which sets restored, and the restored photo path
		// is redrawn at once.
		init(savedInstanceState);
		setPicture(mImageView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result data is not read, because EXTRA_OUTPUT already made the camera write to the file
		// named in mCurrentPhotoPath. A cancelled camera leaves that file empty, so the photo before
		// it stays.
		if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
			setPicture(mImageView);
		} else if (requestCode == REQUEST_TAKE_PHOTO) {
			// Camera cancelled or failed: the path saved by createImageFile is rolled back.
			this.mCurrentPhotoPath = this.mPreviousPhotoPath;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_create_log, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the up arrow and the cancel item go through onBackPressed; the up arrow then also
		// reaches the superclass handler.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.cancel:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
			// Granted: the API client is built once and the my-location layer turned on if the map
			// is ready; denied or an empty result hides the map.
			case MY_PERMISSIONS_REQUEST_LOCATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

						if (mGoogleApiClient == null) {
							buildGoogleApiClient();
						}
						if (mGoogleMap != null) {
							mGoogleMap.setMyLocationEnabled(true);
						}
						mMapHolder.setVisibility(View.VISIBLE);
					}

				} else {
					mMapHolder.setVisibility(View.GONE);
				}
				break;
			}

			// Only the outcome is stored; the photo is not taken here, so the user taps again
			// after granting.
			case REQUEST_PERMISSION_CODE: {
				if (grantResults != null && grantResults.length > 0) {
					cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Editing returns to whoever opened the log; a new log goes to MainActivity's methods
		// page.
		if (log != null) {
			finish();
		} else {
			finishAndClearTop(false);
		}
	}

	/**
	 * Saved state is preferred over the intent, and only it sets restored, which makes onResume
	 * keep the saved text, photo and rating over the log's.
	 */
	private void init(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			this.recipe = savedInstanceState.getParcelable("recipeId");
			this.log = savedInstanceState.getParcelable("logId");
			this.mCurrentPhotoPath = savedInstanceState.getString("photoPath", "");
			this.mPreviousPhotoPath = savedInstanceState.getString("previousPhotoPath", "");
			this.selectedImage = (Integer) savedInstanceState.getSerializable("rating");
			restored = true;
		} else {
			this.recipe = getIntent().getParcelableExtra("recipeId");
			this.log = getIntent().getParcelableExtra("logId");
		}
	}

	/**
	 * Timestamps are written in seconds, the unit onResume expects when showing created.
	 */
	private void saveLog() {
		if (log != null) {
			ContentValues values = new ContentValues();
			values.put("lastUpdatedAt", System.currentTimeMillis() / 1000);
			values.put("image", mCurrentPhotoPath);
			values.put("recipeId", recipe.getId());
			values.put("methodId", recipe.getMethod());
			values.put("cups", recipe.getCountOfCups());
			values.put("coffee", recipe.getCountOfCoffee());
			values.put("message", mTextInfo.getText().toString());
			values.put("rating", selectedImage);

			// Updating leaves createdAt, lat and long untouched, so the log keeps its first time
			// and place; the row is matched by its _id.
			String[] idArr = {log.getId().toString()};
			Analytics.trackEvent(this, Analytics.Event.LOG_UPDATED, recipe);
			db.update("log", values, "_id = ?",
					idArr);

		} else {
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

			// Coordinates are stored only when a location marker exists, so a log made without
			// location permission has none.
			if (mCurrLocationMarker != null && mCurrLocationMarker.getPosition() != null) {
				values.put("lat", mCurrLocationMarker.getPosition().latitude);
				values.put("long", mCurrLocationMarker.getPosition().longitude);
			}
			Analytics.trackEvent(this, Analytics.Event.LOG_CREATED, recipe);
			db.insert("log", null, values);
		}


		// An edit reports RESULT_OK to its caller; a new log goes to MainActivity's log page.
		if (log != null) {
			setResult(RESULT_OK);
			finish();
		} else {
			finishAndClearTop(true);
		}

	}

	/**
	 * true opens MainActivity's log page, false its methods page; CLEAR_TOP finishes activities
	 * above an existing MainActivity.
	 */
	public void finishAndClearTop(boolean record) {
		Intent intent;
		if (record) {
			intent = MainActivity.getIntentToSomePage(this, MainActivity.MainPagerAdapter.PAGE_LOG);
		} else {
			intent = MainActivity.getIntentToSomePage(this, MainActivity.MainPagerAdapter.PAGE_METHODS);
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private File createImageFile() throws IOException {
		// Names the file like JPEG_yyyyMMdd_HHmmss_ followed by the random part createTempFile
		// adds, ending in .jpg.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File image;


		try {
			image = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
		} catch (IOException e) {
			// Fall back to internal storage when external storage is unavailable
			File filesDir = new File(getFilesDir() + File.separator + Environment.DIRECTORY_PICTURES);
			if (!filesDir.exists()) {
				filesDir.mkdirs();
			}
			image = File.createTempFile(imageFileName, ".jpg", filesDir);
		}


		// The old path is kept so onActivityResult can restore it if the camera is cancelled.
		this.mPreviousPhotoPath = this.mCurrentPhotoPath;
		// The "file:" prefix makes Uri.parse in setPicture yield a file URI for Glide.
		this.mCurrentPhotoPath = "file:" + image.getAbsolutePath();
		return image;
	}

	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


		// Without camera permission this only asks for it and returns; no file is made and no
		// camera opens.
		if (shouldAskPermission()) {
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

				checkCameraPermissions();
				return;
			}

		}
		try {
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			if (photoFile != null) {
				// The camera writes its full-size image to this content URI of the new file, which
				// mCurrentPhotoPath already names.
				Uri photoURI = FileProvider.getUriForFile(this,
						"guru.cup.coffee",
						photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
			}
		} catch (Exception e) {
			// Any failure, such as no FileProvider path covering the file or no camera app, is
			// recorded instead of crashing.
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private void checkCameraPermissions() {
		if (shouldAskPermission()) {
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				// When Android asks for a rationale, the request is made only from the dialog's
				// positive button; cancelling it asks nothing.
				if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

					new MaterialDialog.Builder(this)
							.title(R.string.permissions_camera_title)
							.content(R.string.permissions_camera)
							.titleColor(getResources().getColor(R.color.black))
							.contentColor(getResources().getColor(R.color.black))
							.positiveText(R.string.permissions_camera_request)
							.negativeText(R.string.common_cancel)
							.positiveColor(getResources().getColor(R.color.midBrownColor2))
							.negativeColor(getResources().getColor(R.color.midBrownColor2))
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {

									requestPermissions(perms, REQUEST_PERMISSION_CODE);

								}
							})
							.autoDismiss(true)
							.canceledOnTouchOutside(true)
							.cancelable(true)
							.show();
					return;
				} else {

					requestPermissions(perms, REQUEST_PERMISSION_CODE);
				}
			}
		}
	}


	private void setPicture(ImageView imageView) {
		// No photo: the take-photo view stays visible.
		if (this.mCurrentPhotoPath == null || this.mCurrentPhotoPath.length() == 0) {
			return;
		}

		// Glide loads asynchronously, showing the placeholder colour until the center-cropped
		// image arrives.
		Glide.with(CreateLogActivity.this).
				load(Uri.parse(mCurrentPhotoPath)).
				centerCrop().
				placeholder(R.color.midWhite).
				into(imageView);
		mPictureHolder.setVisibility(View.VISIBLE);
		mTakePhotoView.setVisibility(View.GONE);


	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// Scroll and zoom are off, so the map acts as a fixed preview of one place.
		mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
		mGoogleMap.getUiSettings().setZoomGesturesEnabled(false);

		// A stored position is only shown, with no location client; otherwise API 23 and up need
		// the runtime permission before live location starts.
		if (this.log != null && this.log.containsLocation()) {
			addMarker(this.log.getLat(), this.log.getLong());
		} else {
			if (Build.VERSION.SDK_INT >= 23) {
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					buildGoogleApiClient();
					mGoogleMap.setMyLocationEnabled(true);
				} else {
					checkLocationPermission();
				}
			} else {
				buildGoogleApiClient();
				mGoogleMap.setMyLocationEnabled(true);
			}
		}
	}


	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		// Connection is asynchronous; it ends in onConnected or onConnectionFailed.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle bundle) {

		mLocationRequest = new LocationRequest();
		// Updates every 5000 ms at most as often as every 100 ms; PRIORITY_NO_POWER only passes on
		// fixes that other apps cause, using no power itself.
		mLocationRequest.setInterval(5000);
		mLocationRequest.setFastestInterval(100);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
			// The last known location is applied at once so a marker can appear before the first
			// update.
			Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			onLocationChanged(location);
		}

	}

	@Override
	public void onConnectionSuspended(int i) {
		Toast.makeText(this, "Suspended", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Toast.makeText(this, connectionResult.getErrorMessage(), Toast.LENGTH_LONG).show();

	}

	@Override
	public void onLocationChanged(Location location) {
		mLastLocation = location;
		// The old marker is removed first, so at most one position marker is on the map.
		if (mCurrLocationMarker != null) {
			mCurrLocationMarker.remove();
		}

		if (location != null) {
			addMarker(location.getLatitude(), location.getLongitude());
		}
	}

	private void addMarker(double latitude, double longitude) {
		LatLng latLng = new LatLng(latitude, longitude);
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		markerOptions.title("Current Position");
		markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));

		// The camera jumps to the point at zoom level 14.
		mCurrLocationMarker = mGoogleMap.addMarker(markerOptions);
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f));
	}


	private void checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			// Shows an explanation dialog when Android asks for one; its OK button makes the
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_FINE_LOCATION)) {

				new AlertDialog.Builder(this)
						.setTitle("Location Permission Needed")
						.setMessage("This app needs the Location permission, please accept to use location functionality")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

								requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
							}
						})
						.create()
						.show();


			} else {

				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
			}
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hides whatever keyboard is open for this window, using the comment field's window token.
		imm.hideSoftInputFromWindow(mTextInfo.getWindowToken(), 0);
	}
}
