package uz.gavharlabs.livetranslator

/**
 * One recorded/recognized utterance: when it was binned ([tMs]) and a
 * single piece of text.
 */
data class Line(val tMs: Long, val text: String)
