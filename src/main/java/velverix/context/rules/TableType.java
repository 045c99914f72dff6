package velverix.context.rules;

/**
 * One table each in EventDatabase; the constant's name is the table's name.
 */
public enum TableType {
	EAppEventTbl, EAppRuleTbl, EAppFeedbackCmpTbl
}
