/*
 * Orders event records by ascending timestamp. Long.compare gives 0 for ties and cannot overflow
 * the way a subtraction could.
 */
package velverix.analytics;

import java.util.Comparator;

import velverix.context.rules.EventRecord;

/**
 * Orders records by timestamp, oldest first.
 */
class EventTimeComparator implements Comparator<EventRecord> {

	@Override
	public int compare(EventRecord a, EventRecord b) {
		return Long.compare(a.getTimestamp(), b.getTimestamp());
	}
}
