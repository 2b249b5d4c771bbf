/*
 * Abstract tree node that adds an AccountType to TreeDataNode. The constructor sets the type, and
 * afterwards only updateBy replaces it. Subclasses must implement strip with this class as the
 * return type.
 */
package com.calnolio.summa.shared.positionelement;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public abstract class TypeOwnerTreeDataNode extends TreeDataNode implements PositionModelElement,IdentifiableViewDimNode{

	private AccountType type;
	
	public TypeOwnerTreeDataNode(long objectID, @NotNull NameData name, String  delegateClass, AccountType type, URIPath uriPath) {
		super(objectID, name,delegateClass,uriPath);
		
		this.type=type;
	}
	
	public AccountType getType() {
		return type;
	}

	@Override
	public void updateBy(Updatable object) {
		super.updateBy(object);
		// Only another TypeOwnerTreeDataNode can supply a new type. Any other Updatable is logged
		// as fatal after the base fields were already updated, and the type keeps its old value.
		if(object instanceof TypeOwnerTreeDataNode)
			this.type = ((TypeOwnerTreeDataNode)object).type;
		else 
			Logger.fatal((Data) Text.safeValueOf("I was updated by an Item of Class: " + object.getClass().getName()));
	}
	
	@Override
	public abstract TypeOwnerTreeDataNode strip();
}
