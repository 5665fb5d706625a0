/*
 * Mutable bean holding a worker's use case code and version, data model version, versioned and
 * non-versioned data store name patterns, and the variationBpDefinitions list. String fields stay
 * null until set. The list field starts empty, and its setter ignores null, so
 * getVariationBpDefinitions never returns null.
 */
package com.dorsadex.spa.jnative.worker.core.api.context;

import java.util.ArrayList;
import java.util.List;

public class DigitalWorkerInfo {

    private String useCaseCode;
    private String useCaseVersion;
    private String dataModelVersion;
    private String versionedDataStoreNamePattern;
    private String nonVersionedDataStoreNamePattern;
    private List<BpDefinitionVariant> variationBpDefinitions = new ArrayList<>();

    public String getUseCaseCode() {
        return useCaseCode;
    }

    public void setUseCaseCode(String useCaseCode) {
        this.useCaseCode = useCaseCode;
    }

    public String getUseCaseVersion() {
        return useCaseVersion;
    }

    public void setUseCaseVersion(String useCaseVersion) {
        this.useCaseVersion = useCaseVersion;
    }

    public String getDataModelVersion() {
        return dataModelVersion;
    }

    public void setDataModelVersion(String dataModelVersion) {
        this.dataModelVersion = dataModelVersion;
    }

    public String getVersionedDataStoreNamePattern() {
        return versionedDataStoreNamePattern;
    }

    public void setVersionedDataStoreNamePattern(String versionedDataStoreNamePattern) {
        this.versionedDataStoreNamePattern = versionedDataStoreNamePattern;
    }

    public String getNonVersionedDataStoreNamePattern() {
        return nonVersionedDataStoreNamePattern;
    }

    public void setNonVersionedDataStoreNamePattern(String nonVersionedDataStoreNamePattern) {
        this.nonVersionedDataStoreNamePattern = nonVersionedDataStoreNamePattern;
    }

    /**
     * Returns the stored list itself, so callers that add or remove entries change this object's
     * state.
     */
    public List<BpDefinitionVariant> getVariationBpDefinitions() {
        return variationBpDefinitions;
    }

    public void setVariationBpDefinitions(List<BpDefinitionVariant> variationBpDefinitions) {
        // A null argument keeps the current list rather than clearing it; pass an empty list to
        // clear.
        if (null != variationBpDefinitions) {
            // Stores the caller's list reference, so later changes to that list are seen here.
            this.variationBpDefinitions = variationBpDefinitions;
        }
    }
}
