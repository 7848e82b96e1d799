package com.sapportals.portal.pcd.gl;

/**
 * Stand-in for the SAP portal's content directory (PCD): an entry of a folder listing.
 */
public interface IPcdSearchResult {

    String getName();
}
