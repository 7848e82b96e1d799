/*
 * Exercises PCDPersistenceStrategy and the PCDConfiguration it loads against the in-memory PCD,
 * each test in a base folder of its own. Loading reads the configuration folder under the base:
 * each child folder carrying a configelement attribute becomes an element. Its configvalue becomes
 * the element's value and its other com.weldero.configuration attributes become the element's
 * attributes. Saving writes elements back as folders named by element and sequence number, and
 * edits on a loaded configuration write through to the folders at once. The helpers read folders,
 * children and attributes straight from the PCD, so each test checks the stored form as well as
 * what loads back.
 */
package de.elvotec.sap.lsconfiguration.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;
import com.sapportals.portal.pcd.gl.IPcdAttributes;
import com.sapportals.portal.pcd.gl.IPcdContext;
import com.sapportals.portal.pcd.gl.PcdAttributes;
import com.sapportals.portal.pcd.gl.PcdContext;

import de.elvotec.sap.lsconfiguration.model.Connection;
import de.elvotec.sap.lsconfiguration.model.Project;
import de.elvotec.sap.lsconfiguration.service.ConfigurationAccessException;
import de.elvotec.sap.lsconfiguration.service.ConfigurationModificationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.naming.NameClassPair;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.junit.Before;
import org.junit.Test;

/**
 * The configuration store, through PCDPersistenceStrategy on the in-memory PCD.
 */
public class PCDConfigurationTest {

    /**
     * Counter giving each base folder a path no other test has used, since PcdContext.ROOT is
     * shared by every test in the JVM.
     */
    private static int folders;

    private String base;
    private IUser serviceUser;
    private PCDPersistenceStrategy strategy;

    @Before
    public void setUp() throws Exception {
        base = "pcd:portal_content/store" + folders++;
        // The base folder must exist before loading; the configuration folder under it is created
        // by the load itself, as the test for a missing folder shows.
        PcdContext.ROOT.createSubcontext(base, null, -1);
        serviceUser = UMFactory.getServiceUserFactory().register("store_service");
        // The list holds the base folder first and the user name second; the name resolves because
        // the user was registered just before.
        strategy = new PCDPersistenceStrategy(Arrays.asList(base, "store_service"));
    }

    private IPcdContext folder(String path) throws Exception {
        // Every stored element lives under base/configuration; path is relative to it, and "" is
        // the configuration folder itself.
        return (IPcdContext) PcdContext.ROOT.lookup(base + "/configuration" + path);
    }

    private List<String> children(String path) throws Exception {
        List<String> names = new ArrayList<String>();
        // list gives the direct children in their stored order, so assertions on these names also
        // check ordering.
        for (Object child : Collections.list(folder(path).list(""))) {
            names.add(((NameClassPair) child).getName());
        }
        return names;
    }

    private Object attribute(String path, String name) throws Exception {
        // Stored attribute names carry the com.weldero.configuration. prefix, which this helper
        // adds; get() returns the attribute's first value.
        return folder(path).getAttributes("").get("com.weldero.configuration." + name).get();
    }

    private PCDConfiguration load() {
        return (PCDConfiguration) strategy.load();
    }

    private Connection addConnection(HierarchicalConfiguration configuration, String name) {
        Connection connection = new Connection();
        connection.setName(name);
        // The node is attached to the root before the save, and passing the connection makes the
        // save store that entry.
        configuration.getRootNode().addChild(connection.getConfigurationNode());
        // false makes a failing child abort the save instead of being skipped.
        strategy.save(configuration, false, connection);
        return connection;
    }

    @Test
    public void loadReadsElementFoldersValuesAndSplitAttributes() throws Exception {
        IPcdAttributes attributes = new PcdAttributes();
        attributes.put("com.weldero.configuration.configelement", "connection");
        attributes.put("com.weldero.configuration.configvalue", "text");
        attributes.put("com.weldero.configuration.host", "a|b");
        attributes.put("com.sap.portal.pcm.Title", "ignored");
        folder("").createSubcontext("anything", attributes, -1);
        // The folder nested under other is not loaded, and neither is other, which has no
        // configelement attribute, so the root keeps a child count of 1.
        folder("").createSubcontext("other", null, -1).createSubcontext("inner", attributes, -1);

        PCDConfiguration configuration = load();

        assertEquals(1, configuration.getRootNode().getChildrenCount());
        assertEquals("text", configuration.getString("connection"));
        // The raw folder attribute a|b loads as two values, a and b.
        assertEquals(Arrays.asList("a", "b"), configuration.getList("connection[@host]"));
        // Only attributes under the com.weldero.configuration prefix are read, so the Title
        // attribute never appears on the element.
        assertTrue(configuration.getList("connection[@Title]").isEmpty());
    }

    @Test
    public void loadCreatesAMissingConfigurationFolderAndFailsWithoutTheBaseFolder() throws Exception {
        // With the configuration folder removed, the load recreates it empty, which the folder("")
        // lookup then confirms.
        PcdContext.ROOT.destroySubcontext(base + "/configuration");
        assertTrue(load().isEmpty());
        assertNotNull(folder(""));

        try {
            // Built directly on a base folder that does not exist, PCDConfiguration throws, and
            // the exception names the full configuration path and the user.
            new PCDConfiguration(serviceUser, base + "/missing", "configuration");
            fail();
        } catch (ConfigurationAccessException e) {
            assertEquals(base + "/missing/configuration", e.getElementName());
            assertEquals("store_service", e.getUserName());
            assertTrue(e.getMessage().contains(base + "/missing/configuration"));
        }
    }

    @Test
    public void accessUserIsServiceUserElseLogonIdElseLoggedInUser() throws Exception {
        // The user field is read directly; the test shares the class's package.
        assertSame(serviceUser, load().user);
        IUser defaultUser = UMFactory.getServiceUserFactory().register("ot_dsconf_service");
        PcdContext.ROOT.createSubcontext("pcd:portal_content/com.weldero.sap.pct", null, -1);
        // The test creates the pcd:portal_content/com.weldero.sap.pct folder and registers
        // ot_dsconf_service so that a strategy built from null loads with that service user.
        assertSame(defaultUser, ((PCDConfiguration) new PCDPersistenceStrategy(null).load()).user);

        IUser logonUser = UMFactory.getUserFactory().register("store_logon");
        // A name known only to the ordinary user factory resolves there when no service user has
        // it.
        assertSame(logonUser, ((PCDConfiguration) new PCDPersistenceStrategy(Arrays.asList(base, "store_logon")).load()).user);

        IUser loggedIn = UMFactory.getUserFactory().register("store_portal");
        UMFactory.setLoggedInUser(loggedIn);
        // A name that neither factory knows falls back to the user logged in to the portal.
        assertSame(loggedIn, ((PCDConfiguration) new PCDPersistenceStrategy(Arrays.asList(base, "store_nobody")).load()).user);
    }

    @Test
    public void initIsRetriedUntilTheBaseFolderExists() throws Exception {
        String later = "pcd:portal_content/later" + folders++;
        PCDPersistenceStrategy waiting = new PCDPersistenceStrategy(Arrays.asList(later, "store_service"));
        try {
            // The load fails while the base folder is missing; a later load on the same strategy
            // object tries again rather than keeping the failure.
            waiting.load();
            fail();
        } catch (ConfigurationAccessException expected) {
        }
        PcdContext.ROOT.createSubcontext(later, null, -1);
        assertTrue(waiting.load().isEmpty());
        // The created configuration folder marks itself with configelement "configuration".
        assertEquals("configuration", ((IPcdContext) PcdContext.ROOT.lookup(later + "/configuration")).getAttributes("")
                .get("com.weldero.configuration.configelement").get());
    }

    @Test
    public void saveGivesSequencedElementsTheLowestFreeNumber() throws Exception {
        PCDConfiguration configuration = load();
        addConnection(configuration, "first");
        Connection second = addConnection(configuration, "second");
        Project project = new Project();
        project.setName("news");
        second.getConfigurationNode().addChild(project.getConfigurationNode());
        configuration.addProperty("cache[@size]", "10");
        strategy.save(configuration, false, null);

        // Sequenced elements are stored as name_seq_n: the connections get 0 and 1, and the
        // project under second becomes accessproj_seq_0 inside second's folder. Cache keeps its
        // plain name.
        assertEquals(Arrays.asList("connection_seq_0", "connection_seq_1", "cache"), children(""));
        assertEquals("second", attribute("/connection_seq_1", "name"));
        assertEquals(Arrays.asList("accessproj_seq_0"), children("/connection_seq_1"));

        // Deleting connection_seq_0 frees number 0, so the third connection is stored as
        // connection_seq_0 rather than connection_seq_2: the lowest free number is taken.
        folder("").destroySubcontext("connection_seq_0");
        addConnection(load(), "third");
        assertEquals("third", attribute("/connection_seq_0", "name"));

        PCDConfiguration loaded = load();
        // Load order follows folder order, not the numbers: connection_seq_1 (second) was created
        // before the new connection_seq_0 (third).
        assertEquals(Arrays.asList("second", "third"), loaded.getList("connection[@name]"));
        // connection(0) is now second, the connection that holds the news project.
        assertEquals("news", loaded.getString("connection(0).accessproj[@name]"));
        assertEquals("10", loaded.getString("cache[@size]"));
    }

    @Test
    public void saveSkipsAFailingChildOnlyWhenAskedToContinue() throws Exception {
        HierarchicalConfiguration configuration = new HierarchicalConfiguration();
        configuration.addProperty("settings[@mode]", "fast");
        // This key gives a node named broken/name, which the save cannot store.
        configuration.addProperty("broken/name[@mode]", "x");
        configuration.addProperty("other[@mode]", "slow");
        // Only nodes under a loaded PCDConfiguration's root are saved here, so the built nodes are
        // attached to that root.
        PCDConfiguration stored = load();
        for (ConfigurationNode child : new ArrayList<ConfigurationNode>(configuration.getRootNode().getChildren())) {
            stored.getRootNode().addChild(child);
        }

        try {
            // Without continuing, the save stops at broken: settings, written before it, stays,
            // and other is never written.
            strategy.save(stored, false, null);
            fail();
        } catch (ConfigurationModificationException expected) {
        }
        assertEquals(Arrays.asList("settings"), children(""));

        // With true the failing child is skipped and the save goes on to other, while settings is
        // not stored a second time.
        strategy.save(stored, true, null);
        assertEquals(Arrays.asList("settings", "other"), children(""));
    }

    @Test
    public void dropRemovesTheStoredSubfoldersOfAnEntryOrOfAll() throws Exception {
        PCDConfiguration configuration = load();
        Connection connection = addConnection(configuration, "first");
        configuration.addProperty("connection.accessproj[@name]", "news");
        addConnection(configuration, "second");

        // With an entry, drop removes only that entry's subfolders, here the accessproj added to
        // first, and leaves its own folder and the second connection.
        configuration.drop(false, connection);
        assertEquals(Collections.emptyList(), children("/connection_seq_0"));
        assertEquals(2, children("").size());

        // With null every folder under configuration is dropped.
        configuration.drop(false, null);
        assertEquals(Collections.emptyList(), children(""));
    }

    @Test
    public void liveEditsWriteThrough() throws Exception {
        addConnection(load(), "first");
        PCDConfiguration configuration = load();

        // setProperty on the element writes its configvalue, and on an attribute it writes that
        // attribute, both at once and without a save.
        configuration.setProperty("connection", "value");
        configuration.setProperty("connection[@name]", "renamed");
        // Adding a child path creates the subfolder with the lowest free sequence number, here
        // accessproj_seq_0.
        configuration.addProperty("connection.accessproj[@name]", "news");
        assertEquals("value", folder("/connection_seq_0").getAttributes("").get("com.weldero.configuration.configvalue").get());
        assertEquals("renamed", attribute("/connection_seq_0", "name"));
        assertEquals("news", attribute("/connection_seq_0/accessproj_seq_0", "name"));

        // clearTree removes the folders of the cleared subtree as well, and clearing connection
        // then leaves configuration empty.
        configuration.clearTree("connection.accessproj");
        assertEquals(Collections.emptyList(), children("/connection_seq_0"));
        configuration.clearTree("connection");
        assertEquals(Collections.emptyList(), children(""));
        configuration.addProperty("cache[@size]", "1");
        assertEquals(Arrays.asList("cache"), children(""));
        // clear removes every stored folder, here the cache folder added live just before.
        configuration.clear();
        assertEquals(Collections.emptyList(), children(""));
    }

    @Test
    public void attributeValuesWrittenLiveSavedOrRemovedLoadBackSeparately() throws Exception {
        addConnection(load(), "first");
        PCDConfiguration configuration = load();
        configuration.addProperty("connection[@tag]", "a");
        configuration.addProperty("connection[@tag]", "b|c");
        configuration.addProperty("connection[@tag]", "d");

        // Values added one by one stay separate, so b|c loads back as a single value, unlike the
        // raw folder attribute a|b, which splits.
        assertEquals(Arrays.asList("a", "b|c", "d"), load().getList("connection[@tag]"));

        ConfigurationNode connection = load().getRootNode().getChild(0);
        // Removing the second value node from a loaded node writes through and leaves a and d.
        connection.removeAttribute((ConfigurationNode) connection.getAttributes("tag").get(1));
        assertEquals(Arrays.asList("a", "d"), load().getList("connection[@tag]"));
        // Removing the attribute by name deletes the PCD attribute entirely, so the lookup gives
        // null.
        connection.removeAttribute("tag");
        assertNull(folder("/connection_seq_0").getAttributes("").get("com.weldero.configuration.tag"));

        PCDConfiguration saved = load();
        saved.addProperty("cache[@tag]", "x|y");
        saved.addProperty("cache[@tag]", "z");
        // A save keeps the same separation: x|y and z load back as two values.
        strategy.save(saved, false, null);
        assertEquals(Arrays.asList("x|y", "z"), load().getList("cache[@tag]"));
    }

    @Test
    public void attributesStayOnTheirElementFolder() throws Exception {
        addConnection(load(), "first");
        // The attribute added with the key connection(0)[@host] is stored on connection_seq_0's
        // own folder, not as a subfolder.
        load().addProperty("connection(0)[@host]", "server");
        // Attributes written on the configuration folder itself load as the root's attributes,
        // read with the key [@version], and add no child.
        folder("").modifyAttributes("", javax.naming.directory.DirContext.REPLACE_ATTRIBUTE, attributes("version", "2"));

        PCDConfiguration configuration = load();
        assertEquals("server", configuration.getString("connection[@host]"));
        assertEquals(Collections.emptyList(), children("/connection_seq_0"));
        assertEquals("2", load().getString("[@version]"));
        assertEquals(Arrays.asList("connection_seq_0"), children(""));
    }

    private static IPcdAttributes attributes(String name, String value) {
        IPcdAttributes attributes = new PcdAttributes();
        attributes.put("com.weldero.configuration." + name, value);
        return attributes;
    }

    @Test
    public void aCloneIsDetached() throws Exception {
        addConnection(load(), "first");
        PCDConfiguration configuration = load();
        // Edits on the clone reach neither the PCD nor the loaded configuration: the stored name
        // stays first and no folder appears. The copy's root carries no reference.
        HierarchicalConfiguration copy = (HierarchicalConfiguration) configuration.clone();

        copy.setProperty("connection[@name]", "changed");
        copy.addProperty("connection.accessproj[@name]", "news");
        copy.addProperty("cache[@size]", "1");
        copy.clearTree("connection");

        assertEquals(Arrays.asList("connection_seq_0"), children(""));
        assertEquals(Collections.emptyList(), children("/connection_seq_0"));
        assertEquals("first", attribute("/connection_seq_0", "name"));
        assertEquals("first", load().getString("connection[@name]"));
        assertFalse(copy.containsKey("connection[@name]"));
        assertNull(copy.getRootNode().getReference());
    }
}
