/*
 * Lists the output kinds with fixed integer codes; get maps a code back to its constant and
 * returns unknownRenderType for a code such as 5 that matches none.
 */
package components.common.tplRenderer;

public enum RenderType {

	unknownRenderType(-1),
	csv(0),
	excel(1);

	private int value = 0;
	public int getValue() {
		return value;
	}
	public String getName() {
		return this.name();
	}
	public String getDisplayValue() {
		return this.name();
	}

	private RenderType(int value) {
		this.value = value;
	}

	public static RenderType get(int value) {
		for (RenderType rt:RenderType.values()) {
			if (rt.value == value) {
				return rt;
			}
		}
		return unknownRenderType;
	}

}
