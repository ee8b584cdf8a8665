// Stand-in for Realm's RealmList: a list-valued field of a model. Stored objects keep their lists
// as plain lists of stored objects.
package io.realm;

import java.util.ArrayList;
import java.util.AbstractList;
import java.util.List;

public class RealmList<E extends RealmModel> extends AbstractList<E> {
    private final List<E> elements = new ArrayList<>();

    public RealmList() {
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public void add(int index, E element) {
        elements.add(index, element);
    }

    @Override
    public E set(int index, E element) {
        return elements.set(index, element);
    }

    @Override
    public E remove(int index) {
        return elements.remove(index);
    }

    public E first() {
        if (elements.isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return elements.get(0);
    }

    /** Deletes the listed objects from their Realm, which also empties this list. */
    public boolean deleteAllFromRealm() {
        if (elements.isEmpty()) {
            return false;
        }
        RealmStore store = ((RealmObject) elements.get(0)).realm$store;
        if (store == null) {
            throw new IllegalStateException("This method is only available in managed mode.");
        }
        store.checkInTransaction();
        store.delete(elements);
        elements.clear();
        return true;
    }
}
