// Stands in for Gluon Connect's com.gluonhq.connect.GluonObservableList (no registry serves it).
package com.gluonhq.connect;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ModifiableObservableListBase;

/**
 * Holds only a plain backing list, whereas Gluon Connect's list also carries state, exception and
 * initialized properties that this stub lacks.
 */
public class GluonObservableList<E> extends ModifiableObservableListBase<E> {

    private final List<E> list = new ArrayList<>();

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    protected void doAdd(int index, E element) {
        list.add(index, element);
    }

    @Override
    protected E doSet(int index, E element) {
        return list.set(index, element);
    }

    @Override
    protected E doRemove(int index) {
        return list.remove(index);
    }
}
