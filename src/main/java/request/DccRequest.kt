/*
 * Builds the JSON body of a DCC request from card data and a chosen DCC outcome. Jackson writes
 * each private field under its @JsonProperty name. The init block does all the work: it converts
 * the domain status to its DTO counterpart and copies the card fields into strings. No value
 * changes after construction. toString prints the same fields for logs with the card number cut to
 * its tail and the code hidden. equals and hashCode compare all nine fields, the security code
 * included.
 */
package request

import com.fasterxml.jackson.annotation.JsonProperty
import eu.autopay.pay.sdk.model.APCardData
import dto.DccState
import domain.DccStatus

class DccRequest(
    cardData: APCardData,
    dccState: DccStatus,
    dccCurrency: String,
    dccRequestUuid: String?,
) {
    @JsonProperty("dccRequestUuid")
    private val dccRequestUuid: String?

    @JsonProperty("dccState")
    private val dccState: DccState

    @JsonProperty("dccCurrency")
    private val dccCurrency: String

    @JsonProperty("cardNumber")
    private val cardNumber: String

    @JsonProperty("firstName")
    private val firstName: String

    @JsonProperty("lastName")
    private val lastName: String

    @JsonProperty("expirationMonth")
    private val expirationMonth: String

    @JsonProperty("expirationYear")
    private val expirationYear: String

    /**
     * The security code is written under the JSON key "code", so the JSON name differs from the
     * property name cvv.
     */
    @JsonProperty("code")
    private val cvv: String

    init {
        // This when is an expression with no else branch, so it must be exhaustive: adding a
        // DccStatus constant stops compilation until it is mapped here.
        this.dccState = when (dccState) {
            DccStatus.DCC_CHECK_FAILED -> DccState.DCC_CHECK_FAILED
            DccStatus.DCC_NOT_ELIGIBLE -> DccState.DCC_NOT_ELIGIBLE
            DccStatus.DCC_DECLINED -> DccState.DCC_DECLINED
            DccStatus.DCC_SELECTED -> DccState.DCC_SELECTED
        }
        this.dccRequestUuid = dccRequestUuid
        this.dccCurrency = dccCurrency
        cardNumber = cardData.cardNumber
        // A missing name becomes an empty string, so a card with a null name and one with an empty
        // name give equal requests with equal hashes.
        firstName = cardData.firstName.orEmpty()
        lastName = cardData.lastName.orEmpty()
        expirationMonth = cardData.expiryMonth.toString()
        expirationYear = cardData.expiryYear.toString()
        cvv = cardData.cvv
    }

    // Card number is masked down to its tail and the security code is hidden
    override fun toString(): String {
        // For a 16-digit number, substring(12) keeps the last four digits after three masked
        // groups; a longer number shows everything past index 12.
        return StringBuilder()
            .append("dccRequestUuid=").append(dccRequestUuid).append(", ")
            .append("dccState=").append(dccState).append(", ")
            .append("dccCurrency=").append(dccCurrency).append(", ")
            .append("cardNumber=").append("**** **** **** ").append(cardNumber.substring(12)).append(", ")
            .append("firstName=").append(firstName).append(", ")
            .append("lastName=").append(lastName).append(", ")
            .append("expirationMonth=").append(expirationMonth).append(", ")
            .append("expirationYear=").append(expirationYear).append(", ")
            .append("code=").append("***").append(", ")
            .toString()
    }

    override fun hashCode(): Int {
        // Starts from 0 when there is no request id, then folds in each remaining field with
        // factor 31, in the same order that equals checks them.
        var result = dccRequestUuid?.hashCode() ?: 0
        result = 31 * result + dccState.hashCode()
        result = 31 * result + dccCurrency.hashCode()
        result = 31 * result + cardNumber.hashCode()
        result = 31 * result + firstName.hashCode()
        result = 31 * result + lastName.hashCode()
        result = 31 * result + expirationMonth.hashCode()
        result = 31 * result + expirationYear.hashCode()
        result = 31 * result + cvv.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Two requests are equal only when all nine fields match, which keeps equals in step with
        // hashCode.
        if (this === other) return true
        if (other !is DccRequest) return false

        if (dccRequestUuid != other.dccRequestUuid) return false
        if (dccState != other.dccState) return false
        if (dccCurrency != other.dccCurrency) return false
        if (cardNumber != other.cardNumber) return false
        if (firstName != other.firstName) return false
        if (lastName != other.lastName) return false
        if (expirationMonth != other.expirationMonth) return false
        if (expirationYear != other.expirationYear) return false
        if (cvv != other.cvv) return false

        return true
    }
}
