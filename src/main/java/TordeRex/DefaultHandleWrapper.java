package TordeRex;

public class DefaultHandleWrapper implements HandleWrapper {
    private final Handle handle;

    public DefaultHandleWrapper(Handle handle) {
        this.handle = handle;
    }
}
