/*
 * Checked exception for a cycle found while computing dependent business events; it keeps the
 * business event tree nodes of the cycle in insertion order and builds a message listing them.
 */
package com.calnolio.summa.database.model.businessevent.listener;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.shared.container.businessevent.BusinessEventTreeDataNode;

import java.util.LinkedHashSet;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.TextBlock;
import ln.base_locale.BaseLocaleManager;
import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

public class CircleReferenceException extends LNCheckedException {

	private final LinkedHashSet<BusinessEventTreeDataNode> nodes;

	/**
	 * The set is kept by reference, not copied.
	 */
	CircleReferenceException(LinkedHashSet<BusinessEventTreeDataNode> nodes){
		this.nodes = nodes;
	}

	@Override
	@NotNull
	public UITextBlock getMessageData() {
		// Only while a database access is in progress are the nodes resolved to their business
		// events; otherwise the message falls back to the nodes' own list string with no lookup.
		if(DatabaseAccess.isInProgress()){
			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			for(BusinessEventTreeDataNode node:nodes){
				BusinessEvent be = (BusinessEvent)IdentifiableManager.current().getIdentifiableThrowRuntimeException(node.getObjectID());
				// Each event adds one line shaped as "name (OID: id) [timeLevel|financialArea]",
				// with the name formatted for the base locale.
				sb.append(be.getNameData().format(BaseLocaleManager.getDataFormatContext())).append(" (OID: ").append(be.getObjectID()).append(") ").append("[").append(be.getTimeLevel()).append("|").append(be.getFinancialArea()).append("]").append("\n");
			}
			return UITextBlock.textDE("Bei der Berechnung von abhängigen Geschäftsvorfällen ist ein Zirkelbezug festgestellt worden.\nFolgende Geschäftsvorfälle sind betroffen: %1")
					.param("%1",(Data) TextBlock.valueOf(sb))
					.build();
		}else{
			return UITextBlock.textDE("Bei der Berechnung von abhängigen Geschäftsvorfällen ist ein Zirkelbezug festgestellt worden.\nFolgende Geschäftsvorfälle sind betroffen: %1")
					.param("%1",(Data) TextBlock.valueOf(CollectionUtil.buildListString(nodes)))
					.build();
		}
	}

	@Override
	public String toString(){
		// Renders the same message, so it takes the same branch as getMessageData depending on
		// whether a database access is in progress.
		return DisplayDataFormatContextManager.toDisplayString((Data) getMessageData());
	}

	/**
	 * Returns the stored set itself, so callers see and share the exception's own collection.
	 */
	Set<BusinessEventTreeDataNode> getNodes() {
		return nodes;
	}
}
