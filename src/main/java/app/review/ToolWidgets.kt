package app.review

/** Helpers for the widgets tools put beside the chat. */
object ToolWidgets {
    /** The id of the chat message a widget belongs to. */
    fun msgId(context: ToolContext): String = context.messageId
}
