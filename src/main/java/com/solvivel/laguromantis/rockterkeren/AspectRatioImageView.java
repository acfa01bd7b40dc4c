/*
 * Sizes an image view from its drawable's intrinsic aspect ratio, using flags and ratios read from
 * XML attributes in the constructor. At measure time the content box (spec size minus padding) may
 * first be shrunk to a fraction of a chosen ancestor's size. Then one or both exact dimensions are
 * derived from the drawable's width-to-height proportion, and fixed specs are handed to
 * ImageView's own measuring. With no drawable, no adjust flag or a non-positive intrinsic size,
 * the incoming specs pass through unchanged.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    // The adjust attribute is read once per bit, so a value of 3 turns on both width and
	    // height adjustment. Missing attributes default to 0 (no adjustment), parentId -1 (no
	    // ancestor limit) and ratios of 1.
	    final TypedArray a = context.obtainStyledAttributes(attrs,
	    		R.styleable.AspectRatioImageView, defStyle, 0);
	    // adjust flags: 1 = width, 2 = height
	    adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
	    adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
	    parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
	    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
	    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
	    // Every value is copied into a final field before the typed array is recycled, and it must
	    // not be read afterwards.
	    a.recycle();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
		final int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
		final int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingAdjustW = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingAdjustH = this.getPaddingTop() + this.getPaddingBottom();
		double minUseWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingAdjustW;
		double minUseHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingAdjustH;
		// if set, limit the available width and height by the size of the given ancestor
		if (parentId != -1 &&  (this.widthRatio != 1 || this.heightRatio != 1)) {
			// The ancestor limit applies only when a ratio differs from 1. The walk climbs parents
			// until one's id matches parentId, and stops at the first match or at the first parent
			// that is not a View.
			ViewParent parent = this.getParent();
			while (parent instanceof View) {
				if (((View) parent).getId() == parentId) {
					ViewGroup.LayoutParams params = ((View) parent).getLayoutParams();
					if (params != null) {
						double pw = 0;
						// A fixed positive layout width wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the ancestor's last measured width, which
						// can still be 0 before it has been measured.
						if (params.width > 0)
							pw = params.width*widthRatio - paddingAdjustW;
						else
							pw = ((View)parent).getMeasuredWidth()*widthRatio - paddingAdjustW;
						double ph = 0;
						if (params.height > 0)
							ph = params.height*heightRatio - paddingAdjustH;
						else
							ph = ((View)parent).getMeasuredHeight()*heightRatio - paddingAdjustH;
						// A limit only ever shrinks the available size, and a non-positive limit
						// is ignored. Example: ancestor height 1000, heightRatio 0.5 and vertical
						// padding 20 give ph 480, which replaces a spec-based 900.
						if (ph > 0 && minUseHeight > ph) {
							minUseHeight = ph;
						}
						if (pw > 0 && minUseWidth > pw) {
							minUseWidth = pw;
						}
					}
					break;
				}
				parent = parent.getParent();
			}
		}


		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					// With both flags the drawable is scaled uniformly by the smaller fit factor,
					// so it fits inside the box. Example: a 400 by 200 drawable in 300 by 300
					// gives factors 0.75 and 1.5, so adjust is 0.75 and the content is exactly 300
					// by 150, plus padding.
					double adjust = Math.min(Math.abs(minUseWidth/w), Math.abs(minUseHeight/h));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (w*adjust + 0.5) + paddingAdjustW, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (h*adjust + 0.5) + paddingAdjustH, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (adjustWidth) {
				double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					double dh = d.getIntrinsicHeight();
					// With the width flag the width spec is kept and the height is forced to the
					// available width times height over width, rounded to nearest. Example: 300
					// available with a 400 by 200 drawable gives 150, plus vertical padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (minUseWidth*dh/dw + 0.5) + paddingAdjustH, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (adjustHeight) {
				double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					int dw = d.getIntrinsicWidth();
					// The height flag mirrors the width case: width becomes the available height
					// times width over height, rounded, plus horizontal padding.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (minUseHeight*dw/dh + 0.5) + paddingAdjustW, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
