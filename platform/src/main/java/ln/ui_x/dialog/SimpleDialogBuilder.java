package ln.ui_x.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a dialog that shows its content with a button to close it.
 */
public class SimpleDialogBuilder extends AbstractDialogBuilder<SimpleDialogBuilder, XDialog> {

	SimpleDialogBuilder(@Nullable XWindow defaultOwner) {
		super(defaultOwner);
	}

	@NotNull
	@Override
	public XDialog create() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getContent(), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton close = new JButton("Schlie\u00dfen");
		buttons.add(close);
		panel.add(buttons, BorderLayout.SOUTH);
		XDialog dialog = new XDialog(getOwner(), getTitleText(), panel);
		close.addActionListener(e -> dialog.commit());
		dialog.getDialog().getRootPane().setDefaultButton(close);
		return configure(dialog);
	}
}
