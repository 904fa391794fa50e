/*
 * Receives each new Firebase Cloud Messaging registration token, logs it and saves it in
 * preferences under the key registration_id.
 */
package com.dallevo.flashplayer.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import log.AppLog;
import pref.PreferenceStore;

public class FlashFirebaseInstanceIDService extends FirebaseMessagingService
{
	@Override
	public void onNewToken(String token)
	{
		AppLog.log("Refreshed token: " + token);
		PreferenceStore.putString(this, "registration_id", token);
	}
}
