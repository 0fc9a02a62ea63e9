/*
 * Replacement of the container maker's JMX client API, not the real library (see README): the client of the
 * container's deployment service.
 */
package org.ow2.petals.tools.jmx.api;

import static org.ow2.petals.tools.jmx.api.PetalsJMXClient.perform;

import java.net.URL;

import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;

import standin.ContainerManagement;

public class PetalsDeploymentServiceClient {

    private final ContainerManagement.DeploymentService deploymentService;

    PetalsDeploymentServiceClient(final ContainerManagement.DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    public void deploy(final URL serviceAssemblyURL) throws PerformActionErrorException {
        perform(() -> deploymentService.deploy(serviceAssemblyURL.toString()));
    }

    public void undeploy(final String serviceAssemblyName) throws PerformActionErrorException {
        perform(() -> deploymentService.undeploy(serviceAssemblyName));
    }

    public void start(final String serviceAssemblyName) throws PerformActionErrorException {
        perform(() -> deploymentService.start(serviceAssemblyName));
    }

    public void stop(final String serviceAssemblyName) throws PerformActionErrorException {
        perform(() -> deploymentService.stop(serviceAssemblyName));
    }

    public void shutdown(final String serviceAssemblyName) throws PerformActionErrorException {
        perform(() -> deploymentService.shutdown(serviceAssemblyName));
    }

    public String getState(final String serviceAssemblyName) throws PerformActionErrorException {
        return perform(() -> deploymentService.getState(serviceAssemblyName));
    }

    public boolean isServiceAssemblyDeployed(final String serviceAssemblyName) throws PerformActionErrorException {
        return perform(() -> deploymentService.isDeployed(serviceAssemblyName));
    }

    public String[] getDeployedServiceAssemblies() throws PerformActionErrorException {
        return perform(deploymentService::getDeployedServiceAssemblies);
    }

    public String[] getDeployedServiceAssembliesForComponent(final String componentName)
            throws PerformActionErrorException {
        return perform(() -> deploymentService.getDeployedServiceAssembliesForComponent(componentName));
    }
}
