/*
 * Robolectric tests for shared recipe links: a recipe's share action yields a link whose r value
 * packs the recipe into far fewer bytes than its share JSON, and opening that link, in either of
 * its two path forms, starts the editor with the recipe and then MainActivity. A link whose r
 * value yields no recipe instead shows a toast and starts MainActivity alone. openLink resolves
 * the link through the manifest filter, polls in 100 ms sleeps for up to about three seconds for a
 * started screen, then waits once more and drains the main looper.
 */
package guru.cup.coffee;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import guru.cup.coffee.recipes.RecipeActivity;
import guru.cup.coffee.recipes.edit.EditRecipeActivity;
import guru.cup.db.model.RecipeModel;
import guru.cup.helper.layout.ActivityState;

import java.net.URLDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: a shared recipe link opens the recipe in the editor over MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class RecipeLinkTest {

    /** Opens the link through the manifest's VIEW filter and waits for the screens it starts. */
    private static CustomUrlActivity openLink(Activity from, String link) throws InterruptedException {
        // The BROWSABLE category is added so the intent must match a filter that accepts links
        // opened from a browser.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The first activity the package manager resolves for the link must be CustomUrlActivity.
        assertEquals(CustomUrlActivity.class.getName(), from.getPackageManager().queryIntentActivities(view, 0).get(0).activityInfo.name);
        CustomUrlActivity activity = AppRun.open(view.setClass(from, CustomUrlActivity.class));
        // At most 30 pauses of 100 ms, stopping as soon as a started screen is recorded.
        for (int i = 0; i < 30 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
        }
        // One more pause and a looper drain give any further started screen time to be recorded.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The editor (started last) shows the recipe, over MainActivity. */
    private static void assertOpensInEditor(CustomUrlActivity activity, String name, String method, int steps) {
        // The editor is taken first and MainActivity second, so the editor is the one started over
        // MainActivity.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditRecipeActivity.class.getName(), editor.getComponent().getClassName());
        RecipeModel recipe = editor.getParcelableExtra("RECIPE_MODEL");
        assertEquals(name, recipe.getName());
        assertEquals(method, recipe.getMethod());
        // 7 steps: the rinse plus the six pours.
        assertEquals(steps, recipe.getSteps().length());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedLinkOpensTheRecipeInBothForms() throws Exception {
        Activity main = AppRun.start();
        // Six equal pours: text that packs well into a link much shorter than itself.
        StringBuilder pours = new StringBuilder("[{\"templateId\":\"chemex_rinse_filter\"}");
        for (int i = 0; i < 6; i++) {
            pours.append(",{\"templateId\":\"chemex_add_water_with_temperature\",\"duration\":30,\"parameters\":[{\"unit\":\"ml\",\"value\":50},{\"unit\":\"C\",\"value\":96}]}");
        }
        ContentValues steps = new ContentValues();
        steps.put("steps", pours.append("]").toString());
        ((ActivityState) main).getDb().update("recipes", steps, "_id = 'chemex_2'", null);
        RecipeActivity recipe = AppRun.open(new Intent(main, RecipeActivity.class).putExtra("recipeId", "chemex_2"));
        recipe.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // Share starts a chooser wrapping an ACTION_SEND intent, whose text extra is the link.
        Intent chooser = shadowOf(recipe).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);

        // The text is more than three times the packed bytes.
        assertTrue(new RecipeModel(((ActivityState) main).getDb(), "chemex_2").getJsonForShare().length() > 3 * Base64.decode(URLDecoder.decode(link.split("r=")[1], "utf-8"), 0).length);
        assertOpensInEditor(openLink(main, link), "Iced Chemex", "chemex", 7);
        // The shorter form, with "/r=" in place of "/app/share?r=", must open the same recipe.
        assertOpensInEditor(openLink(main, link.replace("/app/share?r=", "/r=")), "Iced Chemex", "chemex", 7);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void brokenLinkShowsTheToastAndOpensMain() throws Exception {
        Activity main = AppRun.start();
        // The r value yields no recipe, so no editor is started.
        CustomUrlActivity activity = openLink(main, "https://recipes.example/app/share?r=bm90IGEgcmVjaXBl");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Nothing but MainActivity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(main.getString(R.string.custom_url_recipe_invalid), ShadowToast.getTextOfLatestToast());
    }
}
