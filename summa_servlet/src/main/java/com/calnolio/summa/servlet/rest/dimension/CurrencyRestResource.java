/*
 * Serves two GET endpoints that return, for the report context, the display-currency tree or the
 * transaction-currency tree of the current currency facade as JSON. Both delegate to buildTree,
 * which checks the context and calls createNode on the facade's root. createNode recurses through
 * folders and turns display and transaction currencies into selectable leaves that carry a style
 * and their decimal digits. Technical transaction currencies are filtered out of every folder, but
 * no folder is pruned, so an empty folder stays in the tree with an empty children array.
 */
package com.calnolio.summa.servlet.rest.dimension;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

/**
 * An empty class path leaves the full sub-path on each method, so the two trees sit under
 * displaycurrency/ and transactioncurrency/.
 */
@Path("")
public class CurrencyRestResource {

    private static final String ID = "id";
    private static final String PARENT_ID = "parentId";
    private static final String NAME = "name";
    private static final String STYLE = "style";
    private static final String IS_SELECTABLE = "isSelectable";
    private static final String DECIMALS = "decimals";
    private static final String CHILDREN = "children";

    @Context
    WebClientSession webClientSession;

    @GET
    @Path("displaycurrency/tree/{context}")
    @NotNull
    public Response getDisplayCurrencyTree(@PathParam("context") DimensionTreeContext context) {
        return webClientSession.withSarahReadAccess(() -> {
            return buildTree(SummaRoot.current().getCurrencyFacade().getDisplayCurrencyRoot(), context);
        });
    }

    @GET
    @Path("transactioncurrency/tree/{context}")
    @NotNull
    public Response getTransactionCurrencyTree(@PathParam("context") DimensionTreeContext context) {
        return webClientSession.withSarahReadAccess(() -> {
            return buildTree(SummaRoot.current().getCurrencyFacade().getTransactionCurrencyRoot(), context);
        });
    }

    @NotNull
    private ObjectNode buildTree(@NotNull FolderElement root, @NotNull DimensionTreeContext context) {
        // Any context other than report raises IllegalArgumentException from within the
        // withSarahReadAccess callback.
        if (context == DimensionTreeContext.report) {
            ObjectMapper objectMapper = new ObjectMapper();
            // The facade root becomes the top node of the response; it gets a parentId only if it
            // has a parent folder.
            return createNode(objectMapper, root);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Never returns null: every element that is not a currency is treated as a folder and included
     * even when its filtered children list is empty.
     */
    @NotNull
    private static ObjectNode createNode(@NotNull ObjectMapper objectMapper, @NotNull FolderElement folderElement) {
        ObjectNode result = objectMapper.createObjectNode();
        result.put(ID, String.valueOf(folderElement.getObjectID()));

        Folder parent = folderElement.getParent();
        if (parent != null) {
            result.put(PARENT_ID, String.valueOf(parent.getObjectID()));
        }

        result.put(NAME, WebReportUtil.getName(folderElement));

        if (folderElement instanceof DisplayCurrency) {
            DisplayCurrency displayCurrency = (DisplayCurrency) folderElement;
            result.put(STYLE, displayCurrencyStyle(displayCurrency).name());
            result.put(IS_SELECTABLE, true);
            result.put(DECIMALS, displayCurrency.getDecimalDigits());
        } else if (folderElement instanceof TransactionCurrency) {
            TransactionCurrency transactionCurrency = (TransactionCurrency) folderElement;
            result.put(STYLE, transactionCurrencyStyle(transactionCurrency).name());
            result.put(IS_SELECTABLE, true);
            result.put(DECIMALS, transactionCurrency.getDecimalDigits());
        } else {
            // Assertions run only with -ea; otherwise an unexpected type fails at the Folder cast
            // with ClassCastException.
            assert folderElement instanceof Folder : "Can't convert instances of class " + folderElement.getClass().getName();

            result.put(STYLE, CurrencyStyle.folder.name());
            result.put(IS_SELECTABLE, false);

            ArrayNode children = objectMapper.createArrayNode();
            ((Folder) folderElement).getChildren().stream().filter(child -> {
                // Only technical transaction currencies are dropped; display currencies, folders
                // and ordinary transaction currencies all pass.
                if (child instanceof TransactionCurrency && ((TransactionCurrency) child).isTechnicalTransactionCurrency()) {
                    return false;
                }
                return true;
            }).forEach(child -> {
                children.add(createNode(objectMapper, child));
            });
            result.set(CHILDREN, children);
        }

        return result;
    }

    @NotNull
    private static CurrencyStyle displayCurrencyStyle(@NotNull DisplayCurrency displayCurrency) {
        if (displayCurrency.isDefaultDisplayCurrency()) {
            return CurrencyStyle.defaultDisplayCurrency;
        } else {
            return CurrencyStyle.displayCurrency;
        }
    }

    /**
     * The default check comes first, so a currency that is both the default and the all-currencies
     * entry is styled defaultTransactionCurrency; transactionCurrency is the fallback when neither
     * flag is set.
     */
    @NotNull
    private static CurrencyStyle transactionCurrencyStyle(@NotNull TransactionCurrency transactionCurrency) {
        if (transactionCurrency.isDefaultTransactionCurrency()) {
            return CurrencyStyle.defaultTransactionCurrency;
        } else if (transactionCurrency.isAllTransactionCurrencies()) {
            return CurrencyStyle.allTransactionCurrencies;
        } else {
            return CurrencyStyle.transactionCurrency;
        }
    }

    /**
     * Constants are sent as their name() strings, so renaming one changes the JSON the client
     * receives.
     */
    private enum CurrencyStyle {
        folder, displayCurrency, transactionCurrency, allTransactionCurrencies, defaultTransactionCurrency, defaultDisplayCurrency
    }

}
