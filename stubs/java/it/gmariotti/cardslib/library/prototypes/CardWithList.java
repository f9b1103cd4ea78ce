// Stand-in for cardslib's CardWithList (it.gmariotti.cardslib, served by no registry): only the members the app calls.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/** A card with a header and one row per child; a tapped row calls the child's listener. */
public abstract class CardWithList extends Card {
    protected List<ListObject> mChildren;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        mCardHeader = initCardHeader();
        initCard();
        mChildren = initChildren();
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    public abstract int getChildLayoutId();

    /**
     * Unlike cardslib, which hands mChildren to its LinearListView through an adapter, this stub
     * inflates, binds and wires every row itself on each call, and needs init() to have set
     * mChildren.
     */
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        final LinearListView list = new LinearListView(parent.getContext());
        for (int i = 0; i < mChildren.size(); i++) {
            final int position = i;
            final ListObject object = mChildren.get(i);
            View row = LayoutInflater.from(parent.getContext()).inflate(getChildLayoutId(), list, false);
            row = setupChildView(i, object, row, list);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (object.getOnItemClickListener() != null)
                        object.getOnItemClickListener().onItemClick(list, v, position, object);
                }
            });
            list.addView(row);
        }
        ((ViewGroup) view).addView(list);
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public class DefaultListObject implements ListObject {
        protected OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }
    }
}
