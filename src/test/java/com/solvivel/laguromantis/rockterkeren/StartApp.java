/*
 * Drives the app the way a launcher would. It resolves the launcher activity from the manifest,
 * starts it, and hands every service the screen starts to a matching Robolectric controller until
 * none are left. It then prints the visible texts of the view tree and renders the decor view to a
 * PNG. Native graphics mode lets draw produce real pixels. The one AudioService instance is
 * created first and registered for binding, so both binding and starting reach the same object.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host part: Robolectric is the device. It launches the app's launcher
 * activity, prints the screen's title and visible texts, and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // The device's media player: every track lasts three minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for the AudioService component now receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity answering the launcher intent; with none, get(0) throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        // The system runs the services the screen starts: the bound player, and a new instance of
        // any other.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes one started service per pass and idles after each, so services or posts started by
        // a handled service are picked up too; the loop ends when nothing is queued.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
        {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (type == AudioService.class)
                audio.onStartCommand(started, 0, 1);
            else if (IntentService.class.isAssignableFrom(type))
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent();
            else
                Robolectric.buildService(type.asSubclass(Service.class), started).create().startCommand(0, 1);
        }
        // Runs main-thread posts due within the next second before reading the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Screen: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // createBitmap throws if the decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png"))
        {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void printTexts(View view)
    {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // One line per view, by the first match: a WebView's URL, non-empty text, else a content
        // description.
        if (view instanceof WebView)
            System.out.println("  [page " + ((WebView) view).getUrl() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        else if (view.getContentDescription() != null)
            System.out.println("  [" + view.getContentDescription() + "]");
        // Children are visited in order, so output follows the layout tree depth first.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
