/*
 * The one field's default, an empty array, lists no formats to try first.
 */
package TordeRex;

/**
 * How ColumnTypeDetector reads values: the date formats tried before the ISO forms.
 */
public class TypeDetectionSettings {
    public String[] preferredDateFormats = new String[0];
}
