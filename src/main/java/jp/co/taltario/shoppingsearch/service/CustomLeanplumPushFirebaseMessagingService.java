/*
 * Receives push messages and new tokens through the Leanplum Firebase messaging service and passes
 * both straight to the superclass, adding no handling of its own.
 */
package jp.co.taltario.shoppingsearch.service;

import com.google.firebase.messaging.RemoteMessage;
import com.leanplum.LeanplumPushFirebaseMessagingService;

public class CustomLeanplumPushFirebaseMessagingService extends LeanplumPushFirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

}
