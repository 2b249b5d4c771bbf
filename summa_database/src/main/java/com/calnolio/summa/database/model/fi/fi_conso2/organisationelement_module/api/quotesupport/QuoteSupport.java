package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;

import java.util.Optional;

/**
 * Part of Organisation Element Value Holders which are reported in another currency and require the
 * currency conversion by quotation.
 * 
 */
public interface QuoteSupport {

  /**
   * Quote for elements requiring none. It is the convenient value of {@code getQuote()} for
   * {@link OrganisationFolderReference OrganisationFolder(s)}, elements evaluating their positions
   * in company group transaction currency and all non-quoted elements.
   * <P>
   * This is a neutral element for {@code BigDecimal.multiply(BigDecimal)} operation as well.
   * <P>
   * Same can be used as a threshold for testing the equality to the values quote.
   */
  public static final double NO_QUOTE = 1.0D;

  /**
   * Only an OrganisationElementReference can be quoted. Any other holder, and null (instanceof is
   * false for null), counts as unquoted without getQuoteSupport() being called.
   */
  public static boolean isQuoted(FinancialValueHolder component) {
    return (component instanceof OrganisationElementReference) && ((OrganisationElementReference) component).getQuoteSupport().isQuoted();
  }

  /**
   * Walks the value-parent chain upward and returns the first quoted holder, testing the element
   * itself first. For example, element -> folder -> quoted reference yields the quoted reference.
   * It returns empty once getValueParent() gives null. A null element fails on getValueParent(),
   * and the chain must end in null or the loop never stops.
   */
  public static Optional<FinancialValueHolder> fetchQuotedParentIncludingItself(OrganisationElementReference element) {
    FinancialValueHolder parent = element;
    do {
      if (isQuoted(parent)) {
        return Optional.of(parent);
      }
      parent = parent.getValueParent();
    } while (parent != null);
    return Optional.empty();
  }

  /**
   * @return the quote value
   */
  double getQuote();

  /**
   * Sets the quote value.
   * 
   * @param quote
   *          the new quote
   */
  void setQuote(double quote);

  /**
   * @return {@code true} when the reference {@link #isQuoteEditable()} (Note: Its connected
   *         {@code FinancialPositionSet} contains exactly one {@code FinancialPositionFixedQuote}),
   *         otherwise {@code false}.<BR>
   *         This is a quick indicator for quoted values unless there is an ambiguity of multiple
   *         {@code FinancialPositionFixedQuote} in this positionSet. In that case use
   *         {@code StructureUtil.mustBeQuotedWithFPosition(Scope, OrganisationElement)}.
   * 
   */
  boolean isQuoted();


  /**
   * @return {@code true} when the corresponding FinancialPosition is a {@code PositionSet} type and
   *         it contains a FinancialPosition instance of
   *         {@code com.calnolio.summa.database.model.fi.fi_conso2.financial_module.api.FinancialPositionFixedQuote}
   *         , otherwise {@code false}, i.e. when the
   *         <SMALL>{@code   FinancialPositionType. UnitGroup == FinancialPosition.getFinancialPositionType()}
   *         </SMALL><BR>
   *         or<BR>
   *         <SMALL>{@code   FinancialPositionType. IndividualReference == FinancialPosition.getFinancialPositionType()}
   *         </SMALL><BR>
   *         or<BR>
   *         Also for
   *         <SMALL>{@code   FinancialPositionType.IndividualOrgFolderOrgGroup == FinancialPosition.getFinancialPositionType()}
   *         </SMALL><BR>
   *         <SMALL>{@code       OR FinancialPositionType. IndividualGroupingFlexibility == FinancialPosition.getFinancialPositionType()}</SMALL>
   *         ) <BR>
   *         <SMALL>{@code   && OrganisationElementReference == FinancialPosition.getFinancialPositionValuation().getOrigin()}
   *         </SMALL><BR>
   */
  boolean isQuoteEditable();

}
