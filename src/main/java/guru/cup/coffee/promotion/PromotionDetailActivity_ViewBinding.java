/*
 * Connects `PromotionDetailActivity`'s view fields to its layout. The constructor finds each view
 * by id in the source view and assigns it to the activity's package-visible field, then wires the
 * back button to `onBackClick`; `unbind` reverses all of it. Binding must happen after the layout
 * is set, because a missing id or a view of the wrong type makes the required lookups fail.
 */
package guru.cup.coffee.promotion;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.cup.coffee.R;

public class PromotionDetailActivity_ViewBinding implements Unbinder {
  /**
   * Held so `unbind` can clear the same activity's fields. It is null after `unbind`, which is how
   * a second `unbind` is detected.
   */
  private PromotionDetailActivity target;

  /**
   * Kept so `unbind` can remove the listener it set on the back button.
   */
  private View view7f090062;

  /**
   * Uses the window's decor view as the search root, so every view in the activity's layout can be
   * found.
   */
  public PromotionDetailActivity_ViewBinding(PromotionDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PromotionDetailActivity_ViewBinding(final PromotionDetailActivity target, View source) {
    this.target = target;

    View view;
    target.mTaste = Utils.findRequiredViewAsType(source, R.id.discover_product_taste, "field 'mTaste'", TextView.class);
    target.mBestFor = Utils.findRequiredViewAsType(source, R.id.discover_product_best_for, "field 'mBestFor'", TextView.class);
    target.mOrigin = Utils.findRequiredViewAsType(source, R.id.discover_product_origin, "field 'mOrigin'", TextView.class);
    target.mProducer = Utils.findRequiredViewAsType(source, R.id.discover_product_producer, "field 'mProducer'", TextView.class);
    target.mFarm = Utils.findRequiredViewAsType(source, R.id.discover_product_farm, "field 'mFarm'", TextView.class);
    target.mAltitude = Utils.findRequiredViewAsType(source, R.id.discover_product_altitude, "field 'mAltitude'", TextView.class);
    target.mProcess = Utils.findRequiredViewAsType(source, R.id.discover_product_process, "field 'mProcess'", TextView.class);
    target.mPackaging = Utils.findRequiredViewAsType(source, R.id.discover_product_packaging, "field 'mPackaging'", TextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.discover_product_description, "field 'mDescription'", TextView.class);
    target.mButton = Utils.findRequiredViewAsType(source, R.id.discover_product_button, "field 'mButton'", Button.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.product_name, "field 'title'", TextView.class);
    target.mTopDescription = Utils.findRequiredViewAsType(source, R.id.product_description, "field 'mTopDescription'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.product_image, "field 'image'", ImageView.class);
    target.productIcon = Utils.findRequiredViewAsType(source, R.id.product_icon, "field 'productIcon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.back_button, "method 'onBackClick'");
    view7f090062 = view;
    // The debouncing listener drops repeated clicks that arrive in quick succession, so a double
    // tap calls `onBackClick` once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
  }

  @Override
  public void unbind() {
    PromotionDetailActivity target = this.target;
    // Unbinding twice throws rather than doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views; using them after `unbind`
    // gives a `NullPointerException`.
    target.mTaste = null;
    target.mBestFor = null;
    target.mOrigin = null;
    target.mProducer = null;
    target.mFarm = null;
    target.mAltitude = null;
    target.mProcess = null;
    target.mPackaging = null;
    target.mDescription = null;
    target.mButton = null;
    target.title = null;
    target.mTopDescription = null;
    target.image = null;
    target.productIcon = null;

    view7f090062.setOnClickListener(null);
    view7f090062 = null;
  }
}
