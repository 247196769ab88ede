package com.raltemex.ceramahhabibluthfioffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
  @Override
  public final void a(GlideBuilder builder) {
    // Decode images at 4 bytes per pixel, keeping alpha and full color depth.
    builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
  }
}
