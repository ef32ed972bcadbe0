/*
 * Supplies the connection's request settings and picks an endpoint by filling {name} placeholders
 * in URL templates from the given options.
 */
package TordeRex;

import java.util.ArrayList;
import java.util.List;

/**
 * Request helpers of the operations.
 */
public class ConnectorUtil {

    /** The request settings of the context's connection: base URL, token and error paths. */
    public static DataItem getSettings(ExecutionContext context) throws DriverException {
        // The context must hold a DriverConnection under "connection", or the cast fails.
        return SmartsheetMetadata.settings((DriverConnection) context.getObject("connection"));
    }

    /**
     * The first URL whose {name} parts all have a value among the options, filled in; the options
     * used there leave the list, so they are not sent again in the query string.
     */
    public static String selectUrl(List<NameValuePair> options, String[] urls) throws DriverException {
        for (String url : urls) {
            ArrayList<NameValuePair> used = new ArrayList<>();
            for (NameValuePair option : options) {
                // An option with an empty value is never used, so a template that needs it cannot
                // be completed. Values are URL-encoded before they are inserted.
                if (url.contains("{" + option.name + "}") && !Util.isEmpty(option.value)) {
                    url = url.replace("{" + option.name + "}", Util.urlEncode(option.value));
                    used.add(option);
                }
            }
            // A template that still has a brace is dropped and the next is tried. With only
            // sheetId given, "sheets/{sheetId}/rows/{rowId}" fails and "sheets/{sheetId}/rows" is
            // chosen.
            if (!url.contains("{")) {
                // Options leave the list only for the chosen template; any that matched a dropped
                // template stay.
                options.removeAll(used);
                return url;
            }
        }
        throw new DriverException("500", "None of these URLs has all its values: " + String.join(", ", urls) + ".");
    }
}
