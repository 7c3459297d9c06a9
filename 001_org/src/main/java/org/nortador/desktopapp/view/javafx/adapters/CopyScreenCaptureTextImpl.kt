/*
 * Puts the given description on the system clipboard through AWT as plain string content, with no
 * owner registered, so no ownership-loss callback follows.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import org.nortador.sharedui.viewmodels.usecases.CopyScreenCaptureText

class CopyScreenCaptureTextImpl : CopyScreenCaptureText {

  override fun invoke(description: String) {
    val stringSelection = StringSelection(description)
    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    clipboard.setContents(stringSelection, null)
  }
}
