package ru.alrelia.fragment.dialogfragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import ru.alrelia.R;

/**
 * Asks the user to confirm the logout. OK calls the listener's clickOK and closes the dialog;
 * Cancel only closes it.
 */
public class CancelOkMessageDialog extends DialogFragment {

    public interface DialogListener {
        void clickOK();
    }

    private DialogListener mListener;

    /**
     * The listener lives in a field, like PlayerStationDialog's values, so a dialog recreated by
     * the system has none and OK then only closes it.
     */
    public static CancelOkMessageDialog newInstance(DialogListener listener) {
        CancelOkMessageDialog dialog = new CancelOkMessageDialog();
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_cancel_ok, container, false);
        rootView.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.clickOK();
                }
                dismiss();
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

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }
}
