/*
 * ButterKnife binder for LoginActivity. bind looks up each of the six annotated views by id in the
 * given source and assigns it, cast to the field's type, onto the target. unbind clears those same
 * fields so the activity no longer holds the views. The bind is triggered by ButterKnife.bind in
 * BaseActivity.setContentView.
 */
package com.fentalio.shoptv.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.andreabaccega.widget.FormEditText;
import com.fentalio.shoptv.R;

public class LoginActivity$$ViewBinder<T extends com.fentalio.shoptv.activity.LoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted string names the field in the error raised when this id is absent from the
    // inflated layout.
    view = finder.findRequiredView(source, R.id.b_login, "field 'b_login'");
    target.b_login = finder.castView(view, R.id.b_login, "field 'b_login'");
    view = finder.findRequiredView(source, R.id.et_login_custId, "field 'et_login_custId'");
    target.et_login_custId = finder.castView(view, R.id.et_login_custId, "field 'et_login_custId'");
    view = finder.findRequiredView(source, R.id.et_login_compId, "field 'et_login_compId'");
    target.et_login_compId = finder.castView(view, R.id.et_login_compId, "field 'et_login_compId'");
    view = finder.findRequiredView(source, R.id.et_login_username, "field 'et_login_username'");
    target.et_login_username = finder.castView(view, R.id.et_login_username, "field 'et_login_username'");
    view = finder.findRequiredView(source, R.id.et_login_password, "field 'et_login_password'");
    target.et_login_password = finder.castView(view, R.id.et_login_password, "field 'et_login_password'");
    view = finder.findRequiredView(source, R.id.iv_qrcode, "field 'iv_qrcode'");
    target.iv_qrcode = finder.castView(view, R.id.iv_qrcode, "field 'iv_qrcode'");
  }

  /**
   * Nulls exactly the fields that bind filled, so a new bound field must be added to both methods.
   */
  @Override public void unbind(T target) {
    target.b_login = null;
    target.et_login_custId = null;
    target.et_login_compId = null;
    target.et_login_username = null;
    target.et_login_password = null;
    target.iv_qrcode = null;
  }
}
