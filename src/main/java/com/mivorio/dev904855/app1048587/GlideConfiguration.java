package com.mivorio.dev904855.app1048587;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

  /**
   * Sets the passed object's g field to DecodeFormat.PREFER_ARGB_8888.
   */
  @Override
  public final void a(f_2 context) {
    context.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
