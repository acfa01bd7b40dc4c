/*
 * Checks two app parts under Robolectric: that the Glide instance built from the application
 * prefers ARGB_8888 decoding, and that AspectRatioImageView, told to adjust both sides, sizes
 * itself to its drawable's ratio.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest
{
    @Test
    public void glideBuiltThroughTheManifestDecodesArgb8888() throws Exception
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // setAccessible lets the reflective call go through even when the method is not public.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio()
    {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build();
        AspectRatioImageView view = new AspectRatioImageView(Robolectric.buildActivity(Html78085.class).get(), attrs);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The bitmap is 200 by 100, a 2:1 ratio; with up to 400 px on each side, the view takes
        // the full 400 width and derives a height of 400 / 2 = 200.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
