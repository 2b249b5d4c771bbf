package com.calnolio.lisa.widgets;

import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;

import java.awt.Component;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

/**
 * Lets the user choose the row format of a tree node (colour and weight of its row), by name.
 */
public class RowFormatChooser extends ListSelectionField<Integer> {

	/** The formats offered, with their names. */
	private static final Map<Integer, String> FORMATS = new LinkedHashMap<>();

	static {
		FORMATS.put(Resources.FORMAT_CONTENT_BLACK, "Inhalt schwarz");
		FORMATS.put(Resources.FORMAT_CONTENT_BLACK_BOLD, "Inhalt schwarz fett");
		FORMATS.put(Resources.FORMAT_CONTENT_BLUE, "Inhalt blau");
		FORMATS.put(Resources.FORMAT_CONTENT_RED, "Inhalt rot");
		FORMATS.put(Resources.FORMAT_CONTENT_GRAY, "Inhalt grau");
		FORMATS.put(Resources.FORMAT_CONTENT_TOTAL_SUM, "Summe");
		FORMATS.put(Resources.FORMAT_FOLDER_ROOT, "Ordner Wurzel");
		FORMATS.put(Resources.FORMAT_FOLDER_1_BLUE, "Ordner blau");
		FORMATS.put(Resources.FORMAT_FOLDER_4_STANDARD, "Ordner");
		FORMATS.put(Resources.FORMAT_FOLDER_4_STANDARD_BOLD, "Ordner fett");
		FORMATS.put(Resources.FORMAT_FOLDER_4_STANDARD_RED, "Ordner rot");
		FORMATS.put(Resources.FORMAT_FOLDER_5_DASHED, "Ordner gestrichelt");
		FORMATS.put(Resources.FORMAT_FOLDER_6_BLACK, "Ordner schwarz");
	}

	private static final List<Integer> FORMAT_IDS = Arrays.asList(FORMATS.keySet().toArray(new Integer[0]));

	public RowFormatChooser() {
		super(new DefaultLNComboBoxModel<Integer>(FORMAT_IDS));
		setRenderer(new FormatRenderer());
	}

	/** A chooser whose choice is the row format id under the key of the model. */
	public RowFormatChooser(@NotNull PanelModel model, @NotNull String key) {
		this();
		initSelectionField(model, key);
	}

	/** Binds the choice to the row format id under the key of the model. */
	public void initSelectionField(@NotNull PanelModel model, @NotNull String key) {
		PanelComboBoxModel<Integer> comboBoxModel = new PanelComboBoxModel<>(model, key);
		comboBoxModel.setItemList(FORMAT_IDS);
		setModel(comboBoxModel);
		if (isActivated()) {
			comboBoxModel.activate();
		}
	}

	public void setSelectedRowFormatID(int rowFormatID) {
		setSelectedItem(rowFormatID);
	}

	/** The row format id chosen; 0 for none. */
	public int getSelectedRowFormatID() {
		Object selected = getSelectedItem();
		return selected instanceof Integer ? (Integer) selected : 0;
	}

	/** Shows a row format by its name. */
	private static final class FormatRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			String name = value == null ? " " : FORMATS.getOrDefault(value, "Format " + value);
			return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
		}
	}
}
