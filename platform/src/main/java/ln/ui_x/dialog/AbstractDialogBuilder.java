package ln.ui_x.dialog;

import java.awt.Color;
import java.awt.Component;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.ui_data.geom.Size;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What all dialog builders set: owner, content, title, modality, minimum size, background, the component focused on
 * showing, and handlers for showing and closing.
 */
public abstract class AbstractDialogBuilder<B extends AbstractDialogBuilder<B, D>, D extends XDialog> {

	private XWindow owner;
	private JComponent content;
	private Data<?> title = Text.NIL;
	private boolean modal = true;
	private Function<XDialog, Size> minimumSizeFunction;
	private Consumer<Runnable> onShow;
	private Runnable onClose;
	private Color background;
	private Component focusedComponentOnShow;
	private java.awt.Dimension preferredSize;
	private SpecialUIInitialization specialUIInitialization;
	private Runnable afterLocaleChanged;

	protected AbstractDialogBuilder(@Nullable XWindow defaultOwner) {
		this.owner = defaultOwner;
	}

	@SuppressWarnings("unchecked")
	private B self() {
		return (B) this;
	}

	@NotNull
	public B owner(@Nullable XWindow owner) {
		this.owner = owner;
		return self();
	}

	/** The owner is the window of the container. */
	@NotNull
	public B owner(@Nullable com.calnolio.lisa.applicationframe.UIContainer container) {
		return owner(container == null ? null : container.getXWindow());
	}

	/** The owner is the window of the context. */
	@NotNull
	public B owner(@Nullable com.calnolio.lisa.ui.UIContext context) {
		return owner(context == null ? null : context.getXWindow());
	}

	/** Runs the given action whenever the user interface language changes while the dialog lives. */
	@NotNull
	public B afterLocaleChanged(@Nullable Runnable action) {
		this.afterLocaleChanged = action;
		return self();
	}

	@NotNull
	public B setSpecialUIInitialization(@Nullable SpecialUIInitialization initialization) {
		this.specialUIInitialization = initialization;
		return self();
	}

	@NotNull
	public B content(@NotNull JComponent content) {
		this.content = content;
		return self();
	}

	@NotNull
	public B title(@NotNull Data title) {
		this.title = title;
		return self();
	}

	@NotNull
	public B modal(boolean modal) {
		this.modal = modal;
		return self();
	}

	/** The dialog does not block the other windows. */
	@NotNull
	public B notModal() {
		return modal(false);
	}

	@NotNull
	public B minimumSize(int width, int height) {
		return minimumSizeFunction(dialog -> Size.valueOf(width, height));
	}

	/** The minimum size, computed from the packed dialog. */
	@NotNull
	public B minimumSizeFunction(@NotNull Function<XDialog, Size> minimumSizeFunction) {
		this.minimumSizeFunction = minimumSizeFunction;
		return self();
	}

	/** The handler runs before the dialog appears and gets the continuation that makes it appear. */
	@NotNull
	public B onShow(@NotNull Consumer<Runnable> onShow) {
		this.onShow = onShow;
		return self();
	}

	/** Runs when the dialog has been closed. */
	@NotNull
	public B onClose(@NotNull Runnable onClose) {
		this.onClose = onClose;
		return self();
	}

	@NotNull
	public B background(@Nullable Color background) {
		this.background = background;
		return self();
	}

	/** The component that gets the focus when the dialog appears. */
	@NotNull
	public B focusedComponentOnShow(@Nullable Object component) {
		this.focusedComponentOnShow = component instanceof Component ? (Component) component : null;
		return self();
	}

	/** The size of the content in pixels. */
	@NotNull
	public B preferredSize(int width, int height) {
		this.preferredSize = new java.awt.Dimension(width, height);
		return self();
	}

	/** The preferred size of the content; null leaves it to the content. */
	public B preferredSize(@org.jetbrains.annotations.Nullable Size size) {
		this.preferredSize = size == null ? null : new java.awt.Dimension(size.width, size.height);
		return self();
	}

	@NotNull
	public abstract D create();

	@Nullable
	protected XWindow getOwner() {
		return owner;
	}

	@NotNull
	protected JComponent getContent() {
		if (content == null) {
			throw new IllegalStateException("the dialog has no content");
		}
		if (preferredSize != null) {
			content.setPreferredSize(preferredSize);
		}
		return content;
	}

	@NotNull
	protected String getTitleText() {
		return DisplayDataFormatContextManager.toDisplayString(title);
	}

	/** Hands the settings to the dialog made. */
	@NotNull
	protected D configure(@NotNull D dialog) {
		dialog.setTitleData(title);
		dialog.setModal(modal);
		dialog.setMinimumSizeFunction(minimumSizeFunction);
		dialog.setOnShow(onShow);
		dialog.setOnClose(onClose);
		dialog.setFocusedComponentOnShow(focusedComponentOnShow);
		if (background != null) {
			dialog.setBackground(background);
		}
		if (specialUIInitialization != null) {
			specialUIInitialization.initialize(dialog);
		}
		if (afterLocaleChanged != null) {
			Runnable action = afterLocaleChanged;
			com.calnolio.lisa.locale.Localizable localizable = action::run;
			// the dialog holds the listener strongly; the manager only weakly
			dialog.getDialog().getRootPane().putClientProperty(com.calnolio.lisa.locale.Localizable.class, localizable);
			com.calnolio.lisa.locale.UILocaleManager.getInstance().addLocalizableWeakReference(localizable);
		}
		return dialog;
	}
}
