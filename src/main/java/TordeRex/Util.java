package TordeRex;

/**
 * String and value helpers shared by the engine; one name per function.
 */
public class Util {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * The name as an XML/OData identifier: characters other than letters, digits and '_' become '_',
     * and a '_' goes in front when it does not start with a letter or '_'.
     */
    public static String toIdentifier(String name) {
        String id = name.replaceAll("[^\\p{L}\\p{N}_]", "_");
        return id.isEmpty() || !(Character.isLetter(id.charAt(0)) || id.charAt(0) == '_') ? "_" + id : id;
    }
}
