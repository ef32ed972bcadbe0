/*
 * init runs inside the superclass constructor, before the subclass's field initializers and
 * constructor body, so an init override must not rely on subclass fields.
 */
package TordeRex;

/**
 * A handler set up for one context: the constructor hands the context to init.
 */
public abstract class BaseHandler {
    protected BaseHandler(Object ctx) {
        init(ctx);
    }

    protected abstract void init(Object ctx);

    protected abstract Object resolve(Callback callback, Object ctx) throws Exception;

    protected abstract Object resolveTyped(TypedCallback callback, Object ctx) throws Exception;
}
