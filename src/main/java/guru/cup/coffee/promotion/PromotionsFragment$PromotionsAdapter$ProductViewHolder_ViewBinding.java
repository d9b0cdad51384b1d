/*
 * Binds a product card's views to the `ProductViewHolder` fields. The constructor looks up the
 * title, description, image, icon and click area in the row view by id, failing when one is
 * missing or of the wrong type, and `unbind` clears them.
 */
package guru.cup.coffee.promotion;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.cup.coffee.R;

public class PromotionsFragment$PromotionsAdapter$ProductViewHolder_ViewBinding implements Unbinder {
  private PromotionsFragment.PromotionsAdapter.ProductViewHolder target;

  public PromotionsFragment$PromotionsAdapter$ProductViewHolder_ViewBinding(PromotionsFragment.PromotionsAdapter.ProductViewHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.product_name, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.product_description, "field 'description'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.product_image, "field 'image'", ImageView.class);
    target.productIcon = Utils.findRequiredViewAsType(source, R.id.product_icon, "field 'productIcon'", ImageView.class);
    target.clickHolder = Utils.findRequiredView(source, R.id.clickHolder, "field 'clickHolder'");
  }

  @Override
  public void unbind() {
    PromotionsFragment.PromotionsAdapter.ProductViewHolder target = this.target;
    // After the first `unbind`, target is null, so a second call throws instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing drops the holder's references to its row views.
    target.title = null;
    target.description = null;
    target.image = null;
    target.productIcon = null;
    target.clickHolder = null;
  }
}
