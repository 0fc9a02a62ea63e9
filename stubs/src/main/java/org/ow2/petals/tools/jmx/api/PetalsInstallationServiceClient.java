/*
 * Replacement of the container maker's JMX client API, not the real library (see README): the client of the
 * container's installation service.
 */
package org.ow2.petals.tools.jmx.api;

import static org.ow2.petals.tools.jmx.api.PetalsJMXClient.perform;

import java.net.URL;

import javax.management.JMX;
import javax.management.MBeanServerConnection;

import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;

import standin.ContainerManagement;

public class PetalsInstallationServiceClient {

    private final MBeanServerConnection connection;

    private final ContainerManagement.InstallationService installationService;

    PetalsInstallationServiceClient(final MBeanServerConnection connection,
            final ContainerManagement.InstallationService installationService) {
        this.connection = connection;
        this.installationService = installationService;
    }

    /** @return the client of the installer that the container loaded from the component archive. */
    public PetalsInstallerComponentClient loadNewInstaller(final URL componentURL)
            throws PerformActionErrorException {
        return perform(() -> new PetalsInstallerComponentClient(JMX.newMBeanProxy(connection,
                installationService.loadNewInstaller(componentURL.toString()), ContainerManagement.Installer.class)));
    }

    public void unloadInstaller(final String componentName) throws PerformActionErrorException {
        perform(() -> installationService.unloadInstaller(componentName));
    }

    public void installSharedLibrary(final URL sharedLibraryURL) throws PerformActionErrorException {
        perform(() -> installationService.installSharedLibrary(sharedLibraryURL.toString()));
    }

    public void uninstallSharedLibrary(final String sharedLibraryName) throws PerformActionErrorException {
        perform(() -> installationService.uninstallSharedLibrary(sharedLibraryName));
    }

    public String[] retrieveInstalledSharedLibraries() throws PerformActionErrorException {
        return perform(installationService::getInstalledSharedLibraries);
    }
}
