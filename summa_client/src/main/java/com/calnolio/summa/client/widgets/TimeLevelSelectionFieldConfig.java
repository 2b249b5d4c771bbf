package com.calnolio.summa.client.widgets;

import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import javax.swing.tree.TreePath;

import ln.base_data.i18n.UIText;
import ln.base_data.text.TextData;

import org.jetbrains.annotations.NotNull;

/**
 * Different configurations for an instance of {@link TimeLevelSelectionField}. Configurations can be predefined in this
 * interface or provided by the class.
 */
@SuppressWarnings("WeakerAccess")
public interface TimeLevelSelectionFieldConfig
{
	/**
	 * Only activated time levels are allowed
     */
	TimeLevelSelectionFieldConfig TIME_LEVEL_EXCLUDED_DEACTIVATED = new Config(false, false);

	/**
	 * Only activated time levels and null are allowed
     */
	TimeLevelSelectionFieldConfig TIME_LEVEL_EXCLUDED_DEACTIVATED_OR_NULL = new Config(false, true);

	/**
	 * Active and deactivated elements are both allowed
	 */
	TimeLevelSelectionFieldConfig TIME_LEVEL_INCLUDED_DEACTIVATED = new Config(true, false);

	/**
	 * Active and deactivated time levels and null are allowed
     */
	TimeLevelSelectionFieldConfig TIME_LEVEL_INCLUDED_DEACTIVATED_OR_NULL = new Config(true, true);

	/**
	 * A selection field where time levels are allowed
	 */
	TimeLevelSelectionFieldConfig ONLY_TIME_LEVELS = new Config(true, true, true, false, UIText.DE("Wählen Sie eine Datenebene!"));

	/**
	 * A selection field where folders are allowed
	 */
	TimeLevelSelectionFieldConfig ONLY_FOLDER = new Config(false, false, false, true, UIText.DE("Wählen Sie einen Ordner!"));

	/**
	 * Allows time levels (active or not), folders and null, all sharing one error message.
	 */
	TimeLevelSelectionFieldConfig TIME_LEVEL_AND_FOLDER = new Config(true, true, true, true, UIText.DE("Wählen Sie einen Ordner oder eine Datenebene!"));

	/**
	 * Checks if the selection is valid.
	 *
	 * @param treePath the selected path
	 * @return true if the selection is valid
	 *
	 */
	boolean isSelectionValid(TreePath treePath);

	/**
	 * Returns the error message if the selection in {@link TimeLevelSelectionField} is invalid.
	 * @param node the invalid node
	 * @return the error message
     */
	@NotNull
	TextData getErrorMessage(Object node);

	/**
	 * Checks if the node should be visible in the {@link TimeLevelSelectionField} tree
	 *
	 * @param node the node which must be checked
	 * @return true if the node should be visible in the {@link TimeLevelSelectionField} tree
	 */
	boolean isVisible(Object node);

	public class Config implements TimeLevelSelectionFieldConfig
	{
		private final UIText errorMessage;
		private final boolean allowTimeLevels;
		private final boolean allowDeactivated;
		private final boolean allowNull;
		private final boolean allowFolders;

		/**
		 * Creates a config.
		 *
		 * @param allowTimeLevels if time levels are allowed
		 * @param allowDeactivated if deactivated time levels are allowed
		 * @param allowNull if null is allowed
		 * @param allowFolders if folders are allowed
		 * @param errorMessage the error message if the selection is invalid
		 */
		public Config(boolean allowTimeLevels, boolean allowDeactivated, boolean allowNull, boolean allowFolders, @NotNull UIText errorMessage)
		{
			this.allowTimeLevels = allowTimeLevels;
            this.allowDeactivated = allowDeactivated;
			this.allowNull = allowNull;
			this.allowFolders = allowFolders;
			this.errorMessage = errorMessage;
        }

		/**
		 * Creates a config for only selectable time levels fields.
		 *
		 * @param allowDeactivated if deactivated time levels are allowed
		 * @param allowNull if null is allowed
		 */
		public Config(boolean allowDeactivated, boolean allowNull)
		{
			// Time levels only, folders never, with the standard "choose a data level" message.
			this(true, allowDeactivated, allowNull, false, UIText.DE("Wählen Sie eine Datenebene!"));
		}

		@Override
		public boolean isSelectionValid(TreePath treePath)
		{
			// A null path or a null last component means "no selection", and allowNull alone
			// decides it.
			if (treePath == null || treePath.getLastPathComponent() == null)
			{
				return allowNull;
			}

			Object lastPathComponent = treePath.getLastPathComponent();
			// A time level needs allowTimeLevels. If it is deactivated, it also needs
			// allowDeactivated.
			if (lastPathComponent instanceof TimeLevelTreeDataNode)
			{
				if (!allowTimeLevels)
				{
					return false;
				}
				if (((TimeLevelTreeDataNode)lastPathComponent).isActivated() || allowDeactivated)
				{
					return true;
				}
				else
				{
					return false;
				}
			}

			// Any other non-null node counts as a folder and is accepted only when allowFolders is
			// set.
			return allowFolders;
		}

		@Override
		public boolean isVisible(Object node) {
			// Only deactivated time levels are ever hidden, and only when allowDeactivated is
			// false. For example, TIME_LEVEL_EXCLUDED_DEACTIVATED hides inactive levels, so they
			// can be neither seen nor selected.
			return allowDeactivated || !(node instanceof TimeLevelTreeDataNode) || ((TimeLevelTreeDataNode)node).isActivated();
		}

		@Override
		@NotNull public TextData getErrorMessage(Object node)
		{
			// The same message is returned for every invalid node, whatever its kind.
			return errorMessage;
		}
	}
}
