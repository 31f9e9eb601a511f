/*
 * Shows a dialog without a title bar, sized to its content, that sends a guest to EnterActivity or
 * closes. onCreateDialog removes the title before any content is set. onCreateView inflates
 * dialog_to_register and wires its two buttons. onResume then shrinks the window to its content.
 */
package ru.alrelia.fragment.dialogfragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import ru.alrelia.R;
import ru.alrelia.activity.EnterActivity;
import ru.alrelia.util.ModelDelegate;

/**
 * Tells a guest that the action needs an account. "Enter" leaves for EnterActivity the way
 * MessageDialog.registerClick does; Cancel only closes the dialog.
 */
public class ToRegisterDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_to_register, container, false);
        rootView.findViewById(R.id.dialog_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterClick();
            }
        });
        rootView.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    /**
     * Uses getActivity() three times, so it relies on the fragment still being attached. That
     * holds while its button can be clicked.
     */
    private void enterClick() {
        // overridePendingTransition must follow startActivity and precede finish for the fade to
        // apply to this switch.
        Intent intent = new Intent(getActivity(), EnterActivity.class);
        startActivity(intent);
        ModelDelegate.setAnimationShown(true);
        getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Finishing the host activity takes it off the back stack, so Back in EnterActivity does
        // not return to the screen that showed this dialog.
        getActivity().finish();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is set on the window, which is why
        // this runs here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        // Reapplied on every resume, when the dialog and its window exist. Both dimensions follow
        // the inflated layout rather than the dialog theme's default width.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }
}
