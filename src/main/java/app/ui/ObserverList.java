/*
 * Keeps listeners of any type in insertion order and hands each one to a callback in that order.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ObserverList<L>{

        private List<L> items = new ArrayList<L>();

        /**
         * There is no duplicate check: a listener added twice is called twice per forEachItem.
         */
        public void add( L element) {
            items.add(element);
        }

        /**
         * Listeners added during a walk are first seen on the next call.
         */
        public void forEachItem( Callback< L> callback ) {
            // iterate over a copy so callbacks may modify the list
            Iterator<L> it = new ArrayList<>(items).iterator();
            while (it.hasNext()) {
                callback.accept(it.next());
            }
        }

        public interface Callback<L> {
            void accept(L listener );
        }


    }
