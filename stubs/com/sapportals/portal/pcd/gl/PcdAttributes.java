package com.sapportals.portal.pcd.gl;

import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * Stand-in for the SAP portal's content directory (PCD): attributes whose entries are
 * IPcdAttributes.
 */
public class PcdAttributes extends BasicAttributes implements IPcdAttributes {

    public Attribute put(String id, Object value) {
        return put(new PcdAttribute(id, value));
    }

    static class PcdAttribute extends BasicAttribute implements IPcdAttribute {

        PcdAttribute(String id, Object value) {
            super(id, value);
        }
    }
}
