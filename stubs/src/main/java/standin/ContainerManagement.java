/*
 * Stand-in for the JBI container, not the real one (see README): the management interfaces of its MBeans, which
 * the JMX client API replacement reaches through proxies.
 */
package standin;

import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

public interface ContainerManagement {

    /** Deploys service assemblies and moves them through their lifecycle. */
    interface DeploymentService {

        String NAME = "standin:type=DeploymentService";

        void deploy(String archiveURL) throws Exception;

        void undeploy(String serviceAssemblyName) throws Exception;

        void start(String serviceAssemblyName) throws Exception;

        void stop(String serviceAssemblyName) throws Exception;

        void shutdown(String serviceAssemblyName) throws Exception;

        String getState(String serviceAssemblyName) throws Exception;

        boolean isDeployed(String serviceAssemblyName);

        String[] getDeployedServiceAssemblies();

        String[] getDeployedServiceAssembliesForComponent(String componentName);
    }

    /** Loads component installers and installs shared libraries. */
    interface InstallationService {

        String NAME = "standin:type=InstallationService";

        ObjectName loadNewInstaller(String archiveURL) throws Exception;

        void unloadInstaller(String componentName) throws Exception;

        void installSharedLibrary(String archiveURL) throws Exception;

        void uninstallSharedLibrary(String sharedLibraryName) throws Exception;

        String[] getInstalledSharedLibraries();
    }

    /** The installer of one loaded component, registered under NAME followed by the component's name. */
    interface Installer {

        String NAME = "standin:type=Installer,component=";

        /**
         * Unlike the JBI InstallerMBean, whose install returns an ObjectName and throws
         * JBIException, install here returns nothing and declares no exception.
         */
        void install();

        void uninstall() throws Exception;

        boolean isInstalled();
    }

    /** The endpoints of the started service assemblies. */
    interface EndpointRegistry {

        String NAME = "standin:type=EndpointRegistry";

        List<Map<String, Object>> getAllEndpoints();

        String getDescription(String serviceName, String endpointName) throws Exception;
    }
}
