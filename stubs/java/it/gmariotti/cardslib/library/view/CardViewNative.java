// Stand-in for cardslib's CardViewNative (it.gmariotti.cardslib, served by no registry): shows a card's header and body.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;

public class CardViewNative extends LinearLayout {
    protected Card mCard;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return mCard;
    }

    /**
     * Adds the header and body straight into this view; cardslib's inflates its own card layout
     * first.
     */
    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        if (card.getCardHeader() != null) {
            View header = LayoutInflater.from(getContext()).inflate(card.getCardHeader().getInnerLayout(), this, false);
            addView(header);
            card.getCardHeader().setupInnerViewElements(this, header);
        }
        card.setupInnerViewElements(this, this);
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
