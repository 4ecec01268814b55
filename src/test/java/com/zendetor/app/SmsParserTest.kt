/*
 * Checks SmsParser.parse: it tells the provider by sender, takes the transaction ID, amount and
 * payer number, and returns null for messages that are not payments. Each provider is accepted
 * under every sender name or short number listed for it.
 */
package com.zendetor.app

import com.zendetor.app.util.PaymentTransaction
import com.zendetor.app.util.SmsParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SmsParserTest {
    @Test
    fun eachProviderIsKnownByItsSenderNamesAndNumbers() {
        val bkash = "You have received Tk 500.00 from 01712345678. TrxID AB12CD34EF at 18/12/2026"
        // Both "bKash" and "BKASH" are accepted, as are the two numeric senders, and all give the
        // same parsed result with the raw text kept.
        for (sender in listOf("bKash", "BKASH", "01678600000", "16247")) {
            assertEquals(PaymentTransaction("bKash", "AB12CD34EF", "500.00", "01712345678", bkash), SmsParser.parse(sender, bkash))
        }
        val nagad = "Money Received. Amount: Tk.250.50 Sender: 01898765432 TxnID: 7XK2M9QP"
        for (sender in listOf("NAGAD", "16167")) {
            assertEquals(PaymentTransaction("Nagad", "7XK2M9QP", "250.50", "01898765432", nagad), SmsParser.parse(sender, nagad))
        }
        val rocket = "BDT 1200 received from 01511223344. TxnID: 99887766"
        for (sender in listOf("Rocket", "16216")) {
            assertEquals(PaymentTransaction("Rocket", "99887766", "1200", "01511223344", rocket), SmsParser.parse(sender, rocket))
        }
    }

    @Test
    fun messagesWithoutTransactionIdOrFromOtherSendersAreNoPayments() {
        // No transaction ID gives null. A bKash message labelled "TxnID" instead of "TrxID" also
        // gives null, as do the unknown short number 16248 and a personal phone number.
        assertNull(SmsParser.parse("bKash", "You have received Tk 500.00 from 01712345678."))
        assertNull(SmsParser.parse("bKash", "You have received Tk 500.00. TxnID 7XK2M9QP"))
        assertNull(SmsParser.parse("16248", "You have received Tk 500.00. TrxID AB12CD34EF"))
        assertNull(SmsParser.parse("01712345678", "Tk 500.00 TxnID 7XK2M9QP"))
    }

    @Test
    fun absentAmountAndPayerNumberFallBackToZeroAndTheSender() {
        // A Nagad message with no amount gives "0", and with no payer number the sender field
        // falls back to the SMS sender.
        val payment = SmsParser.parse("16167", "Payment received. TxnID: 5544ZZ")!!
        assertEquals("0", payment.amount)
        assertEquals("16167", payment.sender)
    }
}
