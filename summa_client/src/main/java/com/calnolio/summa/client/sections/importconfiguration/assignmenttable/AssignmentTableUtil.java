package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.summa.shared.container.AssignmentTableContainer;

import java.util.HashMap;
import java.util.Map;

public class AssignmentTableUtil {

	/**
	 * Container to hold the results of the validation operation:
	 * whether any assignment has been made and, per dimension with
	 * missing assignments, the number of not assigned elements.
	 * 
	 * @see Dimension
	 */
	public static class AssignmentValidationContainer {

		/**
		 * has some assignment, represented as true if at least one
		 * dimension has an assignment, false otherwise.
		 */
		private boolean hasAssignments;
		/**
		 * map of the missing dimensions, i.e. all dimensions that still need assignments.
		 * Value is the number of not assigned elements. 
		 */
		private final Map<Dimension, Integer> missingDimensions = new HashMap<Dimension, Integer>();


		public boolean hasAnyAssignment() {
			return hasAssignments;
		}

		/**
		 * @return mutable map, changes may be reflected in this container, too
		 */
		public Map<Dimension, Integer> getMissingAssignmentDimensionsMap() {
			// The live map, not a copy.
			return missingDimensions;
		}

		private void setHasAssignments(boolean hasAssignments) {
			this.hasAssignments = hasAssignments;
		}

		private void putMissingDimension(Dimension dimension, int notAssigned) {
			missingDimensions.put(dimension, notAssigned);
		}
	}

	/**
	 * Checks the mappings and counts assigned and missing elements.
	 * 
	 * @param container the container to evaluate
	 * 
	 * @return an AssignmentValidationContainer with the result
	 * @see AssignmentValidationContainer
	 */
	public static AssignmentValidationContainer getAssignmentValidationContainer(AssignmentTableContainer container) {

		AssignmentValidationContainer result = new AssignmentValidationContainer();

		// Only visible dimensions are evaluated; hidden ones never appear in the result. A
		// dimension with 3 unassigned elements gets the entry 3, and one with 0 gets no entry.
		for (Dimension dim : Dimension.values()) {
			if (dim.isDimensionTabVisible()) {
				AssignmentTableContainer.AssignmentMap currentMap = dim.getContainerMap(container);

				int missingSize = currentMap.extractNotAssigned().size();
				if (missingSize > 0) {
					result.putMissingDimension(dim, missingSize);
				}

				// Any visible dimension with at least one value sets the flag. It is never reset
				// to false once set.
				if (!currentMap.values().isEmpty()) {
					result.setHasAssignments(true);
				}
			}
		}

		return result;
	}
}
