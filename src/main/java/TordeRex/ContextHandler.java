/*
 * Hands out one delegate, built over the given Context, to every callback it resolves. The base
 * class passes plain Objects to init, resolve and resolveTyped, and each is cast to Context before
 * use. init must run first, since it creates the delegate and clears its flag. Until then, null is
 * bound and returned.
 */
package TordeRex;

public class ContextHandler extends BaseHandler {
   private Delegate delegate;

    ContextHandler(Context ctx) {
        super(ctx);
    }

    protected void initialize(Context ctx) {
        this.delegate = new DefaultDelegate(ctx);
        applyFlag(false);
    }

   public Delegate getDelegate() {
        return this.delegate;
    }

   private void applyFlag(boolean v) {
        getDelegate().setFlag(v);
   }

    /**
     * Only a TypedCallback gets the delegate bound into it. Every other callback just receives it
     * as the return value.
     */
    protected Delegate resolveCallbackDelegate(Callback<Context> callback, Context context) throws Exception {
        if(callback instanceof TypedCallback) {
            TypedCallback tcb = (TypedCallback)callback;
            tcb.bindDelegate(getDelegate());
        }
        return getDelegate();
    }

    protected Delegate resolveTypedDelegate(TypedCallback<Context> typedCallback, Context context) throws Exception {
        typedCallback.setDelegate(getDelegate());
        return getDelegate();
    }

    @Override
    protected void init(Object obj) {
        // A non-Context argument fails here with a ClassCastException.
        initialize((Context)obj);
    }

    @Override
    protected Object resolveTyped(TypedCallback rcb, Object cd) throws Exception {
        return resolveTypedDelegate(rcb, (Context)cd);
    }

    @Override
    protected Object resolve(Callback callback, Object cd) throws Exception {
        return resolveCallbackDelegate(callback, (Context)cd);
    }
}
