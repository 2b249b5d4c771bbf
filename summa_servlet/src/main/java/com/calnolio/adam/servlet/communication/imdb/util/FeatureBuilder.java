/*
 * A static helper that fills a feature node with its standard child nodes: one function spec and a
 * fixed run of tickets. Some tickets get a captain and optional ones are added only when a user is
 * given. It cannot be instantiated.
 */
package com.calnolio.adam.servlet.communication.imdb.util;

import com.calnolio.adam.database.model.feature.FeatureNode;
import com.calnolio.adam.database.model.feature.SpecNode;
import com.calnolio.adam.database.model.feature.TicketNode;
import com.calnolio.adam.shared.feature.SpecCategory;
import com.calnolio.adam.shared.feature.TicketCategory;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FeatureBuilder {
    private FeatureBuilder() {
        // Throwing here also blocks creation through reflection, not just from outside the class.
        throw new UnsupportedOperationException("snh");
    }

    /**
     * Children are added in a fixed order, five to seven in total: the FUNCTION spec, then
     * GROOMING, DEVELOPMENT, QUALITY if quality is set, ACCEPTANCE, INTEGRATE, and DOC if docu is
     * set. The grooming user captains both GROOMING and ACCEPTANCE.
     */
    public static void buildChildrenTickets(FeatureNode featureNode, @NotNull User grooming, @Nullable User quality, @Nullable User docu) {
        addSpecChild(featureNode);

        addTicketChild(featureNode, TicketCategory.GROOMING, grooming);
        // Development and integration tickets are created without a captain; addTicketChild skips
        // the assignment when captain is null.
        addTicketChild(featureNode, TicketCategory.DEVELOPMENT, null);
        if (quality != null) {
            addTicketChild(featureNode, TicketCategory.QUALITY, quality);
        }

        addTicketChild(featureNode, TicketCategory.ACCEPTANCE, grooming);
        addTicketChild(featureNode, TicketCategory.INTEGRATE, null);
        if (docu != null) {
            addTicketChild(featureNode, TicketCategory.DOC, docu);
        }
    }

    private static void addSpecChild(Node featureNode) {
        // The spec's current revision is authored by whoever UserModel reports as the current
        // user, not by any of the users passed in.
        SpecNode sn = new SpecNode(featureNode, SpecCategory.FUNCTION, SpecCategory.FUNCTION.toString());
        sn.getCurrentRevision().setAuthor(UserModel.currentUser());
        featureNode.addChild(sn);
    }

    private static void addTicketChild(Node featureNode, TicketCategory category, User captain) {
        TicketNode tn = new TicketNode(featureNode, category, category.toString());
        // Null captains are allowed here, so a null grooming user would still produce GROOMING and
        // ACCEPTANCE tickets without a captain.
        if (captain != null) {
            tn.assignCaptain(captain);
        }
        featureNode.addChild(tn);
    }
}
