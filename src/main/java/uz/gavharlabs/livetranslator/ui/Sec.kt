package uz.gavharlabs.livetranslator.ui

/** A heading followed by an optional run of paragraphs and/or bullets. */
internal class Sec(val title: String) {
    /**
     * Both lists start empty and are filled after construction.
     */
    val paragraphs = mutableListOf<String>()
    val bullets = mutableListOf<String>()
}
