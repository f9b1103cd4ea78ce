// Stand-in for cardslib's CardHeader (it.gmariotti.cardslib, served by no registry): only the members the app calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mInnerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    /**
     * Never shown here, unlike cardslib, whose header writes it into its title view.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /** Binds the inflated header layout. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
