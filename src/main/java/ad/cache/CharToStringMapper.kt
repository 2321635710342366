/*
 * Maps an Int character code to its one-character String through a shared INSTANCE.
 */
package ad.cache

class CharToStringMapper() : (Int) -> String {
    public override fun invoke(code: Int): String = code.toChar().toString()

    companion object {
        @JvmField
        val INSTANCE = CharToStringMapper()
    }
}
