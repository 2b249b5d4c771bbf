package com.calnolio.summa.database.model.report.export.database.dimension;

import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;

import java.util.List;
import java.util.Map;

import ln.base_data.text.NameData;

/**
 * Dimension containing all available sections.
 */
public interface SectionDimension {

    /** 
     * Get the section list in the database, if necessary create one first.
     * 
     * @return A map mapping all available section UIDs to be the section UID of their parent.
     */
    public Map<String, String> getOrCreateSectionDimension() throws DBExportException;
    
    /**
     * Updates a section in the database with the given data (name, parentUID).
     * 
     * @param uid The uid of the section in the database.
     * @param name The new name of the section
     * @param parentUID The new UID of the parent section
     * @param facultative If the new section is facultative
     */
    public void updateSection(String uid, NameData name, String parentUID, boolean facultative) throws DBExportException;
    
    /**
     * Insert the given section to the database.
     * 
     * @param fiSectionModel The model of the section that should be inserted
     * @param facultative If the new section is facultative
     */
    public void insertSection(FinancialPositionModel fiSectionModel, boolean facultative) throws DBExportException;
    
    /**
     * Deletes the sections that are contained in the map which was given in the last
     * getOrCreateSectionDimension(..) call but not in the given map. The sections
     * are also deleted in <b>lnDataDimension</b>.
     * 
     * @param sections The section list actually contained in the database.
     * @throws DBExportException
     */
    public void deleteRemainingSections(Map<String, String> sections) throws DBExportException;
    
    /**
     * Returns the list of UIDs of the sections contained in the dimension
     * 
     * @return The section UIDs
     */
    public List<String> getSectionUIDs();
   
}
