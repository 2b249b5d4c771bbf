package ln.ui_x.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog with OK and Cancel. The commit and cancel handlers get a continuation that closes the
 * dialog; a handler that does not run it keeps the dialog open.
 */
public class XOKCancelDialog extends XDialog {

	private final Consumer<Runnable> onCommit;
	private final Consumer<Runnable> onCancel;
	private boolean committed;

	protected XOKCancelDialog(@Nullable XWindow owner, @NotNull String title, @NotNull JComponent content,
			@NotNull String okText, @NotNull String cancelText,
			@NotNull Consumer<Runnable> onCommit, @NotNull Consumer<Runnable> onCancel) {
		super(owner, title, wrap(content));
		this.onCommit = onCommit;
		this.onCancel = onCancel;
		JButton ok = new JButton(okText);
		JButton cancel = new JButton(cancelText);
		ok.addActionListener(e -> commit());
		cancel.addActionListener(e -> cancel());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getDialog().getContentPane().add(buttons, BorderLayout.SOUTH);
		getDialog().getRootPane().setDefaultButton(ok);
		getDialog().addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
	}

	private static JComponent wrap(JComponent content) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(content, BorderLayout.CENTER);
		return panel;
	}

	public void commit() {
		onCommit.accept(() -> {
			committed = true;
			close();
		});
	}

	public void cancel() {
		onCancel.accept(() -> {
			committed = false;
			close();
		});
	}

	/** Whether the dialog was closed through OK. */
	public boolean isCommitted() {
		return committed;
	}

	/** Whether the dialog was closed other than through OK. */
	public boolean isCanceled() {
		return !committed;
	}
}
