/*
 * Lets the user pick one of two stream filters, or neither, through two switches that the code
 * keeps from being on together. The choice is encoded in StreamFilter.setting as 0 for none, 1 for
 * the first and 2 for the second. Edits go to a copy of ModelDelegate's filter. When the dialog
 * closes and the setting differs from the stored one, a fresh copy replaces the stored filter and
 * a broadcast announces the change.
 */
package ru.alrelia.fragment.dialogfragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ru.alrelia.R;
import ru.alrelia.data.StreamFilter;
import ru.alrelia.util.ModelDelegate;
import ru.alrelia.util.Utilities;

public class GenresFilterDialog extends DialogFragment {

    private int oldSetting;
    @Bind(R.id.switch1) SwitchCompat mSwitch1;
    @Bind(R.id.switch2) SwitchCompat mSwitch2;
    @Bind(R.id.label1) TextView mLabel1;
    @Bind(R.id.label2) TextView mLabel2;
    /**
     * These flags are set on any touch and cleared by the next checked change, and they mark a
     * change as coming from the user. onTouch returns false so that the switch still handles the
     * touch itself.
     */
    private boolean mFirstSwitchTouched = false;
    private boolean mSecondSwitchTouched = false;
    /**
     * Working copy of the shared filter; it stays null until onCreateView runs, which is why
     * onDismiss checks it.
     */
    private StreamFilter mStreamFilter;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.TOP);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.y = 200;
        dialog.getWindow().setAttributes(wmlp);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.genres_filter_dialog, container, false);
        ButterKnife.bind(this, view);
        // Copying keeps edits away from the stored filter until onDismiss decides to save them.
        mStreamFilter = new StreamFilter(ModelDelegate.getStreamFilter());

        // With no first label there is nothing to show, so the dialog schedules its own dismissal;
        // the listeners below are still attached.
        if (TextUtils.isEmpty(mStreamFilter.label1)) {
            dismissDialog();
        } else {
            mLabel1.setText(mStreamFilter.label1);
            mLabel2.setText(mStreamFilter.label2);
            int setting = mStreamFilter.setting;

            // These setChecked calls run before the listeners are attached, so they change no
            // setting. A value other than 0, 1 or 2 closes the dialog.
            switch (setting) {
                case 0: mSwitch1.setChecked(false); mSwitch2.setChecked(false); break;
                case 1: mSwitch1.setChecked(true); mSwitch2.setChecked(false); break;
                case 2: mSwitch1.setChecked(false); mSwitch2.setChecked(true); break;
                default: dismissDialog(); break;
            }
        }

        mSwitch1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mFirstSwitchTouched = true;
                return false;
            }
        });

        mSwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With setting 2, a tap on the first switch checks it, stores 1 and unchecks the
                // second. The second switch's listener then sees its flag false and leaves the
                // setting at 1.
                if (mFirstSwitchTouched) {
                    mFirstSwitchTouched = false;
                    if (isChecked) {
                        mStreamFilter.setting = 1;
                        mSwitch2.setChecked(false);
                    } else {
                        if (mSwitch2.isChecked()) {
                            mStreamFilter.setting = 2;
                        } else {
                            mStreamFilter.setting = 0;
                        }
                    }
                }
            }
        });

        mSwitch2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSecondSwitchTouched = true;
                return false;
            }
        });

        mSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirrors the first switch's listener, with the roles of 1 and 2 swapped.
                if (mSecondSwitchTouched) {
                    mSecondSwitchTouched = false;
                    if (isChecked) {
                        mStreamFilter.setting = 2;
                        mSwitch1.setChecked(false);
                    } else {
                        if (mSwitch1.isChecked()) {
                            mStreamFilter.setting = 1;
                        } else {
                            mStreamFilter.setting = 0;
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        getDialog().getWindow().setLayout((int) Utilities.pxFromDp(getActivity(), 300), WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Compares against the setting still stored in ModelDelegate. Only a change stores a new
        // copy, so later edits to the working copy cannot leak in, and only a change sends the
        // broadcast.
        if (mStreamFilter != null) {
            oldSetting = ModelDelegate.getStreamFilter().setting;
            if (oldSetting != mStreamFilter.setting) {
                StreamFilter newStreamFilter = new StreamFilter(mStreamFilter);
                ModelDelegate.setStreamFilter(newStreamFilter);
                Intent intent = new Intent("ru.alrelia.generate_filter_receiver");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                getActivity().sendBroadcast(intent);
            }
        }
        super.onDismiss(dialog);
    }

    /**
     * Tapping a label row toggles its switch and forces the other off. No touch flag is set, so
     * the switch listeners ignore these setChecked calls and the setting is stored here instead.
     * For example, first off and second on gives setting 1.
     */
    @OnClick(R.id.label_1_container)
    public void label1Click() {
        boolean switch1IsChecked = mSwitch1.isChecked();
        setLabel1Container(switch1IsChecked);
    }

    private void setLabel1Container(boolean switch1IsChecked) {
        if (switch1IsChecked) {
            mSwitch1.setChecked(false);
            mStreamFilter.setting = 0;
        } else {
            mSwitch1.setChecked(true);
            mStreamFilter.setting = 1;
        }
        mSwitch2.setChecked(false);
    }

    @OnClick(R.id.label_2_container)
    public void label2Click() {
        boolean switch2IsChecked = mSwitch2.isChecked();
        setLabel2Container(switch2IsChecked);
    }

    /**
     * Works like setLabel1Container for the second switch: on becomes 0, off becomes 2, and the
     * first switch is always turned off.
     */
    private void setLabel2Container(boolean switch2IsChecked) {
        if (switch2IsChecked) {
            mSwitch2.setChecked(false);
            mStreamFilter.setting = 0;
        } else {
            mSwitch2.setChecked(true);
            mStreamFilter.setting = 2;
        }
        mSwitch1.setChecked(false);
    }

    /**
     * Defers the close by 500 ms through a timer whose tick interval equals its length, so only
     * onFinish acts. dismissAllowingStateLoss lets the close go through even if the state has been
     * saved in the meantime.
     */
    private void dismissDialog() {
        CountDownTimer countDownTimer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millis) {}
            @Override
            public void onFinish() {
                GenresFilterDialog.this.dismissAllowingStateLoss();
            }
        };
        countDownTimer.start();
    }
}
