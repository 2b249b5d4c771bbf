/*
 * Offers a tree-shaped picker of credit rate types whose nodes carry byte codes: a root (0), three
 * folders with negative codes, and leaf types 1 to 28 grouped under them. The custom model maps
 * between these codes and tree paths, so callers set and read the selection as a Byte. Its
 * validator rejects folder nodes. Nodes are rebuilt from a code whenever a path is needed, which
 * relies on RateTypeNode equality comparing the folder flag and the code rather than identity.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.treetable.DefaultLNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.summa.shared.container.businessevent.credit.RateElementContainer;

import javax.swing.tree.DefaultMutableTreeNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Selection field for rate types
 */
final class RateTypeSelectionField extends TreeSelectionField
{
	/* Rate type codes */
	private static final byte TYPE_INDIVIDUAL = -1;
	/**
	 * Folder codes are negative, so they never collide with leaf codes, which start at 1.
	 */
	private static final byte TYPE_QUARTERLY = -2;
	private static final byte TYPE_YEARLY = -3;
	private static final byte TYPE_ROOT = 0;

	public RateTypeSelectionField()
	{
		super(createSelectionModel());
		setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeCreditBERateElements", getUIScaleContext()));
		setExpandAllOnPopupShow(true);
	}

	public void setSelectedRate(final Byte mappedRateID)
	{
		// A new node is built for the code, and it matches the tree's node because equality
		// ignores identity and label. A null argument fails on unboxing, and an unknown code
		// throws IllegalArgumentException.
		getTreeSelectionFieldModel().setSelection(getTreeSelectionFieldModel().toTreePath(createRateTypeNode(mappedRateID.byteValue())));
	}

	public Byte getSelectedRateID()
	{
		// Returns null for an empty selection, and otherwise the code of the selected node boxed
		// as a Byte.
		return (Byte) getTreeSelectionFieldModel().toObject(getTreeSelectionFieldModel().getSelection());
	}

	private static DefaultTreeSelectionFieldModel createSelectionModel()
	{
		final DefaultTreeSelectionFieldModel selectionModel = new RateTypeSelectionFieldModel();

		// Initialize model
		final DefaultLNTreeTableModel model = createRateTypeTreeModel();

		selectionModel.add(
			model,
			model,
			new NodeFormatModel(),
			model,
			(Data) UIText.DE("Ratentyp auswählen"),
			Symbol.BULLET_GREEN_16,
			UIText.DE("Ratentyp auswählen"),
			false);

		return selectionModel;
	}

	private static RateTypeNode createRateTypeNode(final byte rateType)
	{
		try
		{
			// Any positive code becomes a leaf whose label comes from RateElementContainer, and
			// only 0, -1, -2 and -3 are folder codes.
			if (rateType >= 1) return new RateTypeNode(RateElementContainer.getTextForRateType(rateType), rateType);

			switch (rateType)
			{
				case TYPE_ROOT:     return new RateTypeNode(UIText.DE("root"), true, TYPE_ROOT);
				case TYPE_INDIVIDUAL: return new RateTypeNode(UIText.DE("Individuell"), true, TYPE_INDIVIDUAL);
				case TYPE_QUARTERLY: return new RateTypeNode(UIText.DE("einmal pro Kalenderquartal"), true, TYPE_QUARTERLY);
				case TYPE_YEARLY:   return new RateTypeNode(UIText.DE("einmal pro Kalenderjahr"), true, TYPE_YEARLY);
				// Negative codes below -3 end up here.
				default: throw new IllegalArgumentException("unknown type " + rateType);
			}
		}

		catch (IllegalArgumentException exception)
		{
			// Any IllegalArgumentException raised in the try block, including one from the label
			// lookup, is rethrown unchanged.
			throw passIllegalArgument(exception);
		}
	}

	/**
	 * Creates the TreeTableModel
	 * 
	 * @return the created Model
	 */
	private static DefaultLNTreeTableModel createRateTypeTreeModel()
	{

		DefaultMutableTreeNode rootNode = createRateTypeNode(TYPE_ROOT);

		// The code ranges under each folder are contiguous: 1 to 13 individual, 14 to 16 quarterly
		// and 17 to 28 yearly. A new code must go into one of the loops below to appear in the
		// tree.
		DefaultMutableTreeNode individualNode = createRateTypeNode(TYPE_INDIVIDUAL);
		DefaultMutableTreeNode quarterlyNode = createRateTypeNode(TYPE_QUARTERLY);
		DefaultMutableTreeNode yearlyNode = createRateTypeNode(TYPE_YEARLY);

		// Add children on: individuell
		for (byte individualRateType = 1; individualRateType <= 13; individualRateType++)
		{
			individualNode.add(createRateTypeNode(individualRateType));
		}

		// Add children on: einmal pro Quartal
		for (byte quaterlyRateType = 14; quaterlyRateType <= 16; quaterlyRateType++)
		{
			quarterlyNode.add(createRateTypeNode(quaterlyRateType));
		}

		// Add children on: einmal pro Jahr
		for (byte yearlyRateType = 17; yearlyRateType <= 28; yearlyRateType++)
		{
			yearlyNode.add(createRateTypeNode(yearlyRateType));
		}

		// The folders are attached in this order, which is their child order under the root.
		rootNode.add(individualNode);
		rootNode.add(quarterlyNode);
		rootNode.add(yearlyNode);
		return new DefaultLNTreeTableModel(rootNode);
	}

	private static IllegalArgumentException passIllegalArgument(IllegalArgumentException exception)
	{
		return exception;
	}

	/**
	 * Tree selection field model and validator for rate types
	 * 
	 */
	private static class RateTypeSelectionFieldModel extends DefaultTreeSelectionFieldModel
	{

		private RateTypeSelectionFieldModel()
		{
			// The validator field is initialised before this constructor body runs, so it is not
			// null here even though it is declared further down.
			setSelectionValidator(selectionValidator);
		}

		@Override
		public Object toObject(TreeSelectionFieldTreePath treePath)
		{
			if (treePath.isEmpty()) return null;

			// Only RateTypeNode paths are expected, and any other last component causes a
			// ClassCastException.
			return ((RateTypeNode) treePath.getTreePath().getLastPathComponent()).rateType;
		}

		private final TreeSelectionValidator selectionValidator = path ->
		{
			// An empty path passes, as does any last component that is not a RateTypeNode.
			if (path.isEmpty()) return;

			Object selection = path.getTreePath().getLastPathComponent();

			try
			{
				if (selection instanceof RateTypeNode)
				{
					((RateTypeNode) selection).checkSelection();
				}
			}

			catch (SelectionException exception)
			{
				throw passSelectionException(exception);
			}
		};

		@Override
		public TreeSelectionFieldTreePath toTreePath(Object objectPath)
		{
			if (objectPath instanceof Byte)
			{
				// A Byte is first turned into a node equal to the one in the tree, and then the
				// superclass resolves that node.
				return super.toTreePath(RateTypeSelectionField.createRateTypeNode(((Byte) objectPath).byteValue()));
			}

			else
			{
				return super.toTreePath(objectPath);
			}
		}

		private static SelectionException passSelectionException(SelectionException exception)
		{
			return exception;
		}
	}

	/**
	 * Rate type node for tree view
	 */
	private static class RateTypeNode extends DefaultMutableTreeNode implements FormatableNode
	{
		private boolean folder;
		private byte rateType = TYPE_ROOT;
		private final UIText label;

		private RateTypeNode(@NotNull final UIText id, final boolean folder, final byte rateType)
		{
			super(id);
			label = id;
			this.folder = folder;
			this.rateType = rateType;
			// Only folders allow children, and the leaf constructor leaves the
			// DefaultMutableTreeNode default in place.
			setAllowsChildren(folder);
		}

		private RateTypeNode(final UIText id, final byte rateType)
		{
			super(id);
			label = id;
			folder = false;
			this.rateType = rateType;
		}

		@Override
		public boolean equals(final Object o)
		{
			if (this == o) return true;
			// Equality uses only the folder flag and the code, with no regard to label or
			// position. hashCode uses the same two fields, so equal nodes hash alike: leaf 5 gives
			// 5 and folder -1 gives 30.
			if (o == null || getClass() != o.getClass()) return false;

			final RateTypeNode that = (RateTypeNode) o;

			if (folder != that.folder) return false;
			if (rateType != that.rateType) return false;

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = folder ? 1 : 0;
			result = 31 * result + (int) rateType;
			return result;
		}

		@Override
		public int getRowFormatID()
		{
			if (folder)
				return Resources.FORMAT_FOLDER_4_STANDARD_BOLD;
			else
				return Resources.FORMAT_CONTENT_BLACK;
		}

		@Override
		@NotNull
		public Symbol getSymbol()
		{
			if (folder)
				return Symbol.FOLDER_16;
			else
				return Symbol.NIL;
		}

		/**
		 * Checks if this node is a valid selection, i.e. not a folder
		 * 
		 * @throws SelectionException if this node is a folder and can't be
		 *             chosen
		 */
		public void checkSelection() throws SelectionException
		{
			try
			{
				// Leaf nodes pass without an exception.
				if (folder)
					throw new SelectionException((Data) UIText.DE("Ein Ordner kann nicht gewählt werden!"));
			}

			catch (SelectionException exception)
			{
				throw passSelectionException(exception);
			}
		}

		@Override
		public String toString()
		{
			// The text shown for the node is the label converted by
			// DisplayDataFormatContextManager.
			return DisplayDataFormatContextManager.toDisplayString((Data) label);
		}

		private static SelectionException passSelectionException(SelectionException exception)
		{
			return exception;
		}
	}
}
