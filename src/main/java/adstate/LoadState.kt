package adstate

/** MRAID state of the end card page. */
enum class LoadState { LOADING, DEFAULT }
