package net.ralleria.roularta.rmgmagazine.models;

import java.util.ArrayList;

/**
 * The what's-new answer: its status code and the messages it lists.
 */
public class WhatsNewObject {

    private int statusCode;
    private ArrayList<WhatsNewMessage> messages;

    /**
     * Both values are kept as given, and the message list is shared with the caller rather than
     * copied.
     */
    public WhatsNewObject(int statusCode, ArrayList<WhatsNewMessage> messages) {
        this.statusCode = statusCode;
        this.messages = messages;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ArrayList<WhatsNewMessage> getMessages() {
        return messages;
    }
}
