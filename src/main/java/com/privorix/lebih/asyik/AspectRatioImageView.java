/*
 * Sizes an image view so its content box follows the drawable's intrinsic aspect ratio. The ratio
 * attribute is a bit mask: bit 1 derives the height from the available width, bit 2 derives the
 * width from the available height, and both together scale the drawable to fit inside both limits.
 * Before that, the limits can be lowered to a multiple of the size of one ancestor, found by id.
 * In every other case measuring is left to the plain ImageView.
 */
package com.privorix.lebih.asyik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that enforces an aspect ratio on its size.
 * 
 * Optionally, it can be set to calculate its maximum size using a percentage multiplier of the
 * size of one of its parent containers.
 */
public class AspectRatioImageView extends ImageView {
	
    /**
     * Set by bit value 1 of the ratio attribute. The width spec is then kept and the height is
     * computed from it.
     */
    private final boolean ratioFromWidth;
    /**
     * Set by bit value 2. The height spec is then kept and the width is computed from it. With
     * both bits set (ratio 3), both dimensions are forced.
     */
    private final boolean ratioFromHeight;
	/**
	 * Id of the ancestor whose size can cap the limits. NO_ID turns the lookup off.
	 */
	private final int parentId;
    /**
     * Both multipliers default to 1 and scale the ancestor's width and height before padding is
     * subtracted.
     */
    private final double widthMultiplier;
    private final double heightMultiplier;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, 
				defStyle, 0);
		// The default 0 sets neither bit, so onMeasure always falls through to the plain ImageView
		// measure.
		int ratio = a.getInt(R.styleable.AspectRatioImageView_ratio, 0);
		ratioFromWidth = (ratio & 1) == 1;
		ratioFromHeight = (ratio & 2) == 2;

		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthMultiplier = a.getFloat(R.styleable.AspectRatioImageView_widthMultiplier, 1f);
		heightMultiplier = a.getFloat(R.styleable.AspectRatioImageView_heightMultiplier, 1f);

		// All fields are final and read here, so the TypedArray can be released right after.
		a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// The spec size is used whatever the mode, so the limit is the offered size minus this
		// view's own padding.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
       
		// The ancestor cap is computed only when an id is set and at least one multiplier differs
		// from 1.
		if (parentId != View.NO_ID && (widthMultiplier != 1f || heightMultiplier != 1f)) {
			ViewParent parent = getParent();
			// Walk up the view hierarchy; the root's parent is not a View
			while (parent != null && parent instanceof View) {
				View parentView = (View) parent;
				// Only the nearest ancestor with a matching id is used. The loop stops there even
				// if that ancestor has no layout params.
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null) {
						// A positive fixed layout size wins over the measured size, since
						// MATCH_PARENT and WRAP_CONTENT are negative. Example: lp.width 400,
						// multiplier 0.5 and padding 20 give 180.
						double parentWidthSize =
							lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
						double suggestedMaxWidth = (parentWidthSize * widthMultiplier)
							- horizontalPadding;
						double suggestedMaxHeight = lp.height > 0
							? (lp.height * heightMultiplier) - verticalPadding
							: (parentView.getMeasuredHeight() * heightMultiplier) - verticalPadding;
						// A suggestion can only lower a limit, never raise it. Non-positive
						// suggestions are ignored.
						if (suggestedMaxWidth > 0 && maxWidth > suggestedMaxWidth) {
							maxWidth = suggestedMaxWidth;
						}
						if (suggestedMaxHeight > 0 && maxHeight > suggestedMaxHeight) {
							maxHeight = suggestedMaxHeight;
						}
					}
					break;
				}
				parent = parent.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (ratioFromWidth && ratioFromHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Taking the smaller scale makes the drawable fit both limits. Example: limits
					// 300x200 and an intrinsic size of 100x100 give a factor of 2, so the content
					// is 200x200 plus padding.
					double factor = Math.min(Math.abs(maxWidth / intrinsicWidth),
							Math.abs(maxHeight / intrinsicHeight));
					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// pixel.
					int w = horizontalPadding + (int) (intrinsicWidth * factor + 0.5);
					int h = verticalPadding + (int) (intrinsicHeight * factor + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (ratioFromWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				// Drawables with no intrinsic size report -1, and these keep the default measure.
				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// Only the height is forced. Example: maxWidth 300 with an intrinsic size of
					// 200x100 gives 150 plus vertical padding.
					int h = verticalPadding
							+ (int) (maxWidth * intrinsicHeight / intrinsicWidth + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (ratioFromHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// Mirror of the width case: the width is forced from maxHeight and the height
					// spec passes through unchanged.
					int w = horizontalPadding
							+ (int) (maxHeight * intrinsicWidth / intrinsicHeight + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// Without a drawable there is no ratio to keep.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
    }

}
