package sk.melverio.beconscious;

/**
 * Names a table and the columns of it that a chart reads.
 */
public interface ChartFilter {
    public String[] getColumnNames();
    public String getTableName();
}
