@file:JvmName("I18nKt")

package uz.gavharlabs.livetranslator

val tr: Strings get() = I18n.s

/** Russian plural resolution (3 forms). */
fun ruPlural(n: Int, one: String, few: String, many: String): String {
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        // 11 takes "many", not "one": 21 → one, 111 → many, 12 → many.
        mod10 == 1 && mod100 != 11 -> one
        mod10 in 2..4 && mod100 !in 12..14 -> few
        else -> many
    }
}
