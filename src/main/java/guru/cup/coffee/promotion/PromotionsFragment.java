/*
 * Lists promotion shops as one scrolling list, in which each shop becomes a header row followed by
 * one card per product. `newInstance` stores the shops in the fragment arguments, `onCreateView`
 * binds the RecyclerView and shows them, and `refresh` rebuilds the list from a newer shop list.
 * The adapter picks a row layout from each item's type. Shop headers open the shop website, and
 * product cards open `PromotionDetailActivity` with the product and its shop id.
 */
package guru.cup.coffee.promotion;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import guru.cup.coffee.R;
import guru.cup.coffee.promotion.model.PromotionData;

import java.util.ArrayList;
import java.util.List;

public class PromotionsFragment extends Fragment {

    private static final String PARAM_SHOPS = "PARAM_SHOPS";

    @BindView(R.id.list)
    RecyclerView recyclerView;

    /**
     * Shops go in as a Parcelable list in the arguments, so the system can recreate the fragment
     * with the same data.
     */
    public static PromotionsFragment newInstance(ArrayList<PromotionData.Shop> shops) {
        PromotionsFragment fragment = new PromotionsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(PARAM_SHOPS, shops);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs the view created first, because `showData` writes to the bound `recyclerView`.
     */
    public void refresh(ArrayList<PromotionData.Shop> newShops) {
        showData(newShops);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_promotions, null);
        ButterKnife.bind(this, rootView);
        showData(getArguments().getParcelableArrayList(PARAM_SHOPS));
        return rootView;
    }

    /**
     * Flattens shops into rows in order: shop A with two products and shop B with one give A, A1,
     * A2, B, B1, which is five rows with types 0, 1, 1, 0, 1. A product row keeps its shop's id
     * for the detail screen's analytics. Each call builds a fresh adapter and replaces the
     * previous one.
     */
    private void showData(ArrayList<PromotionData.Shop> shops) {
        List<PromotionsAdapter.Data> data = new ArrayList<>();

        for (PromotionData.Shop shop : shops) {
            data.add(new PromotionsAdapter.Data(shop));
            for (PromotionData.Product product : shop.products) {
                data.add(new PromotionsAdapter.Data(product, shop.id));
            }
        }

        PromotionsAdapter promotionsAdapter = new PromotionsAdapter(getContext());
        promotionsAdapter.setData(data);
        recyclerView.setAdapter(promotionsAdapter);
    }

    public static class PromotionsAdapter extends RecyclerView.Adapter {

        private final Context mContext;

        private List<Data> mListItems;

        /**
         * Card width in pixels, used as the product image height. It is computed once as the
         * screen width minus the side padding on both sides; for example, 1080 minus 2×48 gives
         * 984.
         */
        private int width;
        final ArrayList<String> expandedItems = new ArrayList<>();

        /**
         * The context must be an `AppCompatActivity`, since its window manager supplies the
         * display metrics.
         */
        public PromotionsAdapter(Context context) {
            mContext = context;

            DisplayMetrics metrics = new DisplayMetrics();
            ((AppCompatActivity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            width = metrics.widthPixels;
            width -= context.getResources().getDimensionPixelSize(R.dimen.promotion_side_padding_with_card) * 2;
        }

        /**
         * One list row: either a shop header (type 0, with `shop` set) or a product card (type 1,
         * with `product` set). `shopId` is set in both cases, so every row knows its shop.
         */
        public static class Data {
            public static final int TYPE_SHOP = 0;
            public static final int TYPE_PRODUCT = 1;
            public int type;

            public PromotionData.Shop shop;
            public PromotionData.Product product;
            public String shopId;

            public Data(PromotionData.Shop shop) {
                type = TYPE_SHOP;
                this.shop = shop;
                this.shopId = shop.id;
            }

            public Data(PromotionData.Product product, String shopId) {
                type = TYPE_PRODUCT;
                this.product = product;
                this.shopId = shopId;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type comes from `getItemViewType`, which returns `Data.type`, so only the
            // two known types arrive here; any other value returns null.
            if (viewType == Data.TYPE_SHOP) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_promotion_shop, parent, false);
                return new ShopViewHolder(view);
            } else if (viewType == Data.TYPE_PRODUCT) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_promotion_card_view, parent, false);
                return new ProductViewHolder(view);
            } else {
                return null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast matches the holder created for the same type in `onCreateViewHolder`.
            Data data = mListItems.get(position);

            if (data.type == Data.TYPE_SHOP) {
                ShopViewHolder viewHolder = (ShopViewHolder)holder;
                viewHolder.show(mContext, data.shop);
            } else if (data.type == Data.TYPE_PRODUCT) {
                ProductViewHolder viewHolder = (ProductViewHolder)holder;
                viewHolder.show(mContext, data.product, data.shopId, width);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return mListItems.get(position).type;
        }

        @Override
        public int getItemCount() {
            // Before `setData` the list is null, so the adapter reports no rows instead of
            // failing.
            return mListItems == null ? 0 : mListItems.size();
        }

        public void setData(List<Data> listItems) {
            mListItems = listItems;
            notifyDataSetChanged();
        }

        public class ShopViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.shop_logo)
            ImageView shopLogo;

            public ShopViewHolder(View itemView) {
                super(itemView);

                ButterKnife.bind(this, itemView);
            }

            public void show(Context context, PromotionData.Shop shop) {
                // Tinting with `SRC_IN` keeps only the logo's shape, so a logo of any color shows
                // as white.
                shopLogo.setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                Glide.with(context).load(shop.logo).into(shopLogo);
                // A click opens the shop's website in whichever app handles `ACTION_VIEW`, started
                // from the adapter's context.
                shopLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shop.website));
                        context.startActivity(browserIntent);
                    }
                });
            }
        }

        public class ProductViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.product_name)
            TextView title;
            @BindView(R.id.product_description)
            TextView description;
            @BindView(R.id.product_image)
            ImageView image;
            @BindView(R.id.product_icon)
            ImageView productIcon;
            @BindView(R.id.clickHolder)
            View clickHolder;

            public ProductViewHolder(View itemView) {
                super(itemView);

                ButterKnife.bind(this, itemView);
            }

            /**
             * Called on every bind, including for recycled rows, so each view is set again here
             * and nothing from a previous product is left over.
             */
            public void show(final Context context, final PromotionData.Product product, final String shopId, int width) {

                // Replaces any listener from a previous bind; the click starts the detail screen
                // for this product and shop.
                clickHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = PromotionDetailActivity.getIntent(context, product, shopId);
                        context.startActivity(intent);
                    }
                });

                // Square image: height equals the card width
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)image.getLayoutParams();
                layoutParams.height = width;
                image.setLayoutParams(layoutParams);

                // A null or empty picture falls back to the bundled background, as on the detail
                // screen, after a load the recycled row still runs is cleared.
                if (TextUtils.isEmpty(product.getPicture())) {
                    Glide.with(context).clear(image);
                    image.setImageResource(R.drawable.bg_coffee);
                } else {
                    Glide.with(context)
                            .load(product.getPicture())
                            .placeholder(R.drawable.bg_coffee)
                            .centerCrop()
                            .into(image);
                }
                String nameTxt = product.getName(context);
                title.setText(nameTxt);

                String descriptionTxt = product.getDescription(context);
                if (TextUtils.isEmpty(descriptionTxt)) {
                    description.setVisibility(View.GONE);
                } else {
                    // Blank-line paragraph breaks become spaces, so the card shows the description
                    // as one block; single line breaks stay. For example, "Fruity.\n\nSmooth."
                    // becomes "Fruity. Smooth."
                    descriptionTxt = descriptionTxt.replace("\n\n", " ");
                    description.setVisibility(View.VISIBLE);
                    description.setText(descriptionTxt);
                }

                // Uses the same order-item test and icons as the detail screen's header.
                if (product.action.isOrderItem()) {
                    productIcon.setImageResource(R.drawable.ic_coffee_product);
                } else {
                    productIcon.setImageResource(R.drawable.ic_coffee_refill);
                }
            }
        }
    }
}
