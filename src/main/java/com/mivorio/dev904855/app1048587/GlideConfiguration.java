/*
 * Glide module that changes only the decode format, preferring ARGB_8888 bitmaps, and leaves
 * component registration at Glide's defaults.
 */
package com.mivorio.dev904855.app1048587;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

  /**
   * Sets the builder's decode format to DecodeFormat.PREFER_ARGB_8888.
   */
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * Registers no custom components.
   */
  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}
