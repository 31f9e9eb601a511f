/*
 * Looks up the two labels and two switches that GenresFilterDialog uses and casts each into its
 * field. Taps on the two label containers call label1Click and label2Click through debounced
 * listeners, and unbind clears the four fields.
 */
package ru.alrelia.fragment.dialogfragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import ru.alrelia.R;

public class GenresFilterDialog$$ViewBinder<T extends ru.alrelia.fragment.dialogfragment.GenresFilterDialog> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.label1, "field 'mLabel1'");
    target.mLabel1 = finder.castView(view, R.id.label1, "field 'mLabel1'");
    view = finder.findRequiredView(source, R.id.label2, "field 'mLabel2'");
    target.mLabel2 = finder.castView(view, R.id.label2, "field 'mLabel2'");
    view = finder.findRequiredView(source, R.id.switch1, "field 'mSwitch1'");
    target.mSwitch1 = finder.castView(view, R.id.switch1, "field 'mSwitch1'");
    view = finder.findRequiredView(source, R.id.switch2, "field 'mSwitch2'");
    target.mSwitch2 = finder.castView(view, R.id.switch2, "field 'mSwitch2'");
    // Each container gets a handler but no field, and findRequiredView fails, naming the method,
    // if the id is absent from the layout.
    view = finder.findRequiredView(source, R.id.label_1_container, "method 'label1Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.label1Click();
      }
    });
    view = finder.findRequiredView(source, R.id.label_2_container, "method 'label2Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.label2Click();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the fields are cleared; the click and switch listeners stay attached to the views.
    target.mLabel1 = null;
    target.mLabel2 = null;
    target.mSwitch1 = null;
    target.mSwitch2 = null;
  }
}
