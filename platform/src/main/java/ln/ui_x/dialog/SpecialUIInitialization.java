package ln.ui_x.dialog;

import org.jetbrains.annotations.NotNull;

/**
 * Extra set-up a dialog builder applies to the dialog it makes (for example restoring its last bounds).
 */
public interface SpecialUIInitialization {

	void initialize(@NotNull XDialog dialog);
}
