/*
 * Shows an HTML page in a WebView inside an activity, taking the start page from an intent extra
 * naming an asset page, from saved state, or from a string resource. UrlClient routes each
 * navigation: app links and tel, mailto, geo, market and vnd.youtube links leave as intents, and
 * other links either open outside the app or load in place, with lastUrl recording the last
 * target. ChromeClient grants geolocation directly when both location permissions are held;
 * otherwise it parks the WebView callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult or a dialog answers it. pageLoading and refreshItem link page loading
 * to the refresh menu item, whichever of menu creation and page start happens first.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html78085 extends AndromoActivity
{
  /**
   * Position of this class in the activity_000_classes array; it stays -1 until onCreate searches
   * for it, and stays -1 if no entry matches.
   */
  int         activityIndex  = -1;
  private int defaultIndex   = -1;
  /**
   * While true, handleUrl asks UrlUtils whether each unhandled link may load in the WebView; while
   * false, such links load in place.
   */
  private boolean openExternally  = true;
  /**
   * True from onPageStarted until onPageFinished, so a menu built mid-load still shows the refresh
   * indicator.
   */
  private boolean pageLoading     = false;
  private boolean geolocationEnabled  = true;
  private boolean zoomEnabled         = true;
  MenuItem    refreshItem;
  WebView     webView;
  /**
   * Pending WebView geolocation request, held while a runtime permission request or the rationale
   * dialog is open; only onRequestPermissionsResult clears it.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String                          geoOrigin   = null;

  private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

  /**
   * Both location permissions are requested together under request code 1, which
   * onRequestPermissionsResult matches.
   */
  private static String[]       LOCATION_PERMISSIONS  = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

  // Invokes a no-argument WebView method by name, ignoring failures
  private void callWebViewMethod (String methodName)
  {
    if (webView != null)
      try
      {
        // getMethod finds only public methods; when the method is absent, the exception is dropped
        // and the lifecycle call becomes a no-op.
        Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      }
      catch (NoSuchMethodException e) {}
      catch (IllegalAccessException e) {}
      catch (InvocationTargetException e) {}
  }

    @Override
    public final String[] getActivityClassNames()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Html78085_activity_title);
    }

    @Override
    protected final boolean isActivityEnabled()
    {
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * Expands the refresh item's action view as a loading indicator; before the menu exists it
     * does nothing, and onCreateOptionsMenu catches up through pageLoading.
     */
    protected final void showRefreshing()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

  @Override
  public void onBackPressed ()
  {
    super.onBackPressed();
  }

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Determine activity index
    if (activityIndex == -1)
    {
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      final String className = getClass().getName();
      final String prefix = getPackageName() + ".";
      int foundIndex = -1;

      for (int i = 0, n = classNames.length; i < n; i ++)
      {
        if (className.equals(prefix + classNames[i]))
        {
          foundIndex = i;
          break;
        }
      }
      activityIndex = foundIndex;
    }

    setupActivity(R.string.Html78085_activity_title);

    // Creates the sync manager that onResume, onPause and onPageFinished later fetch with
    // getInstance().
    CookieSyncManager.createInstance(Html78085.this);

    //WebView
    webView = (WebView)findViewById(R.id.webView1);

    webView.setWebChromeClient(new ChromeClient());

    if (geolocationEnabled)
      webView.getSettings().setGeolocationEnabled(true);

    webView.setWebViewClient(new UrlClient());

    // Additional settings
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);

    // Support saving form data
    webView.getSettings().setDatabaseEnabled(true);
    // Form and database storage goes under the app's own databases directory, built from the
    // package name.
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

    webView.getSettings().setDomStorageEnabled(true);
    // On Lollipop and later, compatibility mode lets HTTPS pages load some HTTP subresources, and
    // this WebView accepts third-party cookies.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
    {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    // Support plugin content
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);

    // Support zooming
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Hands each download to any activity that can view the URL with its MIME type; if none
    // exists, LinkHandler opens the URL instead.
    webView.setDownloadListener(new DownloadListener()
    {
      @Override
      public final void onDownloadStart (String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
      {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimeType);
        try
        {
          startActivity(i);
        }
        catch (ActivityNotFoundException e)
        {
          LinkHandler.openUrl(webView.getContext(), url);
        }
      }
    });

    // Set or restore WebView state
    String pageName = "";
    Intent intent = getIntent();
    if (intent != null)
      pageName = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.NAVIGATION_PAGE");
    if (pageName != null && !pageName.equals(""))
    {
      String pageUrl = "file:///android_asset/" + "Html78085" + pageName;
      webView.loadUrl(pageUrl);
    }
    else
    {
      if (savedInstanceState != null)
      {
        webView.restoreState(savedInstanceState);
      }
      else
      {
        webView.loadUrl(getString(R.string.Html78085_webview_content));
      }
    }

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.attach(this, contentAdLayout, AdSettings.AdLocation.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu (Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // Kept so the page callbacks can expand and collapse the indicator later.
    refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading)
      showRefreshing();

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy ()
  {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown (int keyCode, KeyEvent event)
  {
    boolean result;
    // Back walks the WebView history first; only when no earlier page exists does the activity
    // handle the key.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
    {
      webView.goBack();
      result = true;
    }
    else
      result = super.onKeyDown(keyCode, event);

    return result;
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item)
  {
    boolean result;
    switch (item.getItemId())
    {
      case R.id.refresh:
        if (webView != null)
          webView.reload();
        // The item counts as handled even when no WebView exists yet.
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  @Override
  protected void onPause ()
  {
    super.onPause();
    // Pauses the WebView after the activity and stops cookie syncing until onResume starts it
    // again.
    callWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      // Code 1 comes from ChromeClient's requests. Access counts as granted only when at least one
      // result arrives and every result is granted, so an empty result array, as from an
      // interrupted request, counts as denied. With no pending callback, the case falls through to
      // default.
      case 1:  // Geolocation permissions
        if (geoCallback != null && geoOrigin != null)
        {
          // Determine if permissions were granted
          boolean granted = false;
          if (grantResults.length > 0)
          {
            granted = true;
            for (int result : grantResults)
            {
              if (result != PackageManager.PERMISSION_GRANTED)
              {
                granted = false;
                break;
              }
            }
          }
          // Notify pending Geolocation callback
          geoCallback.invoke(geoOrigin, granted, false);
          geoCallback = null;
          geoOrigin = null;
          break;
        }
        // No pending Geolocation request; fall through to default handling

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  @Override
  protected void onResume ()
  {
    super.onResume();
    callWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState (Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Saves the WebView history into the bundle that onCreate passes to restoreState when no
    // navigation extra is present.
    webView.saveState(outState);
  }

  @Override
  protected void onStart ()
  {
    super.onStart();
  }

  @Override
  protected void onStop ()
  {
    super.onStop();
  }

  private final class UrlClient extends WebViewClient
  {
    /**
     * Last URL handed off or allowed by handleUrl and launchIntent.
     */
    String lastUrl  = "";

    // Handle page load finish
    @Override
    public final void onPageFinished (WebView view, String url)
    {
      // Clears the loading state, collapses the indicator and flushes cookies to storage.
      pageLoading = false;
      if (refreshItem != null)
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      CookieSyncManager.getInstance().sync();
    }

    // Handle page load start
    @Override
    public final void onPageStarted (WebView view, String url, Bitmap favicon)
    {
      // Expands the indicator if the menu exists; otherwise pageLoading lets onCreateOptionsMenu
      // expand it later.
      pageLoading = true;
      showRefreshing();
    }

    // Handle error
    @Override
    public final void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
    {
    }

    // Handle intercepted request
    @Override
    public final WebResourceResponse shouldInterceptRequest (WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    // Launch URLs appropriately
    @Override
    public final boolean shouldOverrideUrlLoading (WebView view, String url)
    {
      final boolean result;
      // A null or empty URL is consumed by returning true, so the WebView never tries to load it.
      if ((url != null) && !url.equals(""))
        result = handleUrl(view, Uri.parse(url));
      else
      {
        lastUrl = url;
        result = true;
      }
      return result;
    }

    // Handle launching external URLs, etc.
    @TargetApi(Build.VERSION_CODES.N)
  	@Override
    public final boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
    {
        // API 24 and later pass a request object; both overloads route through handleUrl.
        Uri uri = request.getUrl();
        return handleUrl(view, uri);
    }
    
    
    /**
     * Returns true when the link was consumed (sent to another app, replayed or reported with a
     * toast) and false when the WebView should load it itself. Branch order matters: app URIs are
     * checked first, then the fixed schemes, then the openExternally test.
     */
    private boolean handleUrl (WebView view, Uri uri)
    {
      boolean result = true;

      // Handle URLs
      String scheme = uri.getScheme();
      String uriString = uri.toString();
      if (UrlUtils.isAppUri(uri))
      {
          // A failed open shows the URI's display name in a toast, and the link is still consumed.
          if (!LinkHandler.openUri(Html78085.this, uri))
          {
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
          }
        lastUrl = uri.toString();
      }
      else
      
      if ("tel".equals(scheme))
        launchIntent(Intent.ACTION_DIAL, UriNormalizer.normalizeWithOptions(uri, UriNormalizer.OPTIONS_DEFAULT | UriNormalizer.STRIP_WHITESPACE), R.string.dialer_not_available);
      else if ("mailto".equals(scheme))
        launchIntent(Intent.ACTION_VIEW, UriNormalizer.normalizeWithOptions(uri, UriNormalizer.OPTIONS_DEFAULT), R.string.no_email_clients_configured);
      else if ("geo".equals(scheme))
        launchIntent(Intent.ACTION_VIEW, UriNormalizer.normalizeWithOptions(uri, UriNormalizer.OPTIONS_DEFAULT), R.string.no_app_found_to_open_map_location);
      else if ("market".equals(scheme))
        launchIntent(Intent.ACTION_VIEW, UriNormalizer.normalizeWithOptions(uri, UriNormalizer.OPTIONS_MARKET), R.string.no_app_found_to_open_market_link);
      else if ("vnd.youtube".equals(scheme))
        launchIntent(Intent.ACTION_VIEW, UriNormalizer.normalize(uri), R.string.no_app_found_to_open_url);
      else if (openExternally)
      {
        String normalizedUrl = null;
        Uri normalizedUri = null;
        try
        {
          // Links that UrlUtils rules out for the WebView are normalized and opened through
          // LinkHandler; the rest return false to load in place.
          if (!UrlUtils.shouldLoadInWebView(uri))
          {
            normalizedUri = UriNormalizer.normalize(uri);
            normalizedUrl = normalizedUri.toString();
            try
            {
              LinkHandler.openUrl(view.getContext(), normalizedUrl);
            }
            catch (ActivityNotFoundException e)
            {
              // Only a missing target app is caught here; any other exception, including one from
              // normalization, goes to the outer catch.
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastUrl = normalizedUrl;
          }
          else
          {
            lastUrl = uriString;
            result = false;
          }
        }
        catch (Exception e)
        {
          // The toast names the original URI if it was meant for the WebView, the normalized one
          // if normalization got that far, and the original otherwise; in each case the link is
          // still consumed.
          if (UrlUtils.shouldLoadInWebView(uri))
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayName(UrlUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = uriString;
          }
          else if (normalizedUri != null)
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayName(normalizedUri)), Toast.LENGTH_SHORT).show();
            lastUrl = normalizedUrl;
          }
          else
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
            lastUrl = uriString;
          }
        }
      }
      else if ("file:///android_asset/webkit/".equals(uriString))
        result = false;
      else if ("about:blank".equalsIgnoreCase(uriString))
      {
        boolean isHandledUrl = false;
        Uri lastUri = Uri.parse(lastUrl);
        if (lastUri != null)
        {
          String lastScheme = lastUri.getScheme();
          isHandledUrl =
              ("andromo".equals(lastScheme) ||
               "tel".equals(lastScheme) ||
               "mailto".equals(lastScheme) ||
               "geo".equals(lastScheme) ||
               "market".equals(lastScheme) ||
               "vnd.youtube".equals(lastScheme));
        }
        if (isHandledUrl)
          handleUrl(view, lastUri);
        else
          view.loadUrl(lastUrl);
      }
      else
      {
    	  //openExternally is false, we're in a webview open in-app
        lastUrl = uriString;
        result = false;
      }
      return result;
    }

    private boolean launchIntent (String action, Uri uri, int errorMessageResourceId)
    {
      // lastUrl is set before the launch, so a failed launch is still recorded.
      lastUrl = uri.toString();
      boolean result = false;
      try
      {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        // True only when startActivity did not throw; handleUrl ignores this value and returns
        // true either way.
        result = true;
      }
      catch (Exception e)
      {
        // A resource ID of 0 shows no toast.
        if (errorMessageResourceId != 0)
          Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
      }

      return result;
    }

    // Other event handling
    @Override
    public final void onLoadResource (WebView view, String url)
    {
      // Does nothing
    }
  }

  private final class ChromeClient extends WebChromeClient
  {
    // Handle database quota [for HTML5 WebStorage]
    @Override
    public final void onExceededDatabaseQuota (String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Update quota to twice the estimated size
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    // Handle Geolocation requests
    //
    // We request runtime permissions. Cancel operation is treated the same as denied permission
    // for the WebView.
    //
    @Override
    public final void onGeolocationPermissionsShowPrompt (String origin, GeolocationPermissions.Callback callback)
    {
      // With geolocation disabled, every origin is denied without any prompt.
      if (geolocationEnabled)
      {
          // Both permissions must already be held for an immediate grant, which is not retained.
          if (ContextCompat.checkSelfPermission(Html78085.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html78085.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            callback.invoke(origin, true/*allow*/, false/*retain*/); // Permission granted
          else
          {
            geoCallback = callback; // Save callback and origin for use on requested permissions success/fail
            geoOrigin = origin;
            // When no rationale is wanted for either permission, the system request goes out at
            // once; otherwise a dialog explains and offers a retry.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html78085.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html78085.this, Manifest.permission.ACCESS_COARSE_LOCATION))
              ActivityCompat.requestPermissions(Html78085.this, LOCATION_PERMISSIONS, 1); // Permission not requested; go ahead and request it
            else
            {
              // Permission requested previously, explain user cancel implication and offer to retry
              String message = getString(R.string.location_permission_request);
              // Setup dialog listener
              DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
              {
                @Override
                public final void onClick (DialogInterface dialog, int which)
                {
                  switch (which)
                  {
                    case DialogInterface.BUTTON_POSITIVE:
                      // Try again - requestPermissions in dialog
                      ActivityCompat.requestPermissions(Html78085.this, LOCATION_PERMISSIONS, 1);
                      break;

                    case DialogInterface.BUTTON_NEGATIVE:
                      // OK - operation cancelled in dialog
                      geoCallback.invoke(geoOrigin, false/*allow*/, false/*retain*/);
                      break;
                  }
                }
              };
              // Setup dialog cancel listener
              DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
              {
                @Override
                public final void onCancel (DialogInterface dialog)
                {
                  // Treat cancel as not allow the required operation
                  geoCallback.invoke(geoOrigin, false/*allow*/, false/*retain*/);
                }
              };
              // Launch dialog
              new android.support.v7.app.AlertDialog.Builder(Html78085.this).setMessage(message).setPositiveButton(R.string.try_again, listener).setNegativeButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create().show();
            }
          }
      }
      else
        callback.invoke(origin, false/*allow*/, false/*retain*/); // Geolocation disabled
    }
  }
}
