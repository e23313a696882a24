/*
 * Fills a RecyclerView with the cart rows passed to setShoppingCartItems and rebinds a row
 * whenever its copies change. Each row's horizontal scroller reports touches: a press goes to the
 * listener, and a release records in the preferences which row, if any, was left slid open. The -
 * and + buttons change the item's quantity in place through changeQuantity, which then tells the
 * listener.
 */
package ai.ixritra.aibooks.checkout.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.products.ProductUtils;
import uk.co.maxphoto.R;

/**
 * The cart's rows: title, product, price and copies (with - and + in the editable mode 0). A row slides left to
 * show its delete button; the row left open is kept in the preferences {@link #PREF}.
 */
public class ShoppingCartListAdapter extends RecyclerView.Adapter<ShoppingCartListAdapter.ViewHolder> {
    public static final String PREF = "shopping_cart";
    /**
     * The adapter position of the row last released while slid open, or -1 when it was released
     * closed; written on every ACTION_UP.
     */
    public static final String KEY_PREVIOUS_POSITION = "prints.previous.position";

    public interface OnItemClickListener {
        void onItemDown(View view, int position);

        void onDeleteClick(View view, int position);

        void onQuantityChanged(View view, int position);
    }

    private final Context context;
    /**
     * Mode 0 shows - and + on rows that are not upsells; any other mode hides them with INVISIBLE,
     * which keeps their space in the layout.
     */
    private final int mode;
    private final OnItemClickListener listener;
    private final SharedPreferences preferences;
    /**
     * The list given to setShoppingCartItems is kept as it is, so quantity changes made here reach
     * the caller's items.
     */
    private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();

    public ShoppingCartListAdapter(Context context, int mode, OnItemClickListener listener) {
        this.context = context;
        this.mode = mode;
        this.listener = listener;
        preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public void setShoppingCartItems(List<ShoppingCartItem> shoppingCartItems) {
        this.shoppingCartItems = shoppingCartItems;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_shopping_cart, parent, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ShoppingCartItem item = shoppingCartItems.get(position);
        // The content is made as wide as the screen, so it fills the scroller and the delete
        // button lies past its right edge, shown only by sliding left.
        holder.content.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels;
        holder.txtName.setText(item.getPrintProject().getTitle());
        holder.txtProduct.setText(item.getPrintProject().getProduct().getName());
        // A row without a shop cart item shows 0; otherwise unit price 4.5 with display quantity 3
        // shows 13.5.
        double price = item.getOcCartItem() != null ? item.getOcCartItem().getPrice() : 0;
        holder.txtPrice.setText(ProductUtils.formatPriceWithCurrency((float) (price * item.getDisplayQuantity())));
        holder.txtQuantity.setText(String.valueOf(item.getQuantity()));
        holder.btnMinus.setVisibility(mode == 0 && !item.isUpsell() ? View.VISIBLE : View.INVISIBLE);
        holder.btnPlus.setVisibility(holder.btnMinus.getVisibility());
        // Holders are reused, so a row may come back still slid open unless its scroll is reset
        // here.
        holder.scrHorizontal.scrollTo(0, 0);

        holder.scrHorizontal.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The position is read when the touch happens, not when the row was bound, since
                // deletions shift positions.
                listener.onItemDown(v, holder.getAdapterPosition());
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Posting reads the scroll after the scroller has handled the release, which it
                // still receives because this listener returns false.
                v.post(() -> preferences.edit().putInt(KEY_PREVIOUS_POSITION, v.getScrollX() > 0 ? holder.getAdapterPosition() : -1).apply());
            }
            return false;
        });
        holder.btnDelete.setOnClickListener(v -> listener.onDeleteClick(v, holder.getAdapterPosition()));
        holder.btnMinus.setOnClickListener(v -> changeQuantity(v, holder.getAdapterPosition(), -1));
        holder.btnPlus.setOnClickListener(v -> changeQuantity(v, holder.getAdapterPosition(), 1));
    }

    private void changeQuantity(View view, int position, int change) {
        ShoppingCartItem item = shoppingCartItems.get(position);
        // Quantity never drops below 1: at 1, minus is ignored and neither the row nor the
        // listener is notified.
        if (item.getQuantity() + change < 1) {
            return;
        }
        item.setQuantity(item.getQuantity() + change);
        notifyItemChanged(position);
        listener.onQuantityChanged(view, position);
    }

    @Override
    public int getItemCount() {
        return shoppingCartItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final HorizontalScrollView scrHorizontal;
        final View content;
        final TextView txtName;
        final TextView txtProduct;
        final TextView txtPrice;
        final TextView txtQuantity;
        final View btnMinus;
        final View btnPlus;
        final View btnDelete;

        ViewHolder(View view) {
            super(view);
            scrHorizontal = view.findViewById(R.id.scrHorizontal);
            content = view.findViewById(R.id.frm_item_content);
            txtName = view.findViewById(R.id.txt_item_name);
            txtProduct = view.findViewById(R.id.txt_item_product);
            txtPrice = view.findViewById(R.id.txt_item_price);
            txtQuantity = view.findViewById(R.id.txt_quantity);
            btnMinus = view.findViewById(R.id.btn_minus);
            btnPlus = view.findViewById(R.id.btn_plus);
            btnDelete = view.findViewById(R.id.btn_delete);
        }
    }
}
