package com.calnolio.sarah.shared.communication.framework.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;

import java.io.Serializable;

/**
 * Says which generator a data model comes from (by the generator's {@code @Generator} key, 0
 * for a model of no generator). Subclasses add what else selects the model; the parameter is the
 * model's key, so equality covers the class and the key.
 */
public class DataModelGeneratorParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int classKey;

	public DataModelGeneratorParameter() {
		this.classKey = 0;
	}

	public DataModelGeneratorParameter(Class<?> generatorClass) {
		this.classKey = getClassKey(generatorClass);
	}

	/**
	 * The {@code @Generator} key of the given generator interface.
	 */
	public static int getClassKey(Class<?> generatorClass) {
		Generator generator = generatorClass.getAnnotation(Generator.class);
		if (generator == null) {
			throw new IllegalArgumentException(generatorClass.getName() + " has no @Generator key");
		}
		return generator.value();
	}

	public int getClassKey() {
		return classKey;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return o != null && getClass() == o.getClass() && classKey == ((DataModelGeneratorParameter) o).classKey;
	}

	@Override
	public int hashCode() {
		return 31 * getClass().hashCode() + classKey;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + classKey + "]";
	}
}
