package com.solrafen.snappii.utils;

import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects the values of the views that give them on request ({@link LazyView}) into the form value,
 * then runs the given action once every one of them has answered.
 */
public class LazyViewsProcessor {

    public static void process(List<SView> views, final SFormValue formValue, final Runnable afterAllViews) {
        List<LazyView> lazyViews = new ArrayList<>();
        for (SView view : views) {
            if (view instanceof LazyView) {
                lazyViews.add((LazyView) view);
            }
        }
        if (lazyViews.isEmpty()) {
            afterAllViews.run();
            return;
        }
        final AtomicInteger pending = new AtomicInteger(lazyViews.size());
        for (LazyView lazyView : lazyViews) {
            lazyView.getLazyValue(new LazyView.LazyValueCallback() {
                @Override
                public void onValueReceived(SValue value) {
                    synchronized (formValue) {
                        formValue.addControlValue(value);
                    }
                    if (pending.decrementAndGet() == 0) {
                        afterAllViews.run();
                    }
                }
            });
        }
    }
}
