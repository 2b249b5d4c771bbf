/*
 * Declares what a persistent handler for a project assignment's travel time data must offer: a
 * check whether data is set, conversion to and from a client container, output to XML and to a
 * report row, and read access to travel type, country and rate values.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.shared.timereport.TravelTimeHandlerContainer;
import com.calnolio.lisa.report.SimpleTableReport;

import ln.imdb.Persistent;
import ln.xml.LNElement;

/**
 * A TravelTimeHandler holds the travel time values of a TimeReportProjectAssignment.
 */
@Persistent
interface TravelTimeHandler {

	public boolean isDataSet();

	public TravelTimeHandlerContainer createContainer();

	public boolean update(TravelTimeHandlerContainer tc, TimeReportProjectAssignment chargedTimeOwner);

	public void fillXMLElement(LNElement timeReportProjectAssignment);

	public void fillProjectPauschRow(SimpleTableReport.Row row);

	public int getTravelType();

	public String getTravelCountryName();

	public int getSelectedTravelRate();

	public int getTravelRate24();

	public int getTravelRateCutback();
}
