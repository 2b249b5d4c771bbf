/*
 * Tells the communication framework which server servlet implementation to create for each shared
 * servlet interface. Each of the fourteen entries maps the integer key that getServletKey derives
 * from an interface class to a constructor reference that serves as the AccessCreator for that
 * interface's implementation. A new HashMap is built on every call, so the result holds no state
 * between calls.
 */
package com.calnolio.summa.servlet.communication.service;

import com.calnolio.adam.servlet.communication.imdb.servlet.AdamHelpServletImpl;
import com.calnolio.adam.servlet.communication.imdb.servlet.AdamMiscServletImpl;
import com.calnolio.adam.servlet.communication.imdb.servlet.AdamPlainServletImpl;
import com.calnolio.adam.servlet.communication.imdb.servlet.ContactFilterServletImpl;
import com.calnolio.adam.servlet.communication.imdb.servlet.ExcelAddressDataServletImpl;
import com.calnolio.adam.servlet.communication.imdb.servlet.ExpenseServletImpl;
import com.calnolio.adam.servlet.communication.imdb.servlet.FlagServletImpl;
import com.calnolio.adam.servlet.communication.imdb.servlet.LicenseServletImpl;
import com.calnolio.adam.servlet.communication.imdb.servlet.MemoServletImpl;
import com.calnolio.adam.servlet.communication.imdb.servlet.RevisionBasedNodeServletImpl;
import com.calnolio.adam.servlet.communication.imdb.servlet.SerialLetterServletImpl;
import com.calnolio.adam.servlet.communication.imdb.servlet.SimpleCategoryServletImpl;
import com.calnolio.adam.servlet.communication.imdb.servlet.SourceCodeStringServletImpl;
import com.calnolio.adam.servlet.communication.imdb.servlet.newsletterservlet.NewsletterServletImpl;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.ContactFilterServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.ExcelAddressDataServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.ExpenseServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.FlagServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.LicenseServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.MemoServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.NewsletterServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.RevisionBasedNodeServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.SerialLetterServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.SimpleCategoryServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.adam.shared.communication.servlet.plain.AdamPlainServlet;
import com.calnolio.sarah.server.communication.framework.internal.AccessCreator;
import com.calnolio.sarah.server.communication.framework.service.ServletsProviderService;
import com.calnolio.sarah.server.communication.framework.servlet.ServerServlet;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AdamServletsProviderService implements ServletsProviderService {

    /**
     * No entry depends on another, so their order does not matter; only duplicate keys would
     * matter, since a later put replaces an earlier one.
     */
    @NotNull
    public Map<Integer, AccessCreator<ServerServlet>> getAccessCreators() {
        final Map<Integer, AccessCreator<ServerServlet>> result = new HashMap<>();

        // The key is taken from the shared interface, not from the implementation class, and the
        // pairing of interface with implementation on each line is what the framework relies on.
        result.put(getServletKey(LicenseServlet.class), (AccessCreator<ServerServlet>) LicenseServletImpl::new);
        result.put(getServletKey(MemoServlet.class), (AccessCreator<ServerServlet>) MemoServletImpl::new);
        result.put(getServletKey(AdamHelpServlet.class), (AccessCreator<ServerServlet>) AdamHelpServletImpl::new);
        result.put(getServletKey(AdamPlainServlet.class), (AccessCreator<ServerServlet>) AdamPlainServletImpl::new);
        result.put(getServletKey(SimpleCategoryServlet.class),
                   (AccessCreator<ServerServlet>) SimpleCategoryServletImpl::new);
        result.put(getServletKey(SourceCodeStringServlet.class),
                   (AccessCreator<ServerServlet>) SourceCodeStringServletImpl::new);
        result.put(getServletKey(RevisionBasedNodeServlet.class),
                   (AccessCreator<ServerServlet>) RevisionBasedNodeServletImpl::new);
        // From here on the cast is left out. The parameter type of put already gives the
        // constructor reference its target type AccessCreator<ServerServlet>, so these entries are
        // typed the same as those above.
        result.put(getServletKey(NewsletterServlet.class), NewsletterServletImpl::new);
        result.put(getServletKey(SerialLetterServlet.class), SerialLetterServletImpl::new);
        result.put(getServletKey(FlagServlet.class), FlagServletImpl::new);
        result.put(getServletKey(ExcelAddressDataServlet.class), ExcelAddressDataServletImpl::new);
        result.put(getServletKey(ContactFilterServlet.class), ContactFilterServletImpl::new);
        result.put(getServletKey(ExpenseServlet.class), ExpenseServletImpl::new);
        result.put(getServletKey(AdamMiscServlet.class), AdamMiscServletImpl::new);

        // The caller receives all fourteen factories in one mutable map.
        return result;
    }
}
