/*
 * Checks the guide screen built on ActivityGuide: a list of four sections, each opening a details
 * fragment whose ViewPager holds one WebView page per raw HTML resource. openGuide builds the
 * activity before every test and keeps its section list. openSection clicks a row and returns the
 * details fragment from the fragmentGuideDetails container, and pages and urls read the WebViews
 * of the page fragments held in that fragment's child manager. The tests cover section titles and
 * page counts, the Back path to the command area, a recreated activity, and how page links are
 * handed to other apps.
 */
package com.quavotec.iFast.fragments;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavotec.iFast.ActivityGuide;
import com.quavotec.iFast.AppTestCase;
import com.quavotec.iFastLite.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the Guide (ActivityGuide, its sections and their pages). */
public class GuideTest extends AppTestCase {

    private ActivityGuide guide;
    private ListView sections;

    @Before
    public void openGuide() {
        // setupActivity takes the activity through create, start and resume before the list is
        // looked up.
        guide = Robolectric.setupActivity(ActivityGuide.class);
        settle();
        sections = (ListView) guide.findViewById(R.id.list);
    }

    /** Taps a section; returns the details fragment it opened. */
    private FragmentGuideDetails openSection(int position) {
        ListAdapter adapter = sections.getAdapter();
        // A freshly inflated row view is passed, with the position used as the row id too.
        sections.performItemClick(adapter.getView(position, null, sections), position, position);
        settle();
        // The cast fails the test if the container holds anything other than FragmentGuideDetails.
        return (FragmentGuideDetails) guide.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentGuideDetails);
    }

    /** The WebViews of the pages in the open section's pager; they belong to its section alone. */
    private List<WebView> pages() {
        // Looked up first so the child manager read below belongs to the section now open.
        Fragment details = guide.getSupportFragmentManager().findFragmentById(R.id.fragmentGuideDetails);
        for (Fragment f : guide.getSupportFragmentManager().getFragments()) {
            // Page fragments are expected only in the details fragment's child manager, never in
            // the activity's own.
            assertFalse(f instanceof FragmentGuideSection);
        }
        List<WebView> out = new ArrayList<>();
        // Only pages the pager has created are listed; with ViewPager's default offscreen limit of
        // one that is the current page and its neighbours, so the list changes as the pager moves.
        for (Fragment f : details.getChildFragmentManager().getFragments()) {
            out.add((WebView) f.getView().findViewById(R.id.web));
        }
        return out;
    }

    private List<String> urls() {
        List<String> out = new ArrayList<>();
        // The last URL each WebView was asked to load, in the child manager's order.
        for (WebView web : pages()) out.add(shadowOf(web).getLastLoadedUrl());
        return out;
    }

    @Test
    public void fourSectionsEachOpenAPagerOfItsRawHtmlPages() {
        ListAdapter adapter = sections.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, sections).findViewById(R.id.textTitle))
                    .getText().toString());
        }
        // Titles must appear in this order; the positions used below (1 for beginning, 3 for
        // notes) rely on it.
        assertEquals(Arrays.asList(guide.getString(R.string.about_intermittent_fasting),
                guide.getString(R.string.beginning), guide.getString(R.string.intermediate),
                guide.getString(R.string.notes)), names);

        FragmentGuideDetails details = openSection(1);
        ViewPager pager = (ViewPager) details.getView().findViewById(R.id.pager);
        // The beginning section has nine pages, numbered 00 to 08.
        assertEquals(9, pager.getAdapter().getCount());
        // While a section is open the command fragment is taken out of the layout (GONE).
        assertEquals(View.GONE, guide.findViewById(R.id.fragmentGuideCommands).getVisibility());

        // At item 0 only the first pages exist, so containsAll is used rather than an exact list.
        assertTrue(urls().toString(), urls().containsAll(Arrays.asList(
                "file:///android_res/raw/guide_beginning_00.html",
                "file:///android_res/raw/guide_beginning_01.html")));
        for (int i = 0; i < 9; i++) {
            // getIdentifier returns 0 for a missing resource, so each of the nine raw pages must
            // exist under its name.
            assertNotEquals(0, guide.getResources().getIdentifier("guide_beginning_0" + i, "raw",
                    guide.getPackageName()));
        }
        // Jumping to the last page makes the pager create page 08, which was not loaded before.
        pager.setCurrentItem(8);
        settle();
        assertTrue(urls().toString(), urls().contains("file:///android_res/raw/guide_beginning_08.html"));

        // Back closes the details and brings the commands back.
        guide.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.fragmentGuideCommands).getVisibility());

        details = openSection(3);
        // The notes section holds a single disclaimer page, so the URL list is compared exactly
        // here.
        assertEquals(1, ((ViewPager) details.getView().findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(Arrays.asList("file:///android_res/raw/guide_disclaimer.html"), urls());
    }

    @Test
    public void aRecreatedGuideStillOpensItsSections() {
        ActivityController<ActivityGuide> controller = Robolectric.buildActivity(ActivityGuide.class).setup();
        // recreate destroys the activity and builds a new one; sections must still open from the
        // new instance.
        controller.recreate();
        // guide and sections are taken from the new instance, since the old views belong to the
        // destroyed activity.
        guide = controller.get();
        settle();
        sections = (ListView) guide.findViewById(R.id.list);
        openSection(3);
        assertEquals(Arrays.asList("file:///android_res/raw/guide_disclaimer.html"), urls());
    }

    @Test
    public void webAndMailLinksAndSocialButtonsGoToOtherApps() {
        openSection(0);
        WebView web = pages().get(0);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // True means the WebView does not load the link itself; an ACTION_VIEW intent for it is
        // started instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/fasting"));
        Intent view = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/fasting"), view.getData());

        // A mailto link becomes ACTION_SEND with the address in EXTRA_EMAIL.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:coach@example.org"));
        Intent mail = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"coach@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // the guide's own pages stay in the WebView
        assertFalse(client.shouldOverrideUrlLoading(web,
                "file:///android_res/raw/guide_about_intermittent_fasting_01.html"));
        // getNextStartedActivity pops each intent it returns, so null here shows the guide's own
        // page started nothing.
        assertNull(shadowOf(guide).getNextStartedActivity());

        // The social buttons sit in the details fragment's view, not inside a page.
        View details = guide.getSupportFragmentManager().findFragmentById(R.id.fragmentGuideDetails).getView();
        details.findViewById(R.id.imageFacebook).performClick();
        Intent facebook = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        // Only the end of the host is checked, so any subdomain passes.
        assertTrue(facebook.getData().getHost().endsWith("facebook.com"));

        details.findViewById(R.id.imageTwitter).performClick();
        Intent twitter = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertTrue(twitter.getData().getHost().endsWith("twitter.com"));
    }
}
