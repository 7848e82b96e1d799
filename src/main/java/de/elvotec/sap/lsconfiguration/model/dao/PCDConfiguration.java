package de.elvotec.sap.lsconfiguration.model.dao;

import com.weldero.sap.exception.NamingRuntimeException;
import com.weldero.sap.util.PcdUtil;
import com.sap.security.api.IUser;
import com.sapportals.portal.pcd.gl.ILock;
import com.sapportals.portal.pcd.gl.IPcdAttribute;
import com.sapportals.portal.pcd.gl.IPcdAttributes;
import com.sapportals.portal.pcd.gl.IPcdContext;
import com.sapportals.portal.pcd.gl.IPcdSearchResult;
import com.sapportals.portal.pcd.gl.LockingException;

import de.elvotec.sap.lsconfiguration.service.ConfigurationAccessException;
import de.elvotec.sap.lsconfiguration.service.ConfigurationModificationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.PropertyConverter;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PCDConfiguration extends HierarchicalConfiguration
{
   private static final long serialVersionUID = -6502558866189478525L;

   private static final Log LOG = LogFactory.getLog(PCDConfiguration.class);

   IUser user = null;

   /**
     * the prefix for the attribute name, which is used to identify
     * opentext specific configuration stuff
     */
   public static final String OPENTEXT_CONFIGURATION_ATTRIBUTE_PREFIX = "com.weldero.configuration";

   /**
     * the attributename for the configuration values.
     * 
     */
   private static final String CONFIG_VALUE_ATTRIBUTENAME = OPENTEXT_CONFIGURATION_ATTRIBUTE_PREFIX + ".configvalue";

   /**
     * the element name is saved within this attribute of the corresponding folder
     * 
     */
   public static final String CONFIG_ELEMENT_ATTRIBUTENAME = OPENTEXT_CONFIGURATION_ATTRIBUTE_PREFIX + ".configelement";

   /**
    * name sequence separator used for special folder-names
    * used in getPCD_ID
    */
   public static final String SUFFIX_SEQ = "_seq_";

   /**
     * the node name of the super node (the configuration root itself)
     */
   public static final String DEFAULT_ROOT_NAME = "configuration";

   /**
     * a character for attribute parsing.
     */
   private static final char ATTR_VALUE_DELIMITER = '|';

   /**
     * name of the PCD folder where the configurations are stored
     */
   private String configBaseFolderName;

   /**
     * name of the configuration folder below the opentext base folder
     */
   private String configurationBase;

   /**
     * full path of the opentext base folder in the PCD.
     */
   private String opentextBaseFolderName;

   /**
     * contains the generated sessionid for all elements.
     */
   private String sessionId;

   /**
     * an empty string used for searching in the context
     * 
     */
   private static final String EMPTY_STRING = "";

   /**
     * full path to the opentext base folder.
     */
   public static final String OPENTEXT_FOLDER = "pcd:portal_content/com.weldero.sap.pct";

   /**
     * the configuration name.
     */
   public static final String OPENTEXT_CONFIGURATION = "configuration";

   /**
     * the attribute name of the Title attribute
     */
   public static final String PCM_TITLE_ATTRIBUTENAME = "com.sap.portal.pcm.Title";

   /**
     * gets the path separator of the PCD.
     */
   private static final String PCD_PATH_SEPARATOR = "/";

   /**
     * Sets up a <code>PCDConfiguration</code> object.
     * 
     * @param user
     *            A user to perform the access to the PCD with
     * @throws ConfigurationAccessException
     */
   public PCDConfiguration(final IUser user) throws ConfigurationAccessException
   {
      this(user, OPENTEXT_FOLDER, OPENTEXT_CONFIGURATION);
   }

   /**
     * Sets up a <code>PCDConfiguration</code> object.
     * 
     * @param user
     *            A user to perform the access to the PCD with.
     * @param opentextBaseFolderName
     *            The full path to the base folder in the PCD.
     * @param configurationBase
     *            The name of the configuration.
     * @throws ConfigurationAccessException
     */
   public PCDConfiguration(final IUser user, final String opentextBaseFolderName, final String configurationBase) throws ConfigurationAccessException
   {
      super();
      // Values passed to setProperty are kept whole instead of being split on the list delimiter.
      // With parsing disabled, attribute text read from the PCD is split on '|' when loading.
      setDelimiterParsingDisabled(true);
      init(user, opentextBaseFolderName, configurationBase);
      // Loading runs in the constructor, so a configuration folder that is missing or cannot be
      // read makes construction fail with ConfigurationAccessException.
      load();
   }

   /**
     * Methods inits the default basics you need for the PCDConfiguration.
     * 
     * @param user
     *            A user to perform the access to the PCD with.
     * @param opentextBaseFolderName
     *            The full path to the base folder in the PCD.
     * @param configurationBase
     *            The name of the configuration.
     */
   private void init(final IUser user, final String opentextBaseFolderName, final String configurationBase)
   {
      this.opentextBaseFolderName = opentextBaseFolderName;
      this.configurationBase = configurationBase;
      this.configBaseFolderName = PcdUtil.getInstance().composePcdPath(opentextBaseFolderName, configurationBase);
      this.user = user;
      // generate an unique id for the session. This is needed for
      // locking the folders in PCD.
      this.sessionId = user.getUniqueID() + System.currentTimeMillis();

   }

   /**
     * Method loads the PCD stuff for the configuration.
     * 
     * @throws ConfigurationAccessException
     */
   private void load() throws ConfigurationAccessException
   {
      // Lookup the context for the attuned configuration name.
      // (normally "configuration")
      IPcdContext baseFolder = PcdUtil.getInstance().lookupPcdContext(this.user, this.configBaseFolderName, true);

      // if there is no configuration context then create it.
      // do not create it if the main folder (pct) is missing.
      if (baseFolder == null)
      {
         // The configuration folder is created only when the base folder exists. Otherwise
         // baseFolder stays null and loading fails below.
         IPcdContext opentextBaseFolder = PcdUtil.getInstance().lookupPcdContext(this.user, this.opentextBaseFolderName, true);
         if (opentextBaseFolder != null)
         {
            // create the new configuration folder
            baseFolder = PcdUtil.getInstance().createContext(opentextBaseFolder, this.configurationBase, null, -1, true);
         }
      }

      // define the name of the super node. Normally "configuration"
      getRoot().setName(DEFAULT_ROOT_NAME);

      // load the folder structure under the configuration folder.
      if (baseFolder != null)
      {
         try
         {
            // The last parameter defines whether the nodes get references to their PCD folders.
            getRoot().setReference(baseFolder.getAccessUrl());
            constructHierarchy(this.getRoot(), baseFolder, true);
         }
         catch (final NamingException ne)
         {
            throw new ConfigurationAccessException(ne);
         }
      }
      else
      {
         // A missing folder and missing read permission both show up as a null context, so the
         // message names both causes.
         final ConfigurationAccessException accessException = new ConfigurationAccessException("Unable to access the PCD folder '" + this.configBaseFolderName
               + "'. The folder does not exist or the user '" + (this.user != null ? this.user.getUniqueName() : "null")
               + "' does not have READ access to the folder.");
         accessException.setUserName(this.user != null ? this.user.getUniqueName() : "null");
         accessException.setElementName(this.configBaseFolderName);
         throw accessException;
      }

   }

   /**
     * Recursive method to construct from the root Node over all
     * its children and group nodes - the hierarchy of the element.
     * 
     * @param node
     *            The node to work with.
     * @param element
     *            The element to work with.
     * @throws ConfigurationAccessException
     */
   private void constructHierarchy(final Node node, final IPcdContext element, final boolean elemRefs) throws ConfigurationAccessException
   {
      // read the attributes of the element.
      processAttributes(node, element, elemRefs);
      // A NamingException from listing the folder fails the load.
      try
      {
         // read the children of the element.
         @SuppressWarnings("unchecked")
         final NamingEnumeration<NameClassPair> children = element.list(EMPTY_STRING); // list all elements in this folder

         while (children.hasMoreElements())
         {
            final NameClassPair child = children.nextElement();
            final String name = child.getName(); // name of child folder

            final IPcdContext childFolder = PcdUtil.getInstance().lookupPcdContext(this.user, PcdUtil.getInstance().composePcdPath(element.getNameInNamespace(), name), true);
            if (childFolder != null)
            {
               final String nodeName = (String) PcdUtil.getInstance().getAttributeValue(childFolder, CONFIG_ELEMENT_ATTRIBUTENAME, true);
               // Subfolders without the element-name attribute are not configuration nodes, so
               // they and everything below them are skipped. The node is named from that attribute
               // rather than from the folder id, so a folder "filter_seq_1" loads as "filter".
               if (nodeName != null)
               {
                  final Node childNode = new PCDNode(nodeName, null);
                  // construct the hierarchy in the child.
                  constructHierarchy(childNode, childFolder, elemRefs);
                  // The reference is set only after the subtree is loaded, so the setValue calls
                  // made while loading find no reference and write nothing back to the PCD. It
                  // must still be set before addChild, because attaching a node runs
                  // adjustPcdReference, which would create a new folder for a node with no
                  // reference.
                  childNode.setReference(elemRefs ? childFolder.getAccessUrl() : null);
                  node.addChild(childNode);
               }
            }
         }
      }
      catch (final NamingException ne)
      {
         throw new ConfigurationAccessException(ne);
      }
   }

   /**
     * Method processes the attributes of the element.
     * Depending on the attribute name the method defines an attribute or the value of an element.
     * 
     * The value attribute becomes the value of the node, the element name attribute
     * is skipped, and every other configuration attribute becomes an attribute node
     * (one per list entry).
     * 
     * @param node
     *            The node to work in.
     * @param element
     *            The element to work in.
     * @throws ConfigurationAccessException
     */
   private void processAttributes(final Node node, final IPcdContext element, final boolean elemRefs) throws ConfigurationAccessException
   {
      if ((element != null) && (node != null))
      {
         try
         {
            final IPcdAttributes attributes = PcdUtil.getInstance().getAttributes(element, true, false);
            final NamingEnumeration<String> attribIds = attributes.getIDs();
            while (attribIds.hasMoreElements())
            {
               final String attribId = attribIds.nextElement();
               // indexOf(...) == 0 is a prefix test. Attributes without the prefix, such as the
               // title, are ignored.
               if (attribId.indexOf(OPENTEXT_CONFIGURATION_ATTRIBUTE_PREFIX) == 0) // is an opentext only attribute
               {
                  final Attribute attribute = attributes.get(attribId);
                  if (attribute != null && attribute.size() > 0)
                  {
                     // Only the first value of a PCD attribute is read, so lists are held inside
                     // that one string.
                     final String attribValue = (String) attribute.get(0);
                     if (attribId.equals(CONFIG_VALUE_ATTRIBUTENAME))
                     {
                        node.setValue(attribValue);
                     }
                     else if (attribId.equals(CONFIG_ELEMENT_ATTRIBUTENAME))
                        // do not show this attribute within the element.
                        // the element/node has its name directly.
                        continue;
                     else
                     {
                        // since the attribute prefix contains a '.' also the
                        // name can contain a '.' -> have to cut it off
                        final String attribName = attribId.substring(OPENTEXT_CONFIGURATION_ATTRIBUTE_PREFIX.length() + 1);

                        // Each list entry becomes its own attribute node with the same name, so
                        // "a|b" yields two nodes with the values "a" and "b".
                        for (final Iterator it = PropertyConverter.split(attribValue, getAttributeValueDelimiter())
                              .iterator(); it.hasNext();)
                        {
                           // The value is set while the reference is still null, so loading does
                           // not write it back. The reference then points at this folder, since
                           // attributes are stored on their element's folder rather than in
                           // folders of their own.
                           final Node child = new PCDNode(attribName, null);
                           child.setValue(it.next());
                           child.setReference(elemRefs ? element.getAccessUrl() : null);
                           node.addAttribute(child);
                        }
                     }
                  }
               }
            }
         }
         catch (final NamingRuntimeException ne)
         {
            throw new ConfigurationAccessException(ne);
         }
         catch (final NamingException ne)
         {
            throw new ConfigurationAccessException(ne);
         }
      }
   }

   /**
    * With no entry, the whole tree is written starting from the root. Otherwise only the entry's
    * node and its subtree are written.
    */
   public void save(final boolean tryToContinueOnError, final PropertyEntry propertyEntry) throws ConfigurationModificationException, ConfigurationAccessException
   {

      if (propertyEntry != null)
         //save the given node
         saveNode(propertyEntry.getConfigurationNode(), this.user, tryToContinueOnError);
      else
      {
         //save all
         saveNode(getRootNode(), this.user, tryToContinueOnError);
      }

   }

   /**
    * Only PCD subfolders below the target's folder are removed. The in-memory tree and the
    * folder's own attributes stay as they are.
    */
   public void drop(final boolean tryToContinueOnError, final PropertyEntry propertyEntry) throws ConfigurationModificationException, ConfigurationAccessException
   {

      if (propertyEntry != null)
         //remove children
         dropNode(propertyEntry.getConfigurationNode(), this.user, tryToContinueOnError);
      else
         //remove all children
         dropNode(getRootNode(), this.user, tryToContinueOnError);

   }

   /**
     * Removes all PCD subfolders of the folder referenced by the node.
     * @param configurationNode
     * @param user
     * @param tryToContinueOnError
     */
   private void dropNode(final ConfigurationNode configurationNode, final IUser user, final boolean tryToContinueOnError)
   {
      if (configurationNode == null)
         return;

      String name = configurationNode.getName();
      // A nameless node is renamed in place to "configuration", which also changes the in-memory
      // tree.
      if (name == null) // only the root is allowed to have no name
      {
         name = DEFAULT_ROOT_NAME;
         configurationNode.setName(name);
      }

      IPcdContext element = null;
      String folderAccessUrl = (String) configurationNode.getReference();
      if (folderAccessUrl != null)
      {
         element = PcdUtil.getInstance().lookupPcdContext(user, folderAccessUrl, true);
      }
      // A node with no reference, or whose folder cannot be found, is left alone.
      if (element != null)
      {
         // collectChildren lists the deepest paths first, so each folder is already empty by the
         // time destroySubcontext reaches it.
         final List toRemove = collectChildren(element, "", new ArrayList());
         deleteChildren(element, toRemove);
      }

   }

   /**
     * Creates the PCD folder structure into the position of the tree where configurationNode is placed
     * @param configurationNode
     * @return true if the folder structure has been created successfully, otherwise false
     * @throws ConfigurationModificationException
     * @throws ConfigurationAccessException
     */
   private boolean createFolderStructure(final ConfigurationNode configurationNode) throws ConfigurationModificationException,
         ConfigurationAccessException
   {
      // A node that already has a folder needs nothing. Otherwise, ancestors without folders are
      // created first, from the top down through the recursion.
      if (configurationNode.getReference() != null)
         return true;
      else
      {
         final ConfigurationNode parentNode = configurationNode.getParentNode();
         String parentFolderAccessUrl = null;
         if (parentNode != null)
         {
            parentFolderAccessUrl = (String) parentNode.getReference();
            if (parentFolderAccessUrl == null)
            {
               // first create the structure for the parent folder
               if (!createFolderStructure(parentNode))
                  throw new ConfigurationModificationException("PCD context for ");
               else
               {
                  parentFolderAccessUrl = (String) parentNode.getReference();
                  if (parentFolderAccessUrl == null)
                     throw new ConfigurationModificationException("Reference for node " + parentNode.getName() + " was null");
               }
            }
         }
         else
         {
            // A node with no parent is created directly under the configuration folder.
            parentFolderAccessUrl = this.configBaseFolderName;
         }
         if (parentFolderAccessUrl == null)
            return false;

         final IPcdContext parentFolder = PcdUtil.getInstance().lookupPcdContext(this.user, parentFolderAccessUrl, true);
         if (parentFolder != null)
         {
            // parent folder exists, let's create the child folder
            // first create the child
            ILock lock = null;

            try
            {
               // get the lock for the folder
               lock = PcdUtil.getInstance().createOrTakeLock(parentFolder, this.user.getUniqueID(), this.sessionId, "Locked for child element creation", true, true);

               // determine the PCD id of the new folder
               final String folderId = getPCD_ID(configurationNode, parentFolder);

               IPcdAttributes attributes = PcdUtil.getInstance().createAttributes();
               // Load uses the element-name attribute to accept the folder and to name the node,
               // because the folder id alone may carry a "_seq_" suffix.
               attributes.put(PCM_TITLE_ATTRIBUTENAME, configurationNode.getName());
               attributes.put(CONFIG_ELEMENT_ATTRIBUTENAME, configurationNode.getName());

               final IPcdContext element = PcdUtil.getInstance().createContext(parentFolder, folderId, attributes, -1, false);

               // update node reference
               configurationNode.setReference(element.getAccessUrl());

            }
            catch (final Exception e)
            {
               // Any failure, including lock and creation errors, surfaces as
               // ConfigurationModificationException, and the node keeps a null reference.
               throw new ConfigurationModificationException(e);
            }
            finally
            {
               if (lock != null)
               {
                  try
                  {
                     lock.release(lock.getUserId(), lock.getSessionId());
                  }
                  catch (final LockingException e)
                  {
                     LOG.error(e);
                  }
               }

            }
            return true;
         }
         else
            return false;
      }
   }

   /**
     * saves a single node and all its subnodes
     * @param configurationNode
     * @param user
     * @param tryToContinueOnError
     * @throws ConfigurationModificationException
     * @throws ConfigurationAccessException
     */
   public void saveNode(final ConfigurationNode configurationNode, final IUser user, final boolean tryToContinueOnError) throws ConfigurationModificationException,
         ConfigurationAccessException
   {
      if (configurationNode == null)
         return;

      String name = configurationNode.getName();
      if (name == null) // only the root is allowed to have no name
      {
         name = DEFAULT_ROOT_NAME;
         configurationNode.setName(name);
      }

      // save the attributes of the actual node
      // what is the actual element?

      IPcdContext element = null;
      String folderAccessUrl = (String) configurationNode.getReference();
      if (folderAccessUrl != null)
      {
         element = PcdUtil.getInstance().lookupPcdContext(user, folderAccessUrl, true);
      }

      // The path is rebuilt from names up to the nearest ancestor that has a reference. For
      // example, "filter" under an unreferenced "filters" under a root with reference R gives
      // "R/filters/filter".
      if (element == null)
      {
         // here we have to reconstruct the access url of the element.
         final StringBuffer buffer = new StringBuffer();
         buffer.append(name);
         ConfigurationNode parentNode = configurationNode.getParentNode();
         boolean pathCompleted = false;
         while (parentNode != null && !pathCompleted)
         {
            buffer.insert(0, PCD_PATH_SEPARATOR);
            if (parentNode.getReference() != null)
            {
               buffer.insert(0, parentNode.getReference());
               pathCompleted = true;
            }
            if (!pathCompleted)
            {
               buffer.insert(0, parentNode.getName());
               parentNode = parentNode.getParentNode();
            }
         }
         // When no ancestor has a reference, the path is anchored at OPENTEXT_FOLDER, so a root
         // named "configuration" resolves to the default configuration folder.
         if (!pathCompleted)
         {
            buffer.insert(0, PCD_PATH_SEPARATOR);
            buffer.insert(0, OPENTEXT_FOLDER);
         }
         folderAccessUrl = buffer.toString();
         //now we should have a valid  access url. get the element for it
         element = PcdUtil.getInstance().lookupPcdContext(user, folderAccessUrl, true);
         if (element == null)
            //if this path does not exist let's try and see if we can create the folder structure
            //starting from the root of the tree
            if (createFolderStructure(configurationNode))
               try
               {
                  folderAccessUrl = (String) configurationNode.getReference();
                  element = PcdUtil.getInstance().lookupPcdContext(user, folderAccessUrl, false);
               }
               catch (final Exception e)
               {
                  throw new ConfigurationAccessException(e);
               }
      }

      if (element == null)
         throw new ConfigurationModificationException("Unable to create PCD context for node " + configurationNode.getName());

      try
      {
         folderAccessUrl = element.getAccessUrl();
      }
      catch (final NamingException e1)
      {
         throw new ConfigurationAccessException(e1);
      }
      // The reference is replaced by the folder's own access URL, so later writes and child
      // lookups use that form.
      configurationNode.setReference(folderAccessUrl);

      // let's store the nodes attributes.
      // but first secure the folder.

      // get the lock for the folder
      final ILock lock = PcdUtil.getInstance().createOrTakeLock(element, user.getUniqueID(), this.sessionId, "Locked for attribute element manipulation.", true, true);

      try
      {

         // The element needs the internal reference name as default too!
         final IPcdAttributes elemAttributes = PcdUtil.getInstance().createAttributes();
         // The element name is written on every save, so the folder stays recognisable on load.
         elemAttributes.put(CONFIG_ELEMENT_ATTRIBUTENAME, name);

         // put the attributes into PCD
         final List attributes = configurationNode.getAttributes();
         final Iterator attribIterator = attributes.iterator();
         // Values of attributes with the same name are joined as updateAttribute joins them.
         final char delimiter = getAttributeValueDelimiter();
         final Map joined = new HashMap();
         while (attribIterator.hasNext())
         {
            final ConfigurationNode attribNode = (ConfigurationNode) attribIterator.next();
            final String attribName = attribNode.getName();
            final String attribValue = (joined.containsKey(attribName) ? joined.get(attribName) + String.valueOf(delimiter) : "")
                  + PropertyConverter.escapeDelimiters(attribNode.getValue().toString(), delimiter);
            joined.put(attribName, attribValue);
            // Each attribute node maps to one PCD attribute named with the prefix, a dot and its
            // name, so "port" becomes "com.weldero.configuration.port".
            elemAttributes.put(OPENTEXT_CONFIGURATION_ATTRIBUTE_PREFIX + '.' + attribName, attribValue);
         }

         // store the value of the element, if any

         final Object value = configurationNode.getValue();
         // A null value writes no value attribute.
         if (value != null)
         {
            elemAttributes.put(CONFIG_VALUE_ATTRIBUTENAME, value.toString());
         }

         PcdUtil.getInstance().replaceOrAddAttributes(element, elemAttributes, false);

      }
      catch (final NamingRuntimeException ne)
      {
         throw new ConfigurationModificationException(ne);
      }
      finally
      {
         if (lock != null)
         {
            try
            {
               lock.release(lock.getUserId(), lock.getSessionId());
            }
            catch (final LockingException e)
            {
               LOG.error(e);
            }
         }
      }

      // let's store the nodes children.

      final List childNodes = configurationNode.getChildren();
      final Iterator childIterator = childNodes.iterator();
      while (childIterator.hasNext())
      {
         final ConfigurationNode child = (ConfigurationNode) childIterator.next();
         // attributes have already been stored above
         if (child.isAttribute() == false)
         {
            try
            {
               saveNode(child, user, tryToContinueOnError);
            }
            catch (final ConfigurationModificationException cme)
            {
               // With tryToContinueOnError set, a failing child is skipped and its siblings are
               // still saved. Errors for this node itself always propagate.
               if (!tryToContinueOnError)
                  throw cme;
            }
            catch (final ConfigurationAccessException cae)
            {
               if (!tryToContinueOnError)
                  throw cae;
            }
         }
      }

   }

   /**
     * Fill the list passed with the paths of the
     * children found below the element, relative to the path
     * argument.
     * The elements are added in bottom->up order,
     * such that each element's path is added after
     * all its children (so that children are deleted
     * before their parents).
     */
   private List collectChildren(final IPcdContext element, final String rootPath, final List toRemove)
   {
      NamingEnumeration<IPcdSearchResult> en;
      try
      {
         en = element.list(rootPath);
         while (en.hasMore())
         {
            IPcdSearchResult child = en.next();
            String childName = child.getName();
            // Paths are relative to element. For a/b, "a/b" is added before "a".
            final String childPath = rootPath.length() > 0 ? rootPath + "/" + childName : childName;
            collectChildren(element, childPath, toRemove);
            toRemove.add(childPath);
         }
      }
      catch (final NamingException e)
      {
         // A listing error stops only this level, and the paths already collected are still
         // deleted.
         LOG.error(e);
      }

      return toRemove;
   }

   /**
     * Method removes all children of the element.
     * @param element
     * @param toRemove
     */
   private void deleteChildren(final IPcdContext element, final List toRemove)
   {
      for (final Iterator remIter = toRemove.iterator(); remIter.hasNext();)
      {
         try
         {
            final String toRemoveName = (String) remIter.next();
            // A failed delete is logged, and the remaining paths are still tried.
            element.destroySubcontext(toRemoveName);
         }
         catch (final NamingException e)
         {
            LOG.error(e);
         }
      }
   }

   /**
     * The delimiter of the values held in one PCD attribute: '|' while delimiter parsing is
     * disabled, else the list delimiter. Load splits on it, and saves and live edits join with it.
     */
   private char getAttributeValueDelimiter()
   {
      return isDelimiterParsingDisabled() ? ATTR_VALUE_DELIMITER : getListDelimiter();
   }

   /**
     * A custom implementation of the node which is able to save itself.
     * 
     */
   class PCDNode extends Node
   {
      /**
       * A node built with a null access URL writes nothing to the PCD until a reference is set.
       */
      public PCDNode(final String name, final String accessUrl)
      {
         super(name);
         setReference(accessUrl);
      }

      @Override
      public void setValue(final Object value)
      {
         super.setValue(value);
         // Values are written through only for nodes that have a reference. An attribute rewrites
         // its whole named attribute on the parent folder, and an element rewrites its value
         // attribute.
         if (getReference() != null)
         {
            if (isAttribute())
            {
               updateAttribute();
            }
            else
            {
               updateElement(value);
            }
         }
      }

      /**
        * Update the value attribute of the element.
        * @param value
        */
      private void updateElement(final Object value)
      {
         final String folderName = (String) getReference();
         final IPcdContext folder = PcdUtil.getInstance().lookupPcdContext(user, folderName, true);
         if (folder != null)
         {
            final IPcdAttributes attributes = PcdUtil.getInstance().createAttributes();
            // A null value deletes the value attribute. If the folder has none, nothing is done.
            if (value == null)
            {
               // we want to remove the value attribute of the element
               final IPcdAttribute attribute = PcdUtil.getInstance().getAttribute(folder, CONFIG_VALUE_ATTRIBUTENAME, true);
               if (attribute != null)
               {
                  // Save the attribute to remove.
                  attributes.put(attribute);
                  PcdUtil.getInstance().removeAttributes(folder, attributes, true);
               }
            }
            else
            {
               attributes.put(CONFIG_VALUE_ATTRIBUTENAME, value.toString());
               PcdUtil.getInstance().replaceOrAddAttributes(folder, attributes, true);
            }
         }
      }

      private void updateAttribute()
      {

         final Node node = getParent();

         if (node == null)
            throw new ConfigurationModificationException("Unable to update attribute (" + getName() + "). Parent must not be null!");

         final String elem = (String) node.getReference();
         final String name = getName();

         if (node != null && elem != null)
         {
            // All attribute siblings sharing this name are joined into one PCD attribute, matching
            // how load splits it back into separate nodes.
            final List attrs = node.getAttributes(name);

            final StringBuffer buf = new StringBuffer();
            // The same delimiter as load splits on. For example, values "a" and "b|c" give "a|b\|c".
            final char delimiter = getAttributeValueDelimiter();

            for (final Iterator it = attrs.iterator(); it.hasNext();)
            {
               final Node attr = (Node) it.next();
               // Entries with a null value are left out of the joined text.
               if (attr.getValue() != null)
               {
                  if (buf.length() > 0)
                  {
                     buf.append(delimiter);
                  }
                  buf.append(PropertyConverter.escapeDelimiters(attr.getValue().toString(), delimiter));
               }

               // make sure that reference of all siblings are still != null
               attr.setReference(elem);
            }
            // Errors here are logged, not thrown, so the in-memory value stays changed even when
            // the PCD write fails.
            try
            {
               final IPcdContext folder = PcdUtil.getInstance().lookupPcdContext(user, elem, false);
               final ILock lock = PcdUtil.getInstance().createOrTakeLock(folder, user.getUniqueID(), sessionId, "Manipulate folder attributes.", true, true);
               try
               {
                  final IPcdAttributes attributes = PcdUtil.getInstance().createAttributes();
                  // When no non-null values remain, the PCD attribute is removed instead of being
                  // written empty.
                  if (buf.length() < 1)
                  {
                     final IPcdAttribute attribute = PcdUtil.getInstance().getAttribute(folder, OPENTEXT_CONFIGURATION_ATTRIBUTE_PREFIX + '.' + name, true);
                     if (attribute != null)
                     {
                        attributes.put(attribute);
                        PcdUtil.getInstance().removeAttributes(folder, attributes, true);
                     }
                  }
                  else
                  {
                     attributes.put(OPENTEXT_CONFIGURATION_ATTRIBUTE_PREFIX + '.' + name, buf.toString());

                     PcdUtil.getInstance().replaceOrAddAttributes(folder, attributes, true);

                  }
               }
               finally
               {
                  if (lock != null)
                  {
                     try
                     {
                        lock.release(lock.getUserId(), lock.getSessionId());
                     }
                     catch (final LockingException e)
                     {
                        LOG.error(e);
                     }
                  }
               }
            }
            catch (final NamingRuntimeException e)
            {
               LOG.error(e);
            }
            catch (final ConfigurationAccessException e)
            {
               LOG.error(e);
            }
            catch (final ConfigurationModificationException e)
            {
               LOG.error(e);
            }
         }
      }

      /**
       * Removing an attribute node takes its value out of the same-named attribute on its
       * element's folder. Removing an element deletes its folder and every folder below it, while
       * holding a lock on the parent folder.
       */
      protected void removeReference()
      {
         if (getReference() != null)
         {
            if (isAttribute())
            {
               // The node has already left its parent here, so the values left are read back from
               // the folder, less one entry of this node's value.
               final IPcdContext folder = PcdUtil.getInstance().lookupPcdContext(user, (String) getReference(), true);
               final String attribName = OPENTEXT_CONFIGURATION_ATTRIBUTE_PREFIX + '.' + getName();
               final Object stored = folder == null ? null : PcdUtil.getInstance().getAttributeValue(folder, attribName, true);
               if (stored != null && getValue() != null)
               {
                  final char delimiter = getAttributeValueDelimiter();
                  final List values = new ArrayList(PropertyConverter.split(stored.toString(), delimiter));
                  values.remove(getValue().toString());
                  final StringBuffer buf = new StringBuffer();
                  for (final Iterator it = values.iterator(); it.hasNext();)
                  {
                     buf.append(PropertyConverter.escapeDelimiters((String) it.next(), delimiter));
                     if (it.hasNext())
                        buf.append(delimiter);
                  }
                  final IPcdAttributes attributes = PcdUtil.getInstance().createAttributes();
                  if (values.isEmpty())
                  {
                     attributes.put(PcdUtil.getInstance().getAttribute(folder, attribName, true));
                     PcdUtil.getInstance().removeAttributes(folder, attributes, true);
                  }
                  else
                  {
                     attributes.put(attribName, buf.toString());
                     PcdUtil.getInstance().replaceOrAddAttributes(folder, attributes, true);
                  }
               }
            }
            else
            {
               // this node has to be removed from the PCD tree

               // get the folder of the element
               ILock lock = null;
               try
               {
                  if (getParentNode() != null && getParentNode().getReference() != null)
                  {
                     // get a lock on the parent folder so we can remove its subcontext
                     final IPcdContext parentFolder = PcdUtil.getInstance().lookupPcdContext(user, (String) getParentNode().getReference(), false);

                     lock = PcdUtil.getInstance().createOrTakeLock(parentFolder, user.getUniqueID(), sessionId, "Remove subcontext.", true, false);
                  }
                  deletePCDElement(this);

               }
               catch (final NamingRuntimeException ne)
               {
                  throw new ConfigurationModificationException(ne);
               }
               finally
               {
                  if (lock != null)
                  {
                     try
                     {
                        lock.release(lock.getUserId(), lock.getSessionId());
                     }
                     catch (final LockingException e)
                     {
                        LOG.error(e);
                     }
                  }
               }
            }
         }
      }

      private void adjustPcdReference(final ConfigurationNode parentNode) throws ConfigurationModificationException, ConfigurationAccessException
      
      {
         // An attribute is stored on its element's folder: it takes the element's reference and
         // writes itself there, unless load already placed it.
         if (isAttribute())
         {
            final Object elem = parentNode == null ? null : parentNode.getReference();
            if (elem != null && !elem.equals(getReference()))
            {
               setReference(elem);
               updateAttribute();
            }
            return;
         }
         // Example: with parent "P" and child "P/x", startsWith holds and the last '/' sits at
         // index 1, the length of "P", so the node is already in place. A node whose reference
         // lies elsewhere has its folder deleted and a new one created under the new parent.
         if (getReference() != null)
         {
            if (parentNode == null || parentNode.getReference() == null)
            // detached node
            {
               // A node whose new parent has no folder keeps its reference and its folder.
               return;
            }
            else if (((String) getReference()).startsWith((String) parentNode.getReference())
                  && ((String) getReference()).lastIndexOf(PCD_PATH_SEPARATOR) == ((String) parentNode.getReference()).length())
            {
               // node is attached to the same parent in the correct position. Nothing to adjust
               return;
            }
            else
            {
               deletePCDElement(this);
               setReference(null);
            }
         }
         // A node with no reference gets a folder under the new parent, and any missing ancestor
         // folders are created as well, when the tree's root has a folder: a clone's has none.
         ConfigurationNode top = parentNode;
         while (top != null && top.getParentNode() != null)
            top = top.getParentNode();
         if (top != null && top.getReference() != null)
         {
            createFolderStructure(this);
         }

      }

      @Override
      public void setParent(final Node parentNode)
      {
         super.setParent(parentNode);
         // Both parent setters are overridden, so attaching a node by either route keeps its PCD
         // folder in line with its position in the tree.
         adjustPcdReference(parentNode);
      }

      @Override
      public void setParentNode(final ConfigurationNode parent)
      {
         super.setParentNode(parent);
         // Same adjustment as setParent, for attachment through the ConfigurationNode interface.
         adjustPcdReference(parent);
      }

   }

   /** 
     * Creates a new empty node with the given name.
     * @param name the name of the node
     * @return the new PCDNode instance 
     */
   protected Node createNode(final String name)
   {
      return new PCDNode(name, null);
   }

   /**
     * @see org.apache.commons.configuration.HierarchicalConfiguration#clear()
     */
   @Override
   public void clear()
   {
      super.clear();

   }

   /**
     * Return the copy of this configuration. The copy will be a detached version of the original
     * configuration, i.e.no references to the underlying Dao remain.
     * 
     * @see org.apache.commons.configuration.HierarchicalConfiguration#clone()
     */
   @Override
   public Object clone()
   {
      final PCDConfiguration copy = (PCDConfiguration) super.clone();
      // clearReferences removes every reference in the copy, so its PCDNodes no longer write
      // through to the PCD.
      clearReferences(copy.getRootNode());

      return copy;
   }

   /**
     * Recursively converts a node to a PCDNode.
     * 
     * @param node the node to be converted
     * @return the converted node
     */
   private PCDNode convertToPCDNode(final ConfigurationNode node)
   {
      if (node instanceof PCDNode)
      {
         // A PCDNode is returned unchanged and keeps its reference.
         return (PCDNode) node;
      }

      final PCDNode nd = (PCDNode) createNode(node.getName());
      // The new node has no reference, so this setValue stays in memory.
      nd.setValue(node.getValue());
      for (final Iterator it = node.getChildren().iterator(); it.hasNext();)
      {
         nd.addChild(convertToPCDNode((ConfigurationNode) it.next()));
      }

      for (final Iterator it = node.getAttributes().iterator(); it.hasNext();)
      {
         nd.addAttribute(convertToPCDNode((ConfigurationNode) it.next()));
      }

      return nd;
   }

   @Override
   protected void removeNode(final ConfigurationNode node)
   {
      // The root, removed once it holds nothing, has no parent to leave: the configuration
      // folder stays.
      if (node.getParentNode() == null)
         return;
      ILock lock = null;
      try
      {
         // The parent folder is locked only when the parent has a folder. Otherwise the node is
         // deleted without that lock.
         if (node.getParentNode() != null && node.getParentNode().getReference() != null)
         {
            // get a lock on the parent folder so we can remove its subcontext
            final IPcdContext parentFolder = PcdUtil.getInstance().lookupPcdContext(user, (String) node.getParentNode().getReference(), false);
            lock = PcdUtil.getInstance().createOrTakeLock(parentFolder, user.getUniqueID(), sessionId, "Remove subcontext.", true, false);
         }
         // The PCD folder is deleted first. The reference is cleared before super.removeNode, so
         // removeReference, if it runs, finds null and deletes nothing a second time.
         deletePCDElement(node);
         node.setReference(null);
         super.removeNode(node);
      }
      catch (final NamingRuntimeException ne)
      {
         throw new ConfigurationModificationException(ne);
      }
      finally
      {
         if (lock != null)
         {
            try
            {
               lock.release(lock.getUserId(), lock.getSessionId());
            }
            catch (final LockingException e)
            {
               LOG.error(e);
            }
         }
      }
   }

   private void deletePCDElement(final ConfigurationNode node) throws ConfigurationModificationException, ConfigurationAccessException
   {

      if (node != null)
      {
         IPcdContext folder = null;
         if (node.getReference() != null)
         {
            try
            {
               folder = PcdUtil.getInstance().lookupPcdContext(user, (String) node.getReference(), false);
            }
            catch (final NamingRuntimeException ne)
            {
               throw new ConfigurationAccessException(ne);
            }
         }
         ILock lock = null;
         if (folder != null)
         {
            // The node's own folder stays locked for the whole deletion, including its children.
            lock = PcdUtil.getInstance().createOrTakeLock(folder, user.getUniqueID(), sessionId, "Delete attributes.", true, true);
         }
         try
         {
            // delete all children
            for (final Iterator c = node.getChildren().iterator(); c.hasNext();)
            {
               final ConfigurationNode childNode = (ConfigurationNode) c.next();
               // attributes are not stored as separate PCD elements
               if (childNode.isAttribute() == false)
               {
                  deletePCDElement(childNode);
               }
            }

            if (folder != null)
            {
               // An attribute node's reference is the folder it is stored on, so only that one
               // attribute is removed, not the folder itself.
               if (node.isAttribute())
               {
                  final IPcdAttribute attribute = PcdUtil.getInstance().getAttribute(folder, OPENTEXT_CONFIGURATION_ATTRIBUTE_PREFIX + '.' + node.getName(), true);
                  if (attribute != null)
                  {
                     final IPcdAttributes attributes = PcdUtil.getInstance().createAttributes();
                     // Save the attribute to remove.
                     attributes.put(attribute);
                     PcdUtil.getInstance().removeAttributes(folder, attributes, false);
                  }
               }
               else
               {
                  PcdUtil.getInstance().removePcdContext(user, (String) node.getReference(), false);
               }
            }
         }
         catch (final NamingRuntimeException ne)
         {
            throw new ConfigurationModificationException(ne);
         }
         finally
         {
            if (lock != null)
            {
               try
               {
                  lock.release(lock.getUserId(), lock.getSessionId());
               }
               catch (final LockingException e)
               {
                  LOG.error(e);
               }

            }
         }
      }
   }

   /**
     * returns the PCD id for the folder of the passed element.
     * 
     * for the element names "connection", "cmssso", "accessproj", "filters", "filter",
     * "template" and "page" the id is the name with the first free sequence number suffix,
     * otherwise it is the element name itself.
     * 
     * @param configurationNode
     * @return PCD-Id for the element's folder
     */
   public String getPCD_ID(final ConfigurationNode configurationNode, final IPcdContext parentFolder)
   {
      String folder_id;
      final String name = configurationNode.getName();

      // For example, "filter" with existing siblings filter_seq_0 and filter_seq_2 becomes
      // "filter_seq_1". A name not listed here, such as "settings", is used as the folder id
      // unchanged.
      if ("connection".equals(name))
         folder_id = getFoldernameWithSequenceNumber(parentFolder, name);
      else if ("cmssso".equals(name))
         folder_id = getFoldernameWithSequenceNumber(parentFolder, name);
      else if ("accessproj".equals(name))
         folder_id = getFoldernameWithSequenceNumber(parentFolder, name);
      else if ("filters".equals(name))
         folder_id = getFoldernameWithSequenceNumber(parentFolder, name);
      else if ("filter".equals(name))
         folder_id = getFoldernameWithSequenceNumber(parentFolder, name);
      else if ("template".equals(name))
         folder_id = getFoldernameWithSequenceNumber(parentFolder, name);
      else if ("page".equals(name))
         folder_id = getFoldernameWithSequenceNumber(parentFolder, name);
      else
         folder_id = name;

      return folder_id;
   }

   /**
     * creates a folder name based on a sequence base
     * find all children of parentFolder with matching siblingName-Base
     * 
     * @param parentFolder folder to iterate through
     * @param siblingName child folder name to be searched for
     * @return childfolder name with given unique sequence number in suffix
     */
   private String getFoldernameWithSequenceNumber(final IPcdContext parentFolder, final String siblingName)
   {
      final ArrayList foundSeqNumbers = new ArrayList();
      boolean ok = true;
      long seqNr = 0;

      // If listing fails, ok stays true, and the numbers gathered so far decide the sequence
      // number, which may then be 0.
      try
      {
         //iterate all sub-folders within the given folder
         final NamingEnumeration children = parentFolder.list(EMPTY_STRING); // list all elements in this folder
         while (children.hasMoreElements())
         {
            final NameClassPair child = (NameClassPair) children.nextElement();
            final String childName = child.getName(); // name of child folder
            //among all children we are only interested in the one with sequence number suffix
            final int idxSeqSuffix = childName.indexOf(SUFFIX_SEQ);
            // Only names with at least one character before the first "_seq_" count. The text
            // before it must equal the sibling name exactly, so "filters_seq_0" is not counted for
            // "filter".
            if (idxSeqSuffix > 0)
            {
               try
               {
                  final String nameString = childName.substring(0, idxSeqSuffix);
                  if (siblingName.equals(nameString))
                  {
                     final String numberString = childName.substring(idxSeqSuffix + SUFFIX_SEQ.length());
                     // A suffix that is not a number, or is too large for a long, such as in
                     // "filter_seq_x", clears ok. The new name then gets the current time as its
                     // suffix instead of a sequence number.
                     final long number = Long.parseLong(numberString); //eventually throws a RunTime exception to catch here
                     foundSeqNumbers.add(Long.valueOf(number));
                  }
               }
               catch (final RuntimeException rex)
               {
                  ok = false;
                  break;
               }
            }
         }
      }
      catch (final NamingException qex)
      {
      }

      if (ok)
      {
         //by now we have gathered all sequence numbers from matching childfolders
         //let's find the lowest sequence number that is not used, 'cause this is the first available
         Collections.sort(foundSeqNumbers);
         for (int i = 0; i < foundSeqNumbers.size(); i++)
         {
            final Long ln = (Long) foundSeqNumbers.get(i);
            // The list is sorted, so the first index i whose number exceeds i is the lowest free
            // number. Found [0, 1, 3] gives 2, [1, 2] gives 0 and [0, 1, 2] gives 3.
            if (ln > i)
               break;
            seqNr++;
         }
      }
      //compile the first available sequence number suffix
      return siblingName + SUFFIX_SEQ + (ok ? Long.toString(seqNr) : Long.toString(System.currentTimeMillis()));
   }

   /**
     * searches for it's 1st child node having same childname and returns its name.
     * Otherwise returns the current time as key.
     * 
     * @param configurationNode
     *           node to search the 1st childname for.
     * @param childname
     *           the name of the child of interest
     * @return
     *           short form of childnodename for generating PCD-Id subname 
     */
   private String getSecondaryKey(final ConfigurationNode configurationNode, final String childname)
   {
      String secondaryKey = Long.toString(System.currentTimeMillis());
      final List childList = configurationNode.getChildren(childname);
      if (childList.size() > 0)
      {
         final ConfigurationNode child = (ConfigurationNode) childList.get(0);

         secondaryKey = child.getName();
      }
      return secondaryKey;
   }

}
