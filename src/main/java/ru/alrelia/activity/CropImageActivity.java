/*
 * Lets the user crop a photo to a square. The screen reads an image path from its launching
 * intent, then decodes and rescales the file and shows it in a CropImageView in 1:1 mode. On Done
 * it puts the cropped bitmap on the Application object and opens ResultActivity for a result. When
 * that returns RESULT_OK, this screen also finishes with RESULT_OK, so the chain closes together;
 * the toolbar's back arrow or a failed decode finishes it with no result set.
 */
package ru.alrelia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ru.alrelia.R;
import ru.alrelia.activity.baseactivitiy.BaseActivity;
import ru.alrelia.application.Application;
import ru.alrelia.custom.cropimageview.CropImageView;

public class CropImageActivity extends BaseActivity{

    @Bind(R.id.cropImageView) CropImageView mCropImageView;
    @Bind(R.id.crop_toolbar) Toolbar mToolbar;

    private static final String KEY_IMG_PATH = "img_path";
    private String mPhotoPath;
    private Bitmap mPhotoBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_layout);
        ButterKnife.bind(this);
        // The launching intent must carry the extra "image_to_crop_path"; initUI decodes
        // mPhotoPath, so this read has to come before it.
        mPhotoPath = getIntent().getExtras().getString("image_to_crop_path");
        initUI();
    }

    @OnClick(R.id.buttonDone)
    public void onCropClick() {
        Application application = (Application) getApplication();
        // The crop is handed to the next screen through the Application object, not as an intent
        // extra.
        application.setCropped(mCropImageView.getCroppedBitmap());
        Intent intent = new Intent(this, ResultActivity.class);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code leaves this screen open, so the user can crop again.
        if (resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }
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
        // decodeFile returns null for a missing or undecodable file, and in that case the screen
        // closes at once.
        mPhotoBitmap = BitmapFactory.decodeFile(mPhotoPath);
        if (mPhotoBitmap != null){

            mPhotoBitmap = getScaledBitmap(mPhotoBitmap);
            mCropImageView.setImageBitmap(mPhotoBitmap);
            mCropImageView.setCropMode(CropImageView.CropMode.RATIO_1_1);
        }else{
            finish();
        }

    }

    /**
     * Scales so the longer side becomes 1024 px, and small images are enlarged as well. For
     * example, 4000x3000 gives a factor of 0.256 and 1024x768, while 3000x4000 gives 768x1024. A
     * square takes the else branch and becomes 1024x1024. The int cast truncates the fractional
     * side.
     */
    private Bitmap getScaledBitmap(Bitmap bitmap) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        float scaleFactor;
        int destWith;
        int dstHeight;
        // Longer side is scaled to 1024 px, aspect ratio kept
        if (bmpWidth > bmpHeight){
            destWith = 1024;
            scaleFactor = (float)destWith/bmpWidth;
            dstHeight = (int) (bmpHeight*scaleFactor);
        }else{
            dstHeight = 1024;
            scaleFactor = (float)dstHeight/bmpHeight;
            destWith = (int) (bmpWidth*scaleFactor);
        }
        return Bitmap.createScaledBitmap(bitmap, destWith, dstHeight, false);
    }
}
