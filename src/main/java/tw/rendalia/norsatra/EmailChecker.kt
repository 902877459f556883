/*
 * Tells whether the whole text fits a simple email-address pattern.
 */
package tw.rendalia.norsatra

class EmailChecker {
    companion object {
        private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

        @JvmStatic
        fun isEmail(text: String): Boolean = EMAIL.matches(text)
    }
}
