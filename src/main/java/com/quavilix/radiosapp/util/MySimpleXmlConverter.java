package com.quavilix.radiosapp.util;

import retrofit.converter.SimpleXMLConverter;

/**
 * Reads the server's XML leniently: elements that the model does not name are skipped.
 */
public class MySimpleXmlConverter extends SimpleXMLConverter {
    public MySimpleXmlConverter() {
        super(false);
    }
}
