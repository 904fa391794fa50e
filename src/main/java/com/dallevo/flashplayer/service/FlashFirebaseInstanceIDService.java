package com.dallevo.flashplayer.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.fennenia.a.AppLog;
import com.fennenia.b.AppPrefs;

public class FlashFirebaseInstanceIDService extends FirebaseMessagingService
{
	@Override
	public void onNewToken(String token)
	{
		AppLog.log("Refreshed token: " + token);
		// Stores each new token under "registration_id", replacing any earlier value, so readers
		// of that preference always see the latest token.
		AppPrefs.put(this, "registration_id", token);
	}
}
