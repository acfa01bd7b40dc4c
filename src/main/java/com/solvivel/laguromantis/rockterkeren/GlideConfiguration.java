package com.solvivel.laguromantis.rockterkeren;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a
{
    @Override
    public final void a (GlideBuilder builder)
    {
        // Configure Glide specs
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
