/*
 * Opens a recipe shared as a link: takes the recipe text from a "/r=..." path or the "r" query
 * parameter, Base64-decodes it, inflates it from zlib into UTF-8 text and builds a RecipeModel
 * from that. After 50 ms a timer clears this task's activities, starts MainActivity and, if
 * parsing worked, an EditRecipeActivity for the new recipe. A link that carried recipe text which
 * failed to parse shows an invalid-recipe toast instead.
 */
package guru.cup.coffee;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import guru.cup.coffee.recipes.edit.EditRecipeActivity;
import guru.cup.db.model.RecipeModel;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.Inflater;

public class CustomUrlActivity extends AppCompatActivity {

	private static final String URL_PARAM_RECIPE = "r";

	@Override
	protected void onPostResume() {
		super.onPostResume();

		final Intent intent = getIntent();
		Uri data = intent.getData();

		boolean containsRecipe = false;
		String recipeString = null;
		RecipeModel recipeModelToOpen = null;
		if (data != null) {


			// The path form is checked first; only without it is the query parameter read.
			if (data.getPath().startsWith("/r=")) {
				recipeString = data.getPath().replace("/r=", "");
			} else {
				recipeString = data.getQueryParameter(URL_PARAM_RECIPE);
			}

			if (!TextUtils.isEmpty(recipeString)) {
				containsRecipe = true;
				try {

					byte[] decoded = Base64.decode(recipeString, android.util.Base64.NO_WRAP);

					// Decompress the bytes
					Inflater decompresser = new Inflater();
					decompresser.setInput(decoded, 0, decoded.length);
					// Inflates buffer by buffer until nothing more comes out, so text of any length
					// is returned.
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					// Buffer three times the compressed size; the loop refills it until inflate
					// returns 0, so longer text still comes out whole.
					byte[] result = new byte[decoded.length * 3];
					int resultLength;
					try {
						while ((resultLength = decompresser.inflate(result)) > 0) {
							text.write(result, 0, resultLength);
						}
					} finally {
						decompresser.end();
					}

					// Decode the bytes into a String
					recipeString = text.toString("UTF-8");
					recipeModelToOpen = new RecipeModel(recipeString);
				} catch (Exception e) {
					// Any failure leaves recipeModelToOpen null, which the timer turns into the
					// invalid-recipe toast.
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}
		// Copies the results into final-style locals the anonymous TimerTask can capture.
		boolean finalContainsRecipe = containsRecipe;
		RecipeModel finalRecipeModelToOpen = recipeModelToOpen;

		// The task runs on the Timer's own thread, so the toast is posted to the UI thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				// Finishes this task's activities before starting MainActivity, so the link opens
				// a fresh stack.
				finishAffinity();
				if (finalContainsRecipe && finalRecipeModelToOpen == null) {
					CustomUrlActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CustomUrlActivity.this, CustomUrlActivity.this.getString(R.string.custom_url_recipe_invalid), Toast.LENGTH_LONG).show();
						}
					});
				}
				Intent mainActivityIntent = new Intent(CustomUrlActivity.this, MainActivity.class);
				startActivity(mainActivityIntent);
				if (finalRecipeModelToOpen != null) {
					Intent editRecipeIntent = EditRecipeActivity.createIntent(CustomUrlActivity.this, finalRecipeModelToOpen, EditRecipeActivity.ScreenType.NEW);
					startActivity(editRecipeIntent);
				}
				finish();
			}
		}, 50);

	}

}
