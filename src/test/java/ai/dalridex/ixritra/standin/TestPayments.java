package ai.dalridex.ixritra.standin;

/** Test code's switch of the stand-in shop: card payments go through, or are declined (the default). */
public class TestPayments {
    public static void accept(boolean accepted) {
        ShopCart.paymentsAccepted = accepted;
    }
}
