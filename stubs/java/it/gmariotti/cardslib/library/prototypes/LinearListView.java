// Stand-in for cardslib's LinearListView (it.gmariotti.cardslib, served by no registry): a vertical row container.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Only a vertical LinearLayout here; cardslib's also takes an adapter and item clicks.
 */
public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
