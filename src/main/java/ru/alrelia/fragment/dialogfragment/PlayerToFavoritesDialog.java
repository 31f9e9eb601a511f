/*
 * Builds a splash that shows a stream's poster in a circle and then dismisses itself. newInstance
 * keeps the URL in a field. onCreateView loads the poster through the shared Picasso instance and
 * starts the close timer. onCreateDialog makes the window untitled, transparent, animated and
 * centred, and onResume shrinks it to its content.
 */
package ru.alrelia.fragment.dialogfragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import ru.alrelia.R;
import ru.alrelia.custom.circleimageview.CircleImageView;
import ru.alrelia.util.PicassoCache;

/**
 * "Added to favourites" splash with the stream's poster. It closes itself after two seconds.
 */
public class PlayerToFavoritesDialog extends DialogFragment {

    private String mPosterUrl;

    /**
     * The URL lives in a field, like PlayerStationDialog's values, so a dialog recreated by the
     * system gets null, which Picasso shows as the placeholder.
     */
    public static PlayerToFavoritesDialog newInstance(String posterUrl) {
        PlayerToFavoritesDialog dialog = new PlayerToFavoritesDialog();
        dialog.mPosterUrl = posterUrl;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle takes effect only if called before the dialog is built in onCreateDialog, so it
        // has to run here in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.PlayerDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_to_favorites, container, false);
        CircleImageView poster = (CircleImageView) rootView.findViewById(R.id.favorites_poster);
        PicassoCache.getPicassoInstance(getActivity())
                .load(mPosterUrl)
                .placeholder(R.mipmap.ava_0)
                .into(poster);

        // The interval equals the whole length, so only onFinish matters and onTick is left empty.
        new CountDownTimer(2000L, 2000L) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // The timer can fire after the activity has saved its state; plain dismiss would
                // throw IllegalStateException there, while this variant just drops the state
                // change.
                PlayerToFavoritesDialog.this.dismissAllowingStateLoss();
            }
        }.start();

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The animation style is written into the window attributes before the dialog is shown, so
        // it applies to both showing and hiding.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogStyle;
        dialog.getWindow().setGravity(Gravity.CENTER);

        return dialog;
    }

    @Override
    public void onResume() {
        // The window exists by onResume; wrap-content keeps it only as large as the poster layout.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }
}
