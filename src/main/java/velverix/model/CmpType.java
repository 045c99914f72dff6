/*
 * Enum of event kinds, each with a lowercase label returned by toString and an integer value, e.g.
 * CmpTypeViewed prints "viewed" and has value 200.
 */
package velverix.model;

public enum CmpType {
	CmpTypeReceived("received", 100), CmpTypeViewed("viewed", 200), CmpTypeClicked(
			"clicked", 300), CmpTypeDeleted("deleted", 400), CmpTypeRating(
			"rating", 1000);
	private final String label;
	private final int value;

	CmpType(String label, int value) {
		this.label = label;
		this.value = value;
	}

	public String toString() {
		return label;
	}

	/**
	 * @return the value
	 */
	public int getValue() {
		return value;
	}
}
