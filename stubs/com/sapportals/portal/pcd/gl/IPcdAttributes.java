package com.sapportals.portal.pcd.gl;

import javax.naming.directory.Attributes;

/**
 * Stand-in for the SAP portal's content directory (PCD): the attributes of a folder.
 */
public interface IPcdAttributes extends Attributes {
}
