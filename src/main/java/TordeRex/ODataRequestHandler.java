/*
 * Subclasses append document text to schemaBuffer as processItem handles items, then call flush,
 * which writes the buffer as UTF-8 to getOutput and empties it. Errors go through handleError,
 * which lets the subclass react in onError before rethrowing. version only decides which import
 * tag functionImportTag names.
 */
package TordeRex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base of the OData document writers: the items are written into schemaBuffer, which flush sends to
 * the writer's output.
 */
public abstract class ODataRequestHandler {

    public String namespace;

    public double version = 4.0D;

    protected final StringBuilder schemaBuffer = new StringBuilder();

    protected final String indent1 = "      ";
    protected final String indent2 = "        ";
    protected final String indent3 = "          ";

    public abstract void processItem(ExecutionContext context, DataItem item) throws DriverException;

    protected abstract void onError(ExecutionContext context, DriverException err);

    protected abstract OutputStream getOutput();

    /** Tells the writer through onError, then throws the error on. */
    protected void handleError(ExecutionContext context, DriverException ex) throws DriverException {
        onError(context, ex);
        throw ex;
    }

    protected void flush(ExecutionContext context) throws DriverException {
        try {
            getOutput().write(this.schemaBuffer.toString().getBytes(StandardCharsets.UTF_8));
            getOutput().flush();
            // The buffer is emptied only after the write and flush succeed, so after an
            // IOException its text stays and the error is reported and rethrown.
            this.schemaBuffer.setLength(0);
        } catch (IOException ex) {
            handleError(context, new DriverException("500", ExceptionUtil.getMessage(ex)));
        }
    }

    // 4.0 imports actions, earlier versions import functions
    protected String functionImportTag() {
        return this.version >= 4.0D ? "ActionImport" : "FunctionImport";
    }
}
