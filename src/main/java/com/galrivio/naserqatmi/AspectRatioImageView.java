package com.galrivio.naserqatmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Subclass of {@link ImageView} that sizes itself to keep the aspect ratio of
 * its drawable.
 */
public class AspectRatioImageView extends ImageView
{
	private final double heightRatio;
	private final boolean heightFromWidth;

	private final double widthRatio;
	private final boolean widthFromHeight;

	/**
	 * View.NO_ID means no reference view. Otherwise the nearest ancestor with this id limits the space
	 * available to the image.
	 */
	private final int referenceViewId;

	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(
		final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		final TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
			R.styleable.AspectRatioImageView
			, defStyle,
			0);

		// Bit 1 of the ratio dimension flags: height is taken from width
		heightFromWidth = (styledAttributes
			.getInt(R.styleable.AspectRatioImageView_aspectDimension, 0)
			& 1) == 1;

		// Bit 2 of the ratio dimension flags: width is taken from height
		widthFromHeight = (styledAttributes
			.getInt(R.styleable.AspectRatioImageView_aspectDimension, 0)
				& 2) == 2;

		referenceViewId = styledAttributes.getResourceId(
			R.styleable.AspectRatioImageView_referenceView,
			View.NO_ID);

		widthRatio = styledAttributes.getFloat(
			R.styleable.AspectRatioImageView_widthRatio,
			1);

		heightRatio = styledAttributes.getFloat(
			R.styleable.AspectRatioImageView_heightRatio,
			1);

		styledAttributes.recycle();
	}

	@Override
	protected void onMeasure(
		final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int paddingH = getPaddingLeft() + getPaddingRight();
		final int paddingV = getPaddingTop() + getPaddingBottom();

		// This is the space left for content once padding is taken off. It goes negative when the
		// padding is larger than the spec size.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

		if (referenceViewId != View.NO_ID)
		{// There is a reference view specified

			if(widthRatio != 1 || heightRatio != 1)
			{// Don't bother selecting reference view if both ratios are 1
				View ancestorView = (View)getParent();

				while(ancestorView != null)
				{// Keep going until we run out of ancestors
					if(ancestorView.getId() == referenceViewId)
					{// This is the reference view, do our measurement based off
						// it
						final ViewGroup.LayoutParams layoutParams =
							ancestorView.getLayoutParams();

						if (layoutParams != null)
						{
							// A positive layout width is an explicit pixel size. MATCH_PARENT and
							// WRAP_CONTENT are negative, so those fall back to the measured width.
							double referenceWidth =
								layoutParams.width > 0 ? layoutParams.width :
									ancestorView.getMeasuredWidth();

							// For example, a 400 px reference with widthRatio 0.5 and 20 px
							// horizontal padding gives 180.
							final double newMaxWidth = (referenceWidth * widthRatio) - paddingH;

							final double newMaxHeight;

							if(layoutParams.height > 0)
							{
								double referenceHeight = layoutParams.height;

								newMaxHeight = (referenceHeight * heightRatio) - paddingV;
							}
							else
							{
								double referenceHeight =
									ancestorView.getMeasuredHeight();

								newMaxHeight =
									(referenceHeight * heightRatio) - paddingV;
							}

							// A cap only applies when it is positive and tighter than the spec. A
							// reference that is not yet measured gives 0 or less and is ignored.
							if(newMaxWidth > 0)
							{
								if(maxWidth > newMaxWidth)
								{
									maxWidth = newMaxWidth;
								}
							}

							if(newMaxHeight > 0)
							{
								if(maxHeight > newMaxHeight)
								{
									maxHeight = newMaxHeight;
								}
							}
						}

						// Only the nearest matching ancestor counts. Matching ancestors further up
						// are never checked.
						break;
					}

					// Not the target, so get its ancestor and keep going
					ancestorView = (View)ancestorView.getParent();
				}
			}
		}

		final Drawable drawable = getDrawable();

		if (drawable != null)
		{// Have a drawable

			if (heightFromWidth && widthFromHeight)
			{// Can scale both ways, so choose one that keeps image inside
				// bounds
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{// Drawable has positive intrinsic dimensions; can be used to
					// calculate ratios
					final double widthScaleFactor =
						Math.abs(maxWidth / intrinsicWidth);

					final double heightScaleFactor =
						Math.abs(maxHeight / intrinsicHeight);

					// The smaller factor keeps both sides within bounds. For example, max 300x200
					// with intrinsic 600x300 gives factors 0.5 and 0.667, so the image is 300x150
					// plus padding.
					final double scaleFactor =
						Math.min(widthScaleFactor, heightScaleFactor);

					// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
					// values.
					final int desiredWidth =
						((int)(intrinsicWidth * scaleFactor + 0.5)) + paddingH;

					final int desiredHeight =
						((int)(intrinsicHeight * scaleFactor + 0.5)) + paddingV;

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(desiredWidth,
							MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(desiredHeight,
							MeasureSpec.EXACTLY));
				}
				else
				{// Drawable is missing at least one intrinsic dimension and
					// can't be used to calculate ratios
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (heightFromWidth)
			{// Draw height based on width
				final double intrinsicWidth = drawable.getIntrinsicWidth();

				if (intrinsicWidth > 0)
				{
					final double intrinsicHeight = drawable.getIntrinsicHeight();

					// For example, maxWidth 300 with an intrinsic size of 600x400 gives a height
					// of 200 plus paddingV. The width spec is passed on unchanged.
					final int desiredHeight =
						((int)(maxWidth * intrinsicHeight /
							intrinsicWidth + 0.5)) + paddingV;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec
						(desiredHeight, MeasureSpec.EXACTLY));
				}
				else
				{// Drawable is missing at least one intrinsic dimension and
					// can't be used to calculate ratios
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (widthFromHeight)
			{// Draw width based on height
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				if (intrinsicHeight > 0)
				{
					final double intrinsicWidth = drawable.getIntrinsicWidth();

					// For example, maxHeight 200 with an intrinsic size of 600x400 gives a width
					// of 300 plus paddingH. The height spec is passed on unchanged.
					final int desiredWidth =
						((int)(maxHeight * intrinsicWidth /
							intrinsicHeight + 0.5)) + paddingH;

					super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth,
						MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{// Drawable is missing at least one intrinsic dimension and
					// can't be used to calculate ratios
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{// Can't scale in either direction
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{// No valid drawable
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
