/*
 * Shows a message in a title-less dialog, with an optional register button. The text and the
 * button's visibility come from the MESSAGE and SHOW_LINK arguments read in onCreateView, so
 * callers must set an argument bundle before the dialog is shown. The ok button dismisses the
 * dialog. The register button opens EnterActivity, marks the animation as shown through
 * ModelDelegate, and finishes the host activity with a fade.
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
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ru.alrelia.R;
import ru.alrelia.activity.EnterActivity;
import ru.alrelia.util.ModelDelegate;

public class MessageDialog extends DialogFragment {
    /**
     * Argument keys: MESSAGE holds the displayed text, and SHOW_LINK says whether the register
     * button appears.
     */
    public static final String MESSAGE = "message";
    public static final String SHOW_LINK = "show_link";

    @Bind(R.id.message)
    TextView mTextMessage;

    @Bind(R.id.register_button)
    View showButton;

    private String mMessage = "";
    private boolean mShowLink = false;

    public MessageDialog() {
        mMessage = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.message_dialog, container, false);
        ButterKnife.bind(this, rootView);
        Bundle bundle = getArguments();
        // The bundle must be present; a missing SHOW_LINK key reads as false, which hides the
        // button.
        mMessage = bundle.getString(MESSAGE);
        mShowLink = bundle.getBoolean(SHOW_LINK);
        mTextMessage.setText(mMessage);
        if(mShowLink){
            showButton.setVisibility(View.VISIBLE);
        }else {
            // GONE rather than INVISIBLE frees the button's space, so the wrap-content window
            // shrinks around the remaining views.
            showButton.setVisibility(View.GONE);
        }



        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature has to be requested before content is set, so it is done on the
        // freshly created dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onResume() {
        // Runs on every resume so the window wraps its content instead of keeping the default
        // dialog width.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    @OnClick(R.id.ok_button)
    public void okClick() {
        dismiss();
    }

    @OnClick(R.id.header_message)
    public void headerClick() {
    }

    @OnClick(R.id.register_button)
    public void registerClick() {
        Intent intent = new Intent(getActivity(), EnterActivity.class);
        startActivity(intent);
        ModelDelegate.setAnimationShown(true);
        getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // The host activity is finished after EnterActivity starts, and overridePendingTransition
        // applies the fade to that switch.
        getActivity().finish();
    }
}
