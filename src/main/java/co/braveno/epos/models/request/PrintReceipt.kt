package co.braveno.epos.models.request

import co.braveno.epos.models.common.PaymentType
import kotlinx.serialization.Serializable

/**
 * Represent a request to print a receipt from an host application foreground.
 *
 * Usage:
 * ```
 * val printReceiptRequest = PrintReceipt(
 *           requestId = "2434",
 *           paymentType = PaymentType.SALE,
 *           paymentId = "23253",
 *           receiptType = ReceiptType.CUSTOMER
 *           )
 * ```
 * This request try to print receipt using pay application printer.
 *
 * @property requestId The unique identifier of this request. This should match the request id in your payment
 * request. We will use this to correlate your payment request with responses back from pay application.
 * @property paymentType The [PaymentType] to print a receipt from pay application if the given [paymentId] exists.
 * @property paymentId The unique identifier of the payment that will be printed. From the [paymentType] response.
 * @property receiptType The [PrintReceipt.ReceiptType] that will be printed.
 *
 */
@Serializable
public data class PrintReceipt(
    override val requestId: String,
    val paymentType: PaymentType,
    val paymentId: String,
    val receiptType: ReceiptType
) : ForegroundRequest {

    /**
     * Chooses which receipt copy is printed for the payment. kotlinx.serialization encodes these
     * constants by name, so renaming one changes the value exchanged between applications and
     * breaks hosts sending the old name; reordering them does not.
     */
    public enum class ReceiptType {
        MERCHANT,
        CUSTOMER
    }
}
