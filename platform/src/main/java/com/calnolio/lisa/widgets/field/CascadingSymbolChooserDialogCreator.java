package com.calnolio.lisa.widgets.field;

import javax.swing.JOptionPane;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.complexdata.ComplexDataResult;

import ln.base_data.other.Symbol;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A dialog that lets the user choose a symbol of a size class. */
public final class CascadingSymbolChooserDialogCreator {

	private CascadingSymbolChooserDialogCreator() {
	}

	/**
	 * @param sizeClass the symbols offered, see {@link SymbolChooser#SYMBOLS_24} and the others
	 * @return the chosen symbol (NIL for none); cancelled where the user cancelled
	 */
	@NotNull
	public static ComplexDataResult<Symbol> showDialog(@NotNull UIContext uiContext, byte sizeClass, @Nullable Symbol preselected) {
		SymbolChooser chooser = new SymbolChooser(sizeClass);
		chooser.setSelectedSymbol(preselected);
		XWindow owner = uiContext.getXWindow();
		int answer = JOptionPane.showConfirmDialog(owner == null ? null : owner.getWindow(), chooser, "Symbol",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		boolean canceled = answer != JOptionPane.OK_OPTION;
		return new ComplexDataResult<>(canceled, canceled ? (preselected == null ? Symbol.NIL : preselected) : chooser.getSelectedSymbol());
	}
}
