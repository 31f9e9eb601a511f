/*
 * Connects a ProfileFragment to its inflated layout: bind looks up each view by resource id in the
 * source, casts it into the matching field of the target, and attaches click listeners that call
 * the fragment's handler methods, while unbind sets the view fields back to null. Each lookup uses
 * findRequiredView, so a layout lacking any of these ids fails during bind with the quoted
 * description naming the field or method. bind must run before the fragment reads any of these
 * fields, and after unbind they are null again.
 */
package ru.alrelia.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class ProfileFragment$$ViewBinder<T extends ProfileFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.settings_profile_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.settings_profile_toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.email_text, "field 'emailText'");
    target.emailText = finder.castView(view, R.id.email_text, "field 'emailText'");
    // One lookup serves two purposes here: the avatar view is both stored in a field and used as a
    // click target.
    view = finder.findRequiredView(source, R.id.image_profile, "field 'mImageProfileButton' and method 'onImageProfileClick'");
    target.mImageProfileButton = finder.castView(view, R.id.image_profile, "field 'mImageProfileButton'");
    // The debouncing listener drops a click that comes in before the previous one has been
    // handled, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onImageProfileClick();
      }
    });
    view = finder.findRequiredView(source, R.id.user_name_text, "field 'mUserNameText'");
    target.mUserNameText = finder.castView(view, R.id.user_name_text, "field 'mUserNameText'");
    view = finder.findRequiredView(source, R.id.user_surname_text, "field 'mUserSurnameText'");
    target.mUserSurnameText = finder.castView(view, R.id.user_surname_text, "field 'mUserSurnameText'");
    view = finder.findRequiredView(source, R.id.day_text, "field 'mDayText'");
    target.mDayText = finder.castView(view, R.id.day_text, "field 'mDayText'");
    view = finder.findRequiredView(source, R.id.month_text, "field 'mMonthText'");
    target.mMonthText = finder.castView(view, R.id.month_text, "field 'mMonthText'");
    view = finder.findRequiredView(source, R.id.year_text, "field 'mYearText'");
    target.mYearText = finder.castView(view, R.id.year_text, "field 'mYearText'");
    view = finder.findRequiredView(source, R.id.oldPasswordEdit, "field 'mOldPassEdit'");
    target.mOldPassEdit = finder.castView(view, R.id.oldPasswordEdit, "field 'mOldPassEdit'");
    view = finder.findRequiredView(source, R.id.newPasswordEdit, "field 'mNewPassEdit'");
    target.mNewPassEdit = finder.castView(view, R.id.newPasswordEdit, "field 'mNewPassEdit'");
    view = finder.findRequiredView(source, R.id.change_pass_container, "field 'mChangePassContainer'");
    // The field is declared as a plain View, so the view is stored without a cast.
    target.mChangePassContainer = view;
    // These three views are only click targets, so no field is set for them.
    view = finder.findRequiredView(source, R.id.calendar_container, "method 'calendarContainerClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.calendarContainerClick();
      }
    });
    view = finder.findRequiredView(source, R.id.change_pass, "method 'changePassClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.changePassClick();
      }
    });
    view = finder.findRequiredView(source, R.id.change_pass_switcher, "method 'changePassSwitch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.changePassSwitch();
      }
    });
  }

  /**
   * Only the fields are cleared; the listeners stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.emailText = null;
    target.mImageProfileButton = null;
    target.mUserNameText = null;
    target.mUserSurnameText = null;
    target.mDayText = null;
    target.mMonthText = null;
    target.mYearText = null;
    target.mOldPassEdit = null;
    target.mNewPassEdit = null;
    target.mChangePassContainer = null;
  }
}
