// Stands in for Gluon Connect's com.gluonhq.connect.converter.InputConverter (no registry serves it).
package com.gluonhq.connect.converter;

public interface InputConverter<T> {

    T read();
}
