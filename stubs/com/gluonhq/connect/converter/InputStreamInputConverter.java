// Stands in for Gluon Connect's com.gluonhq.connect.converter.InputStreamInputConverter (no registry serves it).
package com.gluonhq.connect.converter;

import java.io.InputStream;

public abstract class InputStreamInputConverter<T> implements InputConverter<T> {

    private InputStream inputStream;

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
