package errors

enum class SdkErrorType { TOKEN_EXPIRED, USE_CASE_UNAVAILABLE, GATEWAY_ERROR }

class SdkException(val type: SdkErrorType, message: String, cause: Throwable? = null) : Exception(message, cause) {

    // What the host is handed: the type and message, without the internal cause
    fun toPublicError(): SdkException = SdkException(type, message.orEmpty())

    companion object {
        fun create(useCase: Class<*>): SdkException =
            SdkException(SdkErrorType.USE_CASE_UNAVAILABLE, "${useCase.simpleName} is not available")
    }
}
