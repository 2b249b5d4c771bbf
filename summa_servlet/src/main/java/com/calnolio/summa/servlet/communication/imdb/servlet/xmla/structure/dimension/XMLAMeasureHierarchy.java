/*
 * Exposes a cube's measures as a one-level hierarchy under a MeasuresDimension. No model hierarchy
 * backs it. The first level, default member and member lookup are therefore overridden, and they
 * build XMLAMeasure wrappers straight from the cube's measure list. Adding and removing a measure
 * changes the cube and then patches the cached level-0 member list to match.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension;

import com.calnolio.base.collection.list.RList;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member.XMLAMeasure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.modeling.cube.Cube;
import ln.modeling.cube.Measure;

public class XMLAMeasureHierarchy extends XMLAHierarchy {

  private final Cube cube;

  public XMLAMeasureHierarchy(Cube cube) {
    // Passes a null model hierarchy, so the inherited findMember and getOrdinal paths fall back to
    // null and 1.
    super(new MeasuresDimension(cube), null);
    this.cube = cube;
  }

  @Override
  public MeasuresDimension getDimension() {
    return (MeasuresDimension) super.getDimension();
  }

  @Override
  public String getName() {
    return getDimension().getName();
  }

  @Override
  public List<XMLAMeasure> getElementsOfFirstLevel() {
    return getXMLAMeasures();
  }

  /**
   * Builds fresh wrappers on every call, with no caching, so separate calls return different
   * instances for the same measure.
   */
  public List<XMLAMeasure> getXMLAMeasures() {
    RList<Measure> measureList = cube.getMeasures();
    List<XMLAMeasure> memberList = new ArrayList<>(measureList.size());
    Iterator<Measure> iterator = measureList.iterator();
    while (iterator.hasNext()) {
      Measure measure = iterator.next();
      memberList.add(new XMLAMeasure(this, measure));
    }
    return memberList;
  }

  @Override
  public XMLAMember getStandardMember() {
    RList<Measure> cubeMeasures = this.cube.getMeasures();
    // Returns null when the cube has no measures; otherwise returns a new wrapper around the first
    // measure.
    return cube.getMeasures().isEmpty() ? null : new XMLAMeasure(this, cubeMeasures.get(0));
  }

  @Override
  public XMLAMember getMember(String uniqueName) {
    for (XMLAMeasure csm : getXMLAMeasures()) {
      // Matches either the measure's unique name or its plain name.
      if (csm.getUniqueName().equals(uniqueName) || csm.getName().equals(uniqueName)) {
        return csm;
      }
    }
    return null;
  }

  public void addMeasure(Name measureName, Text measureFormula) {
    // Loads the level-0 members before the cube changes.
    XMLALevel level = getAllLevels().get(0);
    level.getMembers();
    Measure measure = cube.addMeasure(measureName, measureFormula);
    // Appending to the already loaded list keeps the level in step with the cube without reloading
    // it.
    level.getMembers().add(new XMLAMeasure(this, measure));
  }

  public boolean removeMeasure(Name name) {
    // The cached level list is changed only when the cube really removed the measure. Entries are
    // matched by plain name or by ID.
    if (cube.removeMeasure(name)) {
      XMLALevel level = getAllLevels().get(0);
      level.getMembers().removeIf(m -> m.getName().equals(name.stringValue()) || m.getID().equals(name.stringValue()));
      return true;
    }
    return false;
  }

}
