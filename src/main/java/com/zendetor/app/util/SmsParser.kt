/*
 * Turns an incoming SMS into a PaymentTransaction by trying three provider parsers in a fixed
 * order and returning the first non-null result. Each parser first checks the sender against a
 * name substring or exact codes. It then requires a transaction ID and fills the amount and the
 * counterpart number from regexes, falling back to defaults.
 */
package com.zendetor.app.util

object SmsParser {
    /**
     * Returns null when every parser declines. A sender that passes the bKash check but has no
     * TrxID still falls through to Nagad and Rocket.
     */
    fun parse(sender: String, message: String): PaymentTransaction? {
        return parseBkash(sender, message)
            ?: parseNagad(sender, message)
            ?: parseRocket(sender, message)
    }

    private fun parseBkash(sender: String, message: String): PaymentTransaction? {
        if (!sender.contains("bKash", ignoreCase = true) &&
            sender != "01678600000" &&
            sender != "16247") return null

        // A missing ID rejects the message. IGNORE_CASE lets [A-Z0-9] match lowercase too, so
        // "TrxID: 8ab12CD" yields "8ab12CD".
        val trxId = Regex("TrxID[:\\s]+([A-Z0-9]+)", RegexOption.IGNORE_CASE)
            .find(message)?.groupValues?.get(1) ?: return null

        // Amount stays a string and defaults to "0". A dot or whitespace must follow Tk, so "Tk
        // 500.00" gives "500.00" but "Tk500" does not match.
        val amount = Regex("Tk[.\\s]+(\\d+(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)
            .find(message)?.groupValues?.get(1) ?: "0"

        // Takes the first 11-digit run starting 01 plus 3-9 in the body, otherwise the SMS sender
        // itself.
        val senderNumber = Regex("(01[3-9]\\d{8})")
            .find(message)?.groupValues?.get(1) ?: sender

        return PaymentTransaction(
            provider = "bKash",
            transactionId = trxId,
            amount = amount,
            sender = senderNumber,
            rawMessage = message
        )
    }

    private fun parseNagad(sender: String, message: String): PaymentTransaction? {
        if (!sender.contains("Nagad", ignoreCase = true) &&
            sender != "16167") return null

        val trxId = Regex("TxnID[:\\s]+([A-Z0-9]+)", RegexOption.IGNORE_CASE)
            .find(message)?.groupValues?.get(1) ?: return null

        // Unlike bKash, this also accepts BDT and needs no separator: "Tk500" gives "500" and "BDT
        // 250.5" gives "250.5".
        val amount = Regex("(?:Tk\\.?|BDT)[\\s]*(\\d+(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)
            .find(message)?.groupValues?.get(1) ?: "0"

        val senderNumber = Regex("(01[3-9]\\d{8})")
            .find(message)?.groupValues?.get(1) ?: sender

        return PaymentTransaction(
            provider = "Nagad",
            transactionId = trxId,
            amount = amount,
            sender = senderNumber,
            rawMessage = message
        )
    }

    private fun parseRocket(sender: String, message: String): PaymentTransaction? {
        if (!sender.contains("Rocket", ignoreCase = true) &&
            sender != "16216") return null

        val trxId = Regex("TxnID[:\\s]+([A-Z0-9]+)", RegexOption.IGNORE_CASE)
            .find(message)?.groupValues?.get(1) ?: return null

        val amount = Regex("(?:Tk\\.?|BDT)[\\s]*(\\d+(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)
            .find(message)?.groupValues?.get(1) ?: "0"

        val senderNumber = Regex("(01[3-9]\\d{8})")
            .find(message)?.groupValues?.get(1) ?: sender

        return PaymentTransaction(
            provider = "Rocket",
            transactionId = trxId,
            amount = amount,
            sender = senderNumber,
            rawMessage = message
        )
    }
}
