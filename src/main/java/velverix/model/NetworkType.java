/*
 * Enum of network kinds, each with an integer code, such as 6 for TWOG_NETWORK.
 */
package velverix.model;

public enum NetworkType {

	NO_NETWORK(0), WIFI_NETWORK(1), TWOG_NETWORK(6), THREEG_NETWORK1(3), FOURG_NETWORK1(
			4);

	private final int code;

	NetworkType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
