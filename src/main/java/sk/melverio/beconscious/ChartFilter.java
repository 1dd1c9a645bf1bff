package sk.melverio.beconscious;

/**
 * Gives the WHERE selection and its arguments that a chart's query uses.
 */
public interface ChartFilter {
    public String getSelection();
    public String[] getSelectionArgs();
}
