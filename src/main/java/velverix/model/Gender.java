/*
 * Enum whose toString yields a lowercase code, "novalue" for NOGENDERVALUE.
 */
package velverix.model;

public enum Gender {

	MALE("male"), FEMALE("female"), NOGENDERVALUE("novalue");

	private String code;

	Gender(String code) {
		this.code = code;
	}

	public String toString() {
		return code;
	}
}
