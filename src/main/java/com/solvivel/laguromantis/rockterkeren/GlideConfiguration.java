/*
 * Sets Glide's preferred decode format to ARGB_8888 when Glide applies this module's options; it
 * registers no extra components.
 */
package com.solvivel.laguromantis.rockterkeren;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
    @Override
    public final void applyOptions (android.content.Context context, GlideBuilder builder)
    {
        // Configure Glide specs
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents (android.content.Context context, com.bumptech.glide.Glide glide)
    {
    }
}
