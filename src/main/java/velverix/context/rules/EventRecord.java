/*
 * Carries one row between callers and EventDatabase: its table plus the package, type, data and
 * timestamp columns. Every string defaults to empty and the timestamp to 0, so an unset field is
 * stored as "" or 0 rather than null.
 */
package velverix.context.rules;

/**
 * One row of EventDatabase. Records go to the event table unless another table is set.
 */
public class EventRecord {

	private TableType table = TableType.EAppEventTbl;
	private String packageName = "";
	private String eventType = "";
	private String data = "";
	/**
	 * In seconds since the epoch when set by ContextSdk.tagEvent.
	 */
	private long timestamp = 0;

	public TableType getTable() {
		return table;
	}

	public void setTable(TableType table) {
		this.table = table;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
