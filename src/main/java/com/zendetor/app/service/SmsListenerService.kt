package com.zendetor.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.provider.Telephony
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zendetor.app.R
import com.zendetor.app.util.MerchantPaymentClient
import com.zendetor.app.util.PaymentTransaction
import com.zendetor.app.util.SmsParser

/**
 * Foreground service that receives incoming SMS while it runs. Payment messages from bKash, Nagad
 * and Rocket are parsed and reported to the merchant backend with the signed-in user's API key.
 */
class SmsListenerService : Service() {

    private val smsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
            // A long SMS arrives in parts; the parts of each sender are joined before parsing.
            messages.filterNotNull().groupBy { it.displayOriginatingAddress.orEmpty() }.forEach { (sender, parts) ->
                SmsParser.parse(sender, parts.joinToString("") { it.displayMessageBody.orEmpty() })?.let(::report)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(CHANNEL_ID, "Payment SMS monitoring", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle("SPV Services")
            .setContentText("Monitoring bKash, Nagad and Rocket payment SMS")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        val filter = IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(smsReceiver, filter, RECEIVER_EXPORTED)
        else registerReceiver(smsReceiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onDestroy() {
        unregisterReceiver(smsReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun report(transaction: PaymentTransaction) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        FirebaseFirestore.getInstance().collection("users").document(uid).get()
            .addOnSuccessListener { doc -> MerchantPaymentClient.reportPaymentSms(transaction, doc.getString("apiKey").orEmpty()) }
    }

    companion object {
        private const val CHANNEL_ID = "sms_monitoring"
        private const val NOTIFICATION_ID = 1001
    }
}
