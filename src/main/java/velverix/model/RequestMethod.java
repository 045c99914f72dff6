/*
 * Enum of request kinds with integer codes 0, 1 and 2.
 */
package velverix.model;

public enum RequestMethod {

	NO_UrlType(0), GET_UrlType(1), POST_UrlType(2);

	private final int code;

	RequestMethod(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
