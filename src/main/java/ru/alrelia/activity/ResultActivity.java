/*
 * Shows a cropped bitmap taken from the application object and uploads it when the user confirms.
 * The upload task writes the bitmap as a JPEG into the cache directory, passes that file to
 * ServInt.uploadFile and then deletes it. Meanwhile a 15-second timer on the main thread can
 * cancel the wait. Success sets RESULT_OK and closes the screen, while failure shows a message and
 * leaves the screen open for another try. The toolbar's back arrow closes the screen with a fade.
 */
package ru.alrelia.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import ru.alrelia.R;
import ru.alrelia.activity.baseactivitiy.BaseActivity;
import ru.alrelia.application.Application;
import ru.alrelia.custom.circleimageview.CircleImageView;
import ru.alrelia.fragment.dialogfragment.ProgressDialog;
import ru.alrelia.util.ServInt;

public class ResultActivity extends BaseActivity {
    @Bind(R.id.result_toolbar) Toolbar mToolbar;
    @Bind(R.id.result_image) CircleImageView mResultImage;

    /**
     * Read once in onCreate and later used by the upload task, which reads it on the background
     * thread.
     */
    private Bitmap mCropped;

    @Override
    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        setContentView(R.layout.result_layout);
        ButterKnife.bind(this);

        Application application = (Application) getApplication();
        mCropped = application.getCropped();
        mResultImage.setImageBitmap(mCropped);

        initUI();
    }

    private void initUI() {
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.crop_title);
        mToolbar.setNavigationIcon(R.mipmap.arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });
    }

    @OnClick(R.id.buttonDone)
    public void onApplyClick() {
        new SendPhotoToServerAsync().execute();
    }

    private class SendPhotoToServerAsync extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        /**
         * Self-reference for the timer callback, where this and cancel() would mean the timer.
         */
        private SendPhotoToServerAsync sendPhotoToServerAsync;
        private CountDownTimer serverResponseTimer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sendPhotoToServerAsync = this;
            progressDialog = new ProgressDialog();
            progressDialog.show(getSupportFragmentManager(), "");

            serverResponseTimer = new CountDownTimer(15000, 15000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // cancel(false) does not stop the upload, but AsyncTask then skips
                    // onPostExecute, so a late success is never reported to the caller.
                    if (sendPhotoToServerAsync != null && sendPhotoToServerAsync.getStatus() == Status.RUNNING && !isDestroyed()) {
                        sendPhotoToServerAsync.cancel(false);
                        progressDialog.dismissAllowingStateLoss();
                        showMessage(getString(R.string.timeout_elapsed));
                    }
                }
            }.start();
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            File file;
            FileOutputStream fos;
            // Stays false if any step below throws, and onPostExecute then reports a load error.
            boolean success = false;

            try {
                file = new File(getApplicationContext().getCacheDir(), "tmp.jpg");
                file.setWritable(true, false);

                // Starts from an empty file at the fixed name tmp.jpg, replacing any file left by
                // an earlier upload.
                if (!file.exists()) {
                    file.createNewFile();
                } else {
                    file.delete();
                    file.createNewFile();
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // 100 is the highest JPEG quality setting. The bytes are buffered in memory before
                // being written to the file.
                mCropped.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapdata = bos.toByteArray();

                fos = new FileOutputStream(file);
                fos.write(bitmapdata);
                fos.flush();
                fos.close();

                success = ServInt.uploadFile(file);

                // The temporary file is removed only after uploadFile returns without throwing.
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            super.onPostExecute(response);

            // Stops the timeout first, so it cannot cancel the task or show a message after the
            // result arrives.
            serverResponseTimer.cancel();
            // A screen made anew (the device turned) has neither this dialog nor this request. One
            // only stopped (the user away) takes the result, and shows it when the user is back.
            if (isDestroyed()) {
                return;
            }
            progressDialog.dismissAllowingStateLoss();

            // RESULT_OK tells the screen that started this one that the upload went through.
            if (response) {
                setResult(RESULT_OK);
                finish();
            } else {
                showMessage(getString(R.string.load_image_error));
            }
        }
    }

}
