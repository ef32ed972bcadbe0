/*
 * A process-wide singleton whose ThreadLocal gives each thread its own State, created on the
 * thread's first current() call. reset removes only the calling thread's entry and leaves other
 * threads' states intact.
 */
package TordeRex;

/**
 * Holds the service state of each thread: current() gives the running thread's state, made on first
 * use, and its reset() drops it so the next current() starts afresh.
 */
public class ServiceContext {

    private static final ServiceContext INSTANCE = new ServiceContext();

    private final ThreadLocal<State> states = ThreadLocal.withInitial(State::new);

    public static ServiceContext getInstance() {
        return INSTANCE;
    }

    public State current() {
        return this.states.get();
    }

    public class State {
        /**
         * This must run on the owning thread, since ThreadLocal.remove affects only the calling
         * thread.
         */
        public void reset() {
            states.remove();
        }
    }
}
