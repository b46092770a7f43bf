/*
 * Collects parts into one StringBuilder. append returns the same builder so calls chain, and
 * toString gives the text so far.
 */
package common;

/**
 * Builds a log message: MessageBuilder.start("a").append(b).toString().
 */
public final class MessageBuilder {
    private final StringBuilder text;

    private MessageBuilder(String start) {
        text = new StringBuilder(start);
    }

    public static MessageBuilder start(String start) {
        return new MessageBuilder(start);
    }

    public MessageBuilder append(Object part) {
        // A null part is written as "null".
        text.append(part);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
