/*
 * Drives the app's profile section against the Backend reached through host.backend. The first
 * test registers a user and checks the shown details. It then sets a birthday through the date
 * picker's listener, changes the password, restarts to see the birthday reloaded from the server,
 * and logs out and back in. The second test feeds the avatar picker a camera photo and then a
 * gallery image, and cropUploadAndCheck follows each through the crop, result and upload screens,
 * comparing square sides at every stage. MediaStoreProvider answers for the device's media store,
 * and showProfile must run before avatarPopup, which taps the profile's image.
 */
package ru.alrelia.profile;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.alrelia.R;
import ru.alrelia.activity.CropImageActivity;
import ru.alrelia.activity.EnterActivity;
import ru.alrelia.activity.MainActivity;
import ru.alrelia.activity.ResultActivity;
import ru.alrelia.custom.circleimageview.CircleImageView;
import ru.alrelia.fragment.ProfileFragment;
import ru.alrelia.fragment.dialogfragment.CancelOkMessageDialog;
import ru.alrelia.host.AppTest;
import ru.alrelia.util.ModelDelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 21 and 22: the profile section, and a new avatar from the camera or the gallery. Legacy
 * graphics: under native graphics the app's BitmapFactory.decodeFile needs java.io opened to
 * Robolectric (--add-opens), which the build does not pass.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ProfileTest extends AppTest {
    /**
     * The same address is given to register and to host.backend.getAvatar, so the avatar read back
     * is this user's upload.
     */
    private static final String EMAIL = "ann@mail.test";

    @Test
    public void profileShowsTheUserSavesBirthdayChangesPasswordAndLogsOut() {
        register("Ann", "Lee", EMAIL);
        showProfile();
        assertEquals(EMAIL, text(R.id.email_text));
        assertEquals("Ann", text(R.id.user_name_text));
        assertEquals("Lee", text(R.id.user_surname_text));

        // The user picks 31 December 1990 in the date picker.
        click(R.id.calendar_container);
        // The dialog is looked up by the tag it was shown under. Its listener is then called
        // directly, as the picker's OK button would call it, instead of tapping the calendar.
        DatePickerDialog picker = (DatePickerDialog) host.top().getFragmentManager().findFragmentByTag("Datepickerdialog");
        picker.getOnDateSetListener().onDateSet(picker, 1990, Calendar.DECEMBER, 31);
        picker.dismiss();
        assertEquals(string(R.string.date_of_birth_change_success), message());

        click(R.id.change_pass_switcher);
        // Backend.changePassword compares the hash of the old password and answers error 501 on a
        // mismatch, which the app shows as change_pass_again.
        type(R.id.oldPasswordEdit, "wrong1");
        type(R.id.newPasswordEdit, "newpass1");
        click(R.id.change_pass);
        assertEquals(string(R.string.change_pass_again), message());
        // "secret1" is the registration password: the login at the end is refused with it and
        // accepted with "newpass1".
        type(R.id.oldPasswordEdit, "secret1");
        click(R.id.change_pass);
        assertEquals(string(R.string.pass_changed), message());

        // The birthday came back from the server.
        host.restart();
        until(MainActivity.class);
        showProfile();
        assertEquals("31", text(R.id.day_text));
        // The month is compared with the default locale's full name for Calendar.DECEMBER (index
        // 11), not with a number.
        assertEquals(new DateFormatSymbols().getMonths()[Calendar.DECEMBER], text(R.id.month_text));
        assertEquals("1990", text(R.id.year_text));

        // Logout asks first: Cancel keeps the session, OK ends it.
        shadowOf(host.top()).clickMenuItem(R.id.action_profile_logout);
        host.idle();
        // Each button is clicked on the dialog's own view, found through the fragment that shown()
        // returns.
        shown(CancelOkMessageDialog.class).getView().findViewById(R.id.dialog_cancel).performClick();
        host.idle();
        // A non-empty token means Cancel kept the session.
        assertNotEquals("", ModelDelegate.getAuthToken());
        shadowOf(host.top()).clickMenuItem(R.id.action_profile_logout);
        host.idle();
        shown(CancelOkMessageDialog.class).getView().findViewById(R.id.dialog_ok).performClick();
        until(EnterActivity.class);
        assertEquals("", ModelDelegate.getAuthToken());

        type(R.id.edit_email, EMAIL);
        type(R.id.password_edit, "secret1");
        click(R.id.enter);
        // Backend.login hashes the given password and answers error 501 when it does not match,
        // which the app shows as pass_error.
        assertEquals(string(R.string.pass_error), message());
        type(R.id.password_edit, "newpass1");
        click(R.id.enter);
        until(MainActivity.class);
    }

    @Test
    public void avatarFromCameraOrGalleryIsCroppedSquareShownRoundUploadedAndShown() throws IOException {
        register("Ann", "Lee", EMAIL);
        showProfile();

        // The provider is registered under the media store's authority, so the app's queries and
        // calls on media store addresses reach this object.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        // The camera writes its photo to the file behind the address the app gave it.
        avatarPopup().findViewById(R.id.take_photo_container).performClick();
        // host.outside collects the intents the app sends out of itself. The poll waits for the
        // camera request, which comes only after the permission step in avatarPopup.
        host.until(() -> !host.outside.isEmpty());
        Intent camera = host.outside.remove(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output address is a row that MediaStoreProvider.call made from the path the app
        // handed over, so path() gives back the file the app expects to be filled. A 400 by 300
        // JPEG is written there before the result is sent.
        save(photo(400, 300), media.path((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        host.answer(host.top(), camera, Activity.RESULT_OK, null);
        cropUploadAndCheck(768);

        // The gallery answers with an image the media store holds.
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "beach.jpg");
        save(photo(300, 600), picked.getPath());
        // add returns a media-store address whose id is the list size after adding. A path picked
        // from DCIM thus becomes a row that query resolves back to this file.
        Uri row = media.add(picked.getPath());
        avatarPopup().findViewById(R.id.download_from_gallery_container).performClick();
        host.idle();
        // The camera intent was taken off at 171, so the gallery request is now at the head of the
        // list.
        Intent gallery = host.outside.remove(0);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        host.answer(host.top(), gallery, Activity.RESULT_OK, new Intent().setData(row));
        cropUploadAndCheck(512);

        // A picture with no file on the device has no path to crop: the profile stays.
        avatarPopup().findViewById(R.id.download_from_gallery_container).performClick();
        host.idle();
        // media.add(null) makes a row without a path. query then offers only a display name, so
        // the app finds no file to crop and MainActivity stays on top.
        host.answer(host.top(), host.outside.remove(0), Activity.RESULT_OK, new Intent().setData(media.add(null)));
        assertTrue(host.top() instanceof MainActivity);
    }

    /** Crop, result and upload screens, then the profile: the avatar is a square of this side. */
    private void cropUploadAndCheck(int side) {
        // The first Done ends cropping. The result screen then shows the cropped square in a
        // CircleImageView, whose bitmap must have the expected side.
        until(CropImageActivity.class);
        click(R.id.buttonDone);
        ResultActivity result = until(ResultActivity.class);
        CircleImageView round = (CircleImageView) result.findViewById(R.id.result_image);
        Bitmap cropped = ((BitmapDrawable) round.getDrawable()).getBitmap();
        assertEquals(side, cropped.getWidth());
        assertEquals(side, cropped.getHeight());

        // The second Done uploads the image. Backend.uploadAvatar stores the multipart Filedata
        // bytes, which getAvatar returns and are decoded here.
        click(R.id.buttonDone);
        until(MainActivity.class);
        byte[] uploaded = host.backend.getAvatar(EMAIL);
        Bitmap avatar = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(side, avatar.getWidth());
        assertEquals(side, avatar.getHeight());
        // This is polled because the profile image is expected to be replaced only some time after
        // MainActivity is back. The first layer must hold exactly the uploaded pixels, which
        // sameAs compares.
        host.until(() -> {
            Drawable drawable = ((ImageView) host.top().findViewById(R.id.image_profile)).getDrawable();
            return drawable instanceof LayerDrawable
                    && ((BitmapDrawable) ((LayerDrawable) drawable).getDrawable(0)).getBitmap().sameAs(avatar);
        });
    }

    /** Taps the avatar and grants the storage permissions it asks for: the camera or gallery popup opens. */
    private View avatarPopup() {
        click(R.id.image_profile);
        // The system's permission screen: the user allows.
        host.outside.removeIf(intent -> intent.getAction().equals("android.content.pm.action.REQUEST_PERMISSIONS"));
        ShadowActivity.PermissionsRequest request = shadowOf(host.top()).getLastRequestedPermission();
        // The permissions are granted on the application before the activity's callback runs, so
        // any check the callback makes already sees them.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Two grant results are passed, one for each permission granted above; the array's length
        // is meant to match requestedPermissions.
        host.top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        host.idle();
        // The popup is read from the last popup window shown, so the activity must have opened it
        // during the idle above.
        return shadowOf(host.app).getLatestPopupWindow().getContentView();
    }

    private static Bitmap photo(int width, int height) {
        // A plain blue picture is enough, because only its width and height are checked.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        // The parent folder is made first because FileOutputStream fails when the directory does
        // not exist, as DCIM may not under test storage.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Opens the profile from the drawer once the header shows the loaded user. */
    private void showProfile() {
        // Waiting for "Ann Lee", the name and surname joined, makes sure the user is loaded before
        // the drawer item is used. The item is performed on the menu without opening the drawer.
        untilUserShown("Ann Lee");
        ((NavigationView) host.top().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.profile_item, 0);
        host.until(() -> ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ProfileFragment);
    }

    /** The device's media store, another app: files become rows, which hold their paths. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Index i holds the path of row i + 1. A null entry is a row with no file.
         */
        private final List<String> mPaths = new ArrayList<>();

        Uri add(String path) {
            mPaths.add(path);
            // The id is the list size after adding, so rows are numbered from 1 in the order they
            // were added.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mPaths.size());
        }

        String path(Uri uri) {
            // An id that was never handed out makes get throw rather than return null.
            return mPaths.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /** The scan Android asks for when an app hands a file address to another app. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // The argument is taken as the file path. The new row's address goes back under
            // EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, add(arg));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A picture kept only in the cloud has a name and no file path.
            String path = path(uri);
            // The cursor has a single column and a single row: the path as DATA, or only a display
            // name when the row has no file.
            MatrixCursor cursor = new MatrixCursor(new String[]{path == null ? MediaStore.Images.Media.DISPLAY_NAME : MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path == null ? "cloud.jpg" : path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every row is reported as a JPEG, whatever its file holds.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts, deletes and updates change nothing, because the test only reads rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
