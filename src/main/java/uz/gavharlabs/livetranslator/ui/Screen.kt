package uz.gavharlabs.livetranslator.ui

/**
 * The app's navigation destinations. [Detail] carries the id of the meeting
 * it shows.
 */
internal sealed interface Screen {
    data object Splash : Screen
    data object Live : Screen
    data object History : Screen
    /**
     * Being a data class, two Detail screens with equal ids compare equal.
     */
    data class Detail(val id: Long) : Screen
    data object Settings : Screen
    data object About : Screen
}
