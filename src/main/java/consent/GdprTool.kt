package consent

/** The consent tool a caller names as its default; ConsentManager only passes it along. */
enum class GdprTool { GOOGLE, MAX }
