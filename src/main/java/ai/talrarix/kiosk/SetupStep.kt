package ai.talrarix.kiosk

/** One step of the setup guide. */
internal class SetupStep(
    val title: Int,
    val body: Int,
    /** Whether the step is required. */
    val required: Boolean,
    val done: () -> Boolean,
    val action: () -> Unit,
)
