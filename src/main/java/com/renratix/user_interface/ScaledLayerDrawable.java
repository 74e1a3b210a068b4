/*
 * Wraps one drawable as the only layer of a LayerDrawable and reports its intrinsic width and
 * height multiplied by stored scale factors, rounded to whole pixels; in every constructor and
 * setter path shown, the two factors are set to the same value.
 */
package com.renratix.user_interface;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

class ScaledLayerDrawable extends LayerDrawable {
  private float scaleX;
  private float scaleY;
  private ScaledLayerDrawable(Drawable drawable, float scaleX, float scaleY) {
    super(new Drawable[] { drawable });
    setScale(scaleX, scaleY);
  }
  private void setScale(float scaleX, float scaleY) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }
  void setUniformScale(float scaleFactor) {
    setScale(scaleFactor, scaleFactor);
  }
  @Override
  public int getIntrinsicWidth() {
    // For example, a 24-pixel layer at scale 1.5 reports 36. Nothing here invalidates or
    // re-measures after setUniformScale, so the new size only shows when a caller asks again.
    return Math.round(super.getIntrinsicWidth() * scaleX);
  }
  @Override
  public int getIntrinsicHeight() {
    return Math.round(super.getIntrinsicHeight() * scaleY);
  }
  ScaledLayerDrawable(Drawable drawable, float scaleFactor) {
    this(drawable, scaleFactor, scaleFactor);
  }
}
