// Stands in for Gluon Connect's com.gluonhq.connect.converter.InputStreamIterableInputConverter (no registry serves it).
package com.gluonhq.connect.converter;

import java.io.InputStream;

public abstract class InputStreamIterableInputConverter<E> implements IterableInputConverter<E> {

    private InputStream inputStream;

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
