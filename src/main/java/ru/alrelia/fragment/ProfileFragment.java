/*
 * Shows and edits the signed-in user's profile: the fields are filled from ModelDelegate's user
 * data when the view is created, and the user can pick a new avatar, set a birth date, change the
 * password or log out. Changing the avatar runs as a chain of activity results: a popup offers
 * camera or gallery, the image path is kept in mPhotoPath, the crop screen is started with it, and
 * after cropping the avatar is loaded through Picasso into mTarget and a broadcast is sent. Server
 * calls run in AsyncTask subclasses that show a progress dialog, call ServInt on a worker thread
 * and report the outcome in a message dialog. Logout and password change also give up after 15
 * seconds.
 */
package ru.alrelia.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.alrelia.R;
import ru.alrelia.activity.CropImageActivity;
import ru.alrelia.activity.EnterActivity;
import ru.alrelia.custom.circleimageview.CircleImageView;
import ru.alrelia.data.DateOfBirth;
import ru.alrelia.data.Profile;
import ru.alrelia.data.User;
import ru.alrelia.fragment.dialogfragment.CancelOkMessageDialog;
import ru.alrelia.fragment.dialogfragment.MessageDialog;
import ru.alrelia.fragment.dialogfragment.ProgressDialog;
import ru.alrelia.util.AlbumDirFactory;
import ru.alrelia.util.ModelDelegate;
import ru.alrelia.util.PicassoCache;
import ru.alrelia.util.ServInt;
import ru.alrelia.util.SettingsHelper;

public class ProfileFragment extends Fragment implements DatePickerDialog.OnDateSetListener, CancelOkMessageDialog.DialogListener {
    /**
     * Broadcast action sent once a cropped avatar is accepted, for any receiver registered for it.
     */
    public static String CHANGE_PHOTO_ACTION = "change_photo_action";
    /**
     * Request code for the runtime storage permission request; it is matched only in
     * onRequestPermissionsResult.
     */
    private static final int REQEST_PERMISSIONS_CODE = 4;
    /**
     * Request codes passed to startActivityForResult; onActivityResult dispatches on them.
     */
    public static final int ACTION_TAKE_PHOTO = 1;
    public static final int ACTION_CHOOSE_FROM_GALLERY = 2;
    public static final int ACTION_CROP = 3;
    /**
     * Prefix and suffix handed to File.createTempFile, which puts random digits between them.
     */
    public static final String JPEG_FILE_PREFIX = "IMG_";
    public static final String JPEG_FILE_SUFFIX = ".jpg";
    @Bind(R.id.settings_profile_toolbar) Toolbar mToolbar;
    @Bind(R.id.email_text) TextView emailText;
    @Bind(R.id.image_profile) CircleImageView mImageProfileButton;
    @Bind(R.id.user_name_text) TextView mUserNameText;
    @Bind(R.id.user_surname_text) TextView mUserSurnameText;
    @Bind(R.id.day_text) TextView mDayText;
    @Bind(R.id.month_text) TextView mMonthText;
    @Bind(R.id.year_text) TextView mYearText;
    @Bind(R.id.oldPasswordEdit) EditText mOldPassEdit;
    @Bind(R.id.newPasswordEdit) EditText mNewPassEdit;
    @Bind(R.id.change_pass_container) View mChangePassContainer;
    /**
     * Path of the image handed to the crop screen. It is set before the camera starts or read from
     * the gallery row, and is null if the photo file could not be created or the row has no path.
     */
    private String mPhotoPath;
    /**
     * Birth date last picked in the dialog, with the month 1-based; EditProfileAsyncTask copies it
     * before sending.
     */
    private DateOfBirth mDateOfBirth;
    private FileObserver mObserver;
    /**
     * Kept so the popup can be dismissed once the crop result comes back.
     */
    private PopupWindow mPopupWindow;
    /**
     * Created in initUI and used by getAlbumDir to locate the photo directory.
     */
    private AlbumDirFactory mAlbumDirFactory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_profile_layout, container, false);
        // Binding must come before initUI, which writes into the bound views.
        ButterKnife.bind(this, rootView);
        // Without this call onCreateOptionsMenu is never called and the logout item does not
        // appear.
        setHasOptionsMenu(true);
        initUI();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Сетим колбэк "Обработка выбора от пользователя" для DatePickerDialog'a.
        DatePickerDialog dpd = (DatePickerDialog) getActivity().getFragmentManager().findFragmentByTag("Datepickerdialog");
        if (dpd != null) {
            // A picker restored after the fragment is recreated gets this new instance as its
            // listener.
            dpd.setOnDateSetListener(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the logout item is handled here; every item is also passed on to super.
        switch (item.getItemId()) {
            case R.id.action_profile_logout:
                if (!isOnline()) {
                    showMessage(getString(R.string.check_internet));
                } else {
                    // The confirmation dialog calls back clickOK when the user accepts.
                    CancelOkMessageDialog dialog = CancelOkMessageDialog.newInstance(this);
                    dialog.show(getActivity().getSupportFragmentManager(), "");
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Below API 23 storage permissions are granted at install time; from 23 on, both write and
     * read must be granted at runtime.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without storage permission every result is ignored, including camera, gallery and crop.
        if (isStoragePermissionGranted()) {
            Intent intent = new Intent(getActivity(), CropImageActivity.class);
            if (requestCode == ACTION_TAKE_PHOTO  && resultCode == Activity.RESULT_OK) {
                // The camera wrote its picture to the file whose path setUpPhotoFile stored in
                // mPhotoPath.
                BitmapFactory.decodeFile(mPhotoPath);
                // The crop screen reads the source path from the "image_to_crop_path" extra.
                intent.putExtra("image_to_crop_path", mPhotoPath);
                startActivityForResult(intent, ACTION_CROP);
            } else if (requestCode == ACTION_CHOOSE_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
                Uri selectedImage = data.getData();
                // The DATA column of the media store holds the file path behind the picked content
                // URI.
                String[] filePathColumn = {android.provider.MediaStore.Images.Media.DATA};
                // Get the cursor
                Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                // A provider may give no row or no file-path column: no path then, and nothing to crop.
                int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
                mPhotoPath = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (mPhotoPath != null) {
                    intent.putExtra("image_to_crop_path", mPhotoPath);
                    startActivityForResult(intent, ACTION_CROP);
                }
            } else if (requestCode == ACTION_CROP && resultCode == Activity.RESULT_OK) {
                // The popup stays open through camera or gallery and is closed only after a
                // successful crop.
                mPopupWindow.dismiss();
                // The avatar is loaded from the user data's current avatar_xl value.
                String url = "http://files.example/" + ModelDelegate.getUserData().head.user.avatar_xl;
                PicassoCache.getPicassoInstance(getActivity()).load(url).into(mTarget);
                getActivity().sendBroadcast(new Intent(CHANGE_PHOTO_ACTION));
                downloadProfilePicture();
            }
        }
    }

    @Override
    public void clickOK() {
        // The user confirmed logout in CancelOkMessageDialog.
        new LogoutAsyncTask().execute();
    }

    /**
     * Колбэк, исполняющийся при выборе даты пользователем в DatePickerDialog'е.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is 0-based while DateOfBirth keeps it 1-based: for March, monthOfYear
        // is 2, DateOfBirth gets 3, and getMonths()[2] gives the March name in the default locale.
        mDateOfBirth = new DateOfBirth(dayOfMonth, monthOfYear + 1, year);
        mDayText.setText(Integer.toString(dayOfMonth));
        mMonthText.setText(new DateFormatSymbols().getMonths()[monthOfYear]);
        mYearText.setText(Integer.toString(year));
        // The new date is sent to the server right away, without a separate save step.
        new EditProfileAsyncTask().execute();
    }

    @OnClick(R.id.calendar_container) public void calendarContainerClick () {
        Calendar now = Calendar.getInstance();
        // The picker always opens at today's date rather than at the stored birth date.
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR), // Initial year selection
                now.get(Calendar.MONTH), // Initial month selection
                now.get(Calendar.DAY_OF_MONTH) // Inital day selection
        );
        dpd.setTitle(getString(R.string.birthday));
        dpd.setAccentColor(Color.parseColor("#ffbf42"));
        // This tag is the one onResume looks up to reattach the listener.
        dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    @OnClick(R.id.change_pass) public void changePassClick () {
        // Both fields must be non-empty; no other check is made before sending.
        if (!TextUtils.isEmpty(mNewPassEdit.getText()) && !TextUtils.isEmpty(mOldPassEdit.getText())) {
            new ChangePassAsyncTask().execute();
        } else {
            showMessage(getString(R.string.fill_fields));
        }
    }

    @OnClick(R.id.change_pass_switcher) public void changePassSwitch() {
        // A hidden container fades in; a visible one fades out and becomes GONE only when the
        // animation ends.
        if (mChangePassContainer.getVisibility() == View.GONE) {
            mChangePassContainer.setVisibility(View.VISIBLE);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
            mChangePassContainer.startAnimation(fadeInAnimation);
        } else {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The view stays visible during the fade so the animation can be seen.
                    mChangePassContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mChangePassContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mChangePassContainer.startAnimation(fadeOutAnimation);
        }
    }

    @OnClick(R.id.image_profile) public void onImageProfileClick() {
        // on Android 6+ storage permissions are requested first, the popup is shown once they are granted
        if (Build.VERSION.SDK_INT >= 23) {
            String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            // The popup is shown from onRequestPermissionsResult, not here.
            requestPermissions(permissions, REQEST_PERMISSIONS_CODE);
        } else {
            int[] location = new int[2];
            // The avatar's screen position becomes the popup's top-left corner.
            mImageProfileButton.getLocationOnScreen(location);
            showPopup(new Point(location[0], location[1]));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQEST_PERMISSIONS_CODE: {
                // Only grantResults[0], the write permission in the order requested, decides; if
                // it is denied nothing is shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions.length > 0) {
                    int[] location = new int[2];
                    mImageProfileButton.getLocationOnScreen(location);
                    showPopup(new Point(location[0], location[1]));
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void downloadProfilePicture() {
        // With no avatar_xl the current image is kept.
        if (ModelDelegate.getUserData().head.user.avatar_xl != null) {
            String url = "http://files.example/" + ModelDelegate.getUserData().head.user.avatar_xl;
            PicassoCache.getPicassoInstance(getActivity()).load(url).into(mTarget);
        }
    }

    private void initUI() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity) getActivity()).setTitle(R.string.settings_title);
        // getSupportActionBar returns the toolbar that was set just above.
        final ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        ab.setHomeAsUpIndicator(R.mipmap.menu);
        ab.setDisplayHomeAsUpEnabled(true);

        mAlbumDirFactory = new AlbumDirFactory();

        String avatar = ModelDelegate.getUserData().head.user.avatar_xl;
        if (avatar != null) {
            String url = "http://files.example/" + ModelDelegate.getUserData().head.user.avatar_xl;
            PicassoCache.getPicassoInstance(getActivity()).load(url).into(mTarget);
        }

        emailText.setText(ModelDelegate.getUserData().head.user.email);
        if (ModelDelegate.getUserData().head.user.username != null) {
            // The username is split at single spaces: "Ann Lee Smith" gives name "Ann" and surname
            // "Lee" and drops the rest, and " Ann" gives an empty name and surname "Ann".
            String [] login = ModelDelegate.getUserData().head.user.username.split(" ");
            if (login.length == 1) {
                mUserNameText.setText(login[0]);
                mUserSurnameText.setText("");
            } else if (login.length >= 2) {
                mUserNameText.setText(login[0]);
                mUserSurnameText.setText(login[1]);
            }
        } else {
            mUserNameText.setText("");
            mUserSurnameText.setText("");
        }

        Profile profile = ModelDelegate.getUserData().profile;
        // With no profile or no birth date, the three date fields keep the text from the layout.
        if (profile != null && profile.date_of_birth != null) {
            mDayText.setText(Integer.toString(profile.date_of_birth.day));
            mYearText.setText(Integer.toString(profile.date_of_birth.year));
            // The stored month is 1-based, so it is lowered by one to index getMonths: 12 becomes
            // index 11.
            mMonthText.setText(new DateFormatSymbols().getMonths()[profile.date_of_birth.month - 1]);
        }
    }

    private class LogoutAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private CountDownTimer serverResponseTimer;
        private ProgressDialog progressDialog;
        /**
         * A reference to itself so the timer callback can check the task's status and cancel it.
         */
        private LogoutAsyncTask logoutAsyncTask;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            logoutAsyncTask = this;
            progressDialog = new ProgressDialog();
            progressDialog.show(getActivity().getSupportFragmentManager(), "");
            // One 15-second interval equal to the whole duration, so onTick does no work and
            // onFinish serves as the timeout.
            serverResponseTimer = new CountDownTimer(15000, 15000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if (logoutAsyncTask != null && logoutAsyncTask.getStatus() == AsyncTask.Status.RUNNING && isAdded()) {
                        // cancel(false) does not interrupt ServInt.logOut, but AsyncTask then
                        // skips onPostExecute, so a late answer is dropped.
                        logoutAsyncTask.cancel(false);
                        progressDialog.dismissAllowingStateLoss();
                        showMessage(getString(R.string.timeout_elapsed));
                    }
                }
            }.start();
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            boolean success = false;
            try {
                // Any exception counts as a failed logout.
                success = ServInt.logOut();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            // Stops the timer so no timeout message follows an answer that has already arrived.
            serverResponseTimer.cancel();
            // A fragment made anew (the device turned) has neither this dialog nor this request.
            // One only stopped (the user away) takes the result, and shows it when the user is back.
            if (!isAdded()) {
                return;
            }
            progressDialog.dismissAllowingStateLoss();
            if (response) {
                // Purchase flags and cached lists are reset, then a broadcast announces the
                // changed bought status.
                ModelDelegate.setSubsGooglePlayBought(false);
                ModelDelegate.setSubscriptionBought(false);
                ModelDelegate.setTopPerformers(new ArrayList<>());
                ModelDelegate.setFavouriteStreams(new ArrayList<>());
                getActivity().sendBroadcast(new Intent("ru.alrelia.cnange_bought_status_receiver"));

                // The auth token is emptied before SettingsHelper.saveSessionToken is called.
                ModelDelegate.setAuthToken("");
                SettingsHelper.saveSessionToken(getActivity());
                ModelDelegate.setAnimationShown(true);
                // EnterActivity is started and the current activity finished, so Back does not
                // return to the profile.
                startActivity(new Intent(getActivity(), EnterActivity.class));
                getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                getActivity().finish();
            } else {
                showMessage(getString(R.string.log_out_again));
            }
        }
    }

    private class EditProfileAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mDialog;
        private String userName;
        private int gender;
        private boolean denyExplicit;
        private DateOfBirth dateOfBirth;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mDialog = new ProgressDialog();
            mDialog.show(getActivity().getSupportFragmentManager(), "");
            // Fields are copied on the main thread, so the worker sends a fixed snapshot even if
            // mDateOfBirth changes meanwhile.
            dateOfBirth = mDateOfBirth;
            // Every edit sends denyExplicit as true.
            denyExplicit = true;
            // If head is null, userName stays null and gender stays 0 when sent.
            if (ModelDelegate.getUserData().head != null) {
                User user = ModelDelegate.getUserData().head.user;
                userName = user.username;
                gender = user.gender;
            }
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            boolean result = false;

            try {
                // Name, gender and the flag are sent along with the new birth date.
                result = ServInt.editProfile(userName, gender, denyExplicit, dateOfBirth);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A fragment made anew (the device turned) has neither this dialog nor this request.
            // One only stopped (the user away) takes the result, and shows it when the user is back.
            if (!isAdded()) {
                return;
            }
            mDialog.dismissAllowingStateLoss();
            if (result) {
                showMessage(getString(R.string.date_of_birth_change_success));
                // The local model takes the new date only after the server accepts it.
                ModelDelegate.getUserData().profile.date_of_birth = dateOfBirth;
            } else {
                showMessage(getString(R.string.date_of_birth_failure));
            }
        }
    }

    private class ChangePassAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private int mUserId;
        private String mNewPass;
        private String mPass;

        private ChangePassAsyncTask mChangePassAsyncTask;
        private ProgressDialog mProgressDialog;
        private CountDownTimer mServerResponseTimer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mChangePassAsyncTask = this;
            mProgressDialog = new ProgressDialog();
            mProgressDialog.show(getActivity().getSupportFragmentManager(), "");
            mServerResponseTimer = new CountDownTimer(15000, 15000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // The task is cancelled only if it is still running and the fragment is
                    // attached.
                    if (mChangePassAsyncTask != null && mChangePassAsyncTask.getStatus() == AsyncTask.Status.RUNNING && isAdded()) {
                        mChangePassAsyncTask.cancel(false);
                        mProgressDialog.dismissAllowingStateLoss();
                        showMessage(getString(R.string.timeout_elapsed));
                    }
                }
            }.start();

            // Views are read on the main thread in onPreExecute, since doInBackground runs on a
            // worker thread.
            mUserId = ModelDelegate.getUserData().head.user.id;
            mPass = mOldPassEdit.getText().toString();
            mNewPass = mNewPassEdit.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            boolean success = false;
            try {
                // The new password is passed before the old one.
                success = ServInt.changePass(mUserId, mNewPass, mPass);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            mServerResponseTimer.cancel();
            // A fragment made anew (the device turned) has neither this dialog nor this request.
            // One only stopped (the user away) takes the result, and shows it when the user is back.
            if (!isAdded()) {
                return;
            }
            mProgressDialog.dismissAllowingStateLoss();
            if (response) {
                showMessage(getString(R.string.pass_changed));
                // The fields are cleared only on success, so after a failure the user can retry
                // without retyping.
                mNewPassEdit.setText("");
                mOldPassEdit.setText("");
            } else {
                showMessage(getString(R.string.change_pass_again));
            }
        }
    }

    /**
     * Kept in a field because Picasso holds targets only weakly, and a target not stored elsewhere
     * could be collected before the image arrives.
     */
    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // ava_user_3 is the second layer, so it is drawn on top of the loaded bitmap.
            Drawable topLevel = getResources().getDrawable(R.mipmap.ava_user_3);
            Drawable[] layers = new Drawable[2];
            layers[0] = new BitmapDrawable(getResources(), bitmap);
            layers[1] = topLevel;

            final LayerDrawable layerDrawable = new LayerDrawable(layers);
            mImageProfileButton.setImageDrawable(layerDrawable);

        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    private void showPopup(Point point) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.photo_popup, null);

        mPopupWindow = new PopupWindow(getActivity());
        mPopupWindow.setContentView(popupView);
        mPopupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        // PopupWindow needs a non-null background to close when the user touches outside it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // With NO_GRAVITY the x and y are offsets from the screen's top-left corner.
        mPopupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, point.x, point.y);

        popupView.findViewById(R.id.take_photo_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent(ACTION_TAKE_PHOTO);
            }
        });
        popupView.findViewById(R.id.download_from_gallery_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back to onActivityResult under
                // ACTION_CHOOSE_FROM_GALLERY.
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, ACTION_CHOOSE_FROM_GALLERY);
            }
        });
    }

    private void dispatchTakePictureIntent(final int actionCode) {
        final Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        File f;
        try {
            f = setUpPhotoFile();
            // With EXTRA_OUTPUT the camera writes the full image to this file, which is why
            // onActivityResult reads mPhotoPath and not the returned intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        } catch (Exception e) {
            // callling setUpPhotoFile() can cause exception beacause of no access to storage
            e.printStackTrace();
            // The camera still starts, but without an output file and with no path to crop.
            mPhotoPath = null;
        }

        final ProgressDialog dialog = new ProgressDialog();
        showDialog(dialog);
        // The progress dialog is shown for one second before the camera starts.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long mills) {
            }
            @Override
            public void onFinish() {
                dialog.dismissAllowingStateLoss();
                // The caller passes ACTION_TAKE_PHOTO, so the result comes back on that code.
                startActivityForResult(takePictureIntent, actionCode);
            }
        }.start();
    }

    private File setUpPhotoFile() throws IOException {
        final File f = createImageFile();
        // The path is stored before the camera starts, since onActivityResult gets it only from
        // this field.
        mPhotoPath = f.getAbsolutePath();
        return f;
    }

    private File createImageFile() throws IOException {
        // The time stamp has one-second resolution; the random part added by createTempFile keeps
        // two photos taken in the same second apart.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        File albumF = getAlbumDir();
        // If albumF is null, createTempFile falls back to the default temporary-file directory.
        File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
        return imageF;
    }

    private String getAlbumName() {
        return getString(R.string.album_name);
    }

    /**
     * Returns null if external storage is not mounted or the album directory neither exists nor
     * can be created.
     */
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = mAlbumDirFactory.getAlbumStorageDir(getAlbumName());

            if (storageDir != null) {
                // mkdir also returns false when the directory already exists, and the exists check
                // tells that case from a failure. It creates only the last level, so the parent
                // must already exist.
                if (! storageDir.mkdir()) {
                    if (! storageDir.exists()){
                        return null;
                    }
                }
            }
        }
        return storageDir;
    }

    private void showDialog(DialogFragment dialog) {
        // Nothing is added while the activity is finishing.
        if (dialog != null && !getActivity().isFinishing()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dialog, null);
            // State loss is allowed so the dialog can be added even after the activity has saved
            // its state.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * The text goes through the arguments Bundle under "message", so it survives dialog
     * recreation. State loss is allowed: an answer may come while the screen is stopped, and the
     * message shows when the user is back.
     */
    private void showMessage(String message) {
        MessageDialog messageDialog = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        messageDialog.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().add(messageDialog, "").commitAllowingStateLoss();
    }

    /**
     * Check if there is any connectivity
     */
    public final boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
