/*
 * Forwards the summary check to Gemini and returns its pair unchanged.
 */
package uz.gavharlabs.livetranslator.ui

import uz.gavharlabs.livetranslator.Gemini

internal suspend fun checkSummary(): Pair<String, String?> = Gemini.checkSummary()
