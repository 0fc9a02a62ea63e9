/*
 * Replacement of the container maker's JMX client API, not the real library (see README): connects to the
 * container over JMX and hands out the clients of its MBeans.
 */
package org.ow2.petals.tools.jmx.api;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;

import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.ow2.petals.tools.jmx.api.exception.ComponentErrorException;
import org.ow2.petals.tools.jmx.api.exception.ConnectionErrorException;
import org.ow2.petals.tools.jmx.api.exception.DeploymentServiceDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.DeploymentServiceErrorException;
import org.ow2.petals.tools.jmx.api.exception.EndpointServiceDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.EndpointServiceServiceErrorException;
import org.ow2.petals.tools.jmx.api.exception.InstallationServiceDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.InstallationServiceErrorException;
import org.ow2.petals.tools.jmx.api.exception.InstallerComponentDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;

import standin.ContainerManagement;

public class PetalsJMXClient {

    private final MBeanServerConnection connection;

    public PetalsJMXClient(final String host, final int port, final String login, final String password)
            throws ConnectionErrorException {
        try {
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
            connection = JMXConnectorFactory.connect(url,
                    Map.of(JMXConnector.CREDENTIALS, new String[] { login, password })).getMBeanServerConnection();
        } catch (final IOException | SecurityException e) {
            throw new ConnectionErrorException(e.getMessage(), e);
        }
    }

    /** A call to the container that returns nothing. */
    interface Action {
        void run() throws Exception;
    }

    static void perform(final Action action) throws PerformActionErrorException {
        perform(() -> {
            action.run();
            return null;
        });
    }

    /** Runs a call to the container, turning any failure into a PerformActionErrorException. */
    static <T> T perform(final Callable<T> call) throws PerformActionErrorException {
        try {
            return call.call();
        } catch (final Exception e) {
            throw new PerformActionErrorException(e.getMessage(), e);
        }
    }

    /** @return a proxy of the MBean registered under that name; N if there is none, E on other JMX failures. */
    private <T, N extends Exception, E extends Exception> T proxy(final String name, final Class<T> type,
            final BiFunction<String, Throwable, N> notRegistered, final BiFunction<String, Throwable, E> error)
            throws ConnectionErrorException, N, E {
        try {
            ObjectName objectName = new ObjectName(name);
            if (!connection.isRegistered(objectName)) {
                throw notRegistered.apply(name + " is not registered", null);
            }
            return JMX.newMBeanProxy(connection, objectName, type);
        } catch (final IOException e) {
            throw new ConnectionErrorException(e.getMessage(), e);
        } catch (final JMException e) {
            throw error.apply(e.getMessage(), e);
        }
    }

    public PetalsDeploymentServiceClient getDeploymentServiceClient() throws ConnectionErrorException,
            DeploymentServiceDoesNotExistException, DeploymentServiceErrorException {
        return new PetalsDeploymentServiceClient(proxy(ContainerManagement.DeploymentService.NAME,
                ContainerManagement.DeploymentService.class, DeploymentServiceDoesNotExistException::new,
                DeploymentServiceErrorException::new));
    }

    public PetalsInstallationServiceClient getInstallationServiceClient() throws ConnectionErrorException,
            InstallationServiceDoesNotExistException, InstallationServiceErrorException {
        return new PetalsInstallationServiceClient(connection, proxy(ContainerManagement.InstallationService.NAME,
                ContainerManagement.InstallationService.class, InstallationServiceDoesNotExistException::new,
                InstallationServiceErrorException::new));
    }

    public PetalsInstallerComponentClient getInstallerComponentClient(final String componentName)
            throws ConnectionErrorException, InstallerComponentDoesNotExistException, ComponentErrorException {
        return new PetalsInstallerComponentClient(proxy(ContainerManagement.Installer.NAME + componentName,
                ContainerManagement.Installer.class, InstallerComponentDoesNotExistException::new,
                ComponentErrorException::new));
    }

    public PetalsEndpointRegistryClient getEndpointRegistryClient() throws ConnectionErrorException,
            EndpointServiceDoesNotExistException, EndpointServiceServiceErrorException {
        return new PetalsEndpointRegistryClient(proxy(ContainerManagement.EndpointRegistry.NAME,
                ContainerManagement.EndpointRegistry.class, EndpointServiceDoesNotExistException::new,
                EndpointServiceServiceErrorException::new));
    }
}
