/*
 * Shows the text at a primary size, or at a secondary size when the primary size wraps onto
 * several lines; setTextAndCheckIfFit arms one check that the next onMeasure performs.
 */
package com.garvofen.common.ralvenia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class TwoTextSizesButton extends Button
{

	private boolean needsFit = true;

	public TwoTextSizesButton( Context context )
	{
		super( context );
	}

	public TwoTextSizesButton( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public TwoTextSizesButton( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}

	private int primaryUnit = 0;
	private float primarySize = 20;

	private int secondaryUnit = 0;
	private float secondarySize = 20;

	/**
	 * Stores the sizes only; they apply at the next fitting pass, which this method does not
	 * start.
	 */
	public void setTextSizes( int firstUnits, float firstSize, int secondUnits,
			float secondSize )
	{
		if ( firstUnits != primaryUnit || firstSize != primarySize
				|| secondUnits != secondaryUnit
				|| secondSize != secondarySize )
		{

			primaryUnit = firstUnits;
			primarySize = firstSize;

			secondaryUnit = secondUnits;
			secondarySize = secondSize;
		}
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );

		if ( needsFit && this.getLineCount( ) != 0 )
		{
			// Re-measuring at the primary size makes the line count reflect that size.
			this.setTextSize( primaryUnit, primarySize );
			super.onMeasure( widthMeasureSpec, heightMeasureSpec );
			final int line_count = this.getLineCount( );
			if ( line_count > 1 )
			{
				this.setTextSize( secondaryUnit, secondarySize );
			}
			else
			{
				this.setTextSize( primaryUnit, primarySize );
			}
			needsFit = false;
			// The size may have changed after measuring; needsFit is already false, so the new
			// pass does not refit.
			this.requestLayout( );
		}
	}

	public void setTextAndCheckIfFit( CharSequence text )
	{
		needsFit = true;
		this.setTextSize( primaryUnit, primarySize );
		this.setText( text );

	}
}
