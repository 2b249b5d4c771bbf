package ln.ui_x.dialog.result;

/**
 * What a dialog returns: at least whether the user canceled it.
 */
public class DialogResult {

	private final boolean dialogCanceled;

	public DialogResult(boolean dialogCanceled) {
		this.dialogCanceled = dialogCanceled;
	}

	public boolean wasDialogCanceled() {
		return dialogCanceled;
	}
}
