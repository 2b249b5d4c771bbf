package com.calnolio.summa.database.model.businessevent;

/**
 * Marker interface for planning wizards.
 */
public interface PlanningWizard {}
