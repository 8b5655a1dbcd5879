package uz.gavharlabs.livetranslator.ui

/**
 * Default content type for lazy list items: gives null for every item.
 */
internal object NullItemKey : (Any) -> Any? { override fun invoke(item: Any) = null }
