package components.common.locale;

/**
 * Message templates of one language; the subclass for a language fills the fields.
 */
public abstract class RestLocalizer {
	/**
	 * These stay null unless the language subclass assigns them; being public, any caller can
	 * change them.
	 */
	public String invalidRestCall;
	public String changeSuppressed;
	public String changeSuppressedNoOrder;
	public String orderSuppressed;
	public String packOrderSuppressed;
	public String inconsistentLevelDown;
	public String inconsistentLevelUp;
	public String supplyOrdered;
	public String supplyChanged;
	public String mailTransportError;
	public String mailBounced;
	public String syncError;
	public String generalError;
	public String deviceAdded;
	public String deviceDeleted;
	public String deviceNotAccessible;
	public String agentNotSyncing;
	public String deviceValidation;
	public String unknown;

	/**
	 * The display form of a default name, such as a default contact's name.
	 */
	public abstract String translateDefaults(String name);
}
