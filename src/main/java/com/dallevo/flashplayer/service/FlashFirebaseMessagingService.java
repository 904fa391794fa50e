/*
 * Handles incoming Firebase Cloud Messaging messages. It logs the sender, the data payload when
 * that has entries, and the notification body when a notification is present. Then, if the
 * show_notification preference is on, it reads msgContent and msgId from the data map and logs
 * them at debug level.
 */
package com.dallevo.flashplayer.service;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import log.AppLog;
import pref.PreferenceStore;

public class FlashFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);

    AppLog.log("From: " + remoteMessage.getFrom());

    if (remoteMessage.getData().size() > 0)
      AppLog.log("Message data payload: " + remoteMessage.getData());

    if (remoteMessage.getNotification() != null)
      AppLog.log("Message Notification Body: " + remoteMessage.getNotification().getBody());

    // The default is true, so a missing setting counts as enabled.
    if(PreferenceStore.getBoolean(this, "show_notification", true))
    {
      String msgFrom = remoteMessage.getFrom();
      // An absent key yields null, which the concatenation below prints as "null".
      String msgContent = remoteMessage.getData().get("msgContent");
      String msgId = remoteMessage.getData().get("msgId");
      AppLog.logDebug("showNotification() msgForm=" + msgFrom + " msgContent=" + msgContent + " id=" + msgId);

      // Result is not used; no notification is shown here
      TextUtils.isEmpty(msgId);
    }
  }
}
