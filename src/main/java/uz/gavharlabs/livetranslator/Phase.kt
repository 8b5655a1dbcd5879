/*
 * Names four session stages: idle, recording, finishing and summarizing.
 */
package uz.gavharlabs.livetranslator

enum class Phase { IDLE, RECORDING, FINISHING, SUMMARIZING }
