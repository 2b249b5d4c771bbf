/*
 * Presents a virtual database as a Catalog. The constructor copies the database's ID, name and
 * description. It builds one LNOLAPDimension per additional dimension subset and one LNOLAPCube
 * per valid financial view cube. Value reads are delegated to the cube. modelChanged passes a
 * model event to the dimension hierarchies, updates every cube that uses a changed dimension and
 * advances this database's update token, which getLastTimeStamp reports. A separate ID-keyed
 * dimension cache is filled only through addCachedDimension.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure;

import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPDimension;
import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialViewCube;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.modeling.cube.Catalog;
import ln.modeling.cube.Cube;
import ln.modeling.cube.ElementTuple;

public class LNOLAPDatabase extends UpdateTokenOwner implements LNOLAPIdentifiable, ModelUpdateHandler, Catalog {

	private final String name;
	private final long objectId;
	private final String description;
	
	/**
	 * Holds only the database's additional dimensions; the cubes can reference further dimensions,
	 * which modelChanged also handles.
	 */
	private final List<LNOLAPDimension> dimensions = new ArrayList<>();
	/**
	 * Keyed by each cube's ID text, so of two cubes with the same ID only the last one is kept.
	 */
	private final Map<Text, LNOLAPCube> cubes = new HashMap<>();
	
	private final Map<Long, LNOLAPDimension> dimensionsById = new HashMap<>();
	
	
	public LNOLAPDatabase(VirtualDatabase database) {
		this.objectId = database.getObjectID();
		this.name = database.getNameAsString();
		this.description = database.getDescription();
			
		for (FinancialDimensionSubset dimensionSubset : database.getAdditionalDimensions()) {
			dimensions.add(LNOLAPDimension.createDimension(dimensionSubset, this));
		}
		
		for (FinancialViewCube cube : database.getFinancialViewCubes()) {
			// Invalid cubes are left out, so getCube returns null for them.
			if (!cube.isValid())
				continue;
			
			LNOLAPCube lnCube = new LNOLAPCube(cube, this);
			cubes.put(lnCube.propID().get(), lnCube);
		}
	}
	
	@Override
	public Data getValue(Cube cube, ElementTuple elements) {
		return cube.getValue(elements);
	}


	@Override
	public List<Data> getValues(Cube cube, List<? extends ElementTuple> elements) {
		return cube.getValues(elements);
	}
	
	@Override
	public String getNameAsString() {
		return this.name;
	}
	
	public String getLastTimeStamp() {
		// Gives the time of the last token update, or the creation time if there was none,
		// formatted as yyyy-MM-ddTHH:mm:ss.
		return this.getUpdateToken().getTimeStamp();
	}


	@Override
	public long getObjectID() {
		return this.objectId;
	}


	@Override
	public String getDescription() {
		return this.description;
	}

	
	@Override
	public Cube getCube(Text cubeName) {
		return cubes.get(cubeName);
	}


	@Override
	public List<Cube> getCubes() {
		// Returns a fresh copy on each call, in HashMap order, which is not stable.
		return new ArrayList<>(cubes.values());
	}


	@Override
	public void executeAccess(String transactionCube, Executable executable, boolean abortExisting) {
		try {
			executable.execute();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}


	public List<LNOLAPDimension> getDimensions() {
		// Returns a copy, so callers cannot change the dimension list.
		return new ArrayList<>(dimensions);
	}


	@Override
	public boolean modelChanged(ModelEvent modelEvent) {
		boolean dimensionChanged = false;
		// The identity maps compare dimensions by reference, so two equal but distinct dimension
		// objects stay separate entries.
		Map<LNOLAPDimension, Set<LNOLAPCube>> dimensionToCubeMap = new IdentityHashMap<>();
		Set<LNOLAPDimension> changedDimensions = Collections.newSetFromMap(new IdentityHashMap<LNOLAPDimension, Boolean>());
		
		// Every own dimension gets an entry even when no cube uses it, and its hierarchy sees the
		// event in this pass.
		for (LNOLAPDimension lnDimension : dimensions) {
			if (lnDimension.getLNOLAPHierarchy().modelChanged(modelEvent) ) {
				dimensionChanged = true;
				changedDimensions.add(lnDimension);
			}
			dimensionToCubeMap.put(lnDimension, new HashSet<>());
		}
		
		// Builds a reverse index from each dimension to the cubes that use it; a dimension found
		// only in cubes gets its entry here.
		for (Cube cube : getCubes()) {
			if (cube instanceof LNOLAPCube) {
				LNOLAPCube lnCube = (LNOLAPCube) cube;
				for (LNOLAPDimension lnDimension : lnCube.getDimensions()) {
					Set<LNOLAPCube> associatedCubes = dimensionToCubeMap.get(lnDimension);
					if (associatedCubes == null) {
						associatedCubes = new HashSet<>();
						dimensionToCubeMap.put(lnDimension, associatedCubes);
					}
					associatedCubes.add(lnCube);
				}
			}
		}
		
		for (Map.Entry<LNOLAPDimension, Set<LNOLAPCube>> entry : dimensionToCubeMap.entrySet()) {
			// A dimension counts as changed if it was flagged above or, if not flagged, if its
			// hierarchy reports a change now. Each cube using it is then updated once for every
			// changed dimension it uses.
			if (changedDimensions.contains(entry.getKey()) || entry.getKey().getLNOLAPHierarchy().modelChanged(modelEvent)) {
				dimensionChanged = true;
				for (LNOLAPCube lnCube : entry.getValue()) {
					lnCube.update();
				}
			}
		}
		
		try {
			// The token advances once per event, however many dimensions changed.
			if (dimensionChanged)
				getUpdateToken().update();
			return dimensionChanged;
		} catch (IllegalStateException e) {
			throw checkException(e);
		}
	}
	
	
	// The following methods provide access to the dimensions independent
	// of the cube they are contained in
	
	
	public boolean containsDimension(long dimensionId) {
		// Looks only at dimensions registered through addCachedDimension.
		return dimensionsById.containsKey(dimensionId);
	}
	
	
	public LNOLAPDimension getCachedDimension(long dimensionId) {
		return dimensionsById.get(dimensionId);
	}
	
	
	public void addCachedDimension(LNOLAPDimension dimension) {
		// Keyed by the dimension's object ID, so a later dimension with the same ID replaces the
		// earlier one.
		dimensionsById.put(dimension.getObjectID(), dimension);
	}
	
	private static IllegalStateException checkException(IllegalStateException e) {
		return e;
	}

}
