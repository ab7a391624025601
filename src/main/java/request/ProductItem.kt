package request

// A product as the pre-transaction request sends it, with its sub-amount already formatted
data class ProductItem(val subAmount: String, val params: Map<String, String>)
