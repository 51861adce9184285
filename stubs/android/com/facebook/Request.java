/*
 * Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt), written from
 * UserLoginActivity's calls: a request for the signed-in user, answered from the session.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	private final Session session;
	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** Answers each request on the main thread: the user when the session is open, else null. */
	public static void executeBatchAsync(Request... requests) {
		// The SDK sends the batch to the Graph API and returns a RequestAsyncTask; this returns
		// nothing and reads the user from the session.
		Handler main = new Handler(Looper.getMainLooper());
		for (final Request request : requests) {
			main.post(new Runnable() {
				@Override
				public void run() {
					GraphUser user = null;
					if (request.session != null && request.session.isOpened()) {
						final String id = request.session.getUserId();
						final String name = request.session.getUserName();
						user = new GraphUser() {
							@Override
							public String getId() {
								return id;
							}

							@Override
							public String getName() {
								return name;
							}
						};
					}
					request.callback.onCompleted(user, new Response());
				}
			});
		}
	}
}
