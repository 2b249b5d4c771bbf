/*
 * Resolves a spreadsheet variable whose text is an internal URL to the database object it points
 * at. validate parses the URL, rejects an object ID of 0, loads the object and checks its
 * parameter type against the type this variable was declared with. getValue loads the same object
 * and returns it, wrapping a value holder in a one-element list. Equality rests on the URL text
 * alone.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingUtil;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.net.MalformedURLException;
import java.util.Collections;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.TextBlock;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * Excel Reporting variable that references a database object by an internal URL.
 */
class ExcelReportingInternalURLVariable extends ExcelReportingVariable
{
    /**
     * Raw reference text as written in the cell; it is parsed again on every validate and getValue
     * call and is the only field compared by equals and hashCode.
     */
    private final String url;

    /**
     * Creates a new ExcelReportingInternalURLVariable with the given name and location.
     *
     * @param cell the cell that represents this variable, not <code>null</code>
     * @param url  the internal URL to reference in the database
     */
    ExcelReportingInternalURLVariable(ExcelCell cell, String name, String url) throws ExcelException
    {
        super(cell, name);

        this.url = url;
    }

    @Override
    public void validate(ExcelReportingValueContext context, ExcelReportingValidationContext validationContext) throws ExcelException
    {
        try
        {
            long oid = InternalURL.tryParseInternalReference(this.url).getObjectID();

            // An object ID of 0 is handled the same as unparseable text, so it ends in the
            // invalid-URL error rather than in a failed lookup.
            if (oid == 0l)
            {
                throw new MalformedURLException();
            }

            Identifiable value = IdentifiableManager.current().getIdentifiable(oid);

            // The type code derived from the loaded object must equal this variable's declared
            // type, otherwise the reference is rejected even though the object exists.
            byte parameterType = ExcelReportingUtil.getParameterType(value);

            if (parameterType != this.getParameterType())
            {
                throw new ExcelException(UIText.textDE("Das Objekt '%1' ist nicht vom Typ %2")
                        .param("%1", value.getNameData())
                        .param("%2", (Data) ExcelReportingUtil.getType(this.getParameterType())).build());
            }

        } catch (MalformedURLException e)
        {
            throw ExcelUtil.buildException(this.getCell(),
                    UITextBlock.textDE("Die URL '%1' ist ungültig!")
                            .param("%1", (Data) TextBlock.safeValueOf(this.url)).build());
        } catch (IdentifiableNotFoundException | ExcelException e)
        {
            // This clause also catches the type-mismatch ExcelException thrown above, so both that
            // error and a missing object are rethrown attached to this variable's cell.
            throw ExcelUtil.buildException(this.getCell(), e);
        }
    }

    @Override
    public Object getValue(ExcelReportingValueContext context) throws ExcelException
    {
        try
        {
            InternalURL internalURL = InternalURL.tryParseInternalReference(this.url);
            Identifiable result = IdentifiableManager.current().getIdentifiable(internalURL.getObjectID());
            
            // Value holders come back as a single-element list of containers carrying this URL,
            // the same list shape the finder's value-holder lookups return; any other object is
            // returned unwrapped.
            if(result instanceof ValueHolder)
            {
                return Collections.singletonList(new ExcelReportingValueHolderContainer((ValueHolder) result, this.url));
            }
            else 
            {
                return result;
            }
        } catch (MalformedURLException | ObjectNotFoundException | IdentifiableNotFoundException e)
        {
            throw ExcelUtil.buildException(this.getCell(), e);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ExcelReportingInternalURLVariable))
        {
            return false;
        }

        ExcelReportingInternalURLVariable that = (ExcelReportingInternalURLVariable) o;

        // Only the URL is compared, so two variables with different names or cells but identical
        // URL text are equal.
        if (!this.url.equals(that.url))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        return this.url.hashCode();
    }

    @Override
    public String toString()
    {
        return "Internal URL";
    }
}
