/*
 * Fills the profile settings and four tracking rows, opens SimpleActivity with activity_profile
 * and checks the figures it shows, then checks again after the fragments are reattached. Age,
 * height, weight, maintenance calories and the action bar name come straight from Settings, and
 * body fat is derived from weight, height, age and gender. Starting weight, current weight and
 * average calories come from the tracking rows.
 */
package com.quavotec.iFast.fragments;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quavotec.iFast.AppTestCase;
import com.quavotec.iFast.SimpleActivity;
import com.quavotec.iFast.providers.tracking.TrackingContract;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFastLite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.quavotec.iFast.providers.ProvidersTest.row;
import static org.junit.Assert.assertEquals;

/** Job 7: the profile's figures, starting and current weight, average calories and body fat. */
public class ProfileTest extends AppTestCase {

    @Test
    public void profileShowsFiguresWeightsAverageCaloriesAndBodyFat() {
        Application app = RuntimeEnvironment.getApplication();
        // Settings is fetched through getInstance, and the values set here are what the screen
        // reads.
        Settings settings = Settings.getInstance(app);
        settings.setProfileName("Ann");
        settings.setProfileAge(30);
        settings.setProfileGender(0);
        settings.setProfileHeight(180f);
        settings.setProfileWeight(81f);
        settings.setProfileMaintenanceCalories(2200);
        // Starting weight: the first row's week (to Sunday 2024-01-07); current: the last row.
        int[] dates = {20240101, 20240103, 20240107, 20240108};
        // Weights and calories line up with dates by index.
        double[] weights = {80.0, 79.6, 79.2, 78.0};
        int[] calories = {1500, 1800, 1700, 2000};
        for (int i = 0; i < dates.length; i++) {
            // Rows are written through the content provider before the activity is built, so its
            // first load finds all four.
            app.getContentResolver().insert(TrackingContract.getContentUri(app),
                    row(dates[i], 0, 960, weights[i], calories[i], 20));
        }

        SimpleActivity activity = Robolectric.buildActivity(SimpleActivity.class, new Intent(app, SimpleActivity.class)
                .putExtra(SimpleActivity.EXTRA_LAYOUT_ID, R.layout.activity_profile)).setup().get();
        settle();
        // The profile name is shown in the action bar's custom view, not in the layout.
        assertEquals("Ann", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.root).getVisibility());
        // Root shown and loading hidden means the rows have been delivered.
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals("30", text(activity, R.id.textAge));
        assertEquals("180 cm", text(activity, R.id.textHeight));
        // Taken from Settings, not from the rows, whose latest weight is 78.0.
        assertEquals("81.0 kg", text(activity, R.id.textWeight));
        // BMI 81 / 1.8² = 25, male of 30: 1.2 * 25 + 0.23 * 30 - 10.8 - 5.4 = 20.7.
        assertEquals("20.70%", text(activity, R.id.textBodyFat));
        // Mean of the three rows up to Sunday 2024-01-07: (80.0 + 79.6 + 79.2) / 3 = 79.6.
        assertEquals("79.6 kg", text(activity, R.id.textStartingWeight));
        // The row dated 20240108, the last one.
        assertEquals("78.0 kg", text(activity, R.id.textCurrentWeight));
        // Mean over all four rows: (1500 + 1800 + 1700 + 2000) / 4 = 1750.
        assertEquals("1750 cal", text(activity, R.id.textAverageCalorieIntake));
        // From Settings, independent of the tracked calories.
        assertEquals("2200 cal", text(activity, R.id.textMaintenanceCalories));

        // Back on the screen, the loader hands over the same rows again.
        reattach(activity.getSupportFragmentManager());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.root).getVisibility());
        // The figure from the rows handed over again must match the first load.
        assertEquals("79.6 kg", text(activity, R.id.textStartingWeight));
    }

    private static String text(SimpleActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
