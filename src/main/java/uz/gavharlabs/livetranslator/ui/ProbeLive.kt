/*
 * Probes live translation with the saved API key and translation model.
 */
package uz.gavharlabs.livetranslator.ui

import uz.gavharlabs.livetranslator.LiveTranslateClient
import uz.gavharlabs.livetranslator.Prefs

internal suspend fun probeLive(): String? = LiveTranslateClient.probe(Prefs.apiKey, Prefs.translateModel)
