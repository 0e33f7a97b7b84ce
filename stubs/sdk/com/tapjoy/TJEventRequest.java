package com.tapjoy;

/** Stand-in for an action a Tapjoy event asks of the app. */
public class TJEventRequest {
    public int type;
    public String identifier;
    public int quantity;
    public Callback callback;

    public interface Callback {
        void completed();
    }
}
