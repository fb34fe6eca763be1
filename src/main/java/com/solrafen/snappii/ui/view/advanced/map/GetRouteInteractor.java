/*
 * Loads recorded positions for a set of tracking sessions from a DynamoDB table and turns them
 * into map routes. load queries the table once per session id in turn, emitting one QueryResponse
 * per session, then completes, or reports the first exception as an error. buildObservable
 * subscribes load on the job scheduler and converts each response's items into a LatLng array
 * paired with its session id.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.android.gms.maps.model.LatLng;
import com.solrafen.snappii.database.DynamoDbHelper;
import com.solrafen.snappii.network.amazon.AwsWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Func1;

class GetRouteInteractor extends Interactor<RouteRequest, RouteResponse> {

	public GetRouteInteractor(Scheduler jobScheduler, Scheduler uiScheduler) {
		super(jobScheduler, uiScheduler);
	}

	@Override
	protected Observable<RouteResponse> buildObservable(final RouteRequest request) {
		return load(request)
				.subscribeOn(getJobScheduler())
				.flatMap(new Func1<QueryResponse, Observable<RouteResponse>>() {
					@Override
					public Observable<RouteResponse> call(QueryResponse queryResponse) {
						List<Map<String, AttributeValue>> items = queryResponse.getDynamoItems();
						// The array is sized for every item and trimmed afterwards; for example 5
						// items with 2 lacking a coordinate give count 3 and a final array of
						// length 3.
						int size = items.size();
						LatLng[] route = new LatLng[size];
						int count = 0;
						for (int i = 0; i < size; i++) {
							Map<String, AttributeValue> item = items.get(i);
							AttributeValue latAttr = item.get("latitude");
							AttributeValue lonAttr = item.get("longitude");
							String latitude = DynamoDbHelper.stringFromAttribute(latAttr);
							String longitude = DynamoDbHelper.stringFromAttribute(lonAttr);
							// Items with an empty latitude or longitude are skipped; a non-numeric
							// value makes parseDouble throw, which ends the stream with an error.
							if (!latitude.isEmpty() && !longitude.isEmpty()) {
								route[count++] = new LatLng(Double.parseDouble(latitude),
										Double.parseDouble(longitude));
							}
						}

						route = Arrays.copyOf(route, count);
						RouteResponse response =
								new RouteResponse(route, queryResponse.getSessionId());
						return Observable.just(response);
					}
				});
	}

	private Observable<QueryResponse> load(final RouteRequest routeRequest) {
		return Observable.create(
				new Observable.OnSubscribe<QueryResponse>() {

					@Override
					public void call(Subscriber<? super QueryResponse> subscriber) {
						try {
							String tableName = routeRequest.getTableName();

							Iterable<String> markersSessionids =
									routeRequest.getSessionIdIterable();
							// Only these three attributes are requested from each stored item.
							List<String> attributes =
									Arrays.asList("sessionId",
											"latitude", "longitude");
							// Queries run one after another; an exception stops the remaining
							// sessions, while routes already emitted stay delivered.
							for (String sessionId : markersSessionids) {
								AttributeValue sessionIdAttribute =
										DynamoDbHelper.attributeFromObject(sessionId);
								List<Map<String, AttributeValue>> dynamoItems =
										AwsWrapper.get().queryDynamo(tableName,
												"sessionId", sessionIdAttribute,
												attributes);
								subscriber.onNext(new QueryResponse(sessionId, dynamoItems));
							}
							subscriber.onCompleted();
						} catch (Exception e) {
							subscriber.onError(e);
						}
					}
				});
	}


	/**
	 * Pairs a session id with the raw DynamoDB items returned for it.
	 */
	private static class QueryResponse {

		private String sessionId;
		private List<Map<String, AttributeValue>> dynamoItems;

		public QueryResponse(String sessionId,
							 List<Map<String, AttributeValue>> dynamoItems) {
			this.sessionId = sessionId;
			this.dynamoItems = dynamoItems;
		}

		public String getSessionId() {
			return sessionId;
		}

		public List<Map<String, AttributeValue>> getDynamoItems() {
			return dynamoItems;
		}
	}
}
