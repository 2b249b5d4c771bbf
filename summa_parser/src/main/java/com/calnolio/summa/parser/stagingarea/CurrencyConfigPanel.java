/*
 * Form for choosing which currencies an import reads: local currency, transaction currency, and,
 * for transaction currency, either all currencies or an editable list. The constructor creates and
 * lays out the widgets, but they hold no data until initModel binds them to a PanelModel under the
 * keys considerLocalCurrency, considerTransactionCurrency, considerOnlySelectedCurrencies and
 * transactionCurrencyList. Listeners on those keys rerun updateVisibility, which hides dependent
 * widgets and resets dependent values. fillConfig copies the four model values into a
 * CurrencyConfig. initModel must run before fillConfig or any visibility update.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configuration panel for the currency settings of {@link LNFWHParserDimensionConfig}.
 *
 */
class CurrencyConfigPanel extends InnerFormPanel
{

  private final PanelCheckBox localCurrencyCheck;
  private final PanelCheckBox transactionCurrencyCheck;
  private final LNRadioButton allCurrenciesButton;
  private final LNRadioButton selectedCurrenciesButton;
  private final ListEditor currencyListEditor;
  private final InnerFormPanel currencyListPanel;
  /**
   * Both fields are null until initModel sets them.
   */
  private CurrencyListEditorModel listEditorModel;
  private PanelModel panelModel;

  CurrencyConfigPanel()
  {
    super();

    LNLabel caption = LNLabel.createMenuLabel( UIText.DE( "Folgende Währungen werden importiert:" ), true );
    localCurrencyCheck = new PanelCheckBox( UIText.DE( "Lokale Währung" ) );
    transactionCurrencyCheck = new PanelCheckBox( UIText.DE( "Transaktionswährung" ) );

    LNLabel listEditorCaption = LNLabel.createCaption( UIText.DE( "Zu berücksichtigende Transaktionswährungen:" ) );
    allCurrenciesButton = new LNRadioButton( UIText.DE( "Alle Transaktionswährungen" ) );
    selectedCurrenciesButton = new LNRadioButton( UIText.DE( "Transaktionswährungen wählen" ) );
    InnerFormPanel radioButtonPanel = new InnerFormPanel();
    FormLayout radioButtonPanelLayout = FormLayout.createEmbeddedDefault( radioButtonPanel );
    radioButtonPanelLayout.add( 0, 0, allCurrenciesButton );
    radioButtonPanelLayout.add( 0, 1, selectedCurrenciesButton );

    currencyListEditor = new ListEditor();

    // currency list editor (show if transaction currency check is selected)
    currencyListPanel = new InnerFormPanel();
    FormLayout currencyListPanelLayout = FormLayout.createEmbeddedDefault( currencyListPanel );
    currencyListPanelLayout.add( 0, 0, listEditorCaption, FormLayout.LABEL_WEST );
    currencyListPanelLayout.add( 1, 0, radioButtonPanel );
    currencyListPanelLayout.add( 1, 1, currencyListEditor );

    // layout this panel
    FormLayout layout = FormLayout.createEmbeddedDefault( this );
    layout.add( 0, 0, caption );
    layout.add( 0, 1, localCurrencyCheck );
    layout.add( 0, 2, transactionCurrencyCheck );
    layout.add( 0, 3, currencyListPanel );
  }

  /**
   * Both radio buttons write to considerOnlySelectedCurrencies: false for all currencies and true
   * for selected ones. The ButtonGroup keeps exactly one of them selected. The list editor edits
   * the model's transactionCurrencyList in place.
   */
  public void initModel( @NotNull PanelModel panelModel )
  {
    this.panelModel = panelModel;
    localCurrencyCheck.setModelAndKey( panelModel, "considerLocalCurrency" );
    transactionCurrencyCheck.setModelAndKey( panelModel, "considerTransactionCurrency" );

    allCurrenciesButton.setModel( new PanelRadioButtonModel( panelModel, "considerOnlySelectedCurrencies", false ) );
    selectedCurrenciesButton.setModel( new PanelRadioButtonModel( panelModel, "considerOnlySelectedCurrencies", true ) );

    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add( allCurrenciesButton );
    buttonGroup.add( selectedCurrenciesButton );

    listEditorModel = new CurrencyListEditorModel( panelModel, "transactionCurrencyList" );
    currencyListEditor.setModel( listEditorModel );

    // Syncs the widgets with the initial model values before the listeners exist. Afterwards any
    // change to the four keys, including a list edit, reruns updateVisibility.
    updateVisibility( null );
    PropertyChangeListener updateVisibilityListener = this::updateVisibility;
    panelModel.getPropertyChangeFacade().addPropertyChangeListener( "considerLocalCurrency", updateVisibilityListener );
    panelModel.getPropertyChangeFacade().addPropertyChangeListener( "considerTransactionCurrency", updateVisibilityListener );
    panelModel.getPropertyChangeFacade().addPropertyChangeListener( "considerOnlySelectedCurrencies", updateVisibilityListener );
    panelModel.getPropertyChangeFacade().addPropertyChangeListener( "transactionCurrencyList", updateVisibilityListener );
  }

  /**
   * Reads the four model values as they stand at call time, with unchecked casts. It needs
   * initModel first, because panelModel is null before that.
   */
  public void fillConfig( @NotNull LNFWHParserDimensionConfig parserConfig )
  {
    parserConfig.setCurrencyConfig( new LNFWHParserDimensionConfig.CurrencyConfig(
            (Boolean) panelModel.getValue( "considerLocalCurrency" ),
            (Boolean) panelModel.getValue( "considerTransactionCurrency" ),
            (Boolean) panelModel.getValue( "considerOnlySelectedCurrencies" ),
            (List<String>) panelModel.getValue( "transactionCurrencyList" )
    ) );
  }

  /**
   * Unchecking transaction currency hides the list panel and forces All currencies. That in turn
   * hides the editor and empties the list, so a hidden selection never reaches fillConfig. The
   * event is ignored; the state is read from the widgets.
   */
  private void updateVisibility( PropertyChangeEvent ev )
  {
    boolean transactionCurrencyChecked = transactionCurrencyCheck.isSelected();
    currencyListPanel.setVisible( transactionCurrencyChecked );
    if( !transactionCurrencyChecked )
    {
      allCurrenciesButton.setSelected( true );
    }
    boolean onlySelectedCurrencies = selectedCurrenciesButton.isSelected();
    currencyListEditor.setVisible( onlySelectedCurrencies );
    if( !onlySelectedCurrencies )
    {
      listEditorModel.clearCurrencies();
    }
    LNSwingUtilities.validateAndRepaint( this );
  }

  /**
   * List editor model whose rows are the strings of the panel model's transactionCurrencyList,
   * edited in place through a single master column.
   */
  private static final class CurrencyListEditorModel extends AbstractPanelModelListEditorModel<String>
  {
    private final LNCellFormat cellFormat;

    CurrencyListEditorModel( PanelModel panelModel, String propertyName )
    {
      super( panelModel, 0, LNTableCellType.STRING_CELL_TYPE, propertyName, new String[0] );
      // Clones the factory format before putting a StringField editor on it. This one instance is
      // returned for every cell.
      this.cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
      this.cellFormat.setCellEditor( new StringField() );
    }

    /**
     * Throws NullPointerException if the model holds no list under transactionCurrencyList. The
     * list must be mutable, because insert, set, clear and setCurrencies change it.
     */
    @NotNull
    private List<String> getTransactionCurrencyList()
    {
      return Objects.requireNonNull( (List<String>) getPanelModel().getValue( "transactionCurrencyList" ) );
    }

    /**
     * @return An immutable list of currencies in the list editor
     */
    @NotNull
    List<String> getCurrencies()
    {
      return Collections.unmodifiableList( getTransactionCurrencyList() );
    }

    /**
     * Replaces the contents in place, so the model keeps the same list object, then notifies
     * listeners.
     */
    void setCurrencies( List<String> currencies )
    {
      getTransactionCurrencyList().clear();
      getTransactionCurrencyList().addAll( currencies );
      fireModelChanged();
    }

    /**
     * Empties the list without firing a model change.
     */
    void clearCurrencies()
    {
      getTransactionCurrencyList().clear();
    }
    
    @Override
    public boolean isMasterColumnValueInsertable( Object obj )
    {
      // Only strings that are non-blank after trimming can be inserted.
      String currency = (String) obj;
      return isValidCurrency( currency );
    }

    private boolean isValidCurrency( String currency )
    {
      return !StringUtil.trimToZeroLength( currency ).isBlank();
    }

    @Override
    public void insertRow( int row, Object obj )
    {
      getTransactionCurrencyList().add( row, (String) obj );
      fireModelChanged();
    }

    /**
     * There is only one column, so column is ignored.
     */
    @Override
    public Object getValue( int row, int column )
    {
      return getTransactionCurrencyList().get( row );
    }

    /**
     * An invalid edit is dropped silently and the old value stays.
     */
    @Override
    public void setValue( int row, int column, @Nullable Object obj )
    {
      String currency = (String) obj;
      if( !isValidCurrency( currency ) )
      {
        return;
      }
      getTransactionCurrencyList().set( row, currency );
      fireModelChanged();
    }

    @Override
    public @NotNull LNCellFormat getCellFormat( int row, int column )
    {
      return this.cellFormat;
    }

    @Override
    public @NotNull LNCellFormat getCellFormatForMasterColumnInEmptyRow()
    {
      return this.cellFormat;
    }

    @Override
    public @NotNull Data getColumnLabel( int row, int column )
    {
      // Every column gets the same label.
      return UIText.DE( "Transaktionswährung" );
    }

    @Override
    protected @NotNull List<String> getList()
    {
      return getTransactionCurrencyList();
    }
  }

}
