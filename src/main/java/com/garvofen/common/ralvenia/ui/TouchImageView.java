package com.garvofen.common.ralvenia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.garvofen.common.ralvenia.ui.scaleimage.ScaleGestureDetector;
import com.garvofen.common.ralvenia.ui.scaleimage.ScaleDetectorFactory;

/**
 * ImageView which supports panning, pinching zoom.
 * 
 * To obtain maximum area size of current zoom, use {@link #getVisibleArea()}.
 * To obtain current image zoom ratio, use {@link #getZoom()}.
 * To obtain the minimum acceptable image ratio, use {@link #getMinZoom()}.
 * To set maximum allowed image zoom , use {@link #setMaxZoom(float)}.
 * To set image zoom ratio, use {@link #setZoom(float)}.
 * 
 */
public class TouchImageView extends ImageView
{

	/**
	 * Application context
	 */
	Context context;

	/**
	 * Performs pinch to zoom gesture.
	 */
	ScaleGestureDetector scaleDetector;

	/**
	 * Holds current transformations
	 */
	float matrixValues[];

	/**
	 * Current on screen matrix value
	 */
	Matrix matrix = new Matrix( );

	/**
	 * the detected touch mode
	 */
	int touchMode = 0;

	/**
	 * the last point occurred during an ACTION_MOVE event.
	 */
	PointF lastPoint = new PointF( );
	/**
	 * the last point occurred during an ACTION_DOWN event.
	 */
	PointF startPoint = new PointF( );

	/**
	 * Image scale ratio to fit the view size on current axis
	 */
	float minZoom = 1.0f;
	/**
	 * Maximum scale ratio allowed
	 */
	float maxZoom = 5.0f;
	/**
	 * Current scale ratio
	 */
	float zoom = 1.0f;
	/**
	 * Scale ratio value during scale operation
	 */
	float startZoom = -1.0f;

	/**
	 * Pixel sizes; zero until onSizeChanged or setImageBitmap sets them.
	 */
	float viewWidth;
	float viewHeight;
	float imageWidth;
	float imageHeight;

	public TouchImageView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		this.initView( context );
	}

	public TouchImageView( Context context )
	{
		super( context );
		this.initView( context );
	}

	/**
	 * @function calculates region that is visible in verticalBounds, for given values
	 */
	private Rect computeVisibleArea( Rect verticalBounds, Rect intrinsicBounds,
			float values[] )
	{
		Rect result;

		float verticalWidth = verticalBounds.width( );
		float verticalHeight = verticalBounds.height( );

		float intrinsicWidth = intrinsicBounds.width( );
		float intrinsicHeight = intrinsicBounds.height( );

		if ( 0 == intrinsicWidth || 0 == intrinsicHeight )
		{
			result = null;
		}
		else
		{
			// Positive translations come from centering an image smaller than the view, and are
			// treated as 0.
			float margin_x = values[Matrix.MTRANS_X];
			float margin_y = values[Matrix.MTRANS_Y];
			float scale = values[Matrix.MSCALE_X];
			margin_x = margin_x > 0 ? 0 : margin_x;
			margin_y = margin_y > 0 ? 0 : margin_y;

			// View extents are mapped back to image pixels by dividing by the scale. At scale 2,
			// translation -100 and view width 400, the area is x 50 to 250, clipped to the image
			// size.
			int x = (int)Math.abs( verticalWidth / scale );
			int y = (int)Math.abs( verticalHeight / scale );
			int offset_x = (int)Math.abs( -margin_x / scale );
			int offset_y = (int)Math.abs( -margin_y / scale );

			int right = offset_x + x;
			int bottom = offset_y + y;

			right = right > intrinsicWidth ? (int)intrinsicWidth : right;
			bottom = bottom > intrinsicHeight ? (int)intrinsicHeight : bottom;
			offset_x = offset_x >= 0 ? offset_x : 0;
			offset_y = offset_y >= 0 ? offset_y : 0;

			result = new Rect( offset_x, offset_y, right, bottom );
		}
		return result;
	}

	/**
	 * Calculates minimum scale ratio to fit image on the view boundaries
	 */
	private void computeMinZoom( )
	{
		// With no image, minZoom is 0; setZoom then leaves the matrix alone.
		if ( 0.0 == this.imageWidth || 0.0 == this.imageHeight )
		{
			this.minZoom = 0;
		}
		else
		{
			// lowest ratio to fit the view is the minimum value
			this.minZoom = (float)Math.min( (float)this.viewWidth / this.imageWidth,
					(float)this.viewHeight / this.imageHeight );
		}
	}

	/**
	 * Sets current image matrix
	 * 
	 * @param scale
	 *            new scale
	 * @param tx
	 *            new x translation
	 * @param ty
	 *            new y translation
	 */
	private void applyMatrix( float scale, float tx, float ty )
	{
		matrix.reset( );
		// Scale about the origin then translate, so tx and ty are screen offsets of the image's
		// top-left corner.
		matrix.setScale( scale, scale );
		matrix.postTranslate( tx, ty );
		this.setImageMatrix( matrix );
		invalidate( );
	}

	/**
	 * Initializes the view
	 */
	private void initView( Context context )
	{
		this.setClickable( true );
		this.context = context;

		scaleDetector = ScaleDetectorFactory.create( context, new ScaleListener( this ) );

		matrixValues = new float[9];
		this.applyMatrix( 1f, 0, 0 );

		this.setScaleType( ScaleType.MATRIX );

		this.setOnTouchListener( new ZoomTouchListener( this ) );
	}

	public float getMinZoom( )
	{
		return minZoom;
	}

	/**
	 * Maximum rectangle shown on current zoom level
	 * 
	 * @return the visible image region, or null if there is no image
	 */
	public Rect getVisibleArea( )
	{
		// A separate array leaves matrixValues untouched.
		float values[] = new float[9];
		matrix.getValues( values );
		return this.computeVisibleArea( new Rect( 0, 0, (int)viewWidth, (int)viewHeight ),
				new Rect( 0, 0, (int)imageWidth, (int)imageHeight ),
				values );
	}

	/**
	 * Current scale ratio
	 * 
	 * @return the current zoom
	 */
	public float getZoom( )
	{
		return this.zoom;
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		super.onSizeChanged( w, h, oldw, oldh );
		this.viewWidth = w;
		this.viewHeight = h;
		this.computeMinZoom( );

		// A size change refits the image at minimum zoom.
		this.setZoom( this.minZoom );
	}

	@Override
	public void setImageBitmap( Bitmap bm )
	{
		super.setImageBitmap( bm );

		for ( int i = 0; i != matrixValues.length; ++i )
		{
			matrixValues[i] = 0;
		}

		if ( bm != null )
		{
			this.imageWidth = bm.getWidth( );
			this.imageHeight = bm.getHeight( );
		}
		else
		{
			this.imageWidth = 0;
			this.imageHeight = 0;
		}

		this.computeMinZoom( );
		// A new image always starts fitted.
		this.setZoom( this.minZoom );
	}

	public void setMaxZoom( float value )
	{
		this.maxZoom = value;
	}

	/**
	 * Sets zoom ratio and adjust current image to keep current view region as
	 * possible to center.
	 * 
	 * @param scale
	 *            new scale ratio
	 */
	public void setZoom( float scale )
	{
		//keep the maximum zoom at least the minimum zoom
		if ( this.minZoom > this.maxZoom )
		{
			// Keeps the clamp range non-empty.
			this.maxZoom = this.minZoom;
		}

		//do not let scale to cross boundaries
		if ( scale < this.minZoom )
		{
			scale = this.minZoom;
		}
		else if ( scale > this.maxZoom )
		{
			scale = this.maxZoom;
		}

		// No image or zero scale leaves the matrix unchanged.
		if ( 0 != scale && 0 != this.imageWidth && 0 != this.imageHeight )
		{
			matrix.getValues( matrixValues );

			//displayed image size by current zoom
			float scaled_width = this.imageWidth * scale;
			float scaled_height = this.imageHeight * scale;

			float current_margin_x = matrixValues[Matrix.MTRANS_X];
			float current_margin_y = matrixValues[Matrix.MTRANS_Y];
			float current_scale = matrixValues[Matrix.MSCALE_X];

			//current view position
			float current_x = (-current_margin_x + viewWidth / 2)
					/ current_scale;
			float current_y = (-current_margin_y + viewHeight / 2)
					/ current_scale;

			float tx;
			float ty;

			//calculating where to center the image on the view
			if ( scaled_width < viewWidth )
			{
				//if scaled image size is still slighter than the view
				//we should center horizontally (keep original position)
				tx = (scaled_width - viewWidth) / 2;
			}
			else
			{
				//if scaled image size should definitely be wider than the view
				//we should try to pick the same spot as we were before
				tx = (current_x * scale) - (viewWidth / 2);

				//if after moving, the view region exceeds the available area try
				//to shift horizontally
				if ( (viewWidth + tx) > scaled_width )
				{
					tx = scaled_width - viewWidth;
				}

				//the offset cannot be negative
				if ( tx < 0 )
					tx = 0;
			}

			//do the same vertically
			if ( scaled_height < viewHeight )
			{
				ty = (scaled_height - viewHeight) / 2;
			}
			else
			{
				ty = (current_y * scale) - (viewHeight / 2);
				if ( (viewHeight + ty) > scaled_height )
				{
					ty = scaled_height - viewHeight;
				}
				if ( ty < 0 )
					ty = 0;
			}

			//new zoom value
			this.zoom = scale;

			//update matrix
			this.applyMatrix( this.zoom, -tx, -ty );
		}
	}


	/** A pinch changes the zoom by its scale, from the zoom it started at. */
	static final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
	{
		private final TouchImageView view;

		ScaleListener( TouchImageView view )
		{
			this.view = view;
		}

		@Override
		public boolean onScaleBegin( ScaleGestureDetector detector )
		{
			view.startZoom = view.zoom;
			view.touchMode = 2;
			return true;
		}

		@Override
		public boolean onScale( ScaleGestureDetector detector )
		{
			view.setZoom( view.zoom * detector.getScaleFactor( ) );
			return true;
		}

		@Override
		public void onScaleEnd( ScaleGestureDetector detector )
		{
			view.startZoom = -1.0f;
			view.touchMode = 0;
		}
	}

	/** Pinches go to the scale detector; one finger moves the image within its bounds. */
	static final class ZoomTouchListener implements View.OnTouchListener
	{
		private final TouchImageView view;

		ZoomTouchListener( TouchImageView view )
		{
			this.view = view;
		}

		@Override
		public boolean onTouch( View v, MotionEvent event )
		{
			view.scaleDetector.onTouchEvent( event );
			switch ( event.getActionMasked( ) )
			{
				case MotionEvent.ACTION_DOWN:
					view.startPoint.set( event.getX( ), event.getY( ) );
					view.lastPoint.set( event.getX( ), event.getY( ) );
					view.touchMode = 1;
					break;
				case MotionEvent.ACTION_MOVE:
					if ( 1 == view.touchMode )
					{
						view.matrix.getValues( view.matrixValues );
						float tx = pan( view.matrixValues[Matrix.MTRANS_X] + event.getX( ) - view.lastPoint.x,
								view.viewWidth, view.imageWidth * view.zoom );
						float ty = pan( view.matrixValues[Matrix.MTRANS_Y] + event.getY( ) - view.lastPoint.y,
								view.viewHeight, view.imageHeight * view.zoom );
						view.applyMatrix( view.zoom, tx, ty );
						view.lastPoint.set( event.getX( ), event.getY( ) );
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					view.touchMode = 0;
					break;
				default:
					break;
			}
			return true;
		}

		/** The image's offset kept so that it covers the view, or centred when it is smaller. */
		private static float pan( float offset, float viewSize, float imageSize )
		{
			if ( imageSize <= viewSize )
			{
				return (viewSize - imageSize) / 2;
			}
			return Math.max( viewSize - imageSize, Math.min( 0, offset ) );
		}
	}
}
