/*
 * Holds the title, the message and the accept and reject button labels for a confirmation prompt.
 */
package au.org.lorlalor.birdata.extensions

data class ConfirmationDialog(val title: String, val message: String, val acceptButtonTitle: String, val rejectButtonTitle: String)
