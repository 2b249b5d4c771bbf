/*
 * Answers the DISCOVER_LNUSERS discover request by listing every user from the user model with ID,
 * name, first name, last name and an external-authentication flag. The permission check does not
 * depend on the row, so either all users that pass the restriction handlers are listed or none
 * are.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.RestrictionHandler;
import com.calnolio.user.database.model.User;

import java.util.Collection;
import java.util.Iterator;

import ln.base_data.other.Bool;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;

public class DiscoverLNUsersRequestHandler extends DiscoverRequestHandler2<User> {
    
    public DiscoverLNUsersRequestHandler() {
        // These three columns are written at indexes 2 to 4, after the inherited ID and name.
        super(new DataColumn("FIRST_NAME", UserDefinedDataType.valueOf(VarChar.TYPE)),
                new DataColumn("LAST_NAME", UserDefinedDataType.valueOf(VarChar.TYPE)),
                new DataColumn("IS_KERBEROS", UserDefinedDataType.valueOf(Bool.TYPE)));
    }
    
    @Override
    public String getSchemaRowsetName() {
        return "DISCOVER_LNUSERS";
    }
    
    @Override
    public String getUUID() {
        return "F0B95A09-CA8B-4CB5-9765-1BC58B837306";
    }
    
    @Override
    public String getDescription() {
        return "Describes all users of the LN Database.";
    }
    
    @Override
    protected DiscoverLNResultSet<User> doGetData(Collection<RestrictionHandler<User>> restrictions) {
        Iterator<User> iterator = SummaRoot.current().getUserModel().getUserIterator();
        return new DiscoverIdentifiableResultSet<User>(iterator, getColumnData(), restrictions) {
            @Override
            protected void doFillDataRow(MutableInputDataRow row, User obj) {
                super.doFillDataRow(row, obj);
                row.set(2, obj.getContactDetailsDelegate().getFirstName());
                row.set(3, obj.getContactDetailsDelegate().getLastName());
                // The IS_KERBEROS column is filled from isExternalAuthenticationUser.
                row.set(4, obj.getAuthenticationDelegate().isExternalAuthenticationUser());
            }

            @Override
            protected boolean isPermitted(User user) {
                // The same question about the calling user is asked again for each row, and the
                // listed user is ignored.
                return SecurityManager.current().canEditUserAndUserGroupsWorkspace();
            }
        };
    }
}
