/*
 * Sizes an image view so its drawable keeps its intrinsic aspect ratio inside the space its parent
 * offers. The constructor reads the fit flags, an optional ancestor id and two ratios from XML
 * attributes once. On each measure pass onMeasure can first cap the available space at a fraction
 * of that ancestor's size. It then builds new measure specs from the fit flags and hands them to
 * ImageView's own measurement. With no drawable, or with neither fit flag set, the incoming specs
 * pass through unchanged.
 */
package com.garvevik.crying;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  /**
   * When both this and fitHeight are set, onMeasure scales the drawable uniformly to fit both
   * sides instead of following one side.
   */
  private final boolean fitWidth;
  private final boolean fitHeight;
  /**
   * Resource id of an ancestor view whose size can cap the available space; it is looked up by
   * walking the parents on every measure pass.
   */
  private final int parentId;
  /**
   * Fractions of the ancestor's width and height; when both are left at the default 1.0, the
   * ancestor lookup is skipped.
   */
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView (final Context context, final AttributeSet attrs) {
    this (context, attrs, 0);
  }
  
  public AspectRatioImageView (final Context context, final AttributeSet attrs, final int defStyle) {
    super (context, attrs, defStyle);
    
    // defStyle is passed as the default style attribute, so a theme-level style can supply these
    // values.
    final TypedArray attrValues = context.obtainStyledAttributes (attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    
    // fit is a bit mask: bit value 1 fits the width, bit value 2 fits the height, and 3 sets both.
    fitWidth = (attrValues.getInt (R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
    fitHeight = (attrValues.getInt (R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
    // NO_ID means no ancestor is referenced, which skips the cap in onMeasure.
    parentId = attrValues.getResourceId (R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    widthRatio = attrValues.getFloat (R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = attrValues.getFloat (R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    
    // Every value has already been copied into a final field, so the TypedArray can be returned to
    // the pool here.
    attrValues.recycle ();
  }
  
  @Override
  protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
    final int measuredWidthMode = MeasureSpec.getMode (widthMeasureSpec);
    final int measuredHeightMode = MeasureSpec.getMode (heightMeasureSpec);
    final int paddingHorizontal = getPaddingLeft () + getPaddingRight ();
    final int paddingVertical = getPaddingTop () + getPaddingBottom ();
    
    double maxWidth, maxHeight;
    // Content size is the spec size minus padding, so every later limit and scale works on the
    // area inside the padding.
    double availableWidth = MeasureSpec.getSize (widthMeasureSpec) - paddingHorizontal;
    double availableHeight = MeasureSpec.getSize (heightMeasureSpec) - paddingVertical;
    
    // The ancestor cap only applies when an ancestor id is set and at least one ratio differs from
    // 1.0.
    if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // The walk stops when a parent is not a View, for example at the view root, or at the first
      // ancestor whose id matches.
      for (ViewParent parent = getParent (); parent instanceof View; parent = parent.getParent ()) {
        final View v = (View) parent;
        if (v.getId () == parentId) {
          final ViewGroup.LayoutParams layoutParams = v.getLayoutParams ();
          
          if (layoutParams != null) {
            // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT are
            // negative, so they fall back to the measured width. Example: width 1000, ratio 0.5
            // and horizontal padding 20 give 1000 * 0.5 - 20 = 480.
            maxWidth = layoutParams.width > 0 ? layoutParams.width : v.getMeasuredWidth ();
            maxWidth *= widthRatio;
            maxWidth -= paddingHorizontal;
            
            if (layoutParams.height > 0) {
              maxHeight = layoutParams.height;
              maxHeight *= heightRatio;
              maxHeight -= paddingVertical;
            }
            else {
              // An ancestor that has not been measured yet reports 0, so maxHeight ends up at or
              // below zero and the cap below leaves the height alone.
              maxHeight = v.getMeasuredHeight ();
              maxHeight *= heightRatio;
              maxHeight -= paddingVertical;
            }
            
            // Limit the available space to the given ratio of the referenced ancestor's size.
            if (maxWidth > 0 && availableWidth > maxWidth) {
              availableWidth = maxWidth;
            }
            if (maxHeight > 0 && availableHeight > maxHeight) {
              availableHeight = maxHeight;
            }
          }
          // Only the first matching ancestor counts, even when it has no layout params.
          break;
        }
      }
    }
    
    final Drawable d = getDrawable ();
    
    if (d == null) {
      super.onMeasure (widthMeasureSpec, heightMeasureSpec);
      return;
    }
    
    // With both flags set, one scale factor applies to both sides, so the drawable fills the
    // smaller fitting dimension.
    if (fitWidth && fitHeight) {
      final double dwidth = d.getIntrinsicWidth ();
      final double dheight = d.getIntrinsicHeight ();
      // Drawables without an intrinsic size, such as plain colours, report -1, and if both modes
      // are UNSPECIFIED there is nothing to fit; both cases use default measurement.
      if (dwidth > 0 && dheight > 0 && (measuredWidthMode != MeasureSpec.UNSPECIFIED || measuredHeightMode != MeasureSpec.UNSPECIFIED)) {
        // Example: space 300x300 with a 200x100 drawable gives scales 1.5 and 3. The smaller, 1.5,
        // gives 300x150 plus padding; the +0.5 rounds to the nearest pixel. An unspecified side
        // sets no limit.
        final double widthScale = measuredWidthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs (availableWidth / dwidth);
        final double heightScale = measuredHeightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs (availableHeight / dheight);
        // Taking the smaller scale keeps the scaled drawable inside both available sides.
        final double scale = Math.min (widthScale, heightScale);
        
        super.onMeasure (
          MeasureSpec.makeMeasureSpec ((int) (dwidth * scale + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec ((int) (dheight * scale + 0.5) + paddingVertical, MeasureSpec.EXACTLY)
        );
      }
      else {
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
      }
    }
    else if (fitWidth) {
      // Only the width is fitted: the available width is kept, and the height is derived from the
      // drawable's ratio and made EXACTLY.
      final double dwidth = d.getIntrinsicWidth ();
      if (dwidth > 0) {
        final double dheight = d.getIntrinsicHeight ();
        // Height follows width: width 300 with a 200x100 drawable gives height 150 plus padding.
        // The width keeps its mode with the capped size.
        super.onMeasure (MeasureSpec.makeMeasureSpec ((int) (availableWidth + paddingHorizontal + 0.5), measuredWidthMode), MeasureSpec.makeMeasureSpec ((int) (availableWidth * dheight / dwidth + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
      }
      else {
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
      }
    }
    else if (fitHeight) {
      // Mirror of the width case. Example: height 150 with a 200x100 drawable gives width 150 *
      // 200 / 100 = 300 plus padding, and the height keeps its mode.
      final double dheight = d.getIntrinsicHeight ();
      if (dheight > 0) {
        final double dwidth = d.getIntrinsicWidth ();
        super.onMeasure (MeasureSpec.makeMeasureSpec ((int) (availableHeight * dwidth / dheight + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec ((int) (availableHeight + paddingVertical + 0.5), measuredHeightMode));
      }
      else {
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
      }
    }
    else {
      super.onMeasure (widthMeasureSpec, heightMeasureSpec);
    }
  }
}
