/*
 * A named set with an ID and a formula text, each held in an observable property; LNSessionCube
 * creates these sets with an ID taken from the name.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure;

import ln.base_binding.object.ObjectProperty;
import ln.base_binding.object.SimpleObjectProperty;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.modeling.cube.Set;

class LNOLAPSet implements Set {

	/**
	 * These are only initial values: the constructor overwrites all three properties, and setting
	 * the returned properties later changes this set in place.
	 */
	private final ObjectProperty<Name> name = new SimpleObjectProperty<>(Name.valueOf("value"));
	private final ObjectProperty<Text> id = new SimpleObjectProperty<>(Text.valueOf("value"));
	private final ObjectProperty<Text> formula = new SimpleObjectProperty<>(Text.NIL);

	LNOLAPSet(Name name, Text id, Text formula) {
		this.name.set(name);
		this.id.set(id);
		this.formula.set(formula);
	}

	@Override
	public ObjectProperty<Name> propName() {
		return name;
	}

	@Override
	public ObjectProperty<Text> propID() {
		return id;
	}

	public ObjectProperty<Text> propFormula() {
		return formula;
	}
	
}
