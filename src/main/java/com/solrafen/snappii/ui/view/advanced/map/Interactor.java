/*
 * Runs an Observable that subclasses build for each request on the job scheduler and delivers its
 * results on the UI scheduler. Every subscription is kept in one composite, so a caller can cancel
 * all running work at once with unsubscribe.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import com.google.common.base.Preconditions;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public abstract class Interactor<REQUEST_DATA, RESPONSE_DATA> {

	private final Scheduler jobScheduler;
	private final Scheduler uiScheduler;
	private final CompositeSubscription subscription;

	public Interactor(Scheduler jobScheduler, Scheduler uiScheduler) {
		this.jobScheduler = jobScheduler;
		this.uiScheduler = uiScheduler;
		subscription = new CompositeSubscription();
	}

	/**
	 * Only the subscriber is checked; data may be null if the subclass's buildObservable accepts
	 * it.
	 */
	public void execute(REQUEST_DATA data, Subscriber<RESPONSE_DATA> onNext) {
		Preconditions.checkNotNull(onNext);
		Subscription next =
				buildObservable(data)
						.subscribeOn(jobScheduler)
						.observeOn(uiScheduler)
						.subscribe(onNext);
		subscription.add(next);
	}

	protected abstract Observable<RESPONSE_DATA> buildObservable(REQUEST_DATA request);

	public boolean isUnsubscribed() {
		return !subscription.hasSubscriptions();
	}

	public void unsubscribe() {
		if (!isUnsubscribed()) {
			subscription.clear();
		}
	}

	protected Scheduler getJobScheduler() {
		return jobScheduler;
	}

}
