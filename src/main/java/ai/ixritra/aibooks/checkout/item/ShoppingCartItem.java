package ai.ixritra.aibooks.checkout.item;

import java.util.LinkedHashMap;
import java.util.Map;

import ai.dalridex.ixritra.gps.UploadInfo;
import ai.ixritra.aibooks.checkout.opencart.item.OCCartItem;
import ai.ixritra.aibooks.database.PrintProject;

/**
 * One row of the cart: a print project, its book on the print server, the shop's cart row, the copies ordered
 * (quantity) of a product unit of {@code amount} prints, and the uploads of its files. Two rows are equal when they
 * hold the same print project as the same kind of row (upsell or not).
 */
public class ShoppingCartItem {
    public enum State {
        REORDER_ITEM
    }

    private State state;
    private PrintProject printProject;
    private String bookId;
    private String coverPreviewURL;
    private int quantity = 1;
    private int amount = 1;
    private boolean layOutUploaded;
    private boolean pickupInStoreAvailable;
    private boolean deliverToHomeAvailable;
    private int upsellId;
    private boolean upsell;
    private OCCartItem ocCartItem;
    private final Map<String, UploadInfo> uploadInfoMap = new LinkedHashMap<>();

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public PrintProject getPrintProject() {
        return printProject;
    }

    public void setPrintProject(PrintProject printProject) {
        this.printProject = printProject;
    }

    public boolean isPrintable() {
        return printProject.getProduct().getSpecifications().isPrintable();
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setCoverPreviewURL(String coverPreviewURL) {
        this.coverPreviewURL = coverPreviewURL;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /** Prints in one copy of the row (1 for a book or calendar). */
    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** The amount of a reordered book, as the print server gives it. */
    public void setReorderAmount(int amount) {
        this.amount = amount;
    }

    /** Units the row costs: copies times prints per copy. */
    public int getDisplayQuantity() {
        return quantity * amount;
    }

    public boolean isLayOutUploaded() {
        return layOutUploaded;
    }

    public void setLayOutUploaded(boolean layOutUploaded) {
        this.layOutUploaded = layOutUploaded;
    }

    public boolean isPickupInStoreAvailable() {
        return pickupInStoreAvailable;
    }

    public void setPickupInStoreAvailable(boolean pickupInStoreAvailable) {
        this.pickupInStoreAvailable = pickupInStoreAvailable;
    }

    public void setDeliverToHomeAvailable(boolean deliverToHomeAvailable) {
        this.deliverToHomeAvailable = deliverToHomeAvailable;
    }

    /** The product id of the row's upsell (0: none chosen, -1: its upsell was removed). */
    public int getUpsellId() {
        return upsellId;
    }

    public void setUpsellId(int upsellId) {
        this.upsellId = upsellId;
    }

    public boolean isUpsell() {
        return upsell;
    }

    public void setUpsell(boolean upsell) {
        this.upsell = upsell;
    }

    public OCCartItem getOcCartItem() {
        return ocCartItem;
    }

    public void setOcCartItem(OCCartItem ocCartItem) {
        this.ocCartItem = ocCartItem;
    }

    /** The uploads of the row's files, by file path, and of a photo book's cover surface, under "cover". */
    public Map<String, UploadInfo> getUploadInfoMap() {
        return uploadInfoMap;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ShoppingCartItem)) {
            return false;
        }
        ShoppingCartItem item = (ShoppingCartItem) other;
        return upsell == item.upsell && printProject != null && item.printProject != null
                && printProject.getId() == item.printProject.getId();
    }

    @Override
    public int hashCode() {
        return printProject != null ? Long.hashCode(printProject.getId()) : 0;
    }
}
