/*
 * Installs and uninstalls components and shared libraries on a Petals instance through the JMX
 * installation service. Removing a component is a fixed sequence: uninstallComponent checks that
 * the component is installed, then checkAndUndeployServiceAssemblies lists the component's service
 * assemblies and, for each, shutdownDeployedSA moves it from "Started" to "Stopped" to "Shutdown"
 * before it is undeployed. Only after that is the component uninstalled and its installer
 * unloaded. Installation takes a URL, either parsed from a string (components) or already built
 * (shared libraries). Each public method wraps the JMX API's checked exceptions in
 * DataCollectorClientException.
 */
package org.ow2.petals.tools.webadmin.datacollector.client.service;

import java.net.MalformedURLException;
import java.net.URL;

import org.ow2.petals.tools.jmx.api.PetalsDeploymentServiceClient;
import org.ow2.petals.tools.jmx.api.PetalsInstallationServiceClient;
import org.ow2.petals.tools.jmx.api.PetalsInstallerComponentClient;
import org.ow2.petals.tools.jmx.api.exception.AttributeErrorException;
import org.ow2.petals.tools.jmx.api.exception.ComponentErrorException;
import org.ow2.petals.tools.jmx.api.exception.ConnectionErrorException;
import org.ow2.petals.tools.jmx.api.exception.DeploymentServiceDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.DeploymentServiceErrorException;
import org.ow2.petals.tools.jmx.api.exception.InstallationServiceDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.InstallationServiceErrorException;
import org.ow2.petals.tools.jmx.api.exception.InstallerComponentDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;
import org.ow2.petals.tools.webadmin.datacollector.client.PetalsJMXClientBean;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;

public class InstallService extends CollectorService {

    public InstallService(final PetalsJMXClientBean petalsJMXClientBean) {
        super(petalsJMXClientBean);
    }

    /**
     * Shuts down and undeploys every service assembly deployed for the given component.
     */
    private void checkAndUndeployServiceAssemblies(final String componentName) throws DataCollectorClientException {
        // The same deployment client is handed to shutdownDeployedSA, so each assembly's stop,
        // shutdown and undeploy go through one client.
        PetalsDeploymentServiceClient pdsc;
        try {
            pdsc = createNewPetalsJMXClient().getDeploymentServiceClient();
            String[] serviceAssemblies = pdsc.getDeployedServiceAssembliesForComponent(componentName);
            // An empty array skips the loop and undeploys nothing. Each assembly is shut down
            // before it is undeployed. An exception on one assembly ends the loop, so earlier
            // assemblies stay undeployed and later ones are left as they were.
            for (int i = 0; i < serviceAssemblies.length; i++) {
                shutdownDeployedSA(serviceAssemblies[i], pdsc);
                pdsc.undeploy(serviceAssemblies[i]);
            }
        } catch (final DeploymentServiceErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final DeploymentServiceDoesNotExistException e) {
            throw new DataCollectorClientException("Unable to find the deployment service ", e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException(e);
        }

    }

    /**
     * Installs a component.
     * 
     * @param filePath
     *            URL of the component installation zip file.
     * @throws DataCollectorClientException
     */
    @SuppressWarnings("deprecation")
    public void installComponent(final String filePath) throws DataCollectorClientException {

        try {
            // Parsed the same way as in deployServiceAssembly, so a path with no protocol raises
            // MalformedURLException.
            URL fileURL = new URL(filePath);
            // Installing takes two steps: loadNewInstaller returns an installer client for the
            // archive, and install is then called on that client.
            PetalsInstallerComponentClient picc = createNewPetalsJMXClient().getInstallationServiceClient()
                    .loadNewInstaller(fileURL);
            picc.install();

        } catch (final MalformedURLException e) {
            throw new DataCollectorClientException(e);
        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final InstallationServiceDoesNotExistException e) {
            throw new DataCollectorClientException("Unable to find Installation service", e);
        } catch (final InstallationServiceErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        }
    }

    /**
     * Brings a service assembly to the "Shutdown" state, stopping it first if it is started.
     */
    private void shutdownDeployedSA(final String serviceAssemblyName, final PetalsDeploymentServiceClient pdsc)
            throws DataCollectorClientException {
        try {
            // Worked case: "Started" leads to stop, the next read gives "Stopped" and leads to
            // shutdown, and the last read must give "Shutdown". An assembly already in "Shutdown"
            // skips both actions and passes.
            if ("Started".equals(pdsc.getState(serviceAssemblyName))) {
                pdsc.stop(serviceAssemblyName);
            }
            if ("Stopped".equals(pdsc.getState(serviceAssemblyName))) {
                pdsc.shutdown(serviceAssemblyName);
            }
            // A stop or shutdown that returns without reaching the target state is caught here, as
            // is any state other than the three handled.
            if (!"Shutdown".equals(pdsc.getState(serviceAssemblyName))) {
                throw new DataCollectorClientException("Can't shutdown the service assembly " + serviceAssemblyName
                        + " it stays in the following state: " + pdsc.getState(serviceAssemblyName));
            }
        } catch (final PerformActionErrorException e) {
            // Only action failures are wrapped here; the DataCollectorClientException thrown above
            // reaches the caller unchanged through the throws clause.
            throw new DataCollectorClientException(e);
        }
    }

    /**
     * Uninstalls a component.
     * 
     * @param componentName
     *            the component to uninstall.
     * @throws DataCollectorClientException
     */

    public void uninstallComponent(final String componentName) throws DataCollectorClientException {

        try {
            // The installation client is used only for the final unloadInstaller call; the
            // installer client handles the installed check and the uninstall.
            PetalsInstallationServiceClient pisc = createNewPetalsJMXClient().getInstallationServiceClient();
            PetalsInstallerComponentClient picc = createNewPetalsJMXClient().getInstallerComponentClient(componentName);

            // A component that is not installed is refused before any of its service assemblies is
            // touched.
            if (!picc.isInstalled()) {
                throw new DataCollectorClientException("Component is not installed" + componentName);
            } else {
                // The service assemblies must be gone before uninstall is called. If this step
                // throws, the component stays installed and the installer stays loaded.
                checkAndUndeployServiceAssemblies(componentName);
                picc.uninstall();
                // The installer is unloaded only after the uninstall call has returned.
                pisc.unloadInstaller(componentName);
            }

        } catch (final InstallerComponentDoesNotExistException e1) {
            // This failure is the only one reported with the component name in its message.
            throw new DataCollectorClientException("Unable to find installer for the component " + componentName, e1);
        } catch (final ComponentErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final AttributeErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final InstallationServiceDoesNotExistException e) {
            throw new DataCollectorClientException(e);
        } catch (final InstallationServiceErrorException e) {
            throw new DataCollectorClientException(e);
        }
    }

    /**
     * @return the names of all installed shared libraries.
     * @throws DataCollectorClientException
     */
    public String[] retrieveInstalledSharedLibraries() throws DataCollectorClientException {
        try {
            // Returns the shared library names as the client gives them.
            return createNewPetalsJMXClient().getInstallationServiceClient().retrieveInstalledSharedLibraries();
        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final InstallationServiceDoesNotExistException e) {
            throw new DataCollectorClientException("Unable to find installation service", e);
        } catch (final InstallationServiceErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (DataCollectorClientException e1) {
            throw new DataCollectorClientException(e1);
        }
    }

    /**
     * Installs a shared library from a URL the caller has already built, so no
     * MalformedURLException can arise in this method.
     */
    public void installSharedLibrary(final URL sharedLibraryURL) throws DataCollectorClientException {
        try {
            createNewPetalsJMXClient().getInstallationServiceClient().installSharedLibrary(sharedLibraryURL);
        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final InstallationServiceDoesNotExistException e) {
            throw new DataCollectorClientException("Unable to find installation service", e);
        } catch (final InstallationServiceErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (DataCollectorClientException e1) {
            throw new DataCollectorClientException(e1);
        }
    }

    /**
     * Removes a shared library by its name and performs no installed check before it does so.
     */
    public void uninstallSharedLibrary(final String sharedLibraryName) throws DataCollectorClientException {
        try {
            createNewPetalsJMXClient().getInstallationServiceClient().uninstallSharedLibrary(sharedLibraryName);
        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final InstallationServiceDoesNotExistException e) {
            throw new DataCollectorClientException("Unable to find installation service", e);
        } catch (final InstallationServiceErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (DataCollectorClientException e1) {
            throw new DataCollectorClientException(e1);
        }
    }
}
