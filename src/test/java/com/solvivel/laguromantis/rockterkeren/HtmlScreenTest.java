/*
 * Tests the Html78085 web screen under Robolectric in three ways. First, it loads its bundled
 * start page and gets its history back after a saved-state round trip. Second, its WebViewClient
 * hands tel, mailto, geo, market and andromo links to other activities (or shows a toast when none
 * can take them) and leaves web links in the view. Third, its WebChromeClient turns a page's
 * location prompt into a runtime permission request and answers the page from the result. Each
 * test builds its own activity with setup(), which runs it through create to resume, and inspects
 * it through shadows.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreenTest
{
    /**
     * The application the activities run in, so its shadow records every activity they start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadsStartPageAndRestoresHistory()
    {
        ActivityController<Html78085> first = Robolectric.buildActivity(Html78085.class).setup();
        assertEquals("About", first.get().getTitle().toString());
        assertEquals("file:///android_asset/Html78085/index.html", shadowOf(first.get().webView).getLastLoadedUrl());

        // Two history entries give the saved state a back step, so the restored screen must show
        // more.html and still be able to go back, not merely reload the start page.
        shadowOf(first.get().webView).pushEntryToHistory("file:///android_asset/Html78085/index.html");
        shadowOf(first.get().webView).pushEntryToHistory("file:///android_asset/Html78085/more.html");
        Bundle state = new Bundle();
        first.saveInstanceState(state);

        // setup(state) hands the Bundle to the new activity's creation and restore steps.
        Html78085 second = Robolectric.buildActivity(Html78085.class).setup(state).get();
        assertEquals("file:///android_asset/Html78085/more.html", second.webView.getUrl());
        assertTrue(second.webView.canGoBack());
    }

    @Test
    public void linksGoWhereTheirSchemeSendsThem()
    {
        Html78085 activity = Robolectric.buildActivity(Html78085.class).setup().get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        ShadowApplication shadowApp = shadowOf(app);

        // Returning true keeps the WebView from loading the link itself; the dial intent's number
        // loses its space, "tel:555 1234" becoming "tel:5551234".
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:555 1234"));
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:5551234", intent.getDataString());

        // These schemes go out as ACTION_VIEW with the URL unchanged, spaces and query included.
        for (String url : new String[] { "mailto:me@example.com?subject=Hi there", "geo:0,0?q=Main Street", "market://details?id=com.example.app" })
        {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, url));
            intent = shadowApp.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }

        // The host part of an andromo link names the screen class to open, here Html78085 itself.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "andromo://Html78085"));
        assertEquals(Html78085.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

        // Ordinary web links return false so the WebView loads them, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://www.example.com/page"));
        assertNull(shadowApp.getNextStartedActivity());

        // Nothing on the device opens mail or the app link: the user is told.
        shadowApp.checkActivities(true);
        // With activity checking on, a start that nothing resolves fails, yet the link is still
        // reported as handled and only a toast results.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:me@example.com"));
        assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "andromo://Nowhere"));
        // The failure toast is formatted with the link's host, "Nowhere".
        assertEquals(app.getString(R.string.failed_to_open_url, "Nowhere"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void geolocationPromptAsksForPermissionAndAnswersThePage()
    {
        Html78085 activity = Robolectric.buildActivity(Html78085.class).setup().get();
        final List<Object> answers = new ArrayList<>();
        // Records the origin and then the allow flag; the retain flag is ignored.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> { answers.add(origin); answers.add(allow); };

        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        // The page gets no answer until the permission result comes back.
        assertTrue(answers.isEmpty());
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, requested[1]);
        // Request code 1 with one grant and one denial: a single denial is enough for the page to
        // be told false.
        activity.onRequestPermissionsResult(1, requested, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        assertEquals("https://maps.example", answers.get(0));
        assertEquals(false, answers.get(1));

        // A new screen, as the system allows one permission request at a time.
        answers.clear();
        activity = Robolectric.buildActivity(Html78085.class).setup().get();
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        // Both results granted, so the page is told true for the same origin.
        activity.onRequestPermissionsResult(1, requested, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertEquals("[https://maps.example, true]", answers.toString());

        answers.clear();
        // With both location permissions already held, the prompt answers at once, without going
        // through onRequestPermissionsResult.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        assertEquals(true, answers.get(1));
    }
}
