/*
 * ButterKnife binder for MainActivity: bind assigns the LJWebView with id showWV to the activity's
 * field, and unbind clears it.
 */
package com.fentalio.shoptv.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.fentalio.shoptv.R;
import com.fentalio.shoptv.widget.LJWebView;

public class MainActivity$$ViewBinder<T extends com.fentalio.shoptv.activity.MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.showWV, "field 'showWV'");
    target.showWV = finder.castView(view, R.id.showWV, "field 'showWV'");
  }

  @Override public void unbind(T target) {
    target.showWV = null;
  }
}
