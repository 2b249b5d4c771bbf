package ln.modeling.cube;

import com.calnolio.base.collection.list.RList;

import ln.base_binding.object.ObjectProperty;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

/**
 * A dimension of a cube, with its hierarchies.
 */
public interface Dimension {

	ObjectProperty<Name> propName();

	/** The hierarchies of the dimension; typed by the caller. */
	<H extends Hierarchy> RList<H> propHierarchies();

	String getDescription();

	int getDimensionMemberCount();

	RList<? extends DimensionAttribute> getAttributes();

	/** The member with the identifier, null where there is none. */
	@Nullable
	DimensionMember getDimensionMemberByIdentifier(Text identifier);
}
