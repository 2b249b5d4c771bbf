/*
 * Gives an interview form an RQL resource identity and a read operation. Domain-ID handling is
 * delegated to the interview form manager of the current SummaRoot, which also serves as the
 * parent resource, and the path segment is the encoded domain ID. readEmployeeForms checks a
 * permission, fills in the form name and user, then sets a lazy iterator that turns each filled
 * form entry into an Evaluation before calling fillRowData. Each Evaluation carries the criterion
 * name, both ratings and comments, and seven statistics values from the form's category
 * statistics.
 */
package com.calnolio.adam.database.model.employee;

import com.calnolio.adam.database.model.employee._message._InterviewFormRQLCapable;
import com.calnolio.adam.shared.employee.CategoryRatingStatistics;
import com.calnolio.adam.shared.employee.FormularRatingStatistics;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.user.UserRQLWrapper;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Iterator;
import java.util.NoSuchElementException;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.TextBlock;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public interface InterviewFormRQLCapable<T extends AbstractEmployeeForm> extends Castable<T>, DefaultIdentifableBasedResource, DomainIdentifiable
{
    /**
     * Registration, removal and creation of the domain ID are delegated to the manager, passing
     * the casted instance.
     */
    default int createDomainID()
    {
        return SummaRoot.current().getRqlManagerAndServiceHandler().getInterviewFormManager().createDomainID((InterviewFormRQLCapable)getCastedInstance());
    }

    default void removeDomainID()
    {
        SummaRoot.current().getRqlManagerAndServiceHandler().getInterviewFormManager().removeDomainID((InterviewFormRQLCapable)getCastedInstance());
    }

    default void registerDomainID()
    {
        SummaRoot.current().getRqlManagerAndServiceHandler().getInterviewFormManager().registerDomainID((InterviewFormRQLCapable)getCastedInstance());
    }
    
    default Resource getParentResource()
    {
        return SummaRoot.current().getRqlManagerAndServiceHandler().getInterviewFormManager();
    }
    
    default URIPathSegment getPathSegment()
    {
        // The domain ID is encoded by AbstractDynamicRQLResourceManager so that it can serve as a
        // URI path segment.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getDomainID()));
    }
    
    @Read
    default void readEmployeeForms(_InterviewFormRQLCapable.Read readContainer) throws ResourceException
    {
        // The permission is checked before any form data is read. Without it an
        // IllegalUserActionException is thrown.
        if(!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION))
        {
            throw new IllegalUserActionException((Data)UIText.DE("Sie haben nicht die Berechtigung Gesprächsformulare per RQL abzurufen!"));
        }
        
        AbstractEmployeeForm form = (AbstractEmployeeForm)getCastedInstance();
        readContainer.setFormName(form.getNameData().getGlobalName());
        readContainer.setUser(new UserRQLWrapper(form.getEmployee()));
        
        FormularRatingStatistics formStatistics = form.getFormularRatingStatistics();
        
        // Entries are converted only as the iterator is advanced; each step fills the Evaluation
        // obtained from readContainer.getEvaluation().
        readContainer.setEvaluationIterator(new Iterator<_InterviewFormRQLCapable.Read.Evaluation>()
        {
            @Override
            public boolean hasNext() 
            {
                return filledFormEntryIterator.hasNext();
            }

            @Override
            public _InterviewFormRQLCapable.Read.Evaluation next() 
            {
                if(!filledFormEntryIterator.hasNext())
                {
                    throw new NoSuchElementException();
                }
                FilledFormEntry filledFormEntry = filledFormEntryIterator.next();
                _InterviewFormRQLCapable.Read.Evaluation evaluation = readContainer.getEvaluation();
                evaluation.setCriterionName(
                    filledFormEntry
                        .getFormEntry()
                            .getNameData()
                                .getGlobalName());
                
                int employeeRating = filledFormEntry.getEmployeeRating();
                int teamLeaderRating = filledFormEntry.getTeamLeaderRating();
                
                // -1 is FilledFormEntry's unset marker and is sent as Int32.NIL instead of a
                // number.
                evaluation.setRatingByUser(employeeRating == -1 ? Int32.NIL : Int32.valueOf(employeeRating));
                // getEmployeeCommentDocument returns an empty document when no comment exists, so
                // getText never runs on null.
                evaluation.setCommentByUser(
                    TextBlock.valueOf(
                        filledFormEntry
                            .getEmployeeCommentDocument()
                                .getText(true)));
                evaluation.setRatingByTeamL(teamLeaderRating == -1 ? Int32.NIL : Int32.valueOf(teamLeaderRating));
                evaluation.setCommentByTeamL(
                    TextBlock.valueOf(
                        filledFormEntry
                            .getTeamLeaderCommentDocument()
                                .getText(true)));

                // Builds the same key that addToStatistics uses with prefix "employee_", so both
                // find the same category statistics; getOrCreate adds an entry if none exists.
                String categoryRatingStatisticsKey = filledFormEntry.buildKey(
                    "employee_", 
                    "category_rating_statistics_");
                CategoryRatingStatistics categoryRatingStatistics = formStatistics.getOrCreateCategoryRatingStatistics(
                    categoryRatingStatisticsKey);
                
                // Yields exactly seven values, getRating(0) through getRating(6), each time a
                // fresh iterator is set.
                evaluation.setRatingsByTeamMembersIterator(new Iterator<Int32>()
                {
                    @Override
                    public boolean hasNext()
                    {
                        return ratingIndex < 7;
                    }

                    @Override
                    public Int32 next()
                    {
                        if(!hasNext())
                        {
                            throw new NoSuchElementException();
                        }
                        return Int32.valueOf(
                            categoryRatingStatistics
                                .getRating(ratingIndex++));
                    }
                    
                    private int ratingIndex = 0;
                });
                return evaluation;
            }
            
            // Initialized once when the anonymous iterator is created, over the values of the
            // form's filled-entry map.
            private final Iterator<FilledFormEntry> filledFormEntryIterator = form.getFilledFormEntries().values().iterator();
        });
        
        readContainer.fillRowData();
    }

    /**
     * Form names are typed as Name.TYPE name data.
     */
    default NameData.NameDataType getNameDataType()
    {
        return Name.TYPE;
    }
}
