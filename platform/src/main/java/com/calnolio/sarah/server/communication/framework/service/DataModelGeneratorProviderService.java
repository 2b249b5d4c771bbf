package com.calnolio.sarah.server.communication.framework.service;

import com.calnolio.sarah.server.communication.framework.datamodel.ImdbAccessDataModelGenerator;
import com.calnolio.sarah.server.communication.framework.internal.AccessCreator;
import com.calnolio.sarah.shared.communication.framework.annotation.Generator;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Service providing creators for data model generator implementations, keyed by their shared
 * generator interface.
 */
public interface DataModelGeneratorProviderService {
	@NotNull
	Map<Integer, AccessCreator<ImdbAccessDataModelGenerator>> getAccessCreators();

	/**
	 * The key of a generator interface, given by its {@link Generator} annotation.
	 */
	default int getGeneratorKey(@NotNull Class<?> generatorInterface) {
		Generator generator = generatorInterface.getAnnotation(Generator.class);
		if (generator == null) {
			throw new IllegalArgumentException(generatorInterface.getName() + " has no generator key");
		}
		return generator.value();
	}
}
