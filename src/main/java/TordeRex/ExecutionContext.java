/*
 * Carries one statement's run state between the engine and its command handlers: the connection
 * and query (reached by name through getObject), the current input, the script's settings and the
 * listener for produced rows. Handlers report rows through onRow or writeOutput. A row enters the
 * result only when commitRow runs, either directly when there is no listener or from the listener
 * itself. execute swaps the input and listener for one handler call and then restores them.
 */
package TordeRex;

import java.util.ArrayList;

/**
 * What one statement runs with: the connection, the parsed query, its input item, the settings of
 * its script, and the rows it commits.
 */
public class ExecutionContext implements ObjectLookup {

    private DataItem input;

    private DriverConnection connection;

    private SqlQuery query;

    /**
     * Empty until the four-argument constructor replaces it with the item given.
     */
    private DataItem properties = new DataItem();

    private RowListener listener;

    /**
     * The row that onRow last received; commitRow adds this one.
     */
    private DataItem current;

    private String next;

    /**
     * Collects the addOutput values until writeOutput turns them into a row.
     */
    private DataItem output = new DataItem();

    /**
     * Committed rows, kept in commit order; getRows hands out this same list.
     */
    private final ArrayList<DataItem> rows = new ArrayList<>();

    public ExecutionContext(DataItem input) {
        this.input = input;
    }

    public ExecutionContext(DriverConnection connection, SqlQuery query, DataItem input, DataItem properties) {
        this(input);
        this.connection = connection;
        this.query = query;
        this.properties = properties;
    }

    public DataItem getInput() {
        return this.input;
    }

    /** The script's settings (its rsb:set pairs for the method run). */
    public DataItem getProperties() {
        return this.properties;
    }

    /** "connection" and "query", else null. */
    @Override
    public Object getObject(String name) {
        // Names match exactly and with case, so "Connection" gives null.
        return "connection".equals(name) ? this.connection : "query".equals(name) ? this.query : null;
    }

    /** No variables are set: always null. */
    public DataItem getVariable(String name) throws DriverException {
        return null;
    }

    /** Runs the handler with the item as its input; the rows it gives go to the listener. */
    public void execute(CommandHandler handler, DataItem item, RowListener listener) throws DriverException {
        // Saving and restoring in finally lets a handler run a nested execute and still find its
        // own input and listener afterwards, even when the inner handler throws.
        DataItem savedInput = this.input;
        RowListener savedListener = this.listener;
        this.input = item;
        this.listener = listener;
        try {
            handler.execute(this);
        } finally {
            this.input = savedInput;
            this.listener = savedListener;
        }
    }

    /** A row a handler produced: handed to the listener, which may commit it; committed when there is none. */
    public void onRow(DataItem row) throws DriverException {
        // Set first, so a listener that calls commitRow adds this row and not the previous one.
        this.current = row;
        if (this.listener == null) {
            commitRow();
        } else {
            this.listener.onRow(row);
        }
        // a continuation counts even on a row the listener leaves out of the result
        this.next = Util.valueOrDefault(row.get("rows@next"), this.next);
    }

    /** The rows@next continuation the rows given to onRow carried, committed or not; null when none. */
    public String getNext() {
        return this.next;
    }

    /** Adds the row last given to onRow to the result. */
    public void commitRow() {
        // Before any onRow this adds null; calling it twice for one row adds that row twice.
        this.rows.add(this.current);
    }

    public ArrayList<DataItem> getRows() {
        return this.rows;
    }

    public void addOutput(String name, String value) {
        this.output.set(name, value);
    }

    /** Gives the output values added since the last call as one row (to the listener, as onRow does). */
    public void writeOutput() throws DriverException {
        DataItem row = this.output;
        // A fresh item goes in before onRow, so values added while the listener runs land in the
        // next row instead of changing this one.
        this.output = new DataItem();
        onRow(row);
    }

    public DataItem createItem() {
        return new DataItem();
    }
}
