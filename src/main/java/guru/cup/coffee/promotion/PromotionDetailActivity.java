/*
 * Shows one promotion product full-screen. `getIntent` packs the product and shop id as intent
 * extras, and `onCreate` binds the views and reads those extras. Then `showProductPhoto` fills the
 * header (name, picture, icon) and `showProductInfo` fills the attribute rows, the description and
 * the action button. Both fill methods read `mProduct`, so they must run after the extras are read
 * and after `ButterKnife.bind` has set the view fields. Each `onCreate` records one shop visit for
 * analytics, with the shop id and the product id.
 */
package guru.cup.coffee.promotion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;

import guru.cup.coffee.R;
import guru.cup.coffee.promotion.model.PromotionData;
import guru.cup.settings.Analytics;

public class PromotionDetailActivity extends AppCompatActivity {

    /**
     * Extra keys shared by `getIntent` and `onCreate`; both sides must use the same constants, or
     * the extras read back as null.
     */
    private static final String PARAM_PRODUCT = "PARAM_PRODUCT";
    private static final String PARAM_SHOP_ID = "PARAM_SHOP_ID";

    @BindView(R.id.product_name)
    TextView title;
    @BindView(R.id.product_description)
    TextView mTopDescription;
    @BindView(R.id.product_image)
    ImageView image;

    @BindView(R.id.discover_product_taste)
    TextView mTaste;

    @BindView(R.id.discover_product_best_for)
    TextView mBestFor;

    @BindView(R.id.discover_product_origin)
    TextView mOrigin;

    @BindView(R.id.discover_product_producer)
    TextView mProducer;

    @BindView(R.id.discover_product_farm)
    TextView mFarm;

    @BindView(R.id.discover_product_altitude)
    TextView mAltitude;

    @BindView(R.id.discover_product_process)
    TextView mProcess;

    @BindView(R.id.discover_product_packaging)
    TextView mPackaging;

    @BindView(R.id.discover_product_description)
    TextView mDescription;

    @BindView(R.id.discover_product_button)
    Button mButton;

    @BindView(R.id.product_icon)
    ImageView productIcon;

    /**
     * Product and shop id read from the launching intent in `onCreate`; they stay fixed for the
     * life of the screen.
     */
    private PromotionData.Product mProduct;
    private String mShopId;

    /**
     * Builds the launch intent. The product goes in as a Parcelable and comes back through
     * `getParcelableExtra`, so callers must pass a product that round-trips through a parcel.
     */
    public static Intent getIntent(Context context, PromotionData.Product product, String shopId) {
        Intent intent = new Intent(context, PromotionDetailActivity.class);
        intent.putExtra(PARAM_PRODUCT, product);
        intent.putExtra(PARAM_SHOP_ID, shopId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);

        // Binding must come after `setContentView`, since it looks the views up in the inflated
        // layout. It must also come before the show methods, which use the bound fields.
        ButterKnife.bind(this);

        mProduct = getIntent().getParcelableExtra(PARAM_PRODUCT);
        mShopId = getIntent().getStringExtra(PARAM_SHOP_ID);

        // The action bar is hidden, so going back relies on the layout's `back_button`, handled by
        // `onBackClick`.
        getSupportActionBar().hide();
        showProductPhoto();
        showProductInfo();
        Analytics.trackShopVisited(this, mShopId, mProduct.id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow (`android.R.id.home`) closes the screen; any other item goes to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @OnClick(R.id.back_button)
    void onBackClick() {
        // Routes the layout's back button through the normal back handling, so it behaves like the
        // system back key.
        onBackPressed();
    }

    private void showProductPhoto() {
        // The top description view is always hidden here; the full description is shown lower down
        // by `showProductInfo`.
        mTopDescription.setVisibility(View.GONE);
        title.setText(mProduct.getName(this));

        // A null or empty picture shows the bundled background directly. Otherwise Glide loads the
        // picture, shows that background while loading and crops the picture to fill the view.
        if (TextUtils.isEmpty(mProduct.getPicture())) {
            image.setImageResource(R.drawable.bg_coffee);
        } else {
            Glide.with(this)
                    .load(mProduct.getPicture())
                    .placeholder(R.drawable.bg_coffee)
                    .centerCrop()
                    .into(image);
        }

        // Order items get the product icon; every other action gets the refill icon.
        if (mProduct.action.isOrderItem()) {
            productIcon.setImageResource(R.drawable.ic_coffee_product);
        } else {
            productIcon.setImageResource(R.drawable.ic_coffee_refill);
        }
    }

    /**
     * Fills eight attribute rows with the same pattern, then the description and the button. For
     * each row, the parent `LinearLayout` of the `TextView` is hidden when the value is null or
     * empty, so the whole row disappears, not just the value. For example, a product with no farm
     * value shows no farm row at all. Adding a row means repeating the block with the new view's
     * parent.
     */
    private void showProductInfo() {
        PromotionData.Product.Attributes attributes = mProduct.getAttributes();

        String taste = attributes.getTaste(this);
        LinearLayout parent = (LinearLayout)mTaste.getParent();
        if (TextUtils.isEmpty(taste)) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            mTaste.setText(taste);
        }

        String bestFor = attributes.getBrewing(this);
        parent = (LinearLayout)mBestFor.getParent();
        if (TextUtils.isEmpty(bestFor)) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            mBestFor.setText(bestFor);
        }

        String location = attributes.getLocation(this);
        parent = (LinearLayout)mOrigin.getParent();
        if (TextUtils.isEmpty(location)) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            mOrigin.setText(location);
        }

        String producer = attributes.getProducer(this);
        parent = (LinearLayout)mProducer.getParent();
        if (TextUtils.isEmpty(producer)) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            mProducer.setText(producer);
        }

        String farm = attributes.getFarm(this);
        parent = (LinearLayout)mFarm.getParent();
        if (TextUtils.isEmpty(farm)) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            mFarm.setText(farm);
        }

        String altitude = attributes.getAltitude(this);
        parent = (LinearLayout)mAltitude.getParent();
        if (TextUtils.isEmpty(altitude)) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            mAltitude.setText(altitude);
        }

        String process = attributes.getProcessing(this);
        parent = (LinearLayout)mProcess.getParent();
        if (TextUtils.isEmpty(process)) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            mProcess.setText(process);
        }

        String packaging = attributes.getPackaging(this);
        parent = (LinearLayout)mPackaging.getParent();
        if (TextUtils.isEmpty(packaging)) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            mPackaging.setText(packaging);
        }

        // Unlike the attribute rows, the description view itself is toggled, not its parent.
        String description = mProduct.getDescription(this);
        if (!TextUtils.isEmpty(description)) {
            mDescription.setText(description);
            mDescription.setVisibility(View.VISIBLE);
        } else {
            mDescription.setVisibility(View.GONE);
        }

        // The button caption follows the same order-item test as the header icon.
        if (mProduct.action.isOrderItem()) {
            mButton.setText(R.string.discover_get_coffee);
        } else
            mButton.setText(R.string.discover_subscribe);

        // The button shows only when the action has a URL. A click hands that URL to whichever app
        // handles `ACTION_VIEW`; if no installed app handles it, `startActivity` throws
        // `ActivityNotFoundException`.
        if (!TextUtils.isEmpty(mProduct.action.url)) {
            mButton.setVisibility(View.VISIBLE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mProduct.action.url));
                    startActivity(intent);
                }
            });
        } else {
            mButton.setVisibility(View.GONE);
        }
    }
}
