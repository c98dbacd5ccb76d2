package com.zalnoren.mbs.impl.framework;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.dto.BundleWireDTO;

/**
 * The BundleWire object represents a connection between a requirement
 * of the requiring bundle and a capability of the providing bundle.
 */
public final class BundleWireImpl implements BundleWire {
    /** Capability provided by the exporter bundle. */
    ExportedCapabilityInfo capability;

    /** Requirement of the importer bundle. */
    BundleRequirement requirement;

    boolean isHostWire = false;

    Bundle exRequirer;

    Bundle exProvider;

    /** Set when the requirement is a package import made for an extension fragment. */
    boolean requiredByExtensions;

    /**
     * Create a new BundleWire object providing connection between requirement
     * requested by the importer bundle and capability provided by the exporter
     * bundle.
     *
     * @param requirement Requirement of the importer bundle
     * @param capability Capability provided by the exporter bundle
     */
    public BundleWireImpl(BundleRequirement requirement, ExportedCapabilityInfo capability) {
        this.requirement = requirement;
        this.capability = capability;
        if (requirement instanceof RequireBundleInfo) {
            // A Require-Bundle requirement takes its bundle from the requiring bundle; any other
            // requirement takes it from its revision's loader.
            exRequirer = ((RequireBundleInfo)requirement).requiringBundle.bundle;
        } else {
            exRequirer = ((BundleLoader)(((RequirementInfo)requirement).getRevision())).bundle;
            BundleLoader fragment = ((RequirementInfo)requirement).fragmentImporter;
            requiredByExtensions = fragment != null && (fragment.fragmentType & BundleLoader.FRAGMENT_EXTENSION_FW) != 0;
        }

        // Both bundles are recorded at construction so they stay known after the revisions change.
        exProvider = capability.getExportingBundle();
    }

    /**
     * Get the capability of this wire.
     *
     * @see BundleWire#getCapability()
     */
    public BundleCapability getCapability() {
        return (BundleCapability) capability;
    }

    /**
     * Get the requirement of this wire.
     *
     * @see BundleWire#getRequirement()
     */
    public BundleRequirement getRequirement() {
        return requirement;
    }

    /**
     * Get the provider bundle wiring.
     *
     * @see BundleWire#getProviderWiring()
     */
    public BundleWiring getProviderWiring() {
        BundleRevision rev = capability.exporter;
        if (rev == null) {
            // A capability with no exporter belongs to the system bundle.
            return BundleLoader.SYS_BUNDLE_LOADER.wiring;
        }

        BundleWiring bw = rev.getWiring();
        // A wiring that exists but is no longer in use is reported as null.
        return bw != null
               ? bw.isInUse()
                 ? bw
                 : null
               : null;
    }

    /**
     * The wiring of the provider whether it is in use or not.
     */
    BundleWiringImpl getProviderWiringReal() {
        return capability.exporter != null ? capability.exporter.wiring : BundleLoader.SYS_BUNDLE_LOADER.wiring;
    }

    /**
     * Get the requirer bundle wiring.
     *
     * @see BundleWire#getRequirerWiring()
     */
    public BundleWiring getRequirerWiring() {
        BundleWiring bw = requirement.getRevision().getWiring();
        return bw != null
               ? bw.isInUse()
                 ? bw
                 : null
               : null;
    }

    /**
     * Get the revision provider object.
     *
     * @see BundleWire#getProvider()
     */
    public BundleRevision getProvider() {
        // A null exporter is reported as the system bundle loader, matching getProviderWiring.
        return capability.exporter != null ? capability.exporter : BundleLoader.SYS_BUNDLE_LOADER;
    }

    /**
     * Get the revision requirer object.
     *
     * @see BundleWire#getRequirer()
     */
    public BundleRevision getRequirer() {
        return requirement.getRevision();
    }

    /** The DTO of this wire; the wirings are named by their node ids. */
    BundleWireDTO getDTO() {
        BundleWireDTO dto = new BundleWireDTO();
        dto.capability = capability.getRefDTO();
        dto.requirement = DTOUtil.getRequirementRefDTO(requirement);
        dto.provider = ((BundleLoader) getProvider()).getResourceId();
        dto.requirer = ((BundleLoader) getRequirer()).getResourceId();
        dto.providerWiring = getProviderWiringReal().getResourceId();
        dto.requirerWiring = ((BundleLoader) getRequirer()).wiring.getResourceId();
        return dto;
    }

    public String toString() {
        return '<' + requirement.toString() + "---" + capability.toString() + '>';
    }

}
