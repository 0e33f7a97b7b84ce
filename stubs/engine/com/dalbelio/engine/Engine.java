package com.dalbelio.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native engine, libdoodle-everything, which is not rebuilt here. The shadows
 * beside this class take the place of the native methods of OFAndroidApp and GameService; each
 * records its name and arguments here, in order, where runs and tests read them.
 */
public final class Engine {

    /** One native call: its name and the arguments it was handed. */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        public Object arg(int index) {
            return args.get(index);
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.size(); i++) {
                Object arg = args.get(i);
                text.append(i == 0 ? "" : ", ");
                text.append(arg instanceof byte[] ? new String((byte[]) arg) : String.valueOf(arg));
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> CALLS = new ArrayList<>();

    private Engine() {
    }

    static void record(String name, Object... args) {
        synchronized (CALLS) {
            CALLS.add(new Call(name, args));
            CALLS.notifyAll();
        }
    }

    /** Every call received so far, in order. */
    public static List<Call> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    /** The calls of that name received so far, in order. */
    public static List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls()) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    public static void clear() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }

    /**
     * Waits up to about five seconds for a call of that name, since some reach the engine on the
     * GL thread; returns the first one, or null when none came. The wait is counted in steps, as
     * Robolectric's clock stands still in this package.
     */
    public static Call await(String name) {
        synchronized (CALLS) {
            for (int step = 0; step <= 100; step++) {
                for (Call call : CALLS) {
                    if (call.name.equals(name)) {
                        return call;
                    }
                }
                try {
                    CALLS.wait(50);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return null;
        }
    }
}
