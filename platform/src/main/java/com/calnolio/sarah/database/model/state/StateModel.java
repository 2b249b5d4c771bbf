package com.calnolio.sarah.database.model.state;

import java.util.LinkedHashMap;
import java.util.Map;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.state.StateTypeInterface;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentLinkedHashMap;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The states of the model's state view, one per state type (by the type's name). The subclass
 * registers the states (initStates) and fills the state view.
 */
public abstract class StateModel extends DefaultIdentifiable {

	private static final String VERSION_ID = "1.0";

	private PersistentLinkedHashMap<String, State> states;

	protected StateModel(long objectID) {
		super(objectID, Name.valueOf("StateModel"));
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount(), new PersistentLinkedHashMap<String, State>(), txn);
		initStates();
	}

	protected StateModel(LogConstructorElement element) {
		super(element);
	}

	protected StateModel(InstanceConstructorElement element) {
		super(element);
	}

	/** Registers the states of the model (with addState). */
	protected abstract void initStates();

	/** The name of the state's folder in the state view. */
	@NotNull
	public abstract UIName getFolderName(StateTypeInterface stateType);

	/** The place of the state type in the state view. */
	public abstract int getIndexOf(StateTypeInterface stateType);

	/** Puts the folders of the states into the state view. */
	public abstract void fillDataModel(MapDataModel<StateTypeInterface, TreeDataNode> dataModel);

	@SuppressWarnings("unchecked")
	private Map<String, State> states() {
		return (Map<String, State>) _ln_getChangeManager(Transaction.current()).getFieldValue(this, super._ln_getFieldCount(),
				Transaction.current());
	}

	protected void addState(@NotNull StateTypeInterface stateType, @NotNull State state) {
		states().put(stateType.name(), state);
	}

	/**
	 * @throws IllegalArgumentException if no state of the type is registered
	 */
	@NotNull
	public State getState(@NotNull StateTypeInterface stateType) {
		State state = states().get(stateType.name());
		if (state == null) {
			throw new IllegalArgumentException("no state " + stateType.name());
		}
		return state;
	}

	/** Writes each state as an element named after its type. */
	public void exportXML(@NotNull XMLFileWriter writer) {
		writer.setVersionID(VERSION_ID);
		LNElement root = writer.getRootElement();
		for (Map.Entry<String, State> entry : new LinkedHashMap<>(states()).entrySet()) {
			LNElement element = entry.getValue().getLNXMLElement("State");
			element.setAttribute("type", entry.getKey());
			root.addChild(element);
		}
	}

	/** Gives the registered states the values written by exportXML; unknown types are skipped. */
	public void importXML(@NotNull XMLFileReader reader) {
		for (LNElement element : reader.getRootElement().getChildren("State")) {
			State state = states().get(element.getAttribute("type"));
			if (state != null) {
				state.initByXMLElement(element);
			}
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldValue(index);
		}
		if (index == super._ln_getFieldCount()) {
			return states;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < super._ln_getFieldCount()) {
			super._ln_setFieldValue(index, value);
		} else if (index == super._ln_getFieldCount()) {
			states = (PersistentLinkedHashMap<String, State>) value;
		} else {
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldName(index);
		}
		if (index == super._ln_getFieldCount()) {
			return "states";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_isSwappedField(index);
		}
		if (index == super._ln_getFieldCount()) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
