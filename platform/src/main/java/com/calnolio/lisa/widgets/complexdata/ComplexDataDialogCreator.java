package com.calnolio.lisa.widgets.complexdata;

import com.calnolio.lisa.ui.UIContext;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The content of a dialog that shows a value and, in write mode, lets the user change it. Subclasses make the
 * component and say how the value is read from and written to it.
 */
public abstract class ComplexDataDialogCreator<T> {

	private final UIContext uiContext;
	private final Mode mode;

	protected ComplexDataDialogCreator(@NotNull UIContext uiContext, @NotNull Mode mode) {
		this.uiContext = uiContext;
		this.mode = mode;
	}

	@NotNull
	protected UIContext getUIContext() {
		return uiContext;
	}

	@NotNull
	protected Mode getMode() {
		return mode;
	}

	/** The component showing the value. */
	@NotNull
	protected abstract JComponent getContentComponent();

	/** The value shown (as changed by the user); null for none. */
	@Nullable
	protected abstract T getData();

	protected abstract void setData(@Nullable T data);

	/**
	 * A builder of the dialog showing the content.
	 *
	 * @param mode                how the dialog is used; in read mode there is nothing to cancel
	 * @param deleteButtonVisible whether the value may be cleared: the cancel button then reads "Entfernen" (and
	 *                            clears the value before the dialog closes)
	 */
	@NotNull
	public OKCancelDialogBuilder getBuilder(@NotNull UIContext context, @NotNull Data<?> title, @NotNull Mode mode, boolean deleteButtonVisible) {
		OKCancelDialogBuilder builder = DialogBuilder.forOKCancel(context).owner(context).title(title).content(getContentComponent());
		if (mode == Mode.READ) {
			builder.cancelButtonHidden();
		} else if (deleteButtonVisible) {
			builder.cancelButtonText(ln.base_data.i18n.UIText.DE("Entfernen")).onCancel(close -> {
				setData(null);
				close.run();
			});
		}
		return builder;
	}
}
