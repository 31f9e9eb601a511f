package ru.alrelia.effect.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

/**
 * This class is responsible for generating a blurred
 * {@link android.graphics.drawable.Drawable} from a {@link Bitmap} object. The blurring
 * process is applied in {@link android.os.AsyncTask}.
 */
public class BlurBehind {

    /**
     * States of the blurring process.
     */
    private enum State {
        READY,
        EXECUTING
    }

    /**
     * Default alpha value of the drawable.
     */
    public static final int CONSTANT_DEFAULT_ALPHA = 110;

    /**
     * Default value for the blur radius.
     */
    private final static int CONSTANT_DEFAULT_BLUR_RADIUS = 12;

    // Singleton instance
    private static BlurBehind mInstance;
    // Current state of the blur process
    private State mState = State.READY;
    // The alpha value of the drawable to return
    private int mAlpha = CONSTANT_DEFAULT_ALPHA;
    // The blur of the drawable to return
    private int mRadius = CONSTANT_DEFAULT_BLUR_RADIUS;
    // The cache blur behind and execute async task responsible
    // for performing the async blurring
    private static CacheBlurBehindAndExecuteTask cacheBlurBehindAndExecuteTask;

    /**
     * Get a singleton instance of the BlurBehind class.
     *
     * @return BlurBehind object
     */
    public static BlurBehind getInstance() {
        // Creates the shared instance on first use. Later calls return the same object, so alpha
        // and radius set through it carry over to every later execution.
        if (mInstance == null)
            mInstance = new BlurBehind();
        return mInstance;
    }

    /**
     * Execute the blurring process.
     *
     * @param context               Application context
     * @param image                 Image to be blurred
     * @param onBlurCompleteListener Callback for when blurring process finishes
     */
    public void execute(Context context, Bitmap image, OnBlurCompleteListener onBlurCompleteListener) {
        //Only start processing if we are in ready state
        if (mState.equals(State.READY)) {
            // Set before the task starts. A second call made while a blur is running is then
            // ignored, and its listener is never called.
            mState = State.EXECUTING;
            // Start async tasks
            cacheBlurBehindAndExecuteTask = new CacheBlurBehindAndExecuteTask(context, image
                    , onBlurCompleteListener);
            cacheBlurBehindAndExecuteTask.execute();
        }
    }

    /**
     * Set the alpha value of the {@link android.graphics.drawable.Drawable} to return.
     *
     * @param alpha Alpha value
     * @return BlurBehind object
     */
    public BlurBehind withAlpha(int alpha) {
        // Read when the drawable is built in onPostExecute, so a change made while a task runs
        // still applies to that result.
        mAlpha = alpha;
        return this;
    }

    /**
     * Set the blur value of the {@link android.graphics.drawable.Drawable} to return.
     *
     * @param radius Blurriness of the {@link android.graphics.drawable.Drawable}
     * @return BlurBehind object
     */
    public BlurBehind withRadius(int radius) {
        // Read in doInBackground, on the worker thread, at the moment the blur begins.
        mRadius = radius;
        return this;
    }

    /**
     * This class is responsible for blurring the {@link android.graphics.Bitmap} object
     * passed in the constructor. The workload is done in a separate thread. Finally, we
     * create a {@link BitmapDrawable} and return it to the caller.
     */
    private class CacheBlurBehindAndExecuteTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private Bitmap blurredBitmap;
        private OnBlurCompleteListener onBlurCompleteListener;
        private Bitmap image;


        /**
         * Create a new instance of the background task.
         *
         * @param context           Application context
         * @param image             Image to be blurred
         * @param onBlurCompleteListener Callback when blurring process finishes
         */
        public CacheBlurBehindAndExecuteTask(Context context, Bitmap image, OnBlurCompleteListener onBlurCompleteListener) {

            this.context = context;
            this.onBlurCompleteListener = onBlurCompleteListener;
            this.image = image;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the UI thread. The result reaches onPostExecute through the blurredBitmap
            // field.
            blurredBitmap = Blur.apply(context, image, mRadius);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            //Create a blurred background and set alpha
            BitmapDrawable bd = new BitmapDrawable(context.getResources(), blurredBitmap);
            // Drawable alpha runs from 0 to 255, so the default of 110 leaves the blurred image
            // partly transparent.
            bd.setAlpha(mAlpha);

            //Clean up
            blurredBitmap = null;

            onBlurCompleteListener.onBlurComplete(bd);

            // Reset only after the listener returns. A call to execute from inside onBlurComplete
            // still sees EXECUTING and is ignored.
            mState = State.READY;
        }
    }
}
