package com.sapportals.portal.prt.service;

import java.util.Properties;

/**
 * Stand-in for the SAP portal runtime (PRT): a portal service, started with the properties of its
 * profile and stopped with destroy.
 */
public interface IService {

    void init(Properties profile);

    void destroy();
}
