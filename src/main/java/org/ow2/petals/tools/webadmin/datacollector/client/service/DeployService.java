/*
 * Drives the deployment service of a Petals instance for the web admin: it deploys a service
 * assembly from a URL, lists assemblies (all of them or those of one component), reads an
 * assembly's state, starts, stops or shuts one down, and undeploys it. Each public method gets a
 * deployment-service client through the inherited createNewPetalsJMXClient and makes one call or a
 * short state-checked sequence. Each method turns the JMX API's checked exceptions into
 * DataCollectorClientException, and adds the message "Unable to find Deployment service" when the
 * service itself is missing. The lifecycle methods compare the state string returned by getState
 * with "Started", "Stopped" and "Shutdown" before they act, so the caller sees a clear refusal
 * instead of a raw server error. The class holds no fields of its own, so calls share no state
 * here.
 */
package org.ow2.petals.tools.webadmin.datacollector.client.service;

import java.net.MalformedURLException;
import java.net.URL;

import org.ow2.petals.tools.jmx.api.PetalsDeploymentServiceClient;
import org.ow2.petals.tools.jmx.api.exception.ConnectionErrorException;
import org.ow2.petals.tools.jmx.api.exception.DeploymentServiceDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.DeploymentServiceErrorException;
import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;
import org.ow2.petals.tools.webadmin.datacollector.client.PetalsJMXClientBean;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;

/**
 * The collector service for Service assembly description and management
 */
public class DeployService extends CollectorService {

    /**
     * Passes the bean up to CollectorService; this class stores nothing else.
     */
    public DeployService(final PetalsJMXClientBean petalsJMXClientBean) {
        super(petalsJMXClientBean);
    }

    /**
     * Deploys a new service-assembly.
     * 
     * @param filePath
     *            URL of the service assembly .zip file.
     * @throws DataCollectorClientException
     */
    @SuppressWarnings("deprecation")
    public void deployServiceAssembly(final String filePath) throws DataCollectorClientException {

        try {
            // A string without a protocol is rejected here, for example "/tmp/sa.zip" raises
            // MalformedURLException ("no protocol") while "file:/tmp/sa.zip" parses.
            URL fileURL = new URL(filePath);
            // The URL itself is handed to deploy, not the archive's bytes.
            createNewPetalsJMXClient().getDeploymentServiceClient().deploy(fileURL);
        } catch (final MalformedURLException e) {
            throw new DataCollectorClientException(e);
        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final DeploymentServiceDoesNotExistException e) {
            // Only a missing deployment service gets an added message; the other exceptions are
            // wrapped with no text of their own.
            throw new DataCollectorClientException("Unable to find Deployment service", e);
        } catch (final DeploymentServiceErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        }
    }

    /**
     * @return an array with all the service assembly's names of the Petals instance.
     * @throws DataCollectorClientException
     */
    public String[] getServiceAssemblies() throws DataCollectorClientException {
        try {
            // The array comes back as the client returns it, with no copy or null check in this
            // method.
            return createNewPetalsJMXClient().getDeploymentServiceClient().getDeployedServiceAssemblies();
        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final DeploymentServiceDoesNotExistException e) {
            throw new DataCollectorClientException("Unable to find Deployment service", e);
        } catch (final DeploymentServiceErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        }
    }

    /**
     * @param component
     *            component name
     * @return an array with the names of the service assemblies deployed for the given component.
     * @throws DataCollectorClientException
     */
    public String[] getServiceAssemblies(final String component) throws DataCollectorClientException {
        try {
            // The component name is passed through unchecked, so a null or unknown name goes
            // straight to the client.
            return createNewPetalsJMXClient().getDeploymentServiceClient().getDeployedServiceAssembliesForComponent(
                    component);
        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final DeploymentServiceDoesNotExistException e) {
            throw new DataCollectorClientException("Unable to find Deployment service", e);
        } catch (final DeploymentServiceErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        }
    }

    /**
     * Retrieves the service assembly current state.
     * 
     * @param serviceAssembly
     *            the service assembly to show state.
     * @return the current state of the service assembly.
     * @throws DataCollectorClientException
     */
    public String getServiceAssemblyState(final String serviceAssembly) throws DataCollectorClientException {
        try {
            // The raw state string returned here is the same value the lifecycle methods below
            // compare with "Started", "Stopped" and "Shutdown".
            return createNewPetalsJMXClient().getDeploymentServiceClient().getState(serviceAssembly);
        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final DeploymentServiceDoesNotExistException e) {
            throw new DataCollectorClientException("Unable to find Deployment service", e);
        } catch (final DeploymentServiceErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        }

    }

    /**
     * Shuts down a deployed, stopped service-assembly.
     * 
     * @param serviceAssemblyName
     * @throws DataCollectorClientException
     */
    public void shutdownServiceAssembly(final String serviceAssemblyName) throws DataCollectorClientException {
        try {
            // One client serves the deployed check, the state reads and the shutdown call.
            PetalsDeploymentServiceClient pdsc = createNewPetalsJMXClient().getDeploymentServiceClient();
            // The deployed check comes before any state read, so an unknown name is reported as
            // "is not deployed".
            if (!pdsc.isServiceAssemblyDeployed(serviceAssemblyName)) {
                throw new DataCollectorClientException("The service-assembly " + serviceAssemblyName
                        + " is not deployed.");
            } else {
                // Only "Stopped" may be shut down; a "Started" assembly is refused and must go
                // through stopServiceAssembly first. The error message reads the state again with
                // a second getState call.
                if (!"Stopped".equals(pdsc.getState(serviceAssemblyName))) {
                    throw new DataCollectorClientException("Can't perform shutdown action, the service assembly "
                            + serviceAssemblyName + " is in the following state: "
                            + pdsc.getState(serviceAssemblyName));
                }
            }
            // Reached only for a deployed assembly in "Stopped", because both other branches
            // throw.
            pdsc.shutdown(serviceAssemblyName);

        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final DeploymentServiceDoesNotExistException e) {
            throw new DataCollectorClientException("Unable to find Deployment service", e);
        } catch (final DeploymentServiceErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        }
    }

    /**
     * Starts a service-assembly.
     * 
     * @param serviceAssemblyName
     *            the selected service-assembly name to start.
     * @throws DataCollectorClientException
     */
    public void startServiceAssembly(final String serviceAssemblyName) throws DataCollectorClientException {
        try {
            // One client serves the deployed check, the state reads and the start call.
            PetalsDeploymentServiceClient pdsc = createNewPetalsJMXClient().getDeploymentServiceClient();
            if (!pdsc.isServiceAssemblyDeployed(serviceAssemblyName)) {
                throw new DataCollectorClientException("The service-assembly " + serviceAssemblyName
                        + " is not deployed.");
            } else {
                // Both "Shutdown" and "Stopped" lead to start. "Started" falls through with no
                // action and no error, so starting twice is harmless. Any other state, for example
                // "Unknown", is refused. Each comparison calls getState again, up to four reads in
                // all.
                if ("Shutdown".equals(pdsc.getState(serviceAssemblyName))
                        || "Stopped".equals(pdsc.getState(serviceAssemblyName))) {
                    pdsc.start(serviceAssemblyName);
                } else if (!"Started".equals(pdsc.getState(serviceAssemblyName))) {
                    throw new DataCollectorClientException("Can't perform start action, the service assembly "
                            + serviceAssemblyName + " is in the following state: "
                            + pdsc.getState(serviceAssemblyName));
                }
            }

        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final DeploymentServiceDoesNotExistException e) {
            throw new DataCollectorClientException("Unable to find Deployment service", e);
        } catch (final DeploymentServiceErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        }
    }

    /**
     * Stops a service-assembly.
     * 
     * @param serviceAssemblyName
     *            the selected service-assembly name to stop.
     * @throws DataCollectorClientException
     */
    public void stopServiceAssembly(final String serviceAssemblyName) throws DataCollectorClientException {
        try {
            PetalsDeploymentServiceClient pdsc = createNewPetalsJMXClient().getDeploymentServiceClient();
            // The assembly must be deployed before its state is read and the stop call is made.
            if (!createNewPetalsJMXClient().getDeploymentServiceClient().isServiceAssemblyDeployed(serviceAssemblyName)) {
                throw new DataCollectorClientException("The service-assembly " + serviceAssemblyName
                        + " is not deployed.");
            } else {
                // Only "Started" may be stopped; unlike startServiceAssembly, asking to stop an
                // already stopped assembly throws instead of doing nothing.
                if (!"Started".equals(pdsc.getState(serviceAssemblyName))) {
                    throw new DataCollectorClientException("Can't perform stop action, the service assembly "
                            + serviceAssemblyName + " is in the following state: "
                            + pdsc.getState(serviceAssemblyName));
                }
            }
            // Reached only for a deployed assembly in "Started", because both other branches
            // throw.
            pdsc.stop(serviceAssemblyName);

        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final DeploymentServiceDoesNotExistException e) {
            throw new DataCollectorClientException("Unable to find Deployment service", e);
        } catch (final DeploymentServiceErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        }
    }

    /**
     * Undeploy a service-assembly from a Petals instance.
     * 
     * @param serviceAssemblyName
     *            : The name of the service-assembly to undeploy.
     * @throws DataCollectorClientException
     */
    public void undeployServiceAssembly(final String serviceAssemblyName) throws DataCollectorClientException {
        try {
            // Unlike the lifecycle methods above, no deployed or state check is made before
            // undeploying.
            createNewPetalsJMXClient().getDeploymentServiceClient().undeploy(serviceAssemblyName);

        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final DeploymentServiceDoesNotExistException e) {
            throw new DataCollectorClientException("Unable to find Deployment service", e);
        } catch (final DeploymentServiceErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        }
    }

}
