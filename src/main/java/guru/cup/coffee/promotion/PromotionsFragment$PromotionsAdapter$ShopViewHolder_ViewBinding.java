/*
 * Binds the shop header row's logo `ImageView` to `ShopViewHolder.shopLogo` by id and clears it on
 * `unbind`. A second `unbind` throws because target is already null.
 */
package guru.cup.coffee.promotion;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.cup.coffee.R;

public class PromotionsFragment$PromotionsAdapter$ShopViewHolder_ViewBinding implements Unbinder {
  private PromotionsFragment.PromotionsAdapter.ShopViewHolder target;

  public PromotionsFragment$PromotionsAdapter$ShopViewHolder_ViewBinding(PromotionsFragment.PromotionsAdapter.ShopViewHolder target, View source) {
    this.target = target;

    // The lookup fails when the row has no `shop_logo` `ImageView`.
    target.shopLogo = Utils.findRequiredViewAsType(source, R.id.shop_logo, "field 'shopLogo'", ImageView.class);
  }

  @Override
  public void unbind() {
    PromotionsFragment.PromotionsAdapter.ShopViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.shopLogo = null;
  }
}
