package com.quavilix.radiosapp.util;

import java.io.IOException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.SimpleXMLConverter;
import retrofit.mime.TypedInput;

/**
 * Reads the server's XML leniently: elements that the model does not name are skipped.
 */
public class MySimpleXmlConverter extends SimpleXMLConverter {
    public MySimpleXmlConverter() {
        super(false);
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            return super.fromBody(body, type);
        } finally {
            // The parser stops at the root's end; closing the body lets the HTTP cache keep it.
            try {
                body.in().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
