package com.calnolio.adam.client.sections.help;

import com.calnolio.adam.shared.PdfTemplateConfigContainer;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultPopupSizeController;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorModelListener;
import com.calnolio.lisa.widgets.listeditor.MultiListEditorsPanel;
import com.calnolio.lisa.widgets.table.DefaultColumnWidthSupport;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.TreeDMG;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.TreeSectionClass;
import com.calnolio.sarah.shared.workspace.NodeIDs;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.LanguageTag;
import ln.base_data.locale.UILanguages;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.modeling.node.NodeID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HelpProjectNodePDFTemplateDPSectionTab extends DPSectionTab
{
	/**
	 * Every UI language except NIL; the array order fixes the order of the template rows, and
	 * loadTemplates walks this same array.
	 */
	private static final LanguageTag[] languages = (LanguageTag[]) UILanguages.getAllLanguages().filter(tag -> tag != LanguageTag.NIL).toArray(LanguageTag.class);

	/**
	 * Set only in initDPSection; bindModels and ConfigSyncListener.pushConfig dereference it, so
	 * both depend on initDPSection having run first.
	 */
	private HelpProjectNodeDPSectionModel sectionModel;
	private DetailPanelContext detailContext;

	/**
	 * Both models exist from construction, but their editors, languages and listener are only
	 * attached in bindModels.
	 */
	private final SwitchEditorModel switchEditorModel = new SwitchEditorModel();
	private final TemplateEditorModel templateEditorModel = new TemplateEditorModel();
	private final MultiListEditorsPanel editorsPanel = new MultiListEditorsPanel(true);

	public HelpProjectNodePDFTemplateDPSectionTab()
	{
		super(UIName.nameGlobal("PDF-%1").param("%1", UIName.DE("Vorlagen")).build());
	}

	/**
	 * Wraps the current section's tree data model in a view model and a sorted tree-table model,
	 * so a TreeSelectionField can offer its nodes; the third argument is passed as null.
	 */
	@NotNull
	public static DefaultTreeSelectionFieldModel createTreeSelectionFieldModel(@NotNull final UIContainer container)
	{
		final TreeDataModel treeDataModel = getTreeDataModel(container);
		final TreeViewModel treeViewModel = new TreeViewModel(treeDataModel);
		final SortedLNTreeTableModel lnTreeTableModel = new SortedLNTreeTableModel(treeViewModel);
		final NodeFormatModel nodeFormatModel = new NodeFormatModel();

		return new DefaultTreeSelectionFieldModel(lnTreeTableModel, nodeFormatModel, null, true);
	}

	@Override
	protected void initDPSection(final DPSection section)
	{
		// The cast requires the section to carry a HelpProjectNodeDPSectionModel; any other model
		// type fails here with a ClassCastException.
		sectionModel = (HelpProjectNodeDPSectionModel) section.getDPSectionModel();
		detailContext = section.getDetailPanelContext();
		// bindModels reads both fields just assigned, so it must stay after them.
		bindModels();
	}

	@Override
	protected void activate()
	{

	}

	@Override
	protected void deactivate()
	{

	}

	@Override
	protected void initUI()
	{
		// The panel is laid out empty; bindModels supplies its editors later through
		// setListEditorList.
		FormLayout.createDefault(this)
				.add(0, 0, 4, 2, editorsPanel);
	}

	private void bindModels()
	{
		// One width support instance is passed to both editors, so their columns share the same
		// width settings.
		final DefaultColumnWidthSupport columnWidthSupport = new DefaultColumnWidthSupport(150, 0.0);
		final ListEditor switchEditor = new ListEditor(switchEditorModel, columnWidthSupport, true, false);
		final ListEditor templateEditor = new ListEditor(templateEditorModel, columnWidthSupport, true, false);
		// Rows must exist before loadTemplates, because loadTemplates only fills languages it
		// finds in the row index and skips the rest.
		templateEditorModel.initTreeSelectionEditors(detailContext.getUiContainer());
		templateEditorModel.setLanguages(Arrays.asList(languages));

		// A single listener on both models, so a change in either one rebuilds the complete
		// container from both.
		ConfigSyncListener syncListener = new ConfigSyncListener(templateEditorModel, switchEditorModel);
		templateEditorModel.addModelListener(syncListener);
		switchEditorModel.addModelListener(syncListener);

		// The same property key is used for the initial load, the change listener and pushConfig;
		// all three must stay identical.
		PdfTemplateConfigContainer configContainer = (PdfTemplateConfigContainer) sectionModel.get("HelpProjectPDFTemplateConfig");
		templateEditorModel.loadTemplates(configContainer);
		switchEditorModel.loadSwitches(configContainer);

		editorsPanel.setListEditorList(Arrays.asList(switchEditor, templateEditor));
		editorsPanel.refreshColumnWidths();

		// Reloads both models whenever the section model reports a new value under this key. Each
		// loaded cell goes through setValue and fires the models' listeners.
		final PropertyChangeListener listener = event ->
		{
			PdfTemplateConfigContainer containerChanged = (PdfTemplateConfigContainer) sectionModel.get("HelpProjectPDFTemplateConfig");
			templateEditorModel.loadTemplates(containerChanged);
			switchEditorModel.loadSwitches(containerChanged);
		};
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener("HelpProjectPDFTemplateConfig", listener);
	}

	@NotNull
	private static TreeDataModel getTreeDataModel(@NotNull final UIContainer container)
	{
		// Resolves the tree behind the currently shown section: its section class must be a
		// TreeSectionClass, whose tree OID selects the TreeDMG data model.
		final SectionManager sectionManager = container.getSectionManager();
		final Section currentSection = sectionManager.getCurrentSection();
		// Only checked with assertions enabled; otherwise a missing section fails at getKey below.
		assert currentSection != null;
		final TreeSectionClass sectionClass = (TreeSectionClass) sectionManager.getSectionClass(currentSection.getKey());
		return (TreeDataModel) DataModelAccess.get(TreeDMG.class, new ObjectDataModelGeneratorParameter(TreeDMG.class, sectionClass.getTreeOID()));
	}

	/**
	 * The three sheet flags, addressed by the same column numbers 1 to 3 that the switch editor
	 * uses.
	 */
	static class TemplateSwitch
	{
		private boolean useCoverSheet;
		private boolean useCopyrightSheet;
		private boolean useEndSheet;

		boolean isSheetEnabled(int column)
		{
			// Column 0 and any number outside 1 to 3 fall through to false.
			switch (column)
			{
				case 1:
					return useCoverSheet;
				case 2:
					return useCopyrightSheet;
				case 3:
					return useEndSheet;
			}

			return false;
		}

		@Override
		public String toString()
		{
			return "TemplateSwitch{ " +
					"useCoverSheet=" + useCoverSheet +
					", useCopyrightSheet=" + useCopyrightSheet +
					", useEndSheet=" + useEndSheet +
					'}';
		}
	}

	/**
	 * One language's template choices; the language never changes, and each template node stays
	 * null until one is picked or loaded.
	 */
	static class TemplateRow
	{
		private final LanguageTag languageTag;
		private TreeDataNode coverTemplate;
		private TreeDataNode copyrightTemplate;
		private TreeDataNode endTemplate;

		TemplateRow(LanguageTag languageTag)
		{
			this.languageTag = languageTag;
		}
	}

	/**
	 * Holds exactly one TemplateSwitch row, inserted by the constructor. Column 0 is an empty lead
	 * column, and columns 1 to 3 are the checkboxes.
	 */
	static final class SwitchEditorModel extends AbstractListEditorModel<TemplateSwitch>
	{
		private final List<TemplateSwitch> rows = new ArrayList<>();
		private final LNCellFormat emptyRowFormat;
		private final LNCellFormat coverSheetFormat;
		private final LNCellFormat copyrightSheetFormat;
		private final LNCellFormat endSheetFormat;

		private final UIText coverSheetLabel = UIText.DE("Deckblatt");
		private final UIText copyrightSheetLabel = UIText.DE("Urheberrecht");
		private final UIText endSheetLabel = UIText.DE("Endblatt");

		/**
		 * The same object as rows.get(0), so ConfigSyncListener reads the current flags directly
		 * from it.
		 */
		private final TemplateSwitch switches;

		private SwitchEditorModel()
		{
			super(0);
			setColumnLabelRowCount(0);
			emptyRowFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
			coverSheetFormat = createCheckBoxFormat(coverSheetLabel);
			copyrightSheetFormat = createCheckBoxFormat(copyrightSheetLabel);
			endSheetFormat = createCheckBoxFormat(endSheetLabel);
			switches = new TemplateSwitch();
			insertRow(0, switches);
		}

		private void loadSwitches(PdfTemplateConfigContainer configContainer)
		{
			// Row 0 is the only row; each call fires modelChanged on its own.
			setValue(0, 1, configContainer.isUseCoverSheet());
			setValue(0, 2, configContainer.isUseCopyrightSheet());
			setValue(0, 3, configContainer.isUseEndSheet());
		}

		@NotNull
		private LNCellFormat createCheckBoxFormat(Data label)
		{
			final LNCellFormat copyRightSheetFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT_BOLD.cloneFormat();
			final LNCheckBox checkBox = new LNCheckBox(label);
			copyRightSheetFormat.setCellEditor(checkBox);
			copyRightSheetFormat.setCellRenderer(checkBox.getCellRenderer());
			return copyRightSheetFormat;
		}

		@Override
		public int getColumnCount()
		{
			return 4;
		}

		@Override
		protected List<TemplateSwitch> getList()
		{
			return Collections.unmodifiableList(rows);
		}

		@Override
		public void insertRow(final int row, final Object o)
		{
			// Any object that is not a TemplateSwitch fails the cast with a ClassCastException.
			rows.add(row, (TemplateSwitch) o);
			fireModelChanged();
		}

		@Override
		public Object getValue(final int row, final int column)
		{
			switch (column)
			{
				case 0:
					return "";
				case 1:
					return rows.get(row).useCoverSheet;
				case 2:
					return rows.get(row).useCopyrightSheet;
				case 3:
					return rows.get(row).useEndSheet;
			}
			throw new AssertionError("Invalid Column Index:" + column);
		}

		@Override
		public void setValue(final int row, final int column, @Nullable final Object value)
		{
			switch (column)
			{
				case 0:
					break;
				case 1:
					// The value is converted through its string form: Boolean.TRUE gives "true"
					// and sets the flag, while null becomes "null" and clears it.
					rows.get(row).useCoverSheet = Boolean.parseBoolean(String.valueOf(value));
					break;
				case 2:
					rows.get(row).useCopyrightSheet = Boolean.parseBoolean(String.valueOf(value));
					break;
				case 3:
					rows.get(row).useEndSheet = Boolean.parseBoolean(String.valueOf(value));
					break;
				default:
					throw new AssertionError("Invalid Column Index:" + column);
			}
			fireModelChanged();
		}

		@Override
		public LNCellFormat getCellFormat(final int row, final int column)
		{
			switch (column)
			{
				case 1:
					return coverSheetFormat;
				case 2:
					return copyrightSheetFormat;
				case 3:
					return endSheetFormat;
			}
			return emptyRowFormat;
		}

		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow()
		{
			return emptyRowFormat;
		}

		@Override
		@NotNull
		public Data getColumnLabel(final int row, final int column)
		{
			// No label rows are shown, because the constructor sets the label row count to 0.
			// Column 0 maps rows 0 to 3 to labels, and any other row throws.
			if (column == 0)
			{
				switch (row)
				{
					case 0:
						return Text.NIL;
					case 1:
						return coverSheetLabel;
					case 2:
						return copyrightSheetLabel;
					case 3:
						return endSheetLabel;
				}
				throw new AssertionError("Invalid Column Index:" + row);
			}
			return Text.NIL;
		}
	}

	/**
	 * One row per language. Column 0 shows the language name, and columns 1 to 3 hold the chosen
	 * template nodes, which share one tree selection editor.
	 */
	static final class TemplateEditorModel extends AbstractListEditorModel<TemplateRow>
	{
		private final List<TemplateRow> rows;
		private final LNCellFormat headerFormat;
		private final LNCellFormat coverSheetFormat;
		private final LNCellFormat copyrightSheetFormat;
		private final LNCellFormat endSheetFormat;

		/**
		 * Lazy row-index cache per language; insertRow resets it to null, and it is rebuilt on the
		 * next lookup.
		 */
		private Map<LanguageTag, Integer> languageIndex;

		private TemplateEditorModel()
		{
			super(0);
			rows = new ArrayList<>();
			headerFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT_BOLD.cloneFormat();
			coverSheetFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			copyrightSheetFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			endSheetFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			setColumnLabelRowCount(0);
			headerFormat.setTraversable(false);
		}

		private void initTreeSelectionEditors(UIContainer uiContainer)
		{
			final DefaultTreeSelectionFieldModel treeSelectionModel = createTreeSelectionFieldModel(uiContainer);
			// Only TreeDataNode selections are checked; anything else passes. The node must be a
			// FILE node whose name ends in ".pdf" in any case, so "Cover.PDF" is accepted.
			treeSelectionModel.setSelectionValidator(treePath ->
			{
				Object obj = treeSelectionModel.toObject(treePath);
				if (obj instanceof TreeDataNode)
				{
					TreeDataNode node = (TreeDataNode) obj;
					NodeID nodeType = node.getNodeID();
					if (!Util.equals(nodeType, NodeIDs.FILE))
						throw new SelectionException(UIText.DE("Bitte w\u00e4hlen Sie eine PDF-Datei aus!"));
					if (!node.getName().toLowerCase(Locale.ENGLISH).endsWith(".pdf"))
						throw new SelectionException(UIText.DE("Bitte w\u00e4hlen Sie eine PDF-Datei aus!"));
				}
			});
			// One field instance is set as the cell editor of all three template columns.
			final TreeSelectionField treeSelectionField = new TreeSelectionField(treeSelectionModel);
			treeSelectionField.setPopupSizeController(new DefaultPopupSizeController());
			coverSheetFormat.setCellEditor(treeSelectionField);
			copyrightSheetFormat.setCellEditor(treeSelectionField);
			endSheetFormat.setCellEditor(treeSelectionField);
		}

		private void setLanguages(List<LanguageTag> languages)
		{
			// Clears the rows before refilling. For the languages [a, b], the rows become 0 = a
			// and 1 = b.
			rows.clear();
			for (int i = 0; i < languages.size(); i++)
			{
				insertRow(i, languages.get(i));
			}
		}

		private void loadTemplates(PdfTemplateConfigContainer config)
		{
			for (LanguageTag languageTag : languages)
			{
				// A language with no row gives -1 and is skipped.
				int index = indexOf(languageTag);
				if (index >= 0)
				{
					// Its string form is the key of the config maps; a missing key yields null,
					// and setValue then clears that cell.
					String lanTag = languageTag.getLanguageTag().stringValue();
					setValue(index, 1, config.getCoverSheetTemplates().get(lanTag));
					setValue(index, 2, config.getCopyrightSheetTemplates().get(lanTag));
					setValue(index, 3, config.getEndSheetTemplates().get(lanTag));
				}
			}
		}

		/**
		 * Column numbers outside 1 to 3 are ignored.
		 */
		void setTemplateTraversable(int column, boolean traversable)
		{
			switch (column)
			{
				case 1:
					coverSheetFormat.setTraversable(traversable);
					break;
				case 2:
					copyrightSheetFormat.setTraversable(traversable);
					break;
				case 3:
					endSheetFormat.setTraversable(traversable);
					break;
			}
		}

		public TemplateRow get(LanguageTag lanTag)
		{
			// Compares tags by reference and returns null when no row matches.
			return rows.stream()
					.filter(b -> b.languageTag == lanTag)
					.findFirst()
					.orElse(null);
		}

		private Map<LanguageTag, Integer> getLanguageIndex()
		{
			// An empty map is also rebuilt, so a cache built before any rows existed is not
			// reused.
			if (languageIndex == null || languageIndex.isEmpty())
				languageIndex = buildLanguageIndex();
			return languageIndex;
		}

		private Map<LanguageTag, Integer> buildLanguageIndex()
		{
			// Keeps row order; if a tag occurred twice, the later row's index would win.
			Map<LanguageTag, Integer> map = new LinkedHashMap<>();
			int max = rows.size();
			for (int i = 0; i < max; i++)
			{
				map.put(rows.get(i).languageTag, i);
			}
			return map;
		}

		private int indexOf(LanguageTag lanTag)
		{
			return getLanguageIndex().getOrDefault(lanTag, -1);
		}

		@Override
		public int getColumnCount()
		{
			return 4;
		}

		@Override
		protected List<TemplateRow> getList()
		{
			return Collections.unmodifiableList(rows);
		}

		@Override
		public void insertRow(final int row, final Object o)
		{
			// Only LanguageTag objects create a row; anything else is silently ignored, and no
			// change event is fired here.
			if (o instanceof LanguageTag)
			{
				rows.add(row, new TemplateRow((LanguageTag) o));
				languageIndex = null;
			}
		}

		@Override
		public Object getValue(final int row, final int column)
		{
			final TemplateRow tmp = getList().get(row);
			switch (column)
			{
				case 0:
					return tmp.languageTag.getName();
				case 1:
					return tmp.coverTemplate;
				case 2:
					return tmp.copyrightTemplate;
				case 3:
					return tmp.endTemplate;
			}
			throw new AssertionError("Invalid Column Index:" + column);
		}

		@Override
		public void setValue(final int row, final int column, @Nullable final Object value)
		{
			// Null clears a template; a value that is neither null nor a TreeDataNode is ignored
			// without an event.
			if (value == null || value instanceof TreeDataNode)
			{
				final TreeDataNode node = (TreeDataNode) value;
				final TemplateRow tmp = getList().get(row);
				switch (column)
				{
					case 0:
						throw new AssertionError("Can't set final value");
					case 1:
						tmp.coverTemplate = node;
						break;
					case 2:
						tmp.copyrightTemplate = node;
						break;
					case 3:
						tmp.endTemplate = node;
						break;
					default:
						throw new AssertionError("Invalid Column Index:" + column);
				}
				fireModelChanged();
			}
		}

		@Override
		public LNCellFormat getCellFormat(final int row, final int column)
		{
			switch (column)
			{
				case 1:
					return coverSheetFormat;
				case 2:
					return copyrightSheetFormat;
				case 3:
					return endSheetFormat;
			}
			return headerFormat;
		}

		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow()
		{
			// A new blank format is built on each call.
			return new LNCellFormat();
		}

		@Override
		@NotNull
		public Data getColumnLabel(final int row, final int column)
		{
			if (column == 0)
			{
				switch (row)
				{
					case 0:
						return Text.NIL;
					case 1:
						return UIText.DE("Deckblatt");
					case 2:
						return UIText.DE("Urheberrecht");
					case 3:
						return UIText.DE("Endblatt");
				}
				throw new AssertionError("Invalid Column Index:" + row);
			}
			return Text.NIL;
		}
	}

	/**
	 * Not static, so pushConfig can reach the tab's sectionModel.
	 */
	private class ConfigSyncListener implements ListEditorModelListener
	{
		private final TemplateEditorModel templateModel;
		private final SwitchEditorModel switchModel;

		private ConfigSyncListener(TemplateEditorModel templateModel, SwitchEditorModel switchModel)
		{
			this.templateModel = templateModel;
			this.switchModel = switchModel;
		}

		@Override
		public void modelChanged()
		{
			// The traversable state is synced before the push, so the columns match the switches
			// at the moment the container is built.
			syncTraversable();
			pushConfig();
		}

		private void pushConfig()
		{
			boolean useCoverSheet = switchModel.switches.isSheetEnabled(1);
			boolean useCopyrightSheet = switchModel.switches.isSheetEnabled(2);
			boolean useEndSheet = switchModel.switches.isSheetEnabled(3);

			HashMap<String, TreeDataNode> coverSheetTemplates = new HashMap<>();
			HashMap<String, TreeDataNode> copyrightSheetTemplates = new HashMap<>();
			HashMap<String, TreeDataNode> endSheetTemplates = new HashMap<>();

			// Each row is stored under its language's string form, and null templates are stored
			// as null values.
			templateModel.getList().forEach(obj ->
			{
				String lanTag = obj.languageTag.getLanguageTag().stringValue();
				coverSheetTemplates.put(lanTag, obj.coverTemplate);
				copyrightSheetTemplates.put(lanTag, obj.copyrightTemplate);
				endSheetTemplates.put(lanTag, obj.endTemplate);
			});

			// A fresh container replaces the property value each time, built from the full current
			// state of both models.
			PdfTemplateConfigContainer container = new PdfTemplateConfigContainer(useCoverSheet, useCopyrightSheet, useEndSheet, coverSheetTemplates, copyrightSheetTemplates, endSheetTemplates);
			sectionModel.set("HelpProjectPDFTemplateConfig", container);
		}

		@Override
		public void columnValueChanged(int column)
		{
			// Only the changed column's traversable state is updated here.
			templateModel.setTemplateTraversable(column, switchModel.switches.isSheetEnabled(column));
			pushConfig();
		}

		private void syncTraversable()
		{
			// Covers columns 1 to 3, because getColumnCount returns 4 and column 0 is the language
			// column.
			for (int column = 1; column < templateModel.getColumnCount(); column++)
			{
				templateModel.setTemplateTraversable(column, switchModel.switches.isSheetEnabled(column));
			}
		}
	}
}
