/*
 * Supply states with fixed numeric codes 0 to 5, mapped back from a code by get and to display
 * text through the enum localizer.
 */
package components.common.widget;

import components.common.locale.ThreadLocalizer;

public enum SupplyWidgetStatus {
	/** supply is ok */
	supplyOk(0),
	/** supply order created */
	supplyOrderCreated(1),
	/** supply order received */
	supplyOrderReceived(2),
	/** supply shipped */
	supplyShipped(3),
	/** supply shipping state */
	supplyShippingState(4),
	/** supply delivered */
	supplyDelivered(5), ;
	
	private int value;
	
	
	public int getValue() {
		return value;
	}
	public String getName() {
		return name();
	}
	
	/**
	 * Uses the no-argument enum localizer, so the lang argument does not change the result.
	 */
	public String getLongDisplayValue(String lang) {
		return ThreadLocalizer.getEnumLocalizer().translateLong(this);
	}
	
	public String getShortDisplayValue(String lang) {
		return ThreadLocalizer.getEnumLocalizer().translateShort(this);
	}
	
	
	private SupplyWidgetStatus(int value){
		this.value = value;
	}
	
	
	/**
	 * Unknown codes fall back to supplyOk; for example, get(9) returns supplyOk.
	 */
	public static SupplyWidgetStatus get(int value) {
		for(SupplyWidgetStatus ts:SupplyWidgetStatus.values()) {
			if(ts.value == value) {
				return ts;
			}
		}
		return supplyOk;
	}
}
