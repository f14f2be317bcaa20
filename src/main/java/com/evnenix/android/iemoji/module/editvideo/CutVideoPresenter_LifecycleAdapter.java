/*
 * Bridges lifecycle callbacks to CutVideoPresenter: it ignores ON_ANY dispatch and every event
 * except ON_DESTROY, on which it calls deleteTmpVideo. When a MethodCallsLogger is given, that
 * logger decides through approveCall whether the call runs.
 */
package com.evnenix.android.iemoji.module.editvideo;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class CutVideoPresenter_LifecycleAdapter implements GeneratedAdapter {
  final CutVideoPresenter presenter;

  CutVideoPresenter_LifecycleAdapter(CutVideoPresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }

    if (event == Lifecycle.Event.ON_DESTROY) {
      if (!hasLogger || logger.approveCall("deleteTmpVideo", 1)) {
        presenter.deleteTmpVideo();
      }
      return;
    }
  }
}
