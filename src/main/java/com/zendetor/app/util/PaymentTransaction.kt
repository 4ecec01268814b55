/*
 * Holds one payment's provider, transaction ID, amount string, sender and raw message.
 */
package com.zendetor.app.util

data class PaymentTransaction(
    val provider: String,
    val transactionId: String,
    val amount: String,
    val sender: String,
    val rawMessage: String
)
