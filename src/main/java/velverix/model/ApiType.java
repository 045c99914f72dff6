/*
 * Enum pairing each API type with a fixed integer code.
 */
package velverix.model;

public enum ApiType {

	NO_APIType(0), CMP_REPORTAPI(1);

	private final int code;

	ApiType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
