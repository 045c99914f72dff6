/*
 * Enum of profile fields whose toString returns the lowercase field name, such as "stepcount" for
 * STEPCOUNT.
 */
package velverix.model;

public enum ProfileField {

	GENDER("gender"), HEIGHT("height"), WEIGHT("weight"), INTEREST("interest"), ACTIVITY(
			"activity"), LOCATION("location"), TIME("time"), STEPCOUNT(
			"stepcount"), EVENTS("events"), VARIABLES("variables");
	private final String name;

	private ProfileField(String name) {
		this.name = name;
	}

	public String toString() {
		return this.name;
	}
}
