package com.garvofen.ralvenia.scanner.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garvofen.ralvenia.R;

/**
 * This view is an Overlay over the Camera. It draws a translucent mask around the square scan
 * frame, the frame corners and a blinking scanner line.
 */
public final class CameraOverlay extends View {

    private static final String TAG = "MT_CAMERA_OVERLAY";

    /**
     * This value represents the delay to the scanner effect being used
     */
    private static final long ANIMATION_DELAY = 100L;

    /**
     * Scanner effect values
     */
    private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
    /**
     * The context which refers to the activity
     */
    private Context context;

    /**
     * The activity
     */
    private Activity activity;

    /**
     * Defines the rect used to draw in the canvas
     */
    private Rect canvasRect;

    /**
     * Paint used for all drawing
     */
    private Paint paint;

    /**
     * The mask color used on the background
     */
    private int maskColor;

    /**
     * The frame corner color
     */
    private int frameCornerColor;

    /**
     * The scanner model color
     */
    private int laserColor;

    /**
     * The scanner animation alpha value
     */
    private int scannerAlpha;

    /**
     * The square dimension that delimits the scan frame on the camera preview.
     */
    private Rect frameRect;

    /**
     * Display metrics
     */
    private DisplayMetrics displayMetrics;

    private int w,h;

    public CameraOverlay(Context context) {
        super(context);
        init(context);
    }

    public CameraOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        Resources resources = getResources();

        this.context = context;
        // This object is used to draw the surface where the scanner model is drawn
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskColor = resources.getColor(R.color.cameraOverlay_mask); // mask color
        frameCornerColor = resources.getColor(R.color.cameraOverlay_frame_corners); // frame corner color
        laserColor = resources.getColor(R.color.cameraOverlay_laser); // scanner model color
        scannerAlpha = 0;
        // Defining the Rect
        frameRect = new Rect();
        canvasRect = new Rect();
        // The context must be an Activity, otherwise this cast throws. onDraw looks up views in
        // its window.
        activity = (Activity) context;
    }
    /**
     * Method to get the frame rect squere
     */
    public Rect getFrameRect() {
        return frameRect;
    }
    /**
     * Method to get the Canvas rect Thats on Camera Preview
     */
    public Rect getCanvasRect() {
        return canvasRect;
    }

    /**
     * Called when the size of the view changes
     * @param w width
     * @param h height
     * @param oldw old width - unused
     * @param oldh old height - unused
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.w = w;
        this.h = h;

        int pixelPadding = dpToPx(20);
        // Example: w=1080 at density 3 gives pixelPadding 60, sidesPadding (1080-120)*10/100 = 96,
        // and frameWidth 1080-120-192 = 768.
        int sidesPadding = ((w - (2 * pixelPadding)) * 10) / 100;

        int frameWidth = w - (2 * pixelPadding) - (2 * sidesPadding);

        // The frame is centred vertically and its height equals frameWidth, so it is square.
        // Example: h=1920 gives top 576 and bottom 1344.
        frameRect.top = (h - frameWidth ) / 2;
        frameRect.left = pixelPadding + sidesPadding;
        frameRect.right = w - pixelPadding - sidesPadding;
        // Bottom mirrors top's offset. When h-frameWidth is odd, the height is frameWidth+1.
        frameRect.bottom =  h - (h - frameWidth ) / 2;

        // Defining the rect
        canvasRect.top = 0;
        canvasRect.left = 0;
        canvasRect.right = w;
        canvasRect.bottom = h;
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        //hide the codes image if it overlaps the frame
        ImageView codes = (ImageView) activity.getWindow().getDecorView().findViewById(R.id.codesImage);
        // Assumes codesImage sits in a FrameLayout. The image is hidden whenever its bottom edge
        // reaches below the frame top.
        int totalCodesHeight = ((FrameLayout.LayoutParams) codes.getLayoutParams()).topMargin + codes.getMeasuredHeight();
        if(totalCodesHeight > frameRect.top) {
            codes.setVisibility(View.GONE);
        } else {
            codes.setVisibility(View.VISIBLE);
        }


        //cima
        paint.setColor(maskColor);
        // setAlpha after setColor replaces the mask colour's own alpha with 150.
        paint.setAlpha(150);
        // Four strips cover everything outside frameRect. The +1 offsets start the right and
        // bottom strips one pixel past the frame edge.
        canvas.drawRect(0, 0, w, frameRect.top, paint);
        //esquerda
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom+1, paint);
        //direita
        canvas.drawRect(frameRect.right+1, frameRect.top, w, frameRect.bottom+1, paint);
        //baixo
        canvas.drawRect(0, frameRect.bottom+1, w, h, paint);

        // the square frame
        paint.setColor(frameCornerColor);
        // Restores full opacity after the translucent mask.
        paint.setAlpha(255);
        // To change the drawn line dimensions
        paint.setStrokeWidth(5);
        // The size of the lines that represent the square corners
        int frameCornersLength = (frameRect.width() * 15) / 100;

        //canto top left
        canvas.drawLine(frameRect.left, frameRect.top - 2 , frameRect.left, frameRect.top + frameCornersLength, paint);
        canvas.drawLine(frameRect.left, frameRect.top, frameRect.left + frameCornersLength, frameRect.top, paint);

        //canto top right
        canvas.drawLine(frameRect.right, frameRect.top - 2, frameRect.right, frameRect.top + frameCornersLength, paint);
        canvas.drawLine(frameRect.right, frameRect.top, frameRect.right - frameCornersLength, frameRect.top, paint);

        //canto bottom left
        canvas.drawLine(frameRect.left, frameRect.bottom + 2, frameRect.left, frameRect.bottom - frameCornersLength, paint);
        canvas.drawLine(frameRect.left, frameRect.bottom, frameRect.left + frameCornersLength, frameRect.bottom, paint);

        //canto bottom right
        canvas.drawLine(frameRect.right, frameRect.bottom + 2, frameRect.right, frameRect.bottom -frameCornersLength, paint);
        canvas.drawLine(frameRect.right, frameRect.bottom, frameRect.right - frameCornersLength, frameRect.bottom, paint);

        // scanner effect
        paint.setColor(laserColor);
        paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
        // The index cycles through the 8 alpha steps, one per draw. At 100 ms per redraw, a full
        // pulse takes about 0.8 s.
        scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
        int middle = (frameRect.height()/2) + frameRect.top;
        canvas.drawRect(frameRect.left + 2, middle - 1, frameRect.right - 1, middle + 2, paint);


        // Only the laser strip is invalidated for the next tick. Changes outside it, such as
        // corner colour, appear on a redraw that covers them.
        postInvalidateDelayed(ANIMATION_DELAY, frameRect.left + 2, middle - 1, frameRect.right - 1, middle + 2);
    }

    /**
     * Converts the number of dp to px
     * @param dp of a given screen density
     */
    private int dpToPx(int dp) {
        displayMetrics = this.context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel. Example: 20 dp at density
        // 2.625 gives 52.5+0.5, which becomes 53 px.
        int px = (int) (dp * displayMetrics.density + 0.5);
        return px;
    }

    /**
     * Changes the frame corner colors to green
     */
    public void changeBorderToGreen() {
        // Nothing is invalidated here. The new colour appears the next time the corners are drawn.
        this.frameCornerColor = getResources().getColor(R.color.cameraOverlay_frame_corners_green);
    }

    /**
     * Changes the frame corner colors to white
     */
    public void changeBorderToWhite() {
        this.frameCornerColor = getResources().getColor(R.color.cameraOverlay_frame_corners);
    }
}
