/*
 * Calls ServInt.isUserLogin on the IntentService worker thread, ignoring any result and only
 * printing exceptions.
 */
package ru.alrelia.service;

import android.app.IntentService;
import android.content.Intent;

import ru.alrelia.util.ServInt;

public class IsUserLoginService extends IntentService {

	public IsUserLoginService() {
		super("IsUserLoginService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			ServInt.isUserLogin();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
