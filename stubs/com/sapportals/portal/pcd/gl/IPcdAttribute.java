package com.sapportals.portal.pcd.gl;

import javax.naming.directory.Attribute;

/**
 * Stand-in for the SAP portal's content directory (PCD): an attribute of a folder.
 */
public interface IPcdAttribute extends Attribute {
}
