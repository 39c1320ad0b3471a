/*
 * English REST message templates: the constructor fills the inherited message fields with
 * String.format patterns, and translateDefaults maps a few built-in group and role names to
 * English labels.
 */
package components.common.locale;

public class RestLocalizer_EN extends RestLocalizer {

	public RestLocalizer_EN()
	{
		super();
		invalidRestCall = "Call to invalid REST tree: %s";
		// Arguments in order: the subject, the expected page count, then the page count actually
		// reached.
		changeSuppressed = "Change suppressed: %s. The expected Pages of %d has not been reached with %d Pages.";
		changeSuppressedNoOrder = "Change suppressed: %s. No pervious order triggert for the supply.";
		orderSuppressed = "Order suppressed: %s. The expected Pages of %d has not been reached with %d Pages.";
		packOrderSuppressed = "Packorder suppressed: %s. The expected Pages of %d has not been reached with %d Pages.";
		// Arguments in order: the subject, the old level, the new level, then the number of pages
		// printed meanwhile.
		inconsistentLevelDown = "Inconsistent Levelfall: %s. The level fall from %s to %s during %d printed pages.";
		inconsistentLevelUp = "Inconsistent Levelraise: %s. The level raises from %s to %s which is out of change range";
		supplyOrdered = "";
		supplyChanged = "";
		mailTransportError = "";
		mailBounced = "";
		syncError = "";
		generalError = "";
		deviceAdded = "Device %s has been added";
		deviceDeleted = "Device %s has been deleted";
		deviceNotAccessible = "Device not reachable: %s. Device Data had not been updated since: %s.";
		agentNotSyncing = "";
		deviceValidation = "Validation failed: %s. Known SerialNo/Mac: %s/%s, found SerialNo/Mac: %s/%s.";
		unknown = "unknown";
	}
	@Override
	public String translateDefaults(String name) {
		// Unmatched names come back unchanged, and a null name throws NullPointerException from
		// the string switch; for example "Sync Group" becomes "Sync Receiver" and "Managers"
		// becomes "Manager".
		switch (name) {
		case "Default":
			return "default";
		case "Suppliers":
			return "Suppliers";
			case "Managers":
				return "Manager";
			case "Default Supplier":
				return "Default Supplier";
			case "Default Manager":
				return "Default Manager";
				case "Sync Group":
					return "Sync Receiver";
		default:
			return name;
		}
	}
	
}
