package com.briviria.sdk.android.event;

public enum MessageType {

    /**
     * First ping, sent while no instance_uuid is stored, to obtain one
     */
    HANDSHAKE           (1),
    /**
     * Regular Ping message type
     */
    PING                (2),
    /**
     * First ping sent on start when an instance_uuid is already stored
     */
    PING_FIRST_MANDATORY(3),

    ON_CREATED          (4),
    ON_STARTED          (5),
    ON_RESUMED          (6),
    ON_PAUSED           (7),
    ON_STOPPED          (8),
    ON_DESTROYED        (9),

    /**
     * Codes are used as Handler "what" values, so they must stay unique.
     */
    START_SENDING_PINGS (10),
    STOP_SENDING_PINGS  (11),

    UNDEFINED           (12);

    public final int code;

    MessageType(int code) {
        this.code = code;
    }

    /**
     * Maps a Handler message code back to a type. An unknown code gives UNDEFINED because
     * UNDEFINED is declared last, so the loop ends on it when nothing matches.
     */
    public static MessageType fromCode(int code) {
        MessageType[] types = MessageType.values();
        MessageType type = UNDEFINED;
        for (int i = 0; i < types.length; i++) {
            type = types[i];
            if (code == type.code)
                break;
        }
        return type; // return value found or UNDEFINED
    }
}
