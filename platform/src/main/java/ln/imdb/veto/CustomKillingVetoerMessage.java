package ln.imdb.veto;

/**
 * A vetoer that tells in its own words why it prevents the kill; null for the default message.
 */
public interface CustomKillingVetoerMessage {

	String getCustomKillingVetoerString(KillingVetoable killingVetoable);
}
