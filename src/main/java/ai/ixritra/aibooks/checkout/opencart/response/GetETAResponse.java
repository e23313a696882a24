package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.Duration;

/** The delivery estimate: a message and a duration. */
public class GetETAResponse {
    private String message;
    private Duration duration;

    public String getMessage() {
        return message;
    }

    public Duration getDuration() {
        return duration;
    }
}
