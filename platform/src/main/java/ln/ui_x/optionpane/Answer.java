package ln.ui_x.optionpane;

/**
 * The button the user pressed to close a question dialog.
 */
public enum Answer {
	YES,
	NO,
	CANCEL
}
