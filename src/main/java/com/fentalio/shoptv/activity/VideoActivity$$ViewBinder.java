/*
 * Hooks up VideoActivity's view fields. bind looks up the video view and both buttons by id in the
 * given source and casts them into the target's fields. unbind clears the same three fields, so
 * the target no longer holds the views.
 */
package com.fentalio.shoptv.activity;

import android.widget.Button;
import android.widget.VideoView;

import butterknife.ButterKnife;

import com.fentalio.shoptv.R;

public class VideoActivity$$ViewBinder<T extends com.fentalio.shoptv.activity.VideoActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    target.videoView = finder.castView(finder.findRequiredView(source, R.id.video, "field 'videoView'"), R.id.video, "field 'videoView'");
    target.btn_1 = finder.castView(finder.findRequiredView(source, R.id.btn_1, "field 'btn_1'"), R.id.btn_1, "field 'btn_1'");
    target.btn_2 = finder.castView(finder.findRequiredView(source, R.id.btn_2, "field 'btn_2'"), R.id.btn_2, "field 'btn_2'");
  }

  @Override
  public void unbind(T target) {
    target.videoView = null;
    target.btn_1 = null;
    target.btn_2 = null;
  }
}
