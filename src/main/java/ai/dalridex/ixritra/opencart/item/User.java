package ai.dalridex.ixritra.opencart.item;

/** The user signed in to the shop. */
public class User {
    private final String email;

    public User(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
