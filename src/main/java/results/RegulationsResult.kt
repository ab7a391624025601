package results

// The gateway's regulations, or the failure that kept them from being fetched
data class RegulationsResult(val regulations: Result<List<String>>) {
    val isSuccess: Boolean get() = regulations.isSuccess
}
