/*
 * Holds the investment kind of counter-booking rules. Each time-dependent part carries a sales-tax
 * node, a spread, a payment mode with a list of partial payments, and four account nodes. Parts
 * move to and from an editing panel through a string-keyed map: fillPanelDataMap writes values
 * under keys that updateBy later reads back, so both methods must use the same key strings. Each
 * part also renders a one-line summary through getDetailString. The inner report generator turns
 * each part into a table row, choosing each cell's content by the column key.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.doc.html.dynamicreport.DynamicMediaDocumentReportColumn;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.automaticbooking.spread.LinearSpread;
import com.calnolio.summa.shared.container.automaticbooking.spread.NoSpread;
import com.calnolio.summa.shared.container.automaticbooking.spread.Spread;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public final class InvestmentBookingRulesDataContainer extends AbstractSalesTaxHolderCounterBookingRulesDataContainer<InvestmentBookingRulesDataContainer.InvestmentBookingTimeDependentPartContainer> {
	
	/**
	 * Keys of the report columns; getCellContent compares each column's key against these
	 * constants by identity to choose the cell's content.
	 */
	private static enum InvestmentColumnKey {
		TYPE, MONTHRANGE, SALESTAX, SPREAD, PAYMENT_MODE_TYPE, PAYMENT_MODE_DETAIL, CASH_ACCOUNT, LIABILITY_ACCOUNT, PROVISION_ACCOUNT, DEPRECIATION_ACCOUNT
	}
	
	/**
	 * One time slice of the rules, bounded by the month range held in the superclass; copies made
	 * through doCreateCopy or the copy constructor hold their own clones of the partial payment
	 * items.
	 */
	public static final class InvestmentBookingTimeDependentPartContainer extends SalesTaxHolderTimeDependentPartContainer<InvestmentBookingTimeDependentPartContainer> {
		
		/**
		 * Defaults for a fresh slice: no sales tax, NoSpread, delayed payment with one partial
		 * payment built for CURRENTMONTH (100% at a RelativeMonth of 1), and no accounts set.
		 */
		public static InvestmentBookingTimeDependentPartContainer createEmptyPartContainer(MonthRange emptyRange) {
			return new InvestmentBookingTimeDependentPartContainer(emptyRange, null, NoSpread.INSTANCE, PaymentMode.DELAYED_PAYMENT, Collections.singletonList(new PartialPaymentItemContainer(BasePeriodMode.CURRENTMONTH)), null, null, null, null);
		}

		private Spread spread;
		
		private PaymentMode paymentMode;
		
		/**
		 * Final and owned by this part: filled with clones in the constructor, and its content
		 * replaced only by updateBy.
		 */
		private final List<PartialPaymentItemContainer> partialPaymentList = new ArrayList<PartialPaymentItemContainer>();

		private AccountTreeDataNode cashAccount;
		private AccountTreeDataNode liabilityAccount;
		private AccountTreeDataNode provisionAccount;
		private AccountTreeDataNode depreciationAccount;

		public InvestmentBookingTimeDependentPartContainer(MonthRange monthRange, SalesTaxTreeDataNode salesTax, Spread spread, PaymentMode paymentMode, List<PartialPaymentItemContainer> partialPaymentList, 
				AccountTreeDataNode cashAccount,AccountTreeDataNode liabilityAccount, AccountTreeDataNode provisionAccount, AccountTreeDataNode depreciationAccount) {
			super(monthRange, salesTax);
			this.spread = spread;
			this.paymentMode = paymentMode;
			// Each item is cloned, so later setter calls on the caller's items do not change this
			// part's list; a null list throws here.
			for(PartialPaymentItemContainer item : partialPaymentList)
				this.partialPaymentList.add(item.clone());
			this.cashAccount = cashAccount;
			this.liabilityAccount = liabilityAccount;
			this.provisionAccount = provisionAccount;
			this.depreciationAccount = depreciationAccount;
		}
		
		public InvestmentBookingTimeDependentPartContainer(InvestmentBookingTimeDependentPartContainer copyFrom) {
			// Reuses the main constructor so the partial payment items are cloned, while the
			// spread and account references are shared with copyFrom.
			this(copyFrom.getMonthRange(), copyFrom.getSalesTax(), copyFrom.spread, copyFrom.paymentMode, copyFrom.partialPaymentList, copyFrom.cashAccount, copyFrom.liabilityAccount,
					copyFrom.provisionAccount, copyFrom.depreciationAccount);
		}

		/**
		 * Builds a comma-separated summary in a fixed order: the sales tax name or a fixed
		 * placeholder, the spread, the useful life only for a linear spread, the payment mode
		 * title, the payment detail, then the four accounts.
		 */
		@Override
		@NotNull 
		public UITextBlock getDetailString() {
			
			final UITextBlockGlobalBuilder b = UITextBlockGlobalBuilder.create();
			b.append(getSalesTax() == null ? UIText.DE( "keine USt" ) : getSalesTax().getNameData());
			b.append( ", " );
			
			b.append( spread );
			b.append( ", " );
			
			// Only a linear spread contributes a useful life; for example, a life of 36 fills the
			// %1 placeholder to give "36 Monate".
			if( spread instanceof LinearSpread ) {
				b.append( UIText.textDE( "%1 Monate" ).param( "%1", ((LinearSpread) spread).getUsefulLife() ).build() );
				b.append( ", " );
			}
			
			b.append( paymentMode.getTitle() );
			b.append( ", " );
			b.append( getPaymentDetail() );

			b.append( ", " );
			
			// The flag is true only for the depreciation account, the last entry appended.
			appendIdentifiableView( b, cashAccount, false);
			appendIdentifiableView( b, liabilityAccount, false );
			appendIdentifiableView( b, provisionAccount, false );
			appendIdentifiableView( b, depreciationAccount, true );

			return b.toUITextBlock();
		}
		
		/**
		 * Also called by the report generator for the payment detail cell, so the summary and the
		 * report show the same text.
		 */
		@NotNull
		private Data getPaymentDetail() {
			Data paymentDetail;
			// Instant payment has a fixed text; every other mode lists its partial payments
			// instead.
			if(paymentMode == PaymentMode.INSTANT_PAYMENT) {
				paymentDetail = UIText.DE( "Sofort Zahlungswirksam" );
			}
			else {
				// Joins each item's toString with ", ", for example two items give "50% a, 50% b"
				// where a and b are the relative dates; an empty list yields an empty string.
				StringBuilder sb = new StringBuilder();
				for(int i = 0; i < partialPaymentList.size(); i++) {
					sb.append(partialPaymentList.get(i).toString());
					if(i < partialPaymentList.size() - 1) {
						sb.append(", ");
					}
				}
				paymentDetail = Text.safeValueOf(sb.toString());
			}
			
			return paymentDetail;
		}
		
		public Spread getSpread() {
			return spread;
		}

		public PaymentMode getPaymentMode() {
			return paymentMode;
		}

		public AccountTreeDataNode getCashAccount() {
			return cashAccount;
		}

		public AccountTreeDataNode getLiabilityAccount() {
			return liabilityAccount;
		}

		public AccountTreeDataNode getProvisionAccount() {
			return provisionAccount;
		}

		public AccountTreeDataNode getDepreciationAccount() {
			return depreciationAccount;
		}

		/**
		 * Returns a new list, so adding or removing entries does not touch this part, but the
		 * items themselves are the same objects and stay shared.
		 */
		public List<PartialPaymentItemContainer> getPartitialPaymentList() {
			return new ArrayList<PartialPaymentItemContainer>(partialPaymentList);
		}

		@Override
		public void updateBy(Map<String, Object> valueMap) {
			// Reads back the values fillPanelDataMap wrote, under the same keys; a key absent from
			// the map sets the field to null.
			setSalesTax((SalesTaxTreeDataNode) valueMap.get( "SALDO_KEY_salesTax" ));
			
			spread = (Spread) valueMap.get("SALDO_KEY_spread");
			paymentMode = (PaymentMode) valueMap.get("SALDO_KEY_paymentMode");
			
			// The field is final, so the list is cleared and refilled in place; the entries are
			// taken as given, not cloned, and a missing list key makes addAll throw.
			partialPaymentList.clear();
			//noinspection unchecked
			partialPaymentList.addAll((List<PartialPaymentItemContainer>) valueMap.get("SALDO_KEY_partialPaymentList"));
			
			// The cash and liability keys lack the KEY_ segment the others have; they match the
			// keys fillPanelDataMap writes.
			cashAccount = (AccountTreeDataNode) valueMap.get("SALDO_cashAccount");
			liabilityAccount = (AccountTreeDataNode) valueMap.get("SALDO_liabilityAccount");
			provisionAccount = (AccountTreeDataNode) valueMap.get("SALDO_KEY_provisionAccount");
			depreciationAccount = (AccountTreeDataNode) valueMap.get("SALDO_KEY_depreciationAccount");
		}

		@Override
		public void fillPanelDataMap(Map<String, Object> target) {
			// The partial payment list goes out as a clone, so panel edits leave this part
			// unchanged until updateBy runs.
			target.put( "SALDO_KEY_salesTax", super.getSalesTax() );
			
			target.put("SALDO_KEY_spread", spread);
			target.put("SALDO_KEY_paymentMode", paymentMode);
			target.put("SALDO_KEY_partialPaymentList",  copyPartialPaymentList());
			// The allowed payment modes of the investment type are written for the panel but not
			// read back by updateBy.
			target.put("SALDO_KEY_paymentModeList", CounterBookingContainerType.TYPE_INVESTMENT_BOOKING.getPaymentModes());
			
			target.put("SALDO_cashAccount", cashAccount); 
			target.put("SALDO_liabilityAccount", liabilityAccount);
			target.put("SALDO_KEY_provisionAccount", provisionAccount);
			target.put("SALDO_KEY_depreciationAccount", depreciationAccount);
		}

		private Object copyPartialPaymentList() {
			List<PartialPaymentItemContainer> copy = new ArrayList<PartialPaymentItemContainer>();
			
			for(PartialPaymentItemContainer item : partialPaymentList)
				copy.add(item.clone());
			
			return copy;
		}

		@Override
		protected InvestmentBookingTimeDependentPartContainer doCreateCopy() {
			return new InvestmentBookingTimeDependentPartContainer(this);
		}

		/**
		 * Requires the exact class and equal superclass state, then compares every field, with
		 * null fields equal only to null.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			if (!super.equals(o)) return false;

			final InvestmentBookingTimeDependentPartContainer that = (InvestmentBookingTimeDependentPartContainer) o;

			if (cashAccount != null ? !cashAccount.equals(that.cashAccount) : that.cashAccount != null) return false;
			if (depreciationAccount != null ? !depreciationAccount.equals(that.depreciationAccount) : that.depreciationAccount != null)
				return false;
			if (liabilityAccount != null ? !liabilityAccount.equals(that.liabilityAccount) : that.liabilityAccount != null)
				return false;
			if (!partialPaymentList.equals(that.partialPaymentList)) return false;
			if (paymentMode != that.paymentMode) return false;
			if (provisionAccount != null ? !provisionAccount.equals(that.provisionAccount) : that.provisionAccount != null)
				return false;
			if (getSalesTax() != null ? !getSalesTax().equals(that.getSalesTax()) : that.getSalesTax() != null) return false;
			if (spread != null ? !spread.equals(that.spread) : that.spread != null) return false;
			// Month ranges count as equal when compareMonthRanges ranks them 0, rather than
			// through equals.
			if (compareMonthRanges(getMonthRange(), that.getMonthRange()) != 0) return false;

			return true;
		}

		/**
		 * Folds each field into the superclass hash with the usual multiply-by-31 scheme, with
		 * null fields adding 0.
		 */
		@Override
		public int hashCode() {
			int result = super.hashCode();
			result = 31 * result + (getSalesTax() != null ? getSalesTax().hashCode() : 0);
			result = 31 * result + (spread != null ? spread.hashCode() : 0);
			result = 31 * result + paymentMode.hashCode();
			result = 31 * result + partialPaymentList.hashCode();
			result = 31 * result + (cashAccount != null ? cashAccount.hashCode() : 0);
			result = 31 * result + (liabilityAccount != null ? liabilityAccount.hashCode() : 0);
			result = 31 * result + (provisionAccount != null ? provisionAccount.hashCode() : 0);
			result = 31 * result + (depreciationAccount != null ? depreciationAccount.hashCode() : 0);
			return result;
		}
	}
	
	/**
	 * Ten report columns, one per InvestmentColumnKey in declaration order, returned as they stand
	 * by the report generator.
	 */
	private final DynamicMediaDocumentReportColumn<InvestmentColumnKey>[] columns = new DynamicMediaDocumentReportColumn[] {
			new DynamicMediaDocumentReportColumn<InvestmentColumnKey>(InvestmentColumnKey.TYPE, UIText.DE( "Typ" ), (byte) 2, (byte) 1), 
			new DynamicMediaDocumentReportColumn<InvestmentColumnKey>(InvestmentColumnKey.MONTHRANGE, UIText.DE( "Zeitraum" ), (byte) 2, (byte) 1),
			new DynamicMediaDocumentReportColumn<InvestmentColumnKey>(InvestmentColumnKey.SALESTAX, UIText.DE( "Umsatz-/Vorsteuerkonfiguration" ), (byte) 2, (byte) 1),
			new DynamicMediaDocumentReportColumn<InvestmentColumnKey>(InvestmentColumnKey.SPREAD, UIText.DE( "Abschreibungsregel" ), (byte) 2, (byte) 1),
			new DynamicMediaDocumentReportColumn<InvestmentColumnKey>(InvestmentColumnKey.PAYMENT_MODE_TYPE, UIText.DE( "Zahlungswirksamkeit-Typ" ), (byte) 2, (byte) 1),
			new DynamicMediaDocumentReportColumn<InvestmentColumnKey>(InvestmentColumnKey.PAYMENT_MODE_DETAIL, UIText.DE( "Zahlungswirksamkeit-Detail" ), (byte) 2, (byte) 1),
			new DynamicMediaDocumentReportColumn<InvestmentColumnKey>(InvestmentColumnKey.CASH_ACCOUNT, UIText.DE( "Bankkonto" ), (byte) 2, (byte) 1),
			new DynamicMediaDocumentReportColumn<InvestmentColumnKey>(InvestmentColumnKey.LIABILITY_ACCOUNT, UIText.DE( "Forderungs- bzw. Verbindlichkeitskonto" ), (byte) 2, (byte) 1),
			new DynamicMediaDocumentReportColumn<InvestmentColumnKey>(InvestmentColumnKey.PROVISION_ACCOUNT, UIText.DE( "Wertberichtigung in der Bilanz" ), (byte) 2, (byte) 1),
			new DynamicMediaDocumentReportColumn<InvestmentColumnKey>(InvestmentColumnKey.DEPRECIATION_ACCOUNT, UIText.DE( "Abschreibung in der GuV" ), (byte) 2, (byte) 1)
	};
	
	/**
	 * Registers this container as the investment booking type under the given parent.
	 */
	public InvestmentBookingRulesDataContainer(TimeLevelTreeDataNode parent, CounterBookingContainerValueType counterBookingValueType) {
		super(CounterBookingContainerType.TYPE_INVESTMENT_BOOKING, parent, counterBookingValueType);
	}

	/**
	 * Used by cloneContainer; the copying of the parts is left to the superclass.
	 */
	private InvestmentBookingRulesDataContainer(InvestmentBookingRulesDataContainer valueType) {
		super(valueType);
	}

	@Override
	public ReportGenerator getReportGenerator(TimeLevelTreeDataNode parent) {
		// Each call builds a new generator bound to the given parent.
		return new InvestmentReportGenerator(parent);
	}

	@Override
	public CounterBookingRulesDataContainer cloneContainer() {
		return new InvestmentBookingRulesDataContainer(this);
	}

	@Override
	public InvestmentBookingTimeDependentPartContainer createEmptyPart(MonthRange emptyRange) {
		// Delegates to the static factory so every empty part gets the same defaults.
		return InvestmentBookingTimeDependentPartContainer.createEmptyPartContainer(emptyRange);
	}
	
	/**
	 * Non-static so it can return the enclosing container's columns; row keys map to
	 * time-dependent parts through getPartContainerByRowKey.
	 */
	private class InvestmentReportGenerator extends TimeDependentCounterBookingRulesReportGenerator {

		protected InvestmentReportGenerator(TimeLevelTreeDataNode parent) {
			super(parent);
		}
		
		@Override
		public DynamicMediaDocumentReportColumn[] getReportColumns() {
			return columns;
		}
		
		@Override
		public MediaPart[] getCellContent(DynamicMediaDocumentReportColumn column, String rowKey, int rowIndex) {
			// The part is looked up before dispatch, even for TYPE and MONTHRANGE, whose content
			// comes from the row key instead.
			final InvestmentBookingTimeDependentPartContainer container = getPartContainerByRowKey(rowKey);
			
			// Keys are compared by identity, which holds for enum constants; a key outside this
			// enum falls through to the final throw.
			if(column.getColumnKey() == InvestmentColumnKey.TYPE) {
				return getType(rowKey);
			}
			else if(column.getColumnKey() == InvestmentColumnKey.MONTHRANGE) {
				return getMonthRange(rowKey);
			}
			else if(column.getColumnKey() == InvestmentColumnKey.SALESTAX) {
				return createHyperlink(container.getSalesTax());
			}
			else if(column.getColumnKey() == InvestmentColumnKey.SPREAD) {
				// Unlike the sales tax and account cells, the spread and payment mode cells are
				// plain text rather than hyperlinks.
				return new MediaPart[] {new TextContent(container.getSpread().getName())};
			}
			else if(column.getColumnKey() == InvestmentColumnKey.PAYMENT_MODE_TYPE) {
				return new MediaPart[] {new TextContent(container.getPaymentMode().toString())};
			}
			else if(column.getColumnKey() == InvestmentColumnKey.PAYMENT_MODE_DETAIL) {
				return new MediaPart[] {new TextContent(container.getPaymentDetail())};
			}
			else if(column.getColumnKey() == InvestmentColumnKey.CASH_ACCOUNT) {
				return createHyperlink(container.getCashAccount());
			}
			else if(column.getColumnKey() == InvestmentColumnKey.LIABILITY_ACCOUNT) {
				return createHyperlink(container.getLiabilityAccount());
			}
			else if(column.getColumnKey() == InvestmentColumnKey.PROVISION_ACCOUNT) {
				return createHyperlink(container.getProvisionAccount());
			}
			else if(column.getColumnKey() == InvestmentColumnKey.DEPRECIATION_ACCOUNT) {
				return createHyperlink(container.getDepreciationAccount());
			}
			throw new IllegalStateException("snh: unknown columnKey: " + column.getColumnKey());
		}

	}
}
