// Stand-in for cardslib's Card (it.gmariotti.cardslib, served by no registry): only the members the app calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Card {
    protected Context mContext;
    protected CardHeader mCardHeader;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    /** Fills the card's body below the header; view is the CardViewNative. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
