/*
 * Enum mapping each gender to a one-letter code returned by toString.
 */
package velverix.model;

public enum GenderServer {

	GENDERSERVERMALE("M"), GENDERSERVERFEMALE("F"), GENDERSERVERUNKOWN("A");

	private String code;

	GenderServer(String code) {
		this.code = code;
	}

	public String toString() {
		return code;
	}
}
