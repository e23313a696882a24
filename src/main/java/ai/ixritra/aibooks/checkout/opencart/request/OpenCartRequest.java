package ai.ixritra.aibooks.checkout.opencart.request;

/** What every shop request carries: the API key and the environment. */
public class OpenCartRequest {
    private String key;
    private String env;

    public void setKey(String key) {
        this.key = key;
    }

    public void setEnv(String env) {
        this.env = env;
    }
}
