/*
 * Holds one chat message with its text, an id and two flags: whether the customer sent it and
 * whether it is new. GetTestMessages builds sample lists of these from a placeholder string
 * resource.
 */
package Models;

import android.content.Context;

import cherry.android.com.cherry.R;

import java.util.ArrayList;
import java.util.List;

public class Message {
    private String id;
    private String message;
    private boolean customer;
    private boolean isNew;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isCustomer() {
        return customer;
    }

    public void setCustomer(boolean customer) {
        this.customer = customer;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public Message() {
    }

    /**
     * Requests above 6 are cut to 6. The switch cases have no break, so case n falls through to
     * case 1 and adds n messages in order mn down to m1. Example: 3 gives m3, m2, m1 with customer
     * false, true, true and new false, true, true. Zero or negative counts give an empty list.
     */
    public static List<Message> GetTestMessages(int howmany,Context c){
        if(howmany> 6){
            howmany = 6;
        }

        List<Message>msgs = new ArrayList<Message>();

        switch (howmany){
            case 6:
                Message m6 = new Message();
                // Every sample uses the same lorem_ipsum text; only the flags differ.
                m6.setMessage(c.getResources().getString(R.string.lorem_ipsum));
                m6.customer = true;
                m6.isNew = false;
                msgs.add(m6);
            case 5:
                Message m5 = new Message();
                m5.setMessage(c.getResources().getString(R.string.lorem_ipsum));
                m5.customer = false;
                m5.isNew = false;
                msgs.add(m5);
            case 4:
                Message m4 = new Message();
                m4.setMessage(c.getResources().getString(R.string.lorem_ipsum));
                m4.customer = true;
                m4.isNew = false;
                msgs.add(m4);
            case 3:
                Message m3 = new Message();
                m3.setMessage(c.getResources().getString(R.string.lorem_ipsum));
                m3.customer = false;
                m3.isNew = false;
                msgs.add(m3);
            case 2:
                Message m2 = new Message();
                m2.setMessage(c.getResources().getString(R.string.lorem_ipsum));
                m2.customer = true;
                m2.isNew = true;
                msgs.add(m2);
            case 1:
                Message m1 = new Message();
                m1.setMessage(c.getResources().getString(R.string.lorem_ipsum));
                m1.customer = true;
                m1.isNew = true;
                msgs.add(m1);
        }

        return msgs;
    }
}
