/*
 * Holds the request data for a data package: its package, study and engine ids, a standard name,
 * one release id per terminology source, four flags saying whether to use the latest release for
 * some of those sources, and a collection of user ids. Jackson skips unknown JSON properties when
 * it deserializes the class. Each field is read and written through its own getter and setter, and
 * only the users getter changes what it returns.
 */
package net.sollatro.oce.clients.datapackages.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Without ignoreUnknown, Jackson would fail on any JSON property that has no matching field or
 * setter here; with it, such properties are silently dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataPackageInput {
    /**
     * Every id field is a boxed Long that starts as null, so an unset id can be told apart from an
     * id of zero.
     */
    private Long packageId;
    private String standardName;
    private Long studyId;
    private Long standardReleaseId;
    private Long meddraReleaseId;
    private Long sdtmCtReleaseId;
    private Long qrsCtReleaseId;
    private Long adamCtReleaseId;
    private Long bimoCtReleaseId;
    private Long snomedReleaseId;
    private Long ndfRtReleaseId;
    private Long uniiReleaseId;
    private Long whodrugReleaseId;
    private Long loincReleaseId;
    private Long sendCtReleaseId;

    private Long engineId;

    private Long latestGeneratedDefine;

    /**
     * The four usingLatest flags start true. An instance built by the default constructor,
     * including one deserialized from JSON that omits these properties, keeps each flag on until
     * it is explicitly set to false.
     */
    private boolean usingLatestLoincRelease = true;
    private boolean usingLatestNdfrtRelease = true;
    private boolean usingLatestSnomedRelease = true;
    private boolean usingLatestUniiRelease = true;

    /**
     * May stay null; getUsers keeps that from reaching callers.
     */
    private Collection<Integer> users;

    public Long getLatestGeneratedDefine() {
        return latestGeneratedDefine;
    }

    public void setLatestGeneratedDefine(Long latestGeneratedDefine) {
        this.latestGeneratedDefine = latestGeneratedDefine;
    }

    public Long getPackageId() {
        return packageId;
    }

    public void setPackageId(Long packageId) {
        this.packageId = packageId;
    }

    public String getStandardName() {
        return standardName;
    }

    public void setStandardName(String standardName) {
        this.standardName = standardName;
    }

    public Long getStudyId() {
        return studyId;
    }

    public void setStudyId(Long studyId) {
        this.studyId = studyId;
    }

    public Long getStandardReleaseId() {
        return standardReleaseId;
    }

    public void setStandardReleaseId(Long standardReleaseId) {
        this.standardReleaseId = standardReleaseId;
    }

    public Long getMeddraReleaseId() {
        return meddraReleaseId;
    }

    public void setMeddraReleaseId(Long meddraReleaseId) {
        this.meddraReleaseId = meddraReleaseId;
    }

    public Long getSdtmCtReleaseId() {
        return sdtmCtReleaseId;
    }

    public void setSdtmCtReleaseId(Long sdtmCtReleaseId) {
        this.sdtmCtReleaseId = sdtmCtReleaseId;
    }

    public Long getQrsCtReleaseId() {
        return qrsCtReleaseId;
    }

    public void setQrsCtReleaseId(Long qrsCtReleaseId) {
        this.qrsCtReleaseId = qrsCtReleaseId;
    }

    public Long getAdamCtReleaseId() {
        return adamCtReleaseId;
    }

    public void setAdamCtReleaseId(Long adamCtReleaseId) {
        this.adamCtReleaseId = adamCtReleaseId;
    }

    public Long getBimoCtReleaseId() {
        return bimoCtReleaseId;
    }

    public void setBimoCtReleaseId(Long bimoCtReleaseId) {
        this.bimoCtReleaseId = bimoCtReleaseId;
    }

    public Long getSnomedReleaseId() {
        return snomedReleaseId;
    }

    public void setSnomedReleaseId(Long snomedReleaseId) {
        this.snomedReleaseId = snomedReleaseId;
    }

    public Long getNdfRtReleaseId() {
        return ndfRtReleaseId;
    }

    public void setNdfRtReleaseId(Long ndfRtReleaseId) {
        this.ndfRtReleaseId = ndfRtReleaseId;
    }

    public Long getUniiReleaseId() {
        return uniiReleaseId;
    }

    public void setUniiReleaseId(Long uniiReleaseId) {
        this.uniiReleaseId = uniiReleaseId;
    }

    public Long getWhodrugReleaseId() {
        return whodrugReleaseId;
    }

    public void setWhodrugReleaseId(Long whodrugReleaseId) {
        this.whodrugReleaseId = whodrugReleaseId;
    }

    public Long getLoincReleaseId() {
        return loincReleaseId;
    }

    /**
     * This setter returns the instance so that calls can be chained, and so do setEngineId and the
     * four flag setters. The other setters return void and cannot appear inside such a chain.
     */
    public DataPackageInput setLoincReleaseId(Long loincReleaseId) {
        this.loincReleaseId = loincReleaseId;
        return this;
    }

    public Long getSendCtReleaseId() {
        return sendCtReleaseId;
    }

    public void setSendCtReleaseId(Long sendCtReleaseId) {
        this.sendCtReleaseId = sendCtReleaseId;
    }

    public Long getEngineId() {
        return engineId;
    }

    public DataPackageInput setEngineId(Long engineId) {
        this.engineId = engineId;
        return this;
    }

    public DataPackageInput setUsingLatestLoincRelease(boolean usingLatestLoincRelease) {
        this.usingLatestLoincRelease = usingLatestLoincRelease;
        return this;
    }

    public boolean isUsingLatestLoincRelease() {
        return usingLatestLoincRelease;
    }

    public DataPackageInput setUsingLatestSnomedRelease(boolean usingLatestSnomedRelease) {
        this.usingLatestSnomedRelease = usingLatestSnomedRelease;
        return this;
    }

    public boolean isUsingLatestSnomedRelease() {
        return usingLatestSnomedRelease;
    }

    public DataPackageInput setUsingLatestUniiRelease(boolean usingLatestUniiRelease) {
        this.usingLatestUniiRelease = usingLatestUniiRelease;
        return this;
    }

    public boolean isUsingLatestUniiRelease() {
        return usingLatestUniiRelease;
    }

    public DataPackageInput setUsingLatestNdfrtRelease(boolean usingLatestNdfrtRelease) {
        this.usingLatestNdfrtRelease = usingLatestNdfrtRelease;
        return this;
    }

    public boolean isUsingLatestNdfrtRelease() {
        return usingLatestNdfrtRelease;
    }

    public void setUsers(Collection<Integer> users) {
        this.users = users;
    }

    public Collection<Integer> getUsers() {
        // Returns the stored collection itself, not a copy, so a caller's changes to it show up in
        // this object. When no collection was set it returns an empty list instead of null. That
        // empty list is immutable, so adding to it throws UnsupportedOperationException.
        return ObjectUtils.defaultIfNull(users, Collections.emptyList());
    }
}
