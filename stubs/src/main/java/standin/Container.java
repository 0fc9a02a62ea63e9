/*
 * Stand-in for the JBI container, not the real one (see README): a plain in-memory host that serves its
 * deployment service, installation service, component installers and endpoint registry as MBeans over a JMX RMI
 * connector, on loopback, for one login and password.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Container implements ContainerManagement.DeploymentService, ContainerManagement.InstallationService,
        ContainerManagement.EndpointRegistry {

    /** A deployed service assembly: its state and its service units. */
    private static class ServiceAssembly {
        private String state = "Shutdown";
        private final List<ServiceUnit> serviceUnits = new ArrayList<>();
    }

    /** A service unit: its target component, the endpoints it provides and its WSDL text, if it has one. */
    private static class ServiceUnit {
        private String componentName;
        private final List<Map<String, Object>> endpoints = new ArrayList<>();
        private String wsdl;
    }

    /** The installer of one loaded component. */
    private class ComponentInstaller implements ContainerManagement.Installer {

        private final String componentName;

        private volatile boolean installed;

        ComponentInstaller(final String componentName) {
            this.componentName = componentName;
        }

        /**
         * Only sets the flag and returns nothing, while the JBI InstallerMBean's install runs the
         * component's own installation and returns the ObjectName of its lifecycle MBean.
         */
        public void install() {
            installed = true;
        }

        public void uninstall() throws Exception {
            synchronized (Container.this) {
                if (getDeployedServiceAssembliesForComponent(componentName).length > 0) {
                    throw new Exception("Service assemblies are still deployed to the component " + componentName);
                }
                installed = false;
            }
        }

        public boolean isInstalled() {
            return installed;
        }
    }

    private final MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();

    private final Map<String, ServiceAssembly> serviceAssemblies = new LinkedHashMap<>();

    private final Map<String, ComponentInstaller> installers = new HashMap<>();

    private final Set<String> sharedLibraries = new LinkedHashSet<>();

    private Registry registry;

    private JMXConnectorServer connectorServer;

    /**
     * Starts a container whose JMX connector is served at service:jmx:rmi:///jndi/rmi://localhost:PORT/jmxrmi and
     * accepts only the given login and password.
     */
    public static Container start(final int port, final String login, final String password) throws Exception {
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "localhost");
        }
        RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        Container container = new Container();
        container.registry = LocateRegistry.createRegistry(port, null, loopback);
        MBeanServer mbeanServer = container.mbeanServer;
        mbeanServer.registerMBean(new StandardMBean(container, ContainerManagement.DeploymentService.class),
                new ObjectName(ContainerManagement.DeploymentService.NAME));
        mbeanServer.registerMBean(new StandardMBean(container, ContainerManagement.InstallationService.class),
                new ObjectName(ContainerManagement.InstallationService.NAME));
        mbeanServer.registerMBean(new StandardMBean(container, ContainerManagement.EndpointRegistry.class),
                new ObjectName(ContainerManagement.EndpointRegistry.NAME));
        Map<String, Object> environment = new HashMap<>();
        environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        environment.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            if (!Arrays.equals(new String[] { login, password }, (Object[]) credentials)) {
                throw new SecurityException("Wrong login or password");
            }
            return new Subject();
        });
        container.connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"), environment,
                mbeanServer);
        container.connectorServer.start();
        return container;
    }

    public void stop() throws Exception {
        connectorServer.stop();
        UnicastRemoteObject.unexportObject(registry, true);
    }

    /** Arguments: port, login, password. */
    public static void main(final String[] args) throws Exception {
        Container container = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Container stand-in listening at " + container.connectorServer.getAddress());
    }

    private static Map<String, byte[]> readArchive(final InputStream archive) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(archive)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    private static byte[] entry(final Map<String, byte[]> archive, final String name) throws Exception {
        if (!archive.containsKey(name)) {
            throw new Exception("The archive has no entry " + name);
        }
        return archive.get(name);
    }

    private static Element descriptor(final Map<String, byte[]> archive) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(entry(archive, "META-INF/jbi.xml")))
                .getDocumentElement();
    }

    /** @return the text of the first element with that local name under the given one. */
    private static String text(final Element parent, final String localName) throws Exception {
        NodeList elements = parent.getElementsByTagNameNS("*", localName);
        if (elements.getLength() == 0) {
            throw new Exception("The descriptor has no " + localName + " element");
        }
        return elements.item(0).getTextContent().trim();
    }

    /** @return the name of the archive at that URL: its identification comes first in its descriptor. */
    private static String identificationName(final String archiveURL) throws Exception {
        return text(descriptor(readArchive(new URL(archiveURL).openStream())), "name");
    }

    private ServiceAssembly serviceAssembly(final String serviceAssemblyName) throws Exception {
        if (!serviceAssemblies.containsKey(serviceAssemblyName)) {
            throw new Exception("The service assembly " + serviceAssemblyName + " is not deployed");
        }
        return serviceAssemblies.get(serviceAssemblyName);
    }

    /** Moves the service assembly to the target state, only from one of the given states. */
    private void move(final String serviceAssemblyName, final String action, final String target,
            final String... from) throws Exception {
        ServiceAssembly serviceAssembly = serviceAssembly(serviceAssemblyName);
        if (!Arrays.asList(from).contains(serviceAssembly.state)) {
            throw new Exception("Can't " + action + " the service assembly " + serviceAssemblyName + " in the state "
                    + serviceAssembly.state);
        }
        serviceAssembly.state = target;
    }

    /**
     * Only records units, endpoints and WSDL text in memory and returns nothing; the JBI
     * DeploymentServiceMBean's deploy hands each service unit to its target component and returns
     * a status message.
     */
    public synchronized void deploy(final String archiveURL) throws Exception {
        Map<String, byte[]> archive = readArchive(new URL(archiveURL).openStream());
        Element root = descriptor(archive);
        String serviceAssemblyName = text(root, "name");
        if (serviceAssemblies.containsKey(serviceAssemblyName)) {
            throw new Exception("The service assembly " + serviceAssemblyName + " is already deployed");
        }
        ServiceAssembly serviceAssembly = new ServiceAssembly();
        NodeList targets = root.getElementsByTagNameNS("*", "target");
        for (int i = 0; i < targets.getLength(); i++) {
            ServiceUnit serviceUnit = new ServiceUnit();
            serviceUnit.componentName = text((Element) targets.item(i), "component-name");
            ComponentInstaller installer = installers.get(serviceUnit.componentName);
            if (installer == null || !installer.installed) {
                throw new Exception("The component " + serviceUnit.componentName + " is not installed");
            }
            Map<String, byte[]> unitArchive = readArchive(new ByteArrayInputStream(
                    entry(archive, text((Element) targets.item(i), "artifacts-zip"))));
            NodeList provides = descriptor(unitArchive).getElementsByTagNameNS("*", "provides");
            for (int j = 0; j < provides.getLength(); j++) {
                Element provide = (Element) provides.item(j);
                serviceUnit.endpoints.add(Map.of("serviceName", provide.getAttribute("service-name"), "endpointName",
                        provide.getAttribute("endpoint-name"), "interfaceName", provide.getAttribute("interface-name"),
                        "componentName", serviceUnit.componentName));
            }
            for (Map.Entry<String, byte[]> unitEntry : unitArchive.entrySet()) {
                if (unitEntry.getKey().endsWith(".wsdl")) {
                    serviceUnit.wsdl = new String(unitEntry.getValue(), StandardCharsets.UTF_8);
                }
            }
            serviceAssembly.serviceUnits.add(serviceUnit);
        }
        serviceAssemblies.put(serviceAssemblyName, serviceAssembly);
    }

    public synchronized void undeploy(final String serviceAssemblyName) throws Exception {
        move(serviceAssemblyName, "undeploy", "Shutdown", "Shutdown");
        serviceAssemblies.remove(serviceAssemblyName);
    }

    /**
     * Only the state string changes here; the JBI start also starts the units in their components
     * and returns a status message.
     */
    public synchronized void start(final String serviceAssemblyName) throws Exception {
        move(serviceAssemblyName, "start", "Started", "Stopped", "Shutdown");
    }

    public synchronized void stop(final String serviceAssemblyName) throws Exception {
        move(serviceAssemblyName, "stop", "Stopped", "Started");
    }

    public synchronized void shutdown(final String serviceAssemblyName) throws Exception {
        move(serviceAssemblyName, "shut down", "Shutdown", "Stopped");
    }

    public synchronized String getState(final String serviceAssemblyName) throws Exception {
        return serviceAssembly(serviceAssemblyName).state;
    }

    public synchronized boolean isDeployed(final String serviceAssemblyName) {
        return serviceAssemblies.containsKey(serviceAssemblyName);
    }

    public synchronized String[] getDeployedServiceAssemblies() {
        return serviceAssemblies.keySet().toArray(new String[0]);
    }

    public synchronized String[] getDeployedServiceAssembliesForComponent(final String componentName) {
        return serviceAssemblies.entrySet().stream()
                .filter(e -> e.getValue().serviceUnits.stream().anyMatch(u -> u.componentName.equals(componentName)))
                .map(Map.Entry::getKey).toArray(String[]::new);
    }

    public synchronized ObjectName loadNewInstaller(final String archiveURL) throws Exception {
        String componentName = identificationName(archiveURL);
        if (installers.containsKey(componentName)) {
            throw new Exception("An installer is already loaded for the component " + componentName);
        }
        ObjectName objectName = new ObjectName(ContainerManagement.Installer.NAME + componentName);
        ComponentInstaller installer = new ComponentInstaller(componentName);
        mbeanServer.registerMBean(new StandardMBean(installer, ContainerManagement.Installer.class), objectName);
        installers.put(componentName, installer);
        return objectName;
    }

    /**
     * Takes just the component name and throws on failure, while the JBI
     * InstallationServiceMBean's unloadInstaller also takes a flag for deleting the component and
     * returns a boolean.
     */
    public synchronized void unloadInstaller(final String componentName) throws Exception {
        ComponentInstaller installer = installers.get(componentName);
        if (installer == null) {
            throw new Exception("No installer is loaded for the component " + componentName);
        }
        if (installer.installed) {
            throw new Exception("The component " + componentName + " is still installed");
        }
        mbeanServer.unregisterMBean(new ObjectName(ContainerManagement.Installer.NAME + componentName));
        installers.remove(componentName);
    }

    /**
     * Returns nothing and keeps a single entry for a name installed twice; the JBI
     * installSharedLibrary returns the library's name.
     */
    public synchronized void installSharedLibrary(final String archiveURL) throws Exception {
        sharedLibraries.add(identificationName(archiveURL));
    }

    /**
     * Throws when the name is unknown, where the JBI uninstallSharedLibrary returns a boolean for
     * success.
     */
    public synchronized void uninstallSharedLibrary(final String sharedLibraryName) throws Exception {
        if (!sharedLibraries.remove(sharedLibraryName)) {
            throw new Exception("The shared library " + sharedLibraryName + " is not installed");
        }
    }

    public synchronized String[] getInstalledSharedLibraries() {
        return sharedLibraries.toArray(new String[0]);
    }

    /** @return the service units of the started service assemblies. */
    private Stream<ServiceUnit> startedServiceUnits() {
        return serviceAssemblies.values().stream().filter(a -> "Started".equals(a.state))
                .flatMap(a -> a.serviceUnits.stream());
    }

    public synchronized List<Map<String, Object>> getAllEndpoints() {
        return startedServiceUnits().flatMap(u -> u.endpoints.stream()).collect(Collectors.toList());
    }

    public synchronized String getDescription(final String serviceName, final String endpointName)
            throws Exception {
        return startedServiceUnits().filter(u -> u.wsdl != null && u.endpoints.stream().anyMatch(
                e -> serviceName.equals(e.get("serviceName")) && endpointName.equals(e.get("endpointName"))))
                .map(u -> u.wsdl).findFirst().orElseThrow(() -> new Exception("No description for the endpoint "
                        + endpointName + " of the service " + serviceName));
    }
}
