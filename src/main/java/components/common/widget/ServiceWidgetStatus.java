package components.common.widget;

/**
 * Each constant carries a fixed integer code, and get turns that code back into a constant.
 */
public enum ServiceWidgetStatus {
	/** no failure */
	noFailure(0),
	/** failure committed */
	failureCommitted(1),
	/** consult necessary */
	consultNecessary(2),
	/** device is scheduled for service */
	serviceScheduled(3),
	/** technician is on the way to the device */
	technicianOnTheWay(4),
	/** technician is on site with the device */
	technicianOnSite(5),
	/** an additional service is necessary */
	additionalServiceNecessary(6), ;
	
	private int value;
	
	
	public int getValue() {
		return value;
	}
	public String getName() {
		return name();
	}
	
	
	private ServiceWidgetStatus(int value){
		this.value = value;
	}
	
	
	/**
	 * Maps a stored integer back to a constant; unknown values fall back to noFailure instead of
	 * failing.
	 */
	public static ServiceWidgetStatus get(int value) {
		for(ServiceWidgetStatus ts:ServiceWidgetStatus.values()) {
			if(ts.value == value) {
				return ts;
			}
		}
		return noFailure;
	}
}
