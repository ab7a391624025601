/*
 * Pins DccRequest's JSON and how it guards card data. Jackson writes nine string-valued keys in a
 * fixed order, while toString masks the card number and leaves out the code. It also checks that a
 * null first name and an empty one give equal requests.
 */
package request

import com.fasterxml.jackson.databind.ObjectMapper
import domain.DccStatus
import eu.autopay.pay.sdk.model.APCardData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DccRequestTest {
    private val card = APCardData("4111111111111234", null, "Nowak", 7, 2031, "987")

    @Test
    fun writesNineKeysAndMasksCardInToString() {
        val request = DccRequest(card, DccStatus.DCC_DECLINED, "PLN", "uuid-1")
        // The expected text fixes key order, turns the null first name into "" and writes expiry
        // numbers as strings, so 7 becomes "7".
        assertEquals(
            """{"dccRequestUuid":"uuid-1","dccState":"DCC_DECLINED","dccCurrency":"PLN","cardNumber":"4111111111111234",""" +
                """"firstName":"","lastName":"Nowak","expirationMonth":"7","expirationYear":"2031","code":"987"}""",
            ObjectMapper().writeValueAsString(request)
        )
        val text = request.toString()
        // Only the last four digits, 1234, may appear in toString.
        assertTrue(text.contains("cardNumber=**** **** **** 1234,"))
        assertFalse(text.contains("4111") || text.contains("987"))
    }

    @Test
    fun nullAndEmptyNameGiveEqualRequests() {
        val withNull = DccRequest(card, DccStatus.DCC_SELECTED, "EUR", null)
        val withEmpty = DccRequest(card.copy(firstName = ""), DccStatus.DCC_SELECTED, "EUR", null)
        assertEquals(withNull, withEmpty)
        assertEquals(withNull.hashCode(), withEmpty.hashCode())
    }
}
