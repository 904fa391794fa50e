package com.dallevo.flashplayer.fragment.dialog;

import app.dialogs.MessageDialogBase;

/**
 * The older dialogs' name for the shared dialog base with a title and a message,
 * app.dialogs.MessageDialogBase.
 */
public abstract class CommonDialogFragment extends MessageDialogBase {
}
