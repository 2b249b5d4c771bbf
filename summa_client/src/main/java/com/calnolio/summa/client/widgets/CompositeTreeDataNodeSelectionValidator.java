package com.calnolio.summa.client.widgets;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.summa.shared.datamodel.TreeDataNodeSelectionValidator;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;

import calnolio.api.dashboard.fidataaccess.FICategoryElement;

/**
 * Class used as a composite-pattern implementation of the TreeDataNodeSelectionValidator.
 * It implements a logical OR for the individual Validators, unless the item is `null`, when it checks if this is permitted
 */
public class CompositeTreeDataNodeSelectionValidator implements TreeDataNodeSelectionValidator {
	
	private final RList<TreeDataNodeSelectionValidator> validators;
	private final RList<FICategoryElement> permittedFICategoryElements;
	private boolean nullAllowed;
	
	private CompositeTreeDataNodeSelectionValidator(Builder builder) {	
		this.nullAllowed = builder.nullAllowed;
		this.validators = IList.ofAll(builder.validators);
		this.permittedFICategoryElements = IList.ofAll(builder.permittedCategories);
	}

	@Override
	public final void checkSelection(TreeDataNode treeDataNode) throws SelectionException {
		// The null check and the hook run before any validator. Either one throwing skips the OR
		// below entirely.
		validateNode(treeDataNode);
		additionalChecks(treeDataNode);
		if (treeDataNode == null) {
			return;
		}
		// Logical OR: the first validator that does not throw accepts the node, and the failures
		// of earlier ones are discarded.
		for (TreeDataNodeSelectionValidator validator : validators) {
			try {
				validator.checkSelection(treeDataNode);
				return;
			} catch (SelectionException e) {
				continue;
			}
		}
		// Reached when no validator accepts. With no validators added, every node that passed the
		// checks above is rejected here.
		throwException();
	}
	
	public RList<FICategoryElement> getPermittedFICategoryElements() {
		return permittedFICategoryElements;
	}
	
	/**
	 * Custom hook for when additional checks are required beyond nullness-validation.
	 * @param treeDataNode tree selection to be validated
	 * @throws SelectionException if validation fails for some reason
	 */
	protected void additionalChecks(TreeDataNode treeDataNode) throws SelectionException {
		// Custom Hook
	}
	
	/**
	 * Throws an exception with a message indicating the nature of the validation desired
	 * 
	 * @throws SelectionException containing information about the desired validation
	 */
	protected final void throwException() throws SelectionException {
		UITextBlockGlobalBuilder uiTextBuilder = UITextBlockGlobalBuilder.create();
		// Permitted category names are joined with ", ", for example "A, B, C". With no permitted
		// categories the parameter is empty.
		Iterator<FICategoryElement> iterator = permittedFICategoryElements.iterator();
		while (iterator.hasNext()) {
			uiTextBuilder.append(iterator.next().getNameData());
			if(iterator.hasNext()) {
				uiTextBuilder.append(", ");
			}
		}
		throw new SelectionException(UITextBlock.textDE("Bitte wählen Sie ein Element von folgendem Typ: %1!").param("%1", uiTextBuilder.toUITextBlock()).build());
	}
	
	private void validateNode(TreeDataNode treeDataNode) throws SelectionException {
		// A null node is rejected unless allowed. When allowed, null still goes on to the hook and
		// is then accepted without running the validators.
		if (treeDataNode == null && this.nullAllowed == false) {
			throwException();
		}
	}
	
	/**
	 * Builder pattern for CompositeTreeDataNodeSelectionValidator, providing a cleaner way to build the object
	 */
	public static class Builder {
		
		private final WList<TreeDataNodeSelectionValidator> validators;
		private final WList<FICategoryElement> permittedCategories;
		/**
		 * Defaults to false, so null is rejected unless setNullAllowed(true) is called.
		 */
		private boolean nullAllowed;
		
		public Builder() {
			this.validators = WList.of();
			this.permittedCategories = WList.of();
		}
		
		public Builder addValidator(TreeDataNodeSelectionValidator validator) {
			this.validators.inject(validator);
			return this;
		}
	
		public Builder setNullAllowed(boolean value) {
			this.nullAllowed = value;
			return this;
		}
		
		public Builder addPermittedFICategory(FICategoryElement category) {
			this.permittedCategories.inject(category);
			return this;
		}
		
		public CompositeTreeDataNodeSelectionValidator build() {
			return new CompositeTreeDataNodeSelectionValidator(this);
		}
	}
}
