package TordeRex;

import java.util.HashMap;

/**
 * What one statement runs with: its input item and the named items (variables) set while it runs.
 */
public class ExecutionContext {

    private final DataItem input;

    private final HashMap<String, DataItem> variables = new HashMap<>();

    public ExecutionContext(DataItem input) {
        this.input = input;
    }

    public DataItem getInput() {
        return this.input;
    }

    /** The variable of that name (case-sensitive), or null when none is set; a name is required. */
    public DataItem getVariable(String name) throws DriverException {
        if (Util.isEmpty(name)) {
            throw new DriverException("500", "A variable needs a name.");
        }
        return this.variables.get(name);
    }

    public void setVariable(String name, DataItem value) {
        this.variables.put(name, value);
    }
}
