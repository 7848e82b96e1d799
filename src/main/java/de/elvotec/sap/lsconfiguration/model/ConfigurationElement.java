package de.elvotec.sap.lsconfiguration.model;

import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;

/**
 * An element of the configuration tree. Its settings are the element's attributes.
 */
public abstract class ConfigurationElement {

    private final ConfigurationNode configurationNode;

    /**
     * @param configurationNode the element as it stands in a configuration tree
     */
    protected ConfigurationElement(ConfigurationNode configurationNode) {
        this.configurationNode = configurationNode;
    }

    /**
     * A new element, not yet stored.
     */
    protected ConfigurationElement(String elementName) {
        this(new HierarchicalConfiguration.Node(elementName));
    }

    public ConfigurationNode getConfigurationNode() {
        return configurationNode;
    }

    /**
     * @return the first value of the named attribute, null if it has none
     */
    public String getAttribute(String name) {
        List<ConfigurationNode> attributes = configurationNode.getAttributes(name);
        Object value = attributes.isEmpty() ? null : attributes.get(0).getValue();
        return value == null ? null : value.toString();
    }

    /**
     * Sets the first value of the named attribute. An attribute loaded from the PCD writes its new
     * value through; a new one is stored when the element is saved.
     */
    public void setAttribute(String name, String value) {
        List<ConfigurationNode> attributes = configurationNode.getAttributes(name);
        if (attributes.isEmpty()) {
            configurationNode.addAttribute(new HierarchicalConfiguration.Node(name, value));
        } else {
            attributes.get(0).setValue(value);
        }
    }

    public String getName() {
        return getAttribute("name");
    }

    public void setName(String name) {
        setAttribute("name", name);
    }
}
