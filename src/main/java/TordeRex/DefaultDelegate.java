package TordeRex;

/**
 * A delegate for one context, holding its flag.
 */
public class DefaultDelegate implements Delegate {
    private final Context context;
    private boolean flag;

    public DefaultDelegate(Context context) {
        this.context = context;
    }

    @Override
    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
