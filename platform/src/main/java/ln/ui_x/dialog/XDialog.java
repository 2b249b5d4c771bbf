package ln.ui_x.dialog;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A modal dialog on plain Swing; the Swing dialog knows it through its root pane.
 */
public class XDialog implements XWindow {

	private final JDialog dialog;
	private final XWindow owner;

	protected XDialog(@Nullable XWindow owner, @NotNull String title, @NotNull JComponent content) {
		this.owner = owner;
		this.dialog = new JDialog(owner == null ? null : owner.getWindow(), title, java.awt.Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.getRootPane().putClientProperty(XWindow.class, this);
		dialog.getContentPane().add(content);
	}

	@NotNull
	@Override
	public Window getWindow() {
		return dialog;
	}

	@NotNull
	protected JDialog getDialog() {
		return dialog;
	}

	@Nullable
	public XWindow getOwner() {
		return owner;
	}

	/** Shows the dialog; returns when it is closed. */
	public void show() {
		dialog.pack();
		dialog.setLocationRelativeTo(owner == null ? null : owner.getWindow());
		dialog.setVisible(true);
	}

	public void close() {
		dialog.setVisible(false);
		dialog.dispose();
	}
}
