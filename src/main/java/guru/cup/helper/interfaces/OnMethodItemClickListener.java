package guru.cup.helper.interfaces;

import guru.cup.db.model.MethodModel;

/**
 * Common interface for method item clicks
 */

public interface OnMethodItemClickListener {

    /**
     * Called with the clicked method and a variant string passed alongside it.
     */
    void onItemClick(MethodModel method, String variant);

}
