// Stands in for Gluon Connect's com.gluonhq.connect.converter.IterableInputConverter (no registry serves it).
package com.gluonhq.connect.converter;

import java.util.Iterator;

public interface IterableInputConverter<E> {

    Iterator<E> iterator();
}
