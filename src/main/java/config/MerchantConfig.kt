package config

// Set by the host app before the SDK is used
object MerchantConfig {
    var acceptorId: String = ""

    // Base URL of the payment gateway that GatewayRepository talks to
    var gatewayUrl: String = ""
}
