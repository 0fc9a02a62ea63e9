/*
 * Runs the three collector services end to end over a real JMX connection: each test starts a
 * fresh in-memory Container on a free loopback port with login admin and password secret, builds
 * DeployService, InstallService and EndpointService on one PetalsJMXClientBean, and stops the
 * container afterwards, so no installed component or deployed assembly carries over between tests.
 * Archives are built on the fly by zipping files under the example folder into temporary files and
 * passing their file URLs. Failures are checked through DataCollectorClientException, by its
 * message or by the type of the JMX API exception it wraps.
 */
package org.ow2.petals.tools.webadmin.datacollector.client.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.ow2.petals.tools.jmx.api.PetalsJMXClient;
import org.ow2.petals.tools.jmx.api.exception.ConnectionErrorException;
import org.ow2.petals.tools.jmx.api.exception.InstallerComponentDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;
import org.ow2.petals.tools.webadmin.datacollector.client.PetalsJMXClientBean;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;
import org.w3c.dom.Element;

import standin.Container;

/**
 * The jobs of the three services, each test against a container stand-in of its own.
 */
public class CollectorServicesTest {

    /**
     * Names declared in the descriptors of the example archives; the container keys installers and
     * assemblies by these, so they must match the files under example/component and example/sa.
     */
    private static final String COMPONENT = "example-engine";

    private static final String ASSEMBLY = "example-sa";

    private Container container;

    private int port;

    private DeployService deployService;

    private InstallService installService;

    private EndpointService endpointService;

    /**
     * Binding port 0 on loopback lets the system pick an unused port, and the socket is closed on
     * return so the container can bind that number; the last test also uses it for a port where
     * nothing listens.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void startContainer() throws Exception {
        port = freePort();
        // The container's authenticator compares the login and password pair exactly, so these
        // must match the bean below.
        container = Container.start(port, "admin", "secret");
        PetalsJMXClientBean bean = new PetalsJMXClientBean("localhost", port, "admin", "secret");
        deployService = new DeployService(bean);
        installService = new InstallService(bean);
        endpointService = new EndpointService(bean);
    }

    @After
    public void stopContainer() throws Exception {
        // Stops the connector and unexports the RMI registry; without this each test would leave a
        // registry exported in this JVM.
        container.stop();
    }

    /** @return the files under the example's folder of that name, by their path in it. */
    private static Map<String, byte[]> exampleFiles(final String folder) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        Path root = Path.of("example", folder);
        // Files.walk must be closed, hence the try; the cast turns the stream into an Iterable so
        // readAllBytes can throw IOException out of the loop, which a forEach lambda could not.
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Keys are paths relative to the folder, such as META-INF/jbi.xml, and become the
                // zip entry names.
                files.put(root.relativize(path).toString(), Files.readAllBytes(path));
            }
        }
        return files;
    }

    private static byte[] zip(final Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream finishes the last entry and writes the zip's central directory, so
        // the bytes are taken only after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries follow HashMap order; the container reads every entry into a map by name, so
            // order does not matter to it.
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /** @return the URL of a temporary zip archive of the given files. */
    private static String archive(final Map<String, byte[]> files) throws IOException {
        // Each call makes a new temporary file, removed when the JVM exits; the returned file: URI
        // string is a URL with a protocol, unlike the bare paths refused in
        // refusesAUrlWithoutProtocol.
        Path archive = Files.createTempFile("archive", ".zip");
        archive.toFile().deleteOnExit();
        return Files.write(archive, zip(files)).toUri().toString();
    }

    /** Installs the example's component and deploys its service assembly. */
    private void deployExample() throws Exception {
        // The component goes first, because the container refuses to deploy an assembly whose
        // target component is not installed.
        installService.installComponent(archive(exampleFiles("component")));
        Map<String, byte[]> files = exampleFiles("sa");
        // The unit archive is nested inside the assembly archive; the container fetches it by the
        // artifacts-zip name in the assembly descriptor, so this entry name has to match that
        // descriptor.
        files.put("example-su.zip", zip(exampleFiles("su")));
        deployService.deployServiceAssembly(archive(files));
    }

    /**
     * Asserts that the call throws DataCollectorClientException and returns it so the caller can
     * check its message or cause.
     */
    private static DataCollectorClientException failure(final ThrowingRunnable call) {
        return assertThrows(DataCollectorClientException.class, call);
    }

    @Test
    public void deploysListsAndMovesAnAssemblyThroughItsLifecycle() throws Exception {
        deployExample();
        assertArrayEquals(new String[] { ASSEMBLY }, deployService.getServiceAssemblies());
        assertArrayEquals(new String[] { ASSEMBLY }, deployService.getServiceAssemblies(COMPONENT));
        // A fresh deployment is in Shutdown, the container's initial state for an assembly.
        assertEquals("Shutdown", deployService.getServiceAssemblyState(ASSEMBLY));

        deployService.startServiceAssembly(ASSEMBLY);
        assertEquals("Started", deployService.getServiceAssemblyState(ASSEMBLY));
        deployService.stopServiceAssembly(ASSEMBLY);
        assertEquals("Stopped", deployService.getServiceAssemblyState(ASSEMBLY));
        deployService.startServiceAssembly(ASSEMBLY);
        assertEquals("Started", deployService.getServiceAssemblyState(ASSEMBLY));
        // The container accepts shutdown only from Stopped, so the assembly is stopped first; the
        // undeploy below in turn needs Shutdown.
        deployService.stopServiceAssembly(ASSEMBLY);
        deployService.shutdownServiceAssembly(ASSEMBLY);
        assertEquals("Shutdown", deployService.getServiceAssemblyState(ASSEMBLY));
        deployService.undeployServiceAssembly(ASSEMBLY);
        assertArrayEquals(new String[0], deployService.getServiceAssemblies());
    }

    @Test
    public void uninstallsAComponentAfterItsStartedAssembly() throws Exception {
        deployExample();
        deployService.startServiceAssembly(ASSEMBLY);

        // The container's installer refuses to uninstall while any assembly still targets the
        // component, so this call passing, with an empty list after it, means the service takes
        // the started assembly down first.
        installService.uninstallComponent(COMPONENT);
        assertArrayEquals(new String[0], deployService.getServiceAssemblies());
        // the installer is unloaded, which the container refuses while the component is installed
        assertTrue(failure(() -> installService.uninstallComponent(COMPONENT))
                .getCause() instanceof InstallerComponentDoesNotExistException);
    }

    @Test
    public void installsListsAndUninstallsASharedLibrary() throws Exception {
        String descriptor = "<jbi><shared-library><identification><name>example-lib</name></identification>"
                + "</shared-library></jbi>";
        // The descriptor is the only entry; the container takes the first name element as the
        // library name, here example-lib.
        installService.installSharedLibrary(new URL(archive(Map.of("META-INF/jbi.xml", descriptor.getBytes()))));
        assertArrayEquals(new String[] { "example-lib" }, installService.retrieveInstalledSharedLibraries());

        installService.uninstallSharedLibrary("example-lib");
        assertArrayEquals(new String[0], installService.retrieveInstalledSharedLibraries());
    }

    @Test
    public void listsTheEndpointsOfTheStartedAssemblies() throws Exception {
        deployExample();
        // Only assemblies in the Started state contribute endpoints, so without this start the
        // list would be empty.
        deployService.startServiceAssembly(ASSEMBLY);
        // Each map holds the provides attributes of the unit descriptor plus the unit's target
        // component.
        assertEquals(List.of(Map.of("serviceName", "hello:HelloService", "endpointName", "HelloEndpoint",
                "interfaceName", "hello:Hello", "componentName", COMPONENT)), endpointService.getAllEndpoints());
    }

    @Test
    public void readsTheDescriptionOfAnEndpoint() throws Exception {
        deployExample();
        deployService.startServiceAssembly(ASSEMBLY);

        // The container returns the WSDL text of the started unit providing this service and
        // endpoint; it is parsed namespace-aware, without which getLocalName would give null
        // instead of definitions.
        Element root = endpointService.getDescription("hello:HelloService", "HelloEndpoint").getDocumentElement();
        assertEquals("definitions", root.getLocalName());
        assertEquals("Hello", root.getAttribute("name"));
    }

    @Test
    public void refusesAUrlWithoutProtocol() {
        // A bare path has no protocol, so java.net.URL throws MalformedURLException, which the
        // services are expected to wrap as the cause.
        assertTrue(failure(() -> deployService.deployServiceAssembly("/tmp/sa.zip"))
                .getCause() instanceof MalformedURLException);
        assertTrue(failure(() -> installService.installComponent("/tmp/component.zip"))
                .getCause() instanceof MalformedURLException);
    }

    @Test
    public void refusesToMoveAnAssemblyThatIsNotDeployed() {
        // This wording differs from the container's own not-deployed message, so it comes from the
        // services.
        String message = "The service-assembly unknown-sa is not deployed.";
        assertEquals(message, failure(() -> deployService.startServiceAssembly("unknown-sa")).getMessage());
        assertEquals(message, failure(() -> deployService.stopServiceAssembly("unknown-sa")).getMessage());
        assertEquals(message, failure(() -> deployService.shutdownServiceAssembly("unknown-sa")).getMessage());
    }

    @Test
    public void movesAnAssemblyOnlyFromTheRightState() throws Exception {
        deployExample();
        // The expected text is not the container's wording for a refused move, so the service
        // produces it.
        assertEquals("Can't perform stop action, the service assembly example-sa is in the following state: Shutdown",
                failure(() -> deployService.stopServiceAssembly(ASSEMBLY)).getMessage());
        assertEquals("Shutdown", deployService.getServiceAssemblyState(ASSEMBLY));

        deployService.startServiceAssembly(ASSEMBLY);
        assertEquals("Can't perform shutdown action, the service assembly example-sa is in the following state: "
                + "Started", failure(() -> deployService.shutdownServiceAssembly(ASSEMBLY)).getMessage());
        // Starting an already started assembly must succeed, although the container accepts start
        // only from Stopped or Shutdown, so the service is expected not to pass this call on.
        deployService.startServiceAssembly(ASSEMBLY);
        assertEquals("Started", deployService.getServiceAssemblyState(ASSEMBLY));

        // the container refuses to undeploy a started assembly
        assertTrue(failure(() -> deployService.undeployServiceAssembly(ASSEMBLY))
                .getCause() instanceof PerformActionErrorException);
        assertArrayEquals(new String[] { ASSEMBLY }, deployService.getServiceAssemblies());
    }

    @Test
    public void refusesToUninstallAComponentWithNoInstallerOrNotInstalled() throws Exception {
        // No installer MBean is registered for the component, so the client's MBean lookup fails
        // with InstallerComponentDoesNotExistException before any uninstall is tried.
        DataCollectorClientException e = failure(() -> installService.uninstallComponent(COMPONENT));
        assertEquals("Unable to find installer for the component " + COMPONENT, e.getMessage());
        assertTrue(e.getCause() instanceof InstallerComponentDoesNotExistException);

        // Loading the installer directly, without install, leaves its MBean registered with
        // isInstalled false, the case checked next; InstallService.installComponent is not used
        // here because deployExample shows it also installs.
        new PetalsJMXClient("localhost", port, "admin", "secret").getInstallationServiceClient()
                .loadNewInstaller(new URL(archive(exampleFiles("component"))));
        assertEquals("Component is not installed" + COMPONENT,
                failure(() -> installService.uninstallComponent(COMPONENT)).getMessage());
    }

    @Test
    public void failsOnAWrongPasswordOrNoContainer() throws Exception {
        // A wrong password makes the container's authenticator throw SecurityException, and a
        // fresh free port has no listener so connecting throws IOException; the JMX client wraps
        // both in ConnectionErrorException, which CollectorService wraps in turn.
        for (PetalsJMXClientBean bean : new PetalsJMXClientBean[] {
                new PetalsJMXClientBean("localhost", port, "admin", "wrong"),
                new PetalsJMXClientBean("localhost", freePort(), "admin", "secret") }) {
            assertTrue(failure(() -> new DeployService(bean).getServiceAssemblies())
                    .getCause() instanceof ConnectionErrorException);
        }
    }
}
